/*
 * A mutable record for a test alert sent from the app, carrying the recipient address, an
 * authentication id, the device database id as text, a locale string, an info flag and a creation
 * time. It has no explicit constructor, so until its setters run, strings are null, the flag is
 * false and the timestamp is 0.
 */
package org.lorrefen.apager.android2.model;

public class TestAlertFromApp {
    private String recipientAddress;
    private String authenticationId;
    private String deviceDbId;
    private String locale;
    private boolean isInfo;
    private long timestampCreated;

    public String getRecipientAddress() {
        return recipientAddress;
    }
    public void setRecipientAddress(String recipientAddress) {
        this.recipientAddress = recipientAddress;
    }
    public String getAuthenticationId() {
        return authenticationId;
    }

    public void setAuthenticationId(String authenticationId) {
        this.authenticationId = authenticationId;
    }

    public String getDeviceDbId() {
        return deviceDbId;
    }

    public void setDeviceDbId(String deviceDbId) {
        this.deviceDbId = deviceDbId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isInfo() {
        return isInfo;
    }

    public void setInfo(boolean info) {
        isInfo = info;
    }

    public long getTimestampCreated() {
        return timestampCreated;
    }

    public void setTimestampCreated(long timestampCreated) {
        this.timestampCreated = timestampCreated;
    }
}
