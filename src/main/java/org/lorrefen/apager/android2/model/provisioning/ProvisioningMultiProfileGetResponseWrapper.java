/*
 * A Room entity for one provisioning profile, holding a ProvisioningGetResponse whose fields are
 * embedded as columns. It also holds a type marker, an installed flag with its date, and the
 * person and OS ids given at construction. The primary key is generated by Room on insert. A
 * person or OS id of 0 means "not set", as hasPersonId and hasOsId show. Two string forms exist:
 * toString, which prints the full response, and toStringShort, which prints only its version and
 * v2 flag and tolerates a null response.
 */
package org.lorrefen.apager.android2.model.provisioning;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import de.jaldavo.firemergency.fe2.data.ProvisioningData;
import de.jaldavo.firemergency.fe2.responses.ProvisioningGetResponse;

import java.util.Date;

@Entity
public class ProvisioningMultiProfileGetResponseWrapper {

    /**
     * Values intended for the type field, which is a free string and not checked against them.
     */
    public static final String TYPE_PRIMARY = "primary";
    public static final String TYPE_SECONDARY = "secondary";

    /**
     * Room treats an id of 0 as unassigned and generates one on insert, so new instances keep 0
     * until stored.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String type;    // TYPE_PRIMARY or TYPE_SECONDARY
    private boolean installed;
    private Date installedOn;
    @Embedded
    private ProvisioningGetResponse provisioningGetResponse;
    private long osId;
    private long personId;


    /**
     * Type, installed date and id stay unset here: null, null and 0, with installed false.
     */
    public ProvisioningMultiProfileGetResponseWrapper(ProvisioningGetResponse getResponse, long personId, long osId) {
        this.personId = personId;
        this.osId =  osId;
        this.provisioningGetResponse = getResponse;
    }

    // Getter/Setter
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getInstalledOn() {
        return installedOn;
    }

    public void setInstalledOn(Date installedOn) {
        this.installedOn = installedOn;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public long getOsId() {
        return osId;
    }

    public void setOsId(long osId) {
        this.osId = osId;
    }

    public void setProvisioningGetResponse(ProvisioningGetResponse provisioningGetResponse) {
        this.provisioningGetResponse = provisioningGetResponse;
    }

    public ProvisioningGetResponse getProvisioningGetResponse() {
        return provisioningGetResponse;
    }

    /**
     * Dereferences the response, so this throws NullPointerException if it was set to null.
     */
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
     * An id of 0 counts as absent, e.g. a wrapper built with personId 0 returns false here.
     */
    public boolean hasPersonId() {
        return this.personId != 0;
    }

    public boolean hasOsId() {
        return this.osId != 0;
    }

    @Override
    public String toString() {
        return "ProvisioningMultiProfileGetResponseWrapper{" +
                "id=" + id +
                ", personId=" + personId +
                ", osId=" + osId +
                ", type='" + type + '\'' +
                ", installed=" + installed +
                ", installedOn=" + installedOn +
                ", provisioningGetResponse=" + provisioningGetResponse +
                '}';
    }
    /**
     * Safe for a null response: it then prints version=-1 and v2=false instead of throwing.
     */
    public String toStringShort() {
        return "ProvisioningMultiProfileGetResponseWrapper{" +
                "id=" + id +
                ", personId=" + personId +
                ", osId=" + osId +
                ", version=" + (provisioningGetResponse != null ? provisioningGetResponse.getVersion() : -1) +
                ", type='" + type + '\'' +
                ", installed=" + installed +
                ", installedOn=" + installedOn +
                ", v2=" + (provisioningGetResponse != null && provisioningGetResponse.isV2()) +
                '}';
    }
}
