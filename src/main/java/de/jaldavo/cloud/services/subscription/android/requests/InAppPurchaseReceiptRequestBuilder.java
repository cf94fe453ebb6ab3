/*
 * Fluent builder for InAppPurchaseReceiptRequest. anInAppPurchaseReceipt returns an empty builder,
 * each with-method stores one value and returns the same builder, and build copies all five values
 * into a new request through its setters.
 */
package de.jaldavo.cloud.services.subscription.android.requests;

import java.time.OffsetDateTime;

public final class InAppPurchaseReceiptRequestBuilder {
    private String packageName;
    private String productId;
    private String purchaseToken;
    private String registeredUserEmail;
    private OffsetDateTime timeOfPurchase;

    /**
     * Private, so callers must go through anInAppPurchaseReceipt.
     */
    private InAppPurchaseReceiptRequestBuilder() {
    }

    public static InAppPurchaseReceiptRequestBuilder anInAppPurchaseReceipt() {
        return new InAppPurchaseReceiptRequestBuilder();
    }

    public InAppPurchaseReceiptRequestBuilder withPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public InAppPurchaseReceiptRequestBuilder withProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public InAppPurchaseReceiptRequestBuilder withPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public InAppPurchaseReceiptRequestBuilder withRegisteredUserEmail(String registeredUserEmail) {
        this.registeredUserEmail = registeredUserEmail;
        return this;
    }

    /**
     * No default is applied later: if this is never called, build leaves timeOfPurchase null.
     * IOSatelliteResponseBuilder, by contrast, fills a missing update time with the current time.
     */
    public InAppPurchaseReceiptRequestBuilder withTimeOfPurchase(OffsetDateTime timeOfPurchase) {
        this.timeOfPurchase = timeOfPurchase;
        return this;
    }

    /**
     * Each call produces a separate request, so repeated builds from one builder yield distinct
     * objects with equal field values; unset values pass through as null.
     */
    public InAppPurchaseReceiptRequest build() {
        InAppPurchaseReceiptRequest inAppPurchaseReceiptRequest = new InAppPurchaseReceiptRequest();
        inAppPurchaseReceiptRequest.setPackageName(packageName);
        inAppPurchaseReceiptRequest.setProductId(productId);
        inAppPurchaseReceiptRequest.setPurchaseToken(purchaseToken);
        inAppPurchaseReceiptRequest.setRegisteredUserEmail(registeredUserEmail);
        inAppPurchaseReceiptRequest.setTimeOfPurchase(timeOfPurchase);
        return inAppPurchaseReceiptRequest;
    }
}
