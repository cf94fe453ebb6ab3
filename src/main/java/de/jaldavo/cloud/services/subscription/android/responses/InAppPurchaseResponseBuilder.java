/*
 * Fluent builder for InAppPurchaseResponse, carrying the same five purchase values as
 * InAppPurchaseReceiptRequestBuilder plus a valid flag. anInAppPurchaseResponse starts it, each
 * with-method stores one value and returns the builder, and build copies everything into a new
 * response.
 */
package de.jaldavo.cloud.services.subscription.android.responses;

import java.time.OffsetDateTime;

public final class InAppPurchaseResponseBuilder {
    private String packageName;
    private String productId;
    private String purchaseToken;
    private String registeredUserEmail;
    /**
     * Primitive boolean, so a response built without withValid is passed false, never null.
     */
    private boolean valid;
    private OffsetDateTime timeOfPurchase;

    /**
     * Private, so instances only come from anInAppPurchaseResponse.
     */
    private InAppPurchaseResponseBuilder() {
    }

    public static InAppPurchaseResponseBuilder anInAppPurchaseResponse() {
        return new InAppPurchaseResponseBuilder();
    }

    public InAppPurchaseResponseBuilder withPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public InAppPurchaseResponseBuilder withProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public InAppPurchaseResponseBuilder withPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public InAppPurchaseResponseBuilder withRegisteredUserEmail(String registeredUserEmail) {
        this.registeredUserEmail = registeredUserEmail;
        return this;
    }

    public InAppPurchaseResponseBuilder withTimeOfPurchase(OffsetDateTime timeOfPurchase) {
        this.timeOfPurchase = timeOfPurchase;
        return this;
    }

    public InAppPurchaseResponseBuilder withValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    /**
     * Creates a new response on each call and hands it every stored value through its setters,
     * including nulls for any text or time value never supplied. No value is defaulted or checked
     * here.
     */
    public InAppPurchaseResponse build() {
        InAppPurchaseResponse inAppPurchaseResponse = new InAppPurchaseResponse();
        inAppPurchaseResponse.setPackageName(packageName);
        inAppPurchaseResponse.setProductId(productId);
        inAppPurchaseResponse.setPurchaseToken(purchaseToken);
        inAppPurchaseResponse.setRegisteredUserEmail(registeredUserEmail);
        inAppPurchaseResponse.setTimeOfPurchase(timeOfPurchase);
        inAppPurchaseResponse.setValid(valid);
        return inAppPurchaseResponse;
    }
}
