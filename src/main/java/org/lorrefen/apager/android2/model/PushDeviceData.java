/*
 * A plain mutable record for one push-registered device: contact email, messaging token, device
 * identity and type, an authentication flag and id, registration and modification times, license
 * end time and type, and a numeric id. Every field is read and written only through its getter and
 * setter, with no checks on the values passed in, so each field holds exactly what was last set.
 * toString joins all fields into one line for logging.
 */
package org.lorrefen.apager.android2.model;

public class PushDeviceData {
    private String email;
    private String fcmToken;
    private String deviceId;
    private EDeviceType deviceType;
    /**
     * Starts false, so a fresh instance counts as unauthenticated until setAuthentificated(true)
     * is called.
     */
    private boolean isAuthentificated = false;
    private long timeOfRegistration;
    private long timeOfModification;

    private long timestampEndValidLicense;
    private ELicenseType licenseType;
    private String authentificationId;
    /**
     * Package-private and boxed, so it stays null until setId assigns it; toString then prints
     * "id=null".
     */
    Long id;

    /**
     * Leaves every field at its Java default: null references, 0 for the long times, false for the
     * flag.
     */
    public PushDeviceData() {
    }

    /* Getters and Setters */
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public long getTimeOfModification() {
        return timeOfModification;
    }
    public void setTimeOfModification(long timeOfModification) {
        this.timeOfModification = timeOfModification;
    }
    public long getTimestampEndValidLicense() {
        return timestampEndValidLicense;
    }
    public void setTimestampEndValidLicense(long timestampEndValidLicense) {
        this.timestampEndValidLicense = timestampEndValidLicense;
    }
    public ELicenseType getLicenseType() {
        return licenseType;
    }
    public void setLicenseType(ELicenseType licenseType) {
        this.licenseType = licenseType;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public boolean isAuthentificated() {
        return isAuthentificated;
    }
    public void setAuthentificated(boolean authentificated) {
        isAuthentificated = authentificated;
    }
    public long getTimeOfRegistration() {
        return timeOfRegistration;
    }
    public void setTimeOfRegistration(long timeOfRegistration) {
        this.timeOfRegistration = timeOfRegistration;
    }
    public String getAuthentificationId() {
        return authentificationId;
    }
    public void setAuthentificationId(String authentificationId) {
        this.authentificationId = authentificationId;
    }
    public EDeviceType getDeviceType() {
        return deviceType;
    }
    public void setDeviceType(EDeviceType deviceType) {
        this.deviceType = deviceType;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public String getFcmToken() {
        return fcmToken;
    }
    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    /**
     * Reference fields print as the text null inside the quotes, e.g. an unset email gives
     * email='null'.
     */
    @Override
    public String toString() {
        return "PushDeviceData{" +
                "email='" + email + '\'' +
                ", fcmToken='" + fcmToken + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceType=" + deviceType +
                ", isAuthentificated=" + isAuthentificated +
                ", timeOfRegistration=" + timeOfRegistration +
                ", timeOfModification=" + timeOfModification +
                ", timestampEndValidLicense=" + timestampEndValidLicense +
                ", licenseType=" + licenseType +
                ", authentificationId='" + authentificationId + '\'' +
                ", id=" + id +
                '}';
    }
}
