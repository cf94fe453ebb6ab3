/*
 * Holds one condition of an availability rule: an int threshold value, a comparison that defaults
 * to OVERALL, and a comparisonSource string. IS_VALID accepts a condition only when its comparison
 * is set and its value is strictly positive. comparisonSource is not checked.
 */
package de.jaldavo.firemergency.fe2.data;

import de.jaldavo.firemergency.push.data.enums.EAvailabilityRuleComparison;

public class AvailabilityRuleCondition {
    
    private Long id;
    
    private int value;
    
    private EAvailabilityRuleComparison comparison = EAvailabilityRuleComparison.OVERALL;
    
    private String comparisonSource;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public EAvailabilityRuleComparison getComparison() {
        return comparison;
    }

    public void setComparison(EAvailabilityRuleComparison comparison) {
        this.comparison = comparison;
    }

    public String getComparisonSource() {
        return comparisonSource;
    }

    public void setComparisonSource(String comparisonSource) {
        this.comparisonSource = comparisonSource;
    }
    
    public static boolean IS_VALID(final AvailabilityRuleCondition cond) {
        if(cond == null) { 
            return false;
        }
        
        // value is a primitive that defaults to 0, so a condition whose value was never set fails.
        // For example, value 1 passes while 0 and -3 fail.
        boolean baseValidation = cond.comparison != null && cond.value > 0; 
         
        return baseValidation;
    }

    @Override
    public String toString() {
        return "AvailabilityRuleCondition [id=" + id + ", value=" + value + ", comparison=" + comparison + ", comparisonSource=" + comparisonSource + "]";
    }
}
