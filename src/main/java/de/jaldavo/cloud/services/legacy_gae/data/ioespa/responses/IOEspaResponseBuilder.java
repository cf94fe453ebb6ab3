/*
 * Builds an IOEspaResponse the same way the request builder builds a request, with dataStoreId as
 * one more field. Obtain it through anIOEspaResponse, then chain with-calls, each of which
 * overwrites its value and returns this builder. build pushes each stored value through the
 * response's setters, and anything never set stays null.
 */
package de.jaldavo.cloud.services.legacy_gae.data.ioespa.responses;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

public final class IOEspaResponseBuilder {
    private String customerEmail;
    private String mqttUserName;
    private String mqttPassword;
    private String deviceSerialNumber;
    private OffsetDateTime timeOfUpdate;
    private OffsetDateTime timeOfCreation;
    /**
     * Begins as an empty HashMap that build passes on as the same object. Responses built by one
     * builder therefore share it, unless withMiscDataMap supplies another map between builds.
     */
    private Map<String, String> miscDataMap = new HashMap<>();
    private String dataStoreId;

    private IOEspaResponseBuilder() {
    }

    public static IOEspaResponseBuilder anIOEspaResponse() {
        return new IOEspaResponseBuilder();
    }

    public IOEspaResponseBuilder withCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
        return this;
    }

    public IOEspaResponseBuilder withMqttUserName(String mqttUserName) {
        this.mqttUserName = mqttUserName;
        return this;
    }

    public IOEspaResponseBuilder withMqttPassword(String mqttPassword) {
        this.mqttPassword = mqttPassword;
        return this;
    }

    public IOEspaResponseBuilder withDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
        return this;
    }

    public IOEspaResponseBuilder withTimeOfUpdate(OffsetDateTime timeOfUpdate) {
        this.timeOfUpdate = timeOfUpdate;
        return this;
    }

    public IOEspaResponseBuilder withTimeOfCreation(OffsetDateTime timeOfCreation) {
        this.timeOfCreation = timeOfCreation;
        return this;
    }

    public IOEspaResponseBuilder withMiscDataMap(Map<String, String> miscDataMap) {
        this.miscDataMap = miscDataMap;
        return this;
    }

    public IOEspaResponseBuilder withDataStoreId(String dataStoreId) {
        this.dataStoreId = dataStoreId;
        return this;
    }

    /**
     * Makes a new response on each call. The misc map is passed on, not copied, so a null given to
     * withMiscDataMap leaves the response with a null map.
     */
    public IOEspaResponse build() {
        IOEspaResponse ioEspaResponse = new IOEspaResponse();
        ioEspaResponse.setCustomerEmail(customerEmail);
        ioEspaResponse.setMqttUserName(mqttUserName);
        ioEspaResponse.setMqttPassword(mqttPassword);
        ioEspaResponse.setDeviceSerialNumber(deviceSerialNumber);
        ioEspaResponse.setTimeOfUpdate(timeOfUpdate);
        ioEspaResponse.setTimeOfCreation(timeOfCreation);
        ioEspaResponse.setMiscDataMap(miscDataMap);
        ioEspaResponse.setDataStoreId(dataStoreId);
        return ioEspaResponse;
    }
}
