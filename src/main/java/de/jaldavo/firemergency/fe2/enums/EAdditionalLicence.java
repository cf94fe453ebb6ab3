/*
 * Lists the additional licences; each constant carries an integer default (0 or 1 here) and a
 * purchasable flag.
 */
package de.jaldavo.firemergency.fe2.enums;

public enum EAdditionalLicence {
    SHIFT_BOOK(0, true),
    DANGEROUS_GOODS(0, true),
    DEBUG(1, false),
    FIREBASE_STATUS(1, false),
    FIREBASE_FEEDBACK(0, false),
    FIREBASE_AVAILABILITY(1, false),
    HERE_MAPS(0, true),
    NAVLOG(0, true),
    TRACKING(0, true),
    BOSCH_FORREST(0, false),
    VEHICLE_CARDS(0, true),
    LOCATION_MAPS(0, true),
    KOHLHAMMER(0, true);

    /**
     * Returned unchanged by getDefault; among the listed constants only DEBUG, FIREBASE_STATUS and
     * FIREBASE_AVAILABILITY use 1.
     */
    int defaultValue;
    boolean purchasable;

    EAdditionalLicence(int defaultValue, boolean purchasable) {
        this.defaultValue = defaultValue;
        this.purchasable = purchasable;
    }

    public int getDefault() {
        return defaultValue;
    }

    public boolean isPurchasable() {
        return purchasable;
    }
}
