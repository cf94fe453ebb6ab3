package de.jaldavo.cloud.services.availability.rules;

import com.google.common.collect.Collections2;

import de.jaldavo.cloud.services.availability.data.AvailabilityStatistics;
import de.jaldavo.cloud.services.availability.data.RuleValidationResult;
import de.jaldavo.cloud.services.availability.data.responses.PersonAvailability;
import de.jaldavo.firemergency.fe2.data.AvailabilityRule;
import de.jaldavo.firemergency.fe2.data.AvailabilityRuleCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks availability rules against the currently available persons. FUNCTION and GROUP conditions
 * use up the persons they match, so evaluation order follows the rule's condition order.
 */
public class RuleValidationEngine {

	private static RuleValidationEngine INSTANCE;
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	public static RuleValidationEngine getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RuleValidationEngine();
		}
		return INSTANCE;
	}

	/**
	 * Checks if a rule is valid and returns an RuleValidationResult
	 * @param rule
	 * @param statistics
	 * @return
	 */
	public RuleValidationResult isRuleValid(AvailabilityRule rule, AvailabilityStatistics statistics) {
		RuleValidationResult ruleValidationResult = new RuleValidationResult(rule);
		return isRuleValid(ruleValidationResult, statistics);
	}

	/**
	 * Validate a rule
	 * @param ruleValidationResult
	 * @param statistics
	 * @return
	 */
	public RuleValidationResult isRuleValid(RuleValidationResult ruleValidationResult, AvailabilityStatistics statistics) {
		// A reused result must not keep condition outcomes from an earlier run.
		ruleValidationResult.reset();
		AvailabilityRule rule = ruleValidationResult.getRule();

		logger.trace("Checking rule {}", rule.toString());

		// One fact list is shared by all conditions, and each satisfied FUNCTION or GROUP
		// condition removes the persons it used. So a person counts toward at most one such
		// condition. Example: two conditions each need 2 holders of function A and 3 persons hold
		// it; the first passes and leaves 1, so the second fails.
		List<SimpleFact> factList = createFactList(rule, statistics);

		for (AvailabilityRuleCondition condition: rule.getConditions()) {
			logger.trace("Checking condition: " + condition.toString());
			boolean isValid = isConditionValid(rule, condition, factList);
			ruleValidationResult.addCondition(condition, isValid);
		}
		return ruleValidationResult;
	}

	/**
	 * Creates a SimpleFact List from the available persons. Filters the functions and groups
	 * to keep only the ones used by the rule
	 * @param rule
	 * @param statistics
	 * @return
	 */
	@SuppressWarnings("incomplete-switch")
	private List<SimpleFact> createFactList(AvailabilityRule rule, AvailabilityStatistics statistics) {

		List<String> allRuleFunctions = new ArrayList<>();
		List<String> allRuleGroups = new ArrayList<>();

		// Only sources named by the rule are kept in the facts, so unrelated functions and groups
		// do not affect counts or comparisons.
		for (AvailabilityRuleCondition c: rule.getConditions()) {
			switch (c.getComparison()) {
			case FUNCTION:
				allRuleFunctions.add(c.getComparisonSource());
				break;
			case GROUP:
				allRuleGroups.add(c.getComparisonSource());
				break;
			}
		}

		//Filter all facts to only work with facts containing relevant functions and groups
		List<PersonAvailability> availablePersons = statistics.getInternalListOfAvailablePersons();

		List<SimpleFact> facts = new ArrayList<>();
		for (PersonAvailability p : availablePersons) {
			SimpleFact fact = new SimpleFact(p, allRuleFunctions, allRuleGroups);
			facts.add(fact);
		}
		return facts;
	}

	/**
	 * Takes a List of SimpleFacts and a condition and returns
	 * a Collection of all SimpleFacts that match the condition
	 * @param c
	 * @param elements
	 * @return 
	 */
	@SuppressWarnings("incomplete-switch")
	public Collection<SimpleFact> getMatchingFacts(AvailabilityRuleCondition c, List<SimpleFact> elements) throws ConditionUnclearException {
		logger.trace("Getting #{} matching facts for {}", c.getValue(), c.getComparisonSource());
		// Collections2.filter returns a live view over elements, and size() re-filters on each
		// call. Copy it before elements is modified.
		Collection<SimpleFact> filteredFacts = Collections2.filter(elements, new FunctionGroupPredicate(c.getComparison(), c.getComparisonSource()));


		//If we have not enough or exactly the right amount of matching facts we can simply return them
		if (filteredFacts.size() == c.getValue()) {
			logger.trace("Exactly right number of facts found");
			return filteredFacts;
		} else if (filteredFacts.size() < c.getValue()) {
			logger.trace("Not enough matching facts found ({} < {})", filteredFacts.size(), c.getValue());
			return filteredFacts;
		}

		//FIRST: we try to search in all facts which contain only one matching record. This elements are really important!
		logger.trace("We have more matching facts than we need ({} > {})", filteredFacts.size(), c.getValue());
		// Persons whose single relevant function or group is this one cannot serve a condition on
		// a different source, so they are preferred. If there are at least as many as needed, all
		// of them are returned, possibly more than the value.
		Collection<SimpleFact> filteredOneFacts =  Collections2.filter(filteredFacts, new SingleFunctionGroupPredicate(c.getComparison()));
		if (filteredOneFacts.size() >= c.getValue()) {
			logger.trace("Exactly right number of facts found, which have only ony function/group");
			return filteredOneFacts;
		}

		//Now lets make sure that all facts have the same functions / elements
		boolean allSame = true;
		List<String> lastFacts = null;
		for (SimpleFact fact : filteredFacts) {
			if (lastFacts == null) {
				switch (c.getComparison()) {
				case FUNCTION:
					lastFacts = fact.getFunctions();
					break;
				case GROUP:
					lastFacts = fact.getGroups();
					break;
				}
				continue;
			}
			List<String> currentFacts = null;

			switch (c.getComparison()) {
			case FUNCTION:
				currentFacts = fact.getFunctions();
				break;
			case GROUP:
				currentFacts = fact.getGroups();
				break;
			}
			if (!lastFacts.equals(currentFacts)) {
				allSame = false;
				break;
			}
		}

		if (allSame) {
			logger.trace("All facts have the same functions/groups!");
			return filteredFacts;
		} else {
			//TODO: Determine which element might be statistically more closely
			logger.trace("We have facts with multiple functions/groups and we dont know what to do with them!");
			// The caller catches this and falls back to ConditionImportanceComparator.
			throw new ConditionUnclearException(filteredFacts);
		}
	}


	/**
	 * Checks if a condition is valid using the provided list
	 * IMPORTANT: a match will decrease the elements in the list! (since we need to assign the facts somehow)
	 * @param rule
	 * @param c
	 * @param elements
	 * @return
	 */
	private boolean isConditionValid(AvailabilityRule rule, AvailabilityRuleCondition c, List<SimpleFact> elements) {
		switch (c.getComparison()) {
		case FUNCTION:
		case GROUP:
			try {
				Collection<SimpleFact> filteredFacts = getMatchingFacts(c, elements);
				
				int availableMatches = filteredFacts.size();
				if (availableMatches < c.getValue()) {
					return false;
				}
				
				// Only the first value facts are consumed, even when the single-only branch
				// returned more than that.
				int validateMatches = c.getValue();
				List<SimpleFact> factList = new ArrayList<>(filteredFacts);
				List<SimpleFact> factListSub = factList.subList(0, validateMatches);
				// SimpleFact does not override equals, so removal is by identity. Two persons with
				// identical lists are still removed separately.
				elements.removeAll(factListSub);
				logger.trace("Condition is valid. Removed {} facts from list which has now {} facts left", validateMatches, elements.size());
				return true;
			} catch (ConditionUnclearException e) {
				//TODO try to remove the elements which are "isolated" elements, because they could only match for this condition.
				//for now, we will get the most matching elements
				Collection<SimpleFact> filteredFacts = e.getFilteredFacts();
				List<SimpleFact> factList = new ArrayList<>(filteredFacts);
				// The unclear case always passes because more facts matched than needed. The first
				// value facts in comparator order are consumed.
				Collections.sort(factList, new ConditionImportanceComparator(rule, c));
				elements.removeAll(factList.subList(0, c.getValue()));
				return true;
			}
		case OVERALL:
			// OVERALL counts only the persons left after earlier conditions took theirs, so its
			// position in the rule changes the result.
			if (elements.size() < c.getValue()) {
				return false;
			}
			return true;
		}

		// Comparison types other than FUNCTION, GROUP and OVERALL always fail.
		return false;
	}
}
