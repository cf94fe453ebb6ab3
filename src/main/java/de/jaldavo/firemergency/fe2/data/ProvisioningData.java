/*
 * Bundles provisioning settings as plain getters and setters: feature switches, person,
 * push-device and os identifiers, an os API key, a shared secret, a supervised-mode PIN, two
 * links, an alarm timeout, sounds, allowed SMS and FE2 senders, and geofence entries. Two lists
 * are created on demand. getSounds and addGeofenceProvData replace a null list with an empty
 * ArrayList before use, while the other list getters can return null. toString reports the API
 * key, secret, PIN and sender lists only as present or absent, and sounds only by count.
 */
package de.jaldavo.firemergency.fe2.data;

import org.lorrefen.apager.android2.model.ELicenseType;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class ProvisioningData {

    /**
     * All feature switches start as false on a new object and stay so until set.
     */
    private boolean useFeedback;
    private boolean useFeedbackOverview;
    private boolean useAvailability;
    private boolean useShareAlert;
    private String wasserkarte;
    private String osApiKey;
    /**
     * A boxed Long that may be null, unlike the primitive ids below, which start at 0.
     */
    private Long osId;
    private long pushDeviceDatabaseId;
    private long personId;
    private String personSharedSecret;
    /**
     * Null until set, since no default license type is chosen here.
     */
    private ELicenseType fe2Mode;
    private boolean useSupervisedMode;
    private String supervisedPin;
    private String dataProtectionDeclarationUrl;
    private String termsOfUsageUrl;
    private int alarmTimeout;
    /**
     * Null until setSounds runs or getSounds creates a list.
     */
    private List<ProvisioningSound> sounds;
    /**
     * Null unless set, and getValidSMSSenders returns it as it is, with no empty-list substitute.
     */
    private List<String> validSMSSenders;
    private List<String> validFE2Senders;
    /**
     * Null until setGeofenceProvDataList runs or addGeofenceProvData is first called.
     */
    private List<GeofenceProvData> geofenceProvDataList;

    public boolean isUseFeedback() {
        return useFeedback;
    }

    public void setUseFeedback(boolean useFeedback) {
        this.useFeedback = useFeedback;
    }

    public boolean isUseFeedbackOverview() {
        return useFeedbackOverview;
    }

    public void setUseFeedbackOverview(boolean useFeedbackOverview) {
        this.useFeedbackOverview = useFeedbackOverview;
    }

    public boolean isUseAvailability() {
        return useAvailability;
    }

    public void setUseAvailability(boolean useAvailability) {
        this.useAvailability = useAvailability;
    }

    public String getWasserkarte() {
        return wasserkarte;
    }

    public void setWasserkarte(String wasserkarte) {
        this.wasserkarte = wasserkarte;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public ELicenseType getFe2Mode() {
        return fe2Mode;
    }

    public void setFe2Mode(ELicenseType fe2Mode) {
        this.fe2Mode = fe2Mode;
    }

    public boolean isUseSupervisedMode() {
        return this.useSupervisedMode;
    }

    public void setUseSupervisedMode(boolean useSupervisedMode) {
        this.useSupervisedMode = useSupervisedMode;
    }

    public String getSupervisedPin() {
        return supervisedPin;
    }

    public void setSupervisedPin(String supervisedPin) {
        this.supervisedPin = supervisedPin;
    }

    public int getAlarmTimeout() {
        return alarmTimeout;
    }

    public void setAlarmTimeout(int alarmTimeout) {
        this.alarmTimeout = alarmTimeout;
    }

    public String getPersonSharedSecret() {
        return personSharedSecret;
    }

    public void setPersonSharedSecret(String personSharedSecret) {
        this.personSharedSecret = personSharedSecret;
    }

    /**
     * Stores the new empty list in the field, so callers can add to the returned list and the
     * additions stay in this object. After setSounds(null), the next call creates a fresh empty
     * list.
     */
    public List<ProvisioningSound> getSounds() {
        if(sounds == null)
            sounds = new ArrayList<>();

        return sounds;
    }

    public void setSounds(List<ProvisioningSound> sounds) {
        this.sounds = sounds;
    }

    public boolean isUseShareAlert() {
        return useShareAlert;
    }

    public void setUseShareAlert(boolean useShareAlert) {
        this.useShareAlert = useShareAlert;
    }

    public List<String> getValidSMSSenders() {
        return validSMSSenders;
    }

    public void setValidSMSSenders(List<String> validSMSSenders) {
        this.validSMSSenders = validSMSSenders;
    }

    public List<String> getValidFE2Senders() {
        return validFE2Senders;
    }

    public void setValidFE2Senders(List<String> validFE2Senders) {
        this.validFE2Senders = validFE2Senders;
    }

    public String getOsApiKey() {
        return osApiKey;
    }

    public void setOsApiKey(String osApiKey) {
        this.osApiKey = osApiKey;
    }

    public long getPushDeviceDatabaseId() {
        return pushDeviceDatabaseId;
    }

    public void setPushDeviceDatabaseId(long pushDeviceDatabaseId) {
        this.pushDeviceDatabaseId = pushDeviceDatabaseId;
    }

    /**
     * Can return null, because the field is a boxed Long.
     */
    public Long getOsId() {
        return osId;
    }

    public void setOsId(Long osId) {
        this.osId = osId;
    }

    public String getDataProtectionDeclarationUrl() {
        return dataProtectionDeclarationUrl;
    }

    /**
     * The parameter is named tosUrl, but the value goes into dataProtectionDeclarationUrl, not
     * termsOfUsageUrl.
     */
    public void setDataProtectionDeclarationUrl(String tosUrl) {
        this.dataProtectionDeclarationUrl = tosUrl;
    }

    public String getTermsOfUsageUrl() {
        return termsOfUsageUrl;
    }

    public void setTermsOfUsageUrl(String termsOfUsageUrl) {
        this.termsOfUsageUrl = termsOfUsageUrl;
    }

    /**
     * Returns null on a fresh object. addGeofenceProvData creates the list itself on first use.
     */
    public List<GeofenceProvData> getGeofenceProvDataList() {
        return geofenceProvDataList;
    }

    public void setGeofenceProvDataList(List<GeofenceProvData> geofenceProvDataList) {
        this.geofenceProvDataList = geofenceProvDataList;
    }

    /**
     * Creates the list on first use, so the first call on a fresh object leaves a one-element
     * list. The element is added as given, including null, and an existing list set through the
     * setter is appended to directly.
     */
    public void addGeofenceProvData(GeofenceProvData geofenceProvData) {
        if(geofenceProvDataList == null)
            geofenceProvDataList = new ArrayList<>();
        geofenceProvDataList.add(geofenceProvData);
    }

    @Override
    public String toString() {
        // StringJoiner wraps the parts as ProvisioningData[...] with ", " between them.
        // wasserkarte and the two URLs are quoted, and null values print as the text null. sounds
        // is read from the field, not through getSounds, so printing does not create the list and
        // shows "none" instead. The geofence list is printed in full, each element through its own
        // toString. The sender lists count as present only when non-null and non-empty.
        return new StringJoiner(", ", ProvisioningData.class.getSimpleName() + "[", "]")
                .add("useFeedback=" + useFeedback)
                .add("useFeedbackOverview=" + useFeedbackOverview)
                .add("useAvailability=" + useAvailability)
                .add("useShareAlert=" + useShareAlert)
                .add("wasserkarte='" + wasserkarte + "'")
                .add("osApiKey (present)=" + (osApiKey != null ? "Available" : "N/A"))
                .add("osId=" + osId)
                .add("pushDeviceDatabaseId=" + pushDeviceDatabaseId)
                .add("personId=" + personId)
                .add("personSharedSecret (present)=" + (personSharedSecret != null ? "Available" : "N/A"))
                .add("fe2Mode=" + fe2Mode)
                .add("useSupervisedMode=" + useSupervisedMode)
                .add("supervisedPin (present)=" + (supervisedPin != null ? "Available" : "N/A"))
                .add("alarmTimeout=" + alarmTimeout)
                .add("sounds (count)=" + (sounds != null ? sounds.size() : "none"))
                .add("validSMSSenders (present)=" + ((validSMSSenders != null && !validSMSSenders.isEmpty()) ? "Available" : "N/A"))
                .add("validFE2Senders (present)=" + ((validFE2Senders != null && !validFE2Senders.isEmpty()) ? "Available" : "N/A"))
                .add("dataProtectionDeclarationUrl='" + dataProtectionDeclarationUrl + "'")
                .add("termsOfUsageUrl='" + termsOfUsageUrl + "'")
                .add("geofenceProvData=" + geofenceProvDataList)
                .toString();
    }
}
