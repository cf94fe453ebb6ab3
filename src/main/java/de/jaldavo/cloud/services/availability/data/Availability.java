/*
 * Holds one availability snapshot: the raw data, API access entries, future weekly statistics
 * keyed by Long, the statistic computed from the data, and the rule validation results.
 * updateStatistic derives the statistic from the data through AvailabilityStatistics.CALCULATE.
 * Every rule method validates against whatever statistic is held at that moment, so data must be
 * set and updateStatistic called before rules are added or validated. Stored results are not
 * re-evaluated when the statistic changes later.
 */
package de.jaldavo.cloud.services.availability.data;

import de.jaldavo.cloud.services.availability.data.responses.WeeklyStatisticResponse;
import de.jaldavo.cloud.services.availability.rules.RuleValidationEngine;
import de.jaldavo.firemergency.fe2.data.AvailabilityGlobalExternalAccess;
import de.jaldavo.firemergency.fe2.data.AvailabilityRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Availability {
	private AvailabilityData data;
	private List<AvailabilityGlobalExternalAccess> apiKeys = new ArrayList<>();
	private AvailabilityStatistics statistic;
	private Map<Long, WeeklyStatisticResponse> future = new HashMap<>();
	private Date futureDate;
	/**
	 * Validation results, one per rule added. Entries are matched by the wrapped rule's id, not by
	 * the result's own id.
	 */
	private List<RuleValidationResult> rules = new ArrayList<>();

	public List<AvailabilityGlobalExternalAccess> getApiKeys() {
		return apiKeys;
	}

	public void setApiKeys(List<AvailabilityGlobalExternalAccess> apiKeys) {
		this.apiKeys = apiKeys;
	}

	public AvailabilityData getData() {
		return data;
	}

	public void setData(AvailabilityData data) {
		this.data = data;
	}

	public Map<Long, WeeklyStatisticResponse> getFuture() {
		return future;
	}

	public void setFuture(Map<Long, WeeklyStatisticResponse> future) {
		this.future = future;
	}

	public Date getFutureDate() {
		return futureDate;
	}

	public void setFutureDate(Date futureDate) {
		this.futureDate = futureDate;
	}

	public List<RuleValidationResult> getRules() {
		return rules;
	}

	public void setRules(List<RuleValidationResult> rules) {
		this.rules = rules;
	}

	/**
	 * Empties the held list in place, so a list obtained earlier from getRules changes too. It
	 * then appends one engine result per rule, in input order.
	 */
	public void setRulesAndValidate(List<AvailabilityRule> rules) {
		this.rules.clear();
		for (AvailabilityRule rule : rules) {
			this.rules.add(RuleValidationEngine.getInstance().isRuleValid(rule, statistic));
		}
	}

	public AvailabilityStatistics getStatistic() {
		return statistic;
	}

	public void setStatistic(AvailabilityStatistics statistic) {
		this.statistic = statistic;
	}

	@Override
	public String toString() {
		return "Availability [rules=" + rules + ", statistic=" + statistic + "]";
	}

	public void updateStatistic() {
		this.statistic = AvailabilityStatistics.CALCULATE(this);
	}

	/**
	 * Replaces by id. With a null id nothing is removed and the new result is simply appended.
	 */
	public RuleValidationResult updateRule(AvailabilityRule rule) {
		deleteRuleById(rule.getId());
		return addRule(rule);
	}

	/**
	 * Re-checks the result's rule against the current statistic and hands back the engine's result
	 * without storing it in rules.
	 */
	public RuleValidationResult validateRule(RuleValidationResult result) {
		return RuleValidationEngine.getInstance().isRuleValid(result.getRule(), statistic);
	}

	public void deleteRuleById(Long id) {
		RuleValidationResult found = null;
		for (RuleValidationResult rule : rules) {
			// A null id matches nothing. Only the first entry with an equal id is removed, and
			// later duplicates stay.
			if (id != null && id.equals(rule.getRule().getId())) {
				found = rule;
				break;
			}
		}
		if (found != null) rules.remove(found);
	}

	public RuleValidationResult addRule(AvailabilityRule rule) {
		RuleValidationResult res = RuleValidationEngine.getInstance().isRuleValid(rule, statistic);
		this.rules.add(res);
		return res;
	}

}
