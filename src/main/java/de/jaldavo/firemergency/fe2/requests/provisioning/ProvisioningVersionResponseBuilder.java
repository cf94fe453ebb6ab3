/*
 * Builds a version response fluently. The private constructor routes callers through the static
 * factory, and each with method stores one value and returns this for chaining. build then copies
 * all five values into a new response through its setters, without any validation. Values never
 * supplied reach the response as null or 0.
 */
package de.jaldavo.firemergency.fe2.requests.provisioning;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityPersonMetaRole;

public final class ProvisioningVersionResponseBuilder {
    private String provisioningDbId;
    private int version;
    private EAvailabilityPersonMetaRole role;
    private long lastConfirmationTs;
    private String apagerPro;

    /**
     * Private, so builders come only from aProvisioningVersionResponse.
     */
    private ProvisioningVersionResponseBuilder() {
    }

    /**
     * Creates a separate builder per call, so no state is shared between responses being built.
     */
    public static ProvisioningVersionResponseBuilder aProvisioningVersionResponse() {
        return new ProvisioningVersionResponseBuilder();
    }

    public ProvisioningVersionResponseBuilder withProvisioningDbId(String provisioningDbId) {
        this.provisioningDbId = provisioningDbId;
        return this;
    }

    public ProvisioningVersionResponseBuilder withVersion(int version) {
        this.version = version;
        return this;
    }

    public ProvisioningVersionResponseBuilder withRole(EAvailabilityPersonMetaRole role) {
        this.role = role;
        return this;
    }

    public ProvisioningVersionResponseBuilder withLastConfirmationTs(long lastConfirmationTs) {
        this.lastConfirmationTs = lastConfirmationTs;
        return this;
    }

    public ProvisioningVersionResponseBuilder withApagerPro(String apagerPro) {
        this.apagerPro = apagerPro;
        return this;
    }

    /**
     * Creates a fresh response on every call, so reusing the builder after build does not alter
     * responses already returned. For example, build followed by withVersion(2) and a second build
     * gives two responses with different versions.
     */
    public ProvisioningVersionResponse build() {
        ProvisioningVersionResponse provisioningVersionResponse = new ProvisioningVersionResponse();
        provisioningVersionResponse.setProvisioningDbId(provisioningDbId);
        provisioningVersionResponse.setVersion(version);
        provisioningVersionResponse.setRole(role);
        provisioningVersionResponse.setLastConfirmationTs(lastConfirmationTs);
        provisioningVersionResponse.setApagerPro(apagerPro);
        return provisioningVersionResponse;
    }
}
