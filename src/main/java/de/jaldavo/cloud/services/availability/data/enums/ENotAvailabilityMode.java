package de.jaldavo.cloud.services.availability.data.enums;

/**
 * How an alarm is handled while the person is not available.
 */
public enum ENotAvailabilityMode {
	AS_ALARM,
	TO_INFO,
	NO_ALARM
}
