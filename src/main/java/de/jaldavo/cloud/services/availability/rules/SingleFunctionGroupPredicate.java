/*
 * True only when the fact holds exactly one relevant function or group of the comparison kind; the
 * engine prefers such facts, since they can serve no other condition of that kind.
 */
package de.jaldavo.cloud.services.availability.rules;

import com.google.common.base.Predicate;

import de.jaldavo.firemergency.push.data.enums.EAvailabilityRuleComparison;

public class SingleFunctionGroupPredicate implements Predicate<SimpleFact> {

	EAvailabilityRuleComparison comparison;

	public SingleFunctionGroupPredicate(EAvailabilityRuleComparison comparison) {
		this.comparison = comparison;
	}

	@Override
	public boolean apply(SimpleFact fact) {
		switch (comparison) {
		case FUNCTION:
			return fact.getNbrOfFunctions() == 1;
		case GROUP:
			return fact.getNbrOfGroups() == 1;
		default:
			return false;
		}

	}

}
