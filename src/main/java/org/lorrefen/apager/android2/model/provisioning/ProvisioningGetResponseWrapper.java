/*
 * A Room entity that stores one ProvisioningGetResponse, whose fields are embedded as columns of
 * the same row, along with a primary key and an installed flag. The key value comes from the
 * response's version through getVersionPK, not from the versionPK field. getData and getVersionPK
 * both dereference the wrapped response, so they throw NullPointerException when it is null.
 */
package org.lorrefen.apager.android2.model.provisioning;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import de.jaldavo.firemergency.fe2.data.ProvisioningData;
import de.jaldavo.firemergency.fe2.responses.ProvisioningGetResponse;

@Entity
public class ProvisioningGetResponseWrapper {

    @PrimaryKey
    private long versionPK;
    private boolean installed;
    @Embedded
    private ProvisioningGetResponse provisioningGetResponse;


    /**
     * Leaves installed false and versionPK 0 until the setters run.
     */
    public ProvisioningGetResponseWrapper(ProvisioningGetResponse getResponse) {
        this.provisioningGetResponse = getResponse;
    }

    public ProvisioningGetResponse getProvisioningGetResponse() {
        return provisioningGetResponse;
    }

    public ProvisioningData getData() {
        return provisioningGetResponse.getData();
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    /**
     * Reads the version from the response rather than the field, so a value written with
     * setVersionPK is not what this returns.
     */
    public long getVersionPK() {
        return provisioningGetResponse.getVersion();
    }

    /**
     * Only changes the field, which toString prints; getVersionPK ignores it.
     */
    public void setVersionPK(long versionPK) {
        this.versionPK = versionPK;
    }

    @Override
    public String toString() {
        return "ProvisioningGetResponseWrapper{" +
                "versionPK=" + versionPK +
                ", installed=" + installed +
                ", provisioningGetResponse=" + provisioningGetResponse +
                '}';
    }
}
