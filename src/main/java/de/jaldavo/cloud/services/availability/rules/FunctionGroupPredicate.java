/*
 * Guava predicate for filtering facts: true when the fact holds the named function or group,
 * depending on the comparison kind; any other kind, such as OVERALL, never matches.
 */
package de.jaldavo.cloud.services.availability.rules;

import com.google.common.base.Predicate;

import de.jaldavo.firemergency.push.data.enums.EAvailabilityRuleComparison;

public class FunctionGroupPredicate implements Predicate<SimpleFact> {
	
	String toCompare;
	EAvailabilityRuleComparison comparison;
	
	public FunctionGroupPredicate(EAvailabilityRuleComparison comparison, String toCompare) {
		this.toCompare = toCompare;
		this.comparison = comparison;
	}

	@Override
	public boolean apply(SimpleFact fact) {
		switch (comparison) {
		case FUNCTION:
			return fact.hasFunction(toCompare);
		case GROUP:
			return fact.hasGroup(toCompare);
		default:
			return false;
		}
	}

}
