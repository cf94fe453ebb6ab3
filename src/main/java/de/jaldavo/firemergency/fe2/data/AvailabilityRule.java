/*
 * Describes a named availability rule with a type, a severity, an alert flag and a list of
 * conditions. REQUEST_IS_VALID checks a rule statically. It rejects a null rule or an empty
 * condition list, then hands each condition to AvailabilityRuleCondition.IS_VALID, and last
 * requires a non-blank name and a set severity. type and alertUnit are never checked.
 */
package de.jaldavo.firemergency.fe2.data;

import de.jaldavo.firemergency.fe2.enums.EAvailabilityRuleType;
import de.jaldavo.firemergency.push.data.enums.EAvailabilityRuleSeverity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AvailabilityRule {

    private Long id;
    
    private String name;
    
    private boolean alertUnit = false;
    
    /**
     * Unless a setter overrides them, a new rule has type AVAILABILITY, severity INFO and
     * alertUnit false.
     */
    private EAvailabilityRuleType type = EAvailabilityRuleType.AVAILABILITY;
    
    private EAvailabilityRuleSeverity severity = EAvailabilityRuleSeverity.INFO;
    
    private List<AvailabilityRuleCondition> conditions = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EAvailabilityRuleType getType() {
        return type;
    }

    public void setType(EAvailabilityRuleType type) {
        this.type = type;
    }

    public EAvailabilityRuleSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(EAvailabilityRuleSeverity severity) {
        this.severity = severity;
    }
    
    public static boolean REQUEST_IS_VALID(final AvailabilityRule request){
        if(request == null) { 
            return false;
        }
        
        // A rule with no conditions is rejected before any per-condition check runs. conditions
        // must be non-null here, because isEmpty is called on it directly.
        if(request.conditions.isEmpty()) { 
            return false;
        }
        
        // Stops at the first invalid condition. Each condition needs a comparison and a value
        // above zero.
        for(var condition : request.conditions) { 
            if(!AvailabilityRuleCondition.IS_VALID(condition)) { 
                return false;
            }
        }
        
        // With one argument, isNoneBlank fails on a null, empty or whitespace-only name, so " " is
        // rejected. severity is checked because setSeverity accepts null.
        boolean baseValidation = 
                StringUtils.isNoneBlank(request.name) &&
                request.severity != null; 
        
        return baseValidation;
    }

    public List<AvailabilityRuleCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<AvailabilityRuleCondition> conditions) {
        this.conditions = conditions;
    }

    public boolean isAlertUnit() {
        return alertUnit;
    }

    public void setAlertUnit(boolean alertUnit) {
        this.alertUnit = alertUnit;
    }

    @Override
    public String toString() {
        // The conditions are left out of this string.
        return "AvailabilityRule [id=" + id + ", alertUnit=" + alertUnit + ", name=" + name + ", type=" + type + ", severity=" + severity + "]";
    }
}
