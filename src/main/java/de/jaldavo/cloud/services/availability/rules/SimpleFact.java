/*
 * Reduces a person to the functions and groups a rule mentions, dropping the person's excluded
 * entries, so rule checks see only relevant resources. Entries keep the person's order, e.g.
 * functions "A;B;C" with B excluded and rule resources [B, C] give [C].
 */
package de.jaldavo.cloud.services.availability.rules;

import de.jaldavo.cloud.services.availability.data.responses.PersonAvailability;

import java.util.ArrayList;
import java.util.List;

public class SimpleFact {

	

	/**
	 * Filled once in the constructor; the getters return these lists themselves, and the engine's
	 * equals comparison between facts depends on their order.
	 */
	private List<String> functions = new ArrayList<>();
	private List<String> groups = new ArrayList<>();
	
	
	public SimpleFact(PersonAvailability status, List<String> functionResources, List<String> groupResources) {
		
		List<String> personFunctions = status.getFunctionsAsList();
		List<String> excludeFunctions = status.getExcludedFunctions();
		
		for (String s : personFunctions) {
			if (excludeFunctions.contains(s)) continue;
			if (functionResources.contains(s)) functions.add(s);
		}
		
		List<String> personGroups = status.getGroupsAsList();
		List<String> excludeGroups = status.getExcludedGroups();
		for (String s : personGroups) {
			if (excludeGroups.contains(s)) continue;
			if (groupResources.contains(s)) groups.add(s);
		}
	}
	
	public boolean hasFunction(String s) {
		return functions.contains(s);
	}
	
	public boolean hasGroup(String s) {
		return groups.contains(s);
	}


	public List<String> getFunctions() {
		return functions;
	}
	
	public int getNbrOfFunctions() {
		return functions.size();
	}
	
	public int getNbrOfGroups() {
		return groups.size();
	}


	public List<String> getGroups() {
		return groups;
	}


	@Override
	public String toString() {
		return "SimpleFact [functions=" + functions + ", groups=" + groups + "]";
	}
}
