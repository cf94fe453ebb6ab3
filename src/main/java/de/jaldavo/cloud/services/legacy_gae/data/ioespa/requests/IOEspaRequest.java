/*
 * Holds one request's data in mutable fields set through setters, plus a string map for extra
 * values that have no field of their own. Callers fill it directly or through the builder, read
 * fields back or look up map entries by key, and toString gives a log line that hides the
 * password.
 */
package de.jaldavo.cloud.services.legacy_gae.data.ioespa.requests;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public class IOEspaRequest {
	private String customerEmail;
	private String mqttUserName;
	private String mqttPassword;
	private String deviceSerialNumber;
	private OffsetDateTime timeOfUpdate;
	private OffsetDateTime timeOfCreation;
	/**
	 * Starts as an empty HashMap so addMiscData works on a new instance. setMiscDataMap stores the
	 * caller's map object itself, and if that is null the add and lookup methods throw
	 * NullPointerException.
	 */
	private Map<String, String> miscDataMap = new HashMap<String, String>();

	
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

	public String getMiscDataValue(String key) {
		return this.miscDataMap.get(key);
	}

	/**
	 * Returns the default only when the key is absent. A key stored with a null value yields null,
	 * because HashMap checks for the key rather than the value.
	 */
	public String getMiscDataValueOrDefault(String key, String defaultValue) {
		return this.miscDataMap.getOrDefault(key, defaultValue);
	}

	@Override
	public String toString() {
		// Prints '***' for any non-null password and null otherwise, and leaves the misc map out,
		// e.g. IOEspaRequest[customerEmail='a@b', mqttUserName='u', mqttPassword='***', ...].
		return new StringJoiner(", ", IOEspaRequest.class.getSimpleName() + "[", "]")
				.add("customerEmail='" + customerEmail + "'")
				.add("mqttUserName='" + mqttUserName + "'")
				.add("mqttPassword=" + (mqttPassword == null ? "null" : "'***'"))
				.add("deviceSerialNumber='" + deviceSerialNumber + "'")
				.add("timeOfUpdate=" + timeOfUpdate)
				.add("timeOfCreation=" + timeOfCreation)
				.toString();
	}
}
