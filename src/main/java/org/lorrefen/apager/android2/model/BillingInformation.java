/*
 * Holds the details of one billing request: email, authentification id, a number of years, an
 * identifier and a device type. Instances are built either empty and filled through setters, or
 * all at once through the full constructor.
 */
package org.lorrefen.apager.android2.model;

public class BillingInformation {

    private String email;
    private String authentificationId;
    /**
     * years is a plain int with no range check, so zero or a negative number is stored as given.
     */
    private int years;
    private String identifier;
    /**
     * When this value comes from EDeviceType.getEnum it can be null, since that method returns
     * null for any unmatched string.
     */
    private EDeviceType deviceType;

    public EDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(EDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Leaves every reference field null and years at 0, so the setters must fill the object before
     * it is read.
     */
    public BillingInformation() {

    }

    /**
     * Stores the arguments as given, with no null or range checks.
     */
    public BillingInformation(String email, String authentificationId, int years, String identifier, EDeviceType deviceType) {
        this.email = email;
        this.authentificationId = authentificationId;
        this.years = years;
        this.identifier = identifier;
        this.deviceType = deviceType;
    }

    public String getAuthentificationId() {
        return authentificationId;
    }

    public void setAuthentificationId(String authentificationId) {
        this.authentificationId = authentificationId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getYears() {
        return years;
    }

    public void setYears(int years) {
        this.years = years;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        // Prints every field, with deviceType shown by its enum name or null.
        return "BillingInformation{" +
                "email='" + email + '\'' +
                ", authentificationId='" + authentificationId + '\'' +
                ", years=" + years +
                ", identifier='" + identifier + '\'' +
                ", deviceType=" + deviceType +
                '}';
    }
}
