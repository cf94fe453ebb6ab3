/*
 * Builds a version report fluently. The private constructor forces callers through the static
 * factory. Each with method sets one field and returns the same builder for chaining. build copies
 * every field into a fresh report through its setters. build performs no validation, so any field
 * never given keeps 0 or null and the result fails isValid.
 */
package de.jaldavo.firemergency.fe2.requests.provisioning;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityPersonMetaRole;

public final class ProvisioningVersionReportRequestBuilder {
    private int installedVersion;
    private String fe2UserId;
    private String apagerPro;
    private EAvailabilityPersonMetaRole profileType;
    private String fe2ProvisioningDbId;

    /**
     * Private, so the only way to start a builder is aProvisioningVersionReportRequest.
     */
    private ProvisioningVersionReportRequestBuilder() {
    }

    /**
     * Returns a new builder each call, so separate builders never share field values.
     */
    public static ProvisioningVersionReportRequestBuilder aProvisioningVersionReportRequest() {
        return new ProvisioningVersionReportRequestBuilder();
    }

    public ProvisioningVersionReportRequestBuilder withInstalledVersion(int installedVersion) {
        this.installedVersion = installedVersion;
        return this;
    }

    public ProvisioningVersionReportRequestBuilder withFe2UserId(String fe2UserId) {
        this.fe2UserId = fe2UserId;
        return this;
    }

    public ProvisioningVersionReportRequestBuilder withApagerPro(String apagerPro) {
        this.apagerPro = apagerPro;
        return this;
    }

    public ProvisioningVersionReportRequestBuilder withProfileType(EAvailabilityPersonMetaRole profileType) {
        this.profileType = profileType;
        return this;
    }

    public ProvisioningVersionReportRequestBuilder withFe2ProvisioningDbId(String fe2ProvisioningDbId) {
        this.fe2ProvisioningDbId = fe2ProvisioningDbId;
        return this;
    }

    /**
     * Each call creates a new report from the builder's current values, so one builder can produce
     * several reports. For example, a call after withInstalledVersion(3) alone yields
     * installedVersion 3 with every other field null.
     */
    public ProvisioningVersionReportRequest build() {
        ProvisioningVersionReportRequest provisioningVersionReportRequest = new ProvisioningVersionReportRequest();
        provisioningVersionReportRequest.setInstalledVersion(installedVersion);
        provisioningVersionReportRequest.setFe2UserId(fe2UserId);
        provisioningVersionReportRequest.setApagerPro(apagerPro);
        provisioningVersionReportRequest.setProfileType(profileType);
        provisioningVersionReportRequest.setFe2ProvisioningDbId(fe2ProvisioningDbId);
        return provisioningVersionReportRequest;
    }
}
