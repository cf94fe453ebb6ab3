/*
 * Orders the facts that match a condition when there are more than it needs, so the caller can
 * take the first N. Facts with fewer relevant functions or groups for the current condition sort
 * first; ties are broken by the rule's later conditions, pushing facts that could serve them
 * toward the end.
 */
package de.jaldavo.cloud.services.availability.rules;

import de.jaldavo.firemergency.fe2.data.AvailabilityRule;
import de.jaldavo.firemergency.fe2.data.AvailabilityRuleCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConditionImportanceComparator implements Comparator<SimpleFact> {

	List<AvailabilityRuleCondition> conditions = new ArrayList<>();
	AvailabilityRuleCondition currentCondition;
	
	
	/**
	 * Collects only the conditions after currentCondition in rule order, then reverses them so the
	 * rule's last condition is checked first; if currentCondition is not in the rule, the list
	 * stays empty.
	 */
	public ConditionImportanceComparator(AvailabilityRule rule, AvailabilityRuleCondition currentCondition) {
		this.currentCondition = currentCondition;
		boolean found = false;
		for (AvailabilityRuleCondition condition : rule.getConditions()) {
			if (condition.equals(currentCondition)) {
				found = true;
			} else if (found) {
				conditions.add(condition);
			}
		}
		Collections.reverse(conditions);
	}

	@Override
	public int compare(SimpleFact elem0, SimpleFact elem1) {
		
		
		// Ascending by count: a fact with one matching function sorts before one with two. Other
		// comparison kinds go straight to the tie-break.
		switch (currentCondition.getComparison()) {
		case FUNCTION:
			if (elem0.getNbrOfFunctions() > elem1.getNbrOfFunctions()) {
				return 1;
			} else if (elem0.getNbrOfFunctions() < elem1.getNbrOfFunctions()) {
				return -1;
			}
			break;
		case GROUP:
			if (elem0.getNbrOfGroups() > elem1.getNbrOfGroups()) {
				return 1;
			} else if (elem0.getNbrOfGroups() < elem1.getNbrOfGroups()) {
				return -1;
			}
			break;
		default:
			break;
		}
		
		
		
		// Tie-break: the first listed condition where the facts differ decides, and the fact
		// holding that key comes last, so it is kept for that later condition.
		for (AvailabilityRuleCondition condition : conditions) {
			String key = condition.getComparisonSource();
			switch (condition.getComparison()) {
			case FUNCTION:
				if (elem0.hasFunction(key) && !elem1.hasFunction(key)) {
					return 1;
				} else if (!elem0.hasFunction(key) && elem1.hasFunction(key)) {
					return -1;
				}
				break;
			case GROUP:
				if (elem0.hasGroup(key) && !elem1.hasGroup(key)) {
					return 1;
				} else if (!elem0.hasGroup(key) && elem1.hasGroup(key)) {
					return -1;
				}
				break;
			default:
				break;
			
			}
		}
		return 0;
	}

}
