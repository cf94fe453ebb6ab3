/*
 * Holds one request's data, with a satellite type alongside the account, device and timestamp
 * fields, plus a string map for extra values. Fields are plain get/set pairs, and the map methods
 * read and write whatever map instance is current. toString lists every field except the map and
 * masks the password.
 */
package de.jaldavo.cloud.services.legacy_gae.data.iosatellite.requests;

import de.jaldavo.cloud.services.legacy_gae.data.iosatellite.EIOSatelliteType;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public class IOSatelliteRequest {
    private String customerEmail;
    private String mqttUserName;
    private String mqttPassword;
    private String deviceSerialNumber;
    /**
     * toString prints this through string concatenation, so a null type shows as null.
     */
    private EIOSatelliteType satelliteType;
    private OffsetDateTime timeOfUpdate;
    private OffsetDateTime timeOfCreation;
    /**
     * Starts empty so addMiscData works right away. setMiscDataMap swaps in the caller's object,
     * and after a null is swapped in, addMiscData and both lookups throw NullPointerException.
     */
    private Map<String, String> miscDataMap = new HashMap<>();

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getMqttUserName() {
        return mqttUserName;
    }

    public void setMqttUserName(String mqttUserName) {
        this.mqttUserName = mqttUserName;
    }

    public String getMqttPassword() {
        return mqttPassword;
    }

    public void setMqttPassword(String mqttPassword) {
        this.mqttPassword = mqttPassword;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public EIOSatelliteType getSatelliteType() {
        return satelliteType;
    }

    public void setSatelliteType(EIOSatelliteType satelliteType) {
        this.satelliteType = satelliteType;
    }

    public OffsetDateTime getTimeOfUpdate() {
        return timeOfUpdate;
    }

    public void setTimeOfUpdate(OffsetDateTime timeOfUpdate) {
        this.timeOfUpdate = timeOfUpdate;
    }

    public OffsetDateTime getTimeOfCreation() {
        return timeOfCreation;
    }

    public void setTimeOfCreation(OffsetDateTime timeOfCreation) {
        this.timeOfCreation = timeOfCreation;
    }

    public Map<String, String> getMiscDataMap() {
        return miscDataMap;
    }

    public void setMiscDataMap(Map<String, String> miscDataMap) {
        this.miscDataMap = miscDataMap;
    }

    public void addMiscData(String key, String value) {
        this.miscDataMap.put(key, value);
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     * getMiscDataValueOrDefault returns the default only in the missing case.
     */
    public String getMiscDataValue(String key) {
        return this.miscDataMap.get(key);
    }

    public String getMiscDataValueOrDefault(String key, String defaultValue) {
        return this.miscDataMap.getOrDefault(key, defaultValue);
    }

    @Override
    public String toString() {
        // Strings are printed in quotes, while timestamps and the enum are not. So a null email
        // shows as customerEmail='null', but a null type shows as satelliteType=null.
        return new StringJoiner(", ", IOSatelliteRequest.class.getSimpleName() + "[", "]")
                .add("customerEmail='" + customerEmail + "'")
                .add("mqttUserName='" + mqttUserName + "'")
                .add("mqttPassword=" + (mqttPassword == null ? "null" : "'***'"))
                .add("deviceSerialNumber='" + deviceSerialNumber + "'")
                .add("satelliteType=" + satelliteType)
                .add("timeOfUpdate=" + timeOfUpdate)
                .add("timeOfCreation=" + timeOfCreation)
                .toString();
    }
}
