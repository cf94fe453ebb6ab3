/*
 * Thrown when more facts match a condition than it needs and they differ in functions or groups;
 * carries those facts so the catcher can pick.
 */
package de.jaldavo.cloud.services.availability.rules;

import java.util.Collection;

public class ConditionUnclearException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private Collection<SimpleFact> filteredFacts;
	
	public ConditionUnclearException(Collection<SimpleFact> filteredFacts) {
		this.filteredFacts = filteredFacts;
	}
	
	public Collection<SimpleFact> getFilteredFacts() {
		return filteredFacts;
	}

}
