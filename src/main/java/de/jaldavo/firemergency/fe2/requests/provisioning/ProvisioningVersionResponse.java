/*
 * Holds the fields of a provisioning version response as a plain mutable bean. It has no
 * validation, equality or string method. Unset fields stay at their defaults: null for the strings
 * and the role, 0 for the version and the timestamp.
 */
package de.jaldavo.firemergency.fe2.requests.provisioning;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityPersonMetaRole;

public class ProvisioningVersionResponse {
    private String provisioningDbId;
    /**
     * An int, while the post request stores its version as a long.
     */
    private int version;
    private EAvailabilityPersonMetaRole role;
    /**
     * A primitive long, so it reads 0 when never set. Nothing here checks its range.
     */
    private long lastConfirmationTs;
    private String apagerPro;

    public String getProvisioningDbId() {
        return provisioningDbId;
    }

    public void setProvisioningDbId(String provisioningDbId) {
        this.provisioningDbId = provisioningDbId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public EAvailabilityPersonMetaRole getRole() {
        return role;
    }

    public void setRole(EAvailabilityPersonMetaRole role) {
        this.role = role;
    }

    public long getLastConfirmationTs() {
        return lastConfirmationTs;
    }

    public void setLastConfirmationTs(long lastConfirmationTs) {
        this.lastConfirmationTs = lastConfirmationTs;
    }

    public String getApagerPro() {
        return apagerPro;
    }

    public void setApagerPro(String apagerPro) {
        this.apagerPro = apagerPro;
    }
}
