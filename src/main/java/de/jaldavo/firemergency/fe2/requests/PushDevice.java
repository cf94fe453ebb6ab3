/*
 * Describes one push receiver by email, phone number, public key, device type and person id, and
 * is Serializable with a fixed serialVersionUID. The email is stored as given but read back
 * trimmed and lower-cased. The static helper collects those normalized emails from a list of
 * devices.
 */
package de.jaldavo.firemergency.fe2.requests;

import de.jaldavo.firemergency.push.data.enums.EDeviceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushDevice implements Serializable {

    private static final long serialVersionUID = 1L;

    private String email;
    private String phoneNumber;
    private String publicKey;
    /**
     * Starts as UNKNOWN instead of null, so getDeviceType returns null only after an explicit
     * setDeviceType(null).
     */
    private EDeviceType deviceType = EDeviceType.UNKNOWN;
    private long onlineServicePersonId;

    public PushDevice() {

    }

    public PushDevice(String email) {
        this.email = email;
    }

    public PushDevice(String email, String phoneNumber) {
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        if(email == null)
            return null;
        return email.trim().toLowerCase();
    }

    /**
     * Checks the raw value, so a whitespace-only email counts as present even though getEmail then
     * returns "".
     */
    public boolean hasEmail() {
        return email != null && !email.isEmpty();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * True only for a non-null, non-empty key; whitespace is not trimmed here.
     */
    public boolean hasPublicKey() {
        return publicKey != null && !publicKey.isEmpty();
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public EDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(EDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public long getOnlineServicePersonId() {
        return onlineServicePersonId;
    }

    public void setOnlineServicePersonId(long onlineServicePersonId) {
        this.onlineServicePersonId = onlineServicePersonId;
    }

    @Override
    public String toString() {
        return "PushDevice{" +
                "email='" + email + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", publicKey='" + publicKey + '\'' +
                ", deviceType=" + deviceType +
                ", onlineServicePersonId=" + onlineServicePersonId +
                '}';
    }

    /**
     * Keeps list order, skips devices whose hasEmail is false and adds the normalized address.
     * Duplicates stay, and a null list or null element throws NullPointerException.
     */
    public static ArrayList<String> PUSHDEVICE_TO_EMAIL_LIST(List<PushDevice> pushDevices) {
        ArrayList<String> stringArrayList = new ArrayList<>();
        for (PushDevice pushDevice : pushDevices) {
            if (pushDevice.hasEmail()) stringArrayList.add(pushDevice.getEmail());
        }
        return stringArrayList;
    }
}
