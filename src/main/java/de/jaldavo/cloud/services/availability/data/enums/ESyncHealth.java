package de.jaldavo.cloud.services.availability.data.enums;

/**
 * Sync state of a person's availability; UNKNOWN until one is known.
 */
public enum ESyncHealth {
	UNKNOWN
}
