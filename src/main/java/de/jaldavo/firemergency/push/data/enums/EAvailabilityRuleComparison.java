package de.jaldavo.firemergency.push.data.enums;

/**
 * What an availability rule condition counts: holders of a function, members of a group, or all
 * available persons.
 */
public enum EAvailabilityRuleComparison {
	FUNCTION,
	GROUP,
	OVERALL
}
