package de.jaldavo.cloud.services.availability.data.enums;

/**
 * Role of a device's profile for a person: the main one or an additional one.
 */
public enum EAvailabilityPersonMetaRole {
	PRIMARY,
	SECONDARY
}
