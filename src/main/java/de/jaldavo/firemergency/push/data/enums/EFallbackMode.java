/*
 * Lists the two fallback delivery channels, SMS and phone call.
 */
package de.jaldavo.firemergency.push.data.enums;

public enum EFallbackMode {
	SMS, PHONECALL
}
