/*
 * Assembles IOSatelliteResponse objects through a fluent chain. A static factory returns an empty
 * builder, each with-method stores one value and returns the same builder, and build copies the
 * stored values into a fresh response through its setters. Only the update time gets a default;
 * every other unset value reaches the response as null.
 */
package de.jaldavo.cloud.services.legacy_gae.data.iosatellite.responses;

import de.jaldavo.cloud.services.legacy_gae.data.iosatellite.EIOSatelliteType;

import java.time.OffsetDateTime;

public final class IOSatelliteResponseBuilder {
    private String customerEmail;
    private String mqttUserName;
    private String mqttPassword;
    private String deviceSerialNumber;
    private EIOSatelliteType satelliteType;
    private OffsetDateTime timeOfUpdate;
    private OffsetDateTime timeOfCreation;
    private String dataStoreId;

    /**
     * Private, so callers must start from anIOSatelliteResponse.
     */
    private IOSatelliteResponseBuilder() {
    }

    public static IOSatelliteResponseBuilder anIOSatelliteResponse() {
        return new IOSatelliteResponseBuilder();
    }

    public IOSatelliteResponseBuilder withCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
        return this;
    }

    public IOSatelliteResponseBuilder withMqttUserName(String mqttUserName) {
        this.mqttUserName = mqttUserName;
        return this;
    }

    public IOSatelliteResponseBuilder withMqttPassword(String mqttPassword) {
        this.mqttPassword = mqttPassword;
        return this;
    }

    public IOSatelliteResponseBuilder withDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
        return this;
    }

    public IOSatelliteResponseBuilder withSatelliteType(EIOSatelliteType satelliteType) {
        this.satelliteType = satelliteType;
        return this;
    }

    public IOSatelliteResponseBuilder withTimeOfUpdate(OffsetDateTime timeOfUpdate) {
        this.timeOfUpdate = timeOfUpdate;
        return this;
    }

    public IOSatelliteResponseBuilder withTimeOfCreation(OffsetDateTime timeOfCreation) {
        this.timeOfCreation = timeOfCreation;
        return this;
    }

    public IOSatelliteResponseBuilder withDataStoreId(String dataStoreId) {
        this.dataStoreId = dataStoreId;
        return this;
    }

    /**
     * Each call creates a new response, so one builder can produce several objects. They share the
     * same field values, but when no update time was given each one gets its own current
     * timestamp.
     */
    public IOSatelliteResponse build() {
        IOSatelliteResponse iOSatelliteResponse = new IOSatelliteResponse();
        iOSatelliteResponse.setCustomerEmail(customerEmail);
        iOSatelliteResponse.setMqttUserName(mqttUserName);
        iOSatelliteResponse.setMqttPassword(mqttPassword);
        iOSatelliteResponse.setDeviceSerialNumber(deviceSerialNumber);
        iOSatelliteResponse.setSatelliteType(satelliteType);
        iOSatelliteResponse.setTimeOfUpdate(timeOfUpdate);
        // A missing update time is replaced with the current moment at the system default zone's
        // offset, overwriting the null set just above. timeOfCreation gets no such default and
        // stays null if it is never supplied.
        if (timeOfUpdate == null) {
            iOSatelliteResponse.setTimeOfUpdate(OffsetDateTime.now());
        }
        iOSatelliteResponse.setTimeOfCreation(timeOfCreation);
        iOSatelliteResponse.setDataStoreId(dataStoreId);
        return iOSatelliteResponse;
    }
}
