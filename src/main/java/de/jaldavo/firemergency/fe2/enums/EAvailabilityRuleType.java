package de.jaldavo.firemergency.fe2.enums;

/**
 * Kind of an availability rule.
 */
public enum EAvailabilityRuleType {
    AVAILABILITY
}
