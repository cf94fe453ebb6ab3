package de.jaldavo.firemergency.push.data.enums;

/**
 * Platform of a push device; UNKNOWN until it is known.
 */
public enum EDeviceType {
	ANDROID,
	UNKNOWN
}
