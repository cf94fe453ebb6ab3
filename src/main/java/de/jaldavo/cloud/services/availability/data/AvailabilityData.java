package de.jaldavo.cloud.services.availability.data;

import de.jaldavo.cloud.services.availability.data.responses.PersonAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared functions and groups of an organisation and the availability of each of its persons.
 */
public class AvailabilityData {
	private List<String> functions = new ArrayList<>();
	private List<String> groups = new ArrayList<>();
	private List<PersonAvailability> lstOfAvailabilities = new ArrayList<>();

	public List<String> getFunctions() {
		return functions;
	}

	public List<String> getGroups() {
		return groups;
	}

	public List<PersonAvailability> getLstOfAvailabilities() {
		return lstOfAvailabilities;
	}
}
