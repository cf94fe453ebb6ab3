package de.jaldavo.firemergency.push.data.enums;

/**
 * Status of a push device lookup; see PushDeviceStatusResponse for the HTTP codes.
 */
public enum EApagerStatusType {
	OK,
	NOT_AUTHENTICATED,
	NOT_FOUND,
	UNKNOWN
}
