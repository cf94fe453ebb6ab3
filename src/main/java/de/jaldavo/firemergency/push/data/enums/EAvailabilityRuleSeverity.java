package de.jaldavo.firemergency.push.data.enums;

/**
 * Severity of an availability rule.
 */
public enum EAvailabilityRuleSeverity {
	INFO
}
