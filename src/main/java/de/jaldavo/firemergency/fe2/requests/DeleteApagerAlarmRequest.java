/*
 * Carries the data for deleting one alarm, identified by uuid, from a list of PushDevice
 * receivers. Along with that it holds FE2 credentials, a public key, a deletion reason, an FE2
 * user id and name, a person id and a full-wipe flag. The constructor sets only uuid and
 * receivers. Every other field keeps its Java default until its setter runs: null for the strings,
 * 0 for osPersonId and false for fullWipeMode.
 */
package de.jaldavo.firemergency.fe2.requests;

import java.util.List;
import java.util.StringJoiner;

public class DeleteApagerAlarmRequest {

    private String uuid;
    /**
     * The same list object is returned by getReceivers and printed by toString, so edits to it
     * through any reference show up here.
     */
    private List<PushDevice> receivers;

    /**
     * Both FE2 credentials stay null until setEmailFE2 and setPwFE2 are called; toString prints
     * the email in full.
     */
    private String emailFE2;
    private String pwFE2;

    private String fe2PublicKey;
    private String deletionReason;
    private String fe2UserId;
    private String fe2UserName;

    /**
     * A plain long that reads 0 until set, so 0 cannot be told apart from "not provided".
     */
    private long osPersonId;

    private boolean fullWipeMode;

    /**
     * The receivers list is stored by reference, not copied, so later changes to the caller's list
     * also change this request.
     */
    public DeleteApagerAlarmRequest(String uuid, List<PushDevice> receivers) {
        this.uuid = uuid;
        this.receivers = receivers;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<PushDevice> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<PushDevice> receivers) {
        this.receivers = receivers;
    }

    public String getPwFE2() {
        return pwFE2;
    }

    public void setPwFE2(String pwFE2) {
        this.pwFE2 = pwFE2;
    }

    public String getEmailFE2() {
        return emailFE2;
    }

    public void setEmailFE2(String emailFE2) {
        this.emailFE2 = emailFE2;
    }

    public String getFe2PublicKey() {
        return fe2PublicKey;
    }

    public void setFe2PublicKey(String fe2PublicKey) {
        this.fe2PublicKey = fe2PublicKey;
    }

    public String getDeletionReason() {
        return deletionReason;
    }

    public void setDeletionReason(String deletionReason) {
        this.deletionReason = deletionReason;
    }

    public boolean isFullWipeMode() {
        return fullWipeMode;
    }

    public void setFullWipeMode(boolean fullWipeMode) {
        this.fullWipeMode = fullWipeMode;
    }

    public String getFe2UserId() {
        return fe2UserId;
    }

    public void setFe2UserId(String fe2UserId) {
        this.fe2UserId = fe2UserId;
    }

    public String getFe2UserName() {
        return fe2UserName;
    }

    public void setFe2UserName(String fe2UserName) {
        this.fe2UserName = fe2UserName;
    }

    public long getOsPersonId() {
        return osPersonId;
    }

    public void setOsPersonId(long osPersonId) {
        this.osPersonId = osPersonId;
    }

    @Override
    public String toString() {
        // The password and the public key are never written out; a null or empty value prints as
        // "N/A", and any other value prints as "Available".
        return new StringJoiner(", ", DeleteApagerAlarmRequest.class.getSimpleName() + "[", "]")
                .add("uuid='" + uuid + "'")
                .add("receivers=" + receivers)
                .add("emailFE2='" + emailFE2 + "'")
                .add("pwFE2='" + ((pwFE2 == null || pwFE2.equals("")) ? "N/A" : "Available") + "'")
                .add("fe2PublicKey='" + ((fe2PublicKey == null || fe2PublicKey.equals("")) ? "N/A" : "Available") + "'")
                .add("deletionReason='" + deletionReason + "'")
                .add("fe2UserId='" + fe2UserId + "'")
                .add("fe2UserName='" + fe2UserName + "'")
                .add("osPersonId='" + osPersonId + "'")
                .add("fullWipeMode=" + fullWipeMode)
                .toString();
    }
}
