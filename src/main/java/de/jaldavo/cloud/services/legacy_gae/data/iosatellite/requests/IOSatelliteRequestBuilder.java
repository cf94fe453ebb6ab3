/*
 * Gathers satellite request values through chained with-calls and turns them into an
 * IOSatelliteRequest in build, filling in the update time when none was given. Begin with
 * anIOSatelliteRequest, because the constructor is private. The builder holds no misc map, so each
 * built request keeps its own empty map for callers to fill with addMiscData afterwards.
 */
package de.jaldavo.cloud.services.legacy_gae.data.iosatellite.requests;

import de.jaldavo.cloud.services.legacy_gae.data.iosatellite.EIOSatelliteType;

import java.time.OffsetDateTime;

public final class IOSatelliteRequestBuilder {
    private String customerEmail;
    private String mqttUserName;
    private String mqttPassword;
    private String deviceSerialNumber;
    private EIOSatelliteType satelliteType;
    private OffsetDateTime timeOfUpdate;
    private OffsetDateTime timeOfCreation;

    private IOSatelliteRequestBuilder() {
    }

    public static IOSatelliteRequestBuilder anIOSatelliteRequest() {
        return new IOSatelliteRequestBuilder();
    }

    public IOSatelliteRequestBuilder withCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
        return this;
    }

    public IOSatelliteRequestBuilder withMqttUserName(String mqttUserName) {
        this.mqttUserName = mqttUserName;
        return this;
    }

    public IOSatelliteRequestBuilder withMqttPassword(String mqttPassword) {
        this.mqttPassword = mqttPassword;
        return this;
    }

    public IOSatelliteRequestBuilder withDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
        return this;
    }

    public IOSatelliteRequestBuilder withSatelliteType(EIOSatelliteType satelliteType) {
        this.satelliteType = satelliteType;
        return this;
    }

    public IOSatelliteRequestBuilder withTimeOfUpdate(OffsetDateTime timeOfUpdate) {
        this.timeOfUpdate = timeOfUpdate;
        return this;
    }

    public IOSatelliteRequestBuilder withTimeOfCreation(OffsetDateTime timeOfCreation) {
        this.timeOfCreation = timeOfCreation;
        return this;
    }

    /**
     * Each call creates a new request, so one builder can produce several, and each one without an
     * update time gets its own now() reading.
     */
    public IOSatelliteRequest build() {
        IOSatelliteRequest ioSatelliteRequest = new IOSatelliteRequest();
        ioSatelliteRequest.setCustomerEmail(customerEmail);
        ioSatelliteRequest.setMqttUserName(mqttUserName);
        ioSatelliteRequest.setMqttPassword(mqttPassword);
        ioSatelliteRequest.setDeviceSerialNumber(deviceSerialNumber);
        ioSatelliteRequest.setSatelliteType(satelliteType);
        ioSatelliteRequest.setTimeOfUpdate(timeOfUpdate);
        // This first sets whatever the builder holds, possibly null. The check below then
        // overwrites only a null update time, while a null creation time stays null.
        ioSatelliteRequest.setTimeOfCreation(timeOfCreation);

        // add missing attribute, if not given
        if (this.timeOfUpdate == null){
            // Uses the system clock and default offset at build time. For example, a build at
            // 10:00 in a +01:00 zone with no update time yields 10:00+01:00.
            ioSatelliteRequest.setTimeOfUpdate(OffsetDateTime.now());
        }

        return ioSatelliteRequest;
    }
}
