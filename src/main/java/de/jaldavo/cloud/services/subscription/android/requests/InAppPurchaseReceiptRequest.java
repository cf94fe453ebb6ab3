/*
 * A mutable carrier for a purchase receipt: four text values and a purchase time, each with a
 * getter and setter, plus a toString that lists them all. No field is checked or defaulted, so any
 * value that is not set stays null.
 */
package de.jaldavo.cloud.services.subscription.android.requests;

import java.time.OffsetDateTime;
import java.util.StringJoiner;

public class InAppPurchaseReceiptRequest {

    private String packageName;
    private String productId;
    private String purchaseToken;
    private String registeredUserEmail;
    /**
     * OffsetDateTime keeps the caller's offset alongside the instant, so two receipts for the same
     * moment in different offsets hold different values.
     */
    private OffsetDateTime timeOfPurchase;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getRegisteredUserEmail() {
        return registeredUserEmail;
    }

    public void setRegisteredUserEmail(String registeredUserEmail) {
        this.registeredUserEmail = registeredUserEmail;
    }

    public OffsetDateTime getTimeOfPurchase() {
        return timeOfPurchase;
    }

    public void setTimeOfPurchase(OffsetDateTime timeOfPurchase) {
        this.timeOfPurchase = timeOfPurchase;
    }

    /**
     * Text fields are quoted but timeOfPurchase is not, so it prints in OffsetDateTime's ISO-8601
     * form, or as null when unset.
     */
    @Override
    public String toString() {
        return new StringJoiner(", ", InAppPurchaseReceiptRequest.class.getSimpleName() + "[", "]")
                .add("packageName='" + packageName + "'")
                .add("productId='" + productId + "'")
                .add("purchaseToken='" + purchaseToken + "'")
                .add("registeredUserEmail='" + registeredUserEmail + "'")
                .add("timeOfPurchase=" + timeOfPurchase)
                .toString();
    }
}
