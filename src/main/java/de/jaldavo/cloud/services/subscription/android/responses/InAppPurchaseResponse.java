package de.jaldavo.cloud.services.subscription.android.responses;

import de.jaldavo.cloud.services.subscription.android.requests.InAppPurchaseReceiptRequest;

/**
 * Answer to a purchase receipt: the receipt's fields and whether the purchase is valid.
 */
public class InAppPurchaseResponse extends InAppPurchaseReceiptRequest {
    private boolean valid;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
