/*
 * Each test builds AvailabilityData by hand and calls updateStatistic before setRulesAndValidate,
 * then reads the RuleValidationResult of the single rule. The condition helper builds FUNCTION
 * conditions, so every rule here counts available holders of a function. The last test checks
 * DailyStatisticEntry.isIn with clock times only.
 */
package de.jaldavo.cloud.services.availability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.jaldavo.cloud.services.availability.data.Availability;
import de.jaldavo.cloud.services.availability.data.AvailabilityData;
import de.jaldavo.cloud.services.availability.data.RuleValidationResult;
import de.jaldavo.cloud.services.availability.data.responses.DailyStatisticEntry;
import de.jaldavo.cloud.services.availability.data.responses.PersonAvailability;
import de.jaldavo.firemergency.fe2.data.AvailabilityRule;
import de.jaldavo.firemergency.fe2.data.AvailabilityRuleCondition;
import de.jaldavo.firemergency.push.data.enums.EAvailabilityRuleComparison;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.lorrefen.apager.android2.model.EAvailabilityState;

/** Rules are validated against the availability statistics; persons are used up per condition in order. */
public class RuleValidationEngineTest {

	@Test
	public void secondFunctionConditionFailsOnceTheFirstUsedUpThePersons() {
		AvailabilityData data = new AvailabilityData();
		data.getFunctions().add("A");
		// Four holders of A, three of them AVAILABLE, which is why the statistic below counts 3.
		for (EAvailabilityState state : new EAvailabilityState[] {EAvailabilityState.AVAILABLE, EAvailabilityState.AVAILABLE,
				EAvailabilityState.AVAILABLE, EAvailabilityState.NOT_AVAILABLE}) {
			PersonAvailability person = new PersonAvailability();
			person.setFunctions("A");
			person.setState(state);
			data.getLstOfAvailabilities().add(person);
		}
		Availability availability = new Availability();
		availability.setData(data);
		availability.updateStatistic();
		assertEquals(3, availability.getStatistic().getAvailable());

		AvailabilityRule rule = new AvailabilityRule();
		// Trace: the first condition takes 2 of the 3 available holders of A, leaving 1. The
		// second condition needs 2 and fails, giving 1 valid, 1 invalid and an invalid rule.
		rule.setConditions(new ArrayList<>(Arrays.asList(condition("A", 2), condition("A", 2))));
		availability.setRulesAndValidate(Collections.singletonList(rule));

		RuleValidationResult result = availability.getRules().get(0);
		assertEquals(1, result.getNbrOfValidConditions());
		assertEquals(1, result.getNbrOfInvalidConditions());
		assertFalse(result.isValid());

		// a rule without an id can be removed again without failing
		availability.deleteRuleById(null);
		// Removing by a null id leaves the list with its single rule.
		assertEquals(1, availability.getRules().size());
	}

	@Test
	public void conditionWithMorePersonsThanNeededLeavesTheOnesALaterConditionNeeds() {
		AvailabilityData data = new AvailabilityData();
		// A person's functions are given as one semicolon-separated string; all three persons are
		// AVAILABLE.
		for (String functions : new String[] {"A;B", "A;C", "B"}) {
			PersonAvailability person = new PersonAvailability();
			person.setFunctions(functions);
			person.setState(EAvailabilityState.AVAILABLE);
			data.getLstOfAvailabilities().add(person);
		}
		Availability availability = new Availability();
		availability.setData(data);
		availability.updateStatistic();

		// A can take either of its two holders; the one that also holds C must stay for C
		AvailabilityRule rule = new AvailabilityRule();
		// Trace: if A took "A;C", B would take "B" and C would find no one. Only A taking "A;B", B
		// taking "B" and C taking "A;C" satisfies all three, and the rule must come out valid.
		rule.setConditions(new ArrayList<>(Arrays.asList(condition("A", 1), condition("B", 1), condition("C", 1))));
		availability.setRulesAndValidate(Collections.singletonList(rule));
		assertTrue(availability.getRules().get(0).isValid());
	}

	@Test
	public void slotInsideTimeWindowCountsAsIn() {
		// The window runs 8:00 to 10:00. The slot 8:50 to 9:10 lies inside it, while 7:50 to 9:10
		// starts before 8:00 and so is not in.
		DailyStatisticEntry window = new DailyStatisticEntry(8, 0, 10, 0, EAvailabilityState.AVAILABLE, 100);
		assertTrue(new DailyStatisticEntry(8, 50, 9, 10, EAvailabilityState.AVAILABLE, 100).isIn(window));
		assertFalse(new DailyStatisticEntry(7, 50, 9, 10, EAvailabilityState.AVAILABLE, 100).isIn(window));
	}

	/**
	 * The value is the number of persons with that function the condition asks for, as the tests
	 * above use it.
	 */
	private static AvailabilityRuleCondition condition(String function, int value) {
		AvailabilityRuleCondition condition = new AvailabilityRuleCondition();
		condition.setComparison(EAvailabilityRuleComparison.FUNCTION);
		condition.setComparisonSource(function);
		condition.setValue(value);
		return condition;
	}
}
