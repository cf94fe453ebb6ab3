/*
 * Fluent builder for SmartHomeLicenseStateRequest. Start with aSmartHomeLicenseStateRequest, chain
 * with-methods that each store one value and return the same builder, then call build to copy
 * every stored value into a new request through its setters.
 */
package de.jaldavo.cloud.services.legacy_gae.requests;

import de.jaldavo.firemergency.push.data.enums.EDeviceType;

public final class SmartHomeLicenseStateRequestBuilder {
    private String aPagerPro;
    private String authenticationId;
    private boolean licensed;
    private String detectionDateTimeString;
    private EDeviceType deviceType;
    private String sharedSecret;

    /**
     * Private, so instances only come from the static factory.
     */
    private SmartHomeLicenseStateRequestBuilder() {
    }

    public static SmartHomeLicenseStateRequestBuilder aSmartHomeLicenseStateRequest() {
        return new SmartHomeLicenseStateRequestBuilder();
    }

    public SmartHomeLicenseStateRequestBuilder withAuthenticationId(String authenticationId) {
        this.authenticationId = authenticationId;
        return this;
    }

    /**
     * If this is never called, licensed stays at the primitive default false, and the built
     * request's isLicensed returns false.
     */
    public SmartHomeLicenseStateRequestBuilder withLicensed(boolean licensed) {
        this.licensed = licensed;
        return this;
    }

    public SmartHomeLicenseStateRequestBuilder withDetectionDateTimeString(String detectionDateTimeString) {
        this.detectionDateTimeString = detectionDateTimeString;
        return this;
    }

    public SmartHomeLicenseStateRequestBuilder withDeviceType(EDeviceType deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public SmartHomeLicenseStateRequestBuilder withSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
        return this;
    }

    /**
     * Spelled withApagerPro, unlike the request's setaPagerPro and its aPagerPro field, but it
     * sets that same field.
     */
    public SmartHomeLicenseStateRequestBuilder withApagerPro(String apagerPro) {
        this.aPagerPro = apagerPro;
        return this;
    }

    /**
     * Every call returns a new request, so the builder can be reused. The setter order has no
     * effect because each setter only assigns its own field.
     */
    public SmartHomeLicenseStateRequest build() {
        SmartHomeLicenseStateRequest licenseStateRequest = new SmartHomeLicenseStateRequest();
        licenseStateRequest.setAuthenticationId(authenticationId);
        licenseStateRequest.setLicensed(licensed);
        licenseStateRequest.setDetectionDateTimeString(detectionDateTimeString);
        licenseStateRequest.setDeviceType(deviceType);
        licenseStateRequest.setSharedSecret(sharedSecret);
        licenseStateRequest.setaPagerPro(aPagerPro);
        return licenseStateRequest;
    }
}
