/*
 * Collects field values through chained with-calls and copies them into a new IOEspaRequest in
 * build. Start with anIOEspaRequest, since the constructor is private. Each with-method overwrites
 * the stored value and returns the same builder, and any field never set stays null.
 */
package de.jaldavo.cloud.services.legacy_gae.data.ioespa.requests;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

public final class IOEspaRequestBuilder {
    private String customerEmail;
    private String mqttUserName;
    private String mqttPassword;
    private String deviceSerialNumber;
    private OffsetDateTime timeOfUpdate;
    private OffsetDateTime timeOfCreation;
    /**
     * Holds a fresh HashMap until withMiscDataMap replaces it. build hands this very object to the
     * request, so all requests built from one builder share one map, and addMiscData on one of
     * them shows up in the others.
     */
    private Map<String, String> miscDataMap = new HashMap<>();

    private IOEspaRequestBuilder() {
    }

    public static IOEspaRequestBuilder anIOEspaRequest() {
        return new IOEspaRequestBuilder();
    }

    public IOEspaRequestBuilder withCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
        return this;
    }

    public IOEspaRequestBuilder withMqttUserName(String mqttUserName) {
        this.mqttUserName = mqttUserName;
        return this;
    }

    public IOEspaRequestBuilder withMqttPassword(String mqttPassword) {
        this.mqttPassword = mqttPassword;
        return this;
    }

    public IOEspaRequestBuilder withDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
        return this;
    }

    public IOEspaRequestBuilder withTimeOfUpdate(OffsetDateTime timeOfUpdate) {
        this.timeOfUpdate = timeOfUpdate;
        return this;
    }

    public IOEspaRequestBuilder withTimeOfCreation(OffsetDateTime timeOfCreation) {
        this.timeOfCreation = timeOfCreation;
        return this;
    }

    public IOEspaRequestBuilder withMiscDataMap(Map<String, String> miscDataMap) {
        this.miscDataMap = miscDataMap;
        return this;
    }

    /**
     * Makes a new request from the current values on every call, so the builder can be reused
     * after changing some fields.
     */
    public IOEspaRequest build() {
        IOEspaRequest ioEspaRequest = new IOEspaRequest();
        ioEspaRequest.setCustomerEmail(customerEmail);
        ioEspaRequest.setMqttUserName(mqttUserName);
        ioEspaRequest.setMqttPassword(mqttPassword);
        ioEspaRequest.setDeviceSerialNumber(deviceSerialNumber);
        ioEspaRequest.setTimeOfUpdate(timeOfUpdate);
        ioEspaRequest.setTimeOfCreation(timeOfCreation);
        ioEspaRequest.setMiscDataMap(miscDataMap);
        return ioEspaRequest;
    }
}
