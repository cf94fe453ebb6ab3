/*
 * Collects the outcome of checking one availability rule, condition by condition. addCondition
 * records each condition with its success flag and keeps the valid and invalid tallies, and
 * isValid reports whether no condition failed.
 */
package de.jaldavo.cloud.services.availability.data;

import de.jaldavo.firemergency.fe2.data.AvailabilityRule;
import de.jaldavo.firemergency.fe2.data.AvailabilityRuleCondition;
import de.jaldavo.firemergency.push.data.enums.EAvailabilityRuleSeverity;

import java.util.ArrayList;
import java.util.List;

public class RuleValidationResult {
	private AvailabilityRule rule;
	private List<RuleConditionResultHolder> conditions;
	private int nbrOfValidConditions = 0;
	private int nbrOfInvalidConditions = 0;
	private long id;
	private EAvailabilityRuleSeverity severity;

    public RuleValidationResult(){
        this.conditions = new ArrayList<>();
    }

	/**
	 * Id and severity are copied from the rule here. A null rule id becomes 0, and a later setRule
	 * refreshes neither value.
	 */
	public RuleValidationResult(AvailabilityRule rule){
		this.conditions = new ArrayList<>();
		this.rule = rule;
		this.id = rule.getId() != null ? rule.getId() : 0;
		this.severity = rule.getSeverity();
	}

	/**
	 * Clears the tallies and holders so the same result can be filled again. After this it counts
	 * as valid.
	 */
	public void reset(){
		this.nbrOfValidConditions = 0;
		this.nbrOfInvalidConditions = 0;
		this.conditions.clear();
	}

	/**
	 * True when no condition is invalid, which includes a result with no conditions at all.
	 */
	public boolean isValid(){
		return this.nbrOfInvalidConditions == 0;
	}

	public int getNbrOfValidConditions() {
		return nbrOfValidConditions;
	}

	public int getNbrOfInvalidConditions() {
		return nbrOfInvalidConditions;
	}

	public void addCondition(AvailabilityRuleCondition condition, boolean success){
		if (success) this.nbrOfValidConditions ++;
		else this.nbrOfInvalidConditions ++;
		this.conditions.add(this.new RuleConditionResultHolder(condition, success));
	}

	public AvailabilityRule getRule() {
		return rule;
	}

	public void setRule(AvailabilityRule rule) {
		this.rule = rule;
	}

	public long getId() {
		return id;
	}

	public List<RuleConditionResultHolder> getConditions() {
		return conditions;
	}

	public EAvailabilityRuleSeverity getSeverity() {
		return severity;
	}

	/**
	 * A non-static inner class, so each holder is tied through this.new to the result that created
	 * it.
	 */
	public class RuleConditionResultHolder{
		AvailabilityRuleCondition condition;
		boolean valid;

		public RuleConditionResultHolder(AvailabilityRuleCondition condition, boolean valid){
			this.condition = condition;
			this.valid = valid;
		}
		
		public AvailabilityRuleCondition getCondition() {
			return condition;
		}

		public boolean isValid() {
			return valid;
		}

	}
}
