/*
 * Carries the fields of a provisioning put request as a plain mutable bean. isValid only demands a
 * non-blank apager, token and deviceType. friendlyName, role, oldApager and the two flags may be
 * left unset. Unlike the post request, every getter here returns the stored value as is, so unset
 * strings come back as null.
 */
package de.jaldavo.firemergency.fe2.requests.provisioning;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityPersonMetaRole;

import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

public class ProvisioningPutRequest {
    private String token;
    private String apager;
    private String deviceType;
    private String friendlyName;
    private EAvailabilityPersonMetaRole role;
    /**
     * A primitive boolean, so it reads false unless set. isValid ignores it, as it does
     * acceptGeofenceUsage.
     */
    private boolean brandnew;
    private String oldApager;
    private boolean acceptGeofenceUsage;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getApager() {
        return apager;
    }

    public void setApager(String apager) {
        this.apager = apager;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public EAvailabilityPersonMetaRole getRole() {
        return role;
    }

    public void setRole(EAvailabilityPersonMetaRole role) {
        this.role = role;
    }

    public String getOldApager() {
        return oldApager;
    }

    public void setOldApager(String oldApager) {
        this.oldApager = oldApager;
    }

    public boolean isBrandnew() {
        return brandnew;
    }

    public void setBrandnew(boolean brandnew) {
        this.brandnew = brandnew;
    }

    public boolean isAcceptGeofenceUsage() {
        return acceptGeofenceUsage;
    }

    public void setAcceptGeofenceUsage(boolean acceptGeofenceUsage) {
        this.acceptGeofenceUsage = acceptGeofenceUsage;
    }

    /**
     * Blank follows StringUtils: null, "" or whitespace only. For example, token "  " with a set
     * apager and deviceType still yields false.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(apager) &&
                StringUtils.isNotBlank(token) &&
                StringUtils.isNotBlank(deviceType);
    }

    @Override
    public String toString() {
        // Fields are printed raw, so an unset string appears as the text null inside quotes, e.g.
        // friendlyName='null'.
        return new StringJoiner(", ", ProvisioningPutRequest.class.getSimpleName() + "[", "]")
                .add("token='" + token + "'")
                .add("apager='" + apager + "'")
                .add("deviceType='" + deviceType + "'")
                .add("friendlyName='" + friendlyName + "'")
                .add("role=" + role)
                .add("brandnew=" + brandnew)
                .add("oldApager='" + oldApager + "'")
                .add("acceptGeofenceUsage=" + acceptGeofenceUsage)
                .toString();
    }
}
