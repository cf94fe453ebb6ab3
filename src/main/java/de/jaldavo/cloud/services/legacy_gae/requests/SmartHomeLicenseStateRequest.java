/*
 * Holds the values of a license-state request as plain fields with getters and setters, and a
 * toString that lists all six; nothing here validates or converts them.
 */
package de.jaldavo.cloud.services.legacy_gae.requests;

import de.jaldavo.firemergency.push.data.enums.EDeviceType;

import java.util.StringJoiner;

public class SmartHomeLicenseStateRequest {

    private String aPagerPro;

    private String authenticationId;

    /**
     * Primitive, so it is false until set and can never be null, unlike the other fields.
     */
    private boolean licensed;

    /**
     * Stored as raw text; this class does no parsing or format check on it.
     */
    private String detectionDateTimeString;

    private EDeviceType deviceType;

    private String sharedSecret;

    /**
     * The accessor pair keeps the field's lowercase initial, as getaPagerPro and setaPagerPro, so
     * code that looks the property up by method name must use this exact spelling.
     */
    public String getaPagerPro() {
        return aPagerPro;
    }

    public void setaPagerPro(String aPagerPro) {
        this.aPagerPro = aPagerPro;
    }

    public String getAuthenticationId() {
        return authenticationId;
    }

    public void setAuthenticationId(String authenticationId) {
        this.authenticationId = authenticationId;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    public String getDetectionDateTimeString() {
        return detectionDateTimeString;
    }

    public void setDetectionDateTimeString(String detectionDateTimeString) {
        this.detectionDateTimeString = detectionDateTimeString;
    }

    public EDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(EDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    /**
     * String fields are quoted while licensed and deviceType are not, so an unset deviceType
     * prints as deviceType=null.
     */
    @Override
    public String toString() {
        return new StringJoiner(", ", SmartHomeLicenseStateRequest.class.getSimpleName() + "[", "]")
                .add("aPagerPro='" + aPagerPro + "'")
                .add("authenticationId='" + authenticationId + "'")
                .add("licensed=" + licensed)
                .add("detectionDateTimeString='" + detectionDateTimeString + "'")
                .add("deviceType=" + deviceType)
                .add("sharedSecret='" + sharedSecret + "'")
                .toString();
    }
}
