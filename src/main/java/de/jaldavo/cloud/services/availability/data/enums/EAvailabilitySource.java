package de.jaldavo.cloud.services.availability.data.enums;

/**
 * Where a person's current availability state comes from.
 */
public enum EAvailabilitySource {
	BASE,
	CALENDAR,
	MANUAL,
	SHIFT,
	GEO
}
