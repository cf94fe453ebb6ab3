/*
 * Turns an Availability's data into counts, person lists and percentages, both overall and per
 * function and per group. CALCULATE first creates an empty bucket for each function and group name
 * declared in the data. It then walks every person once: the person is added to the bucket for
 * their state in each listed function or group that is not in their exclusion list, and the global
 * counters and the list of available persons are updated. Percentages are computed last, from the
 * finished counts. The result is a fresh object, which Availability.updateStatistic stores.
 */
package de.jaldavo.cloud.services.availability.data;

import org.lorrefen.apager.android2.model.EAvailabilityState;
import de.jaldavo.cloud.services.availability.data.responses.PersonAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvailabilityStatistics {
	private Map<String, AvailabilityStatisticsData> functions;
	private Map<String, AvailabilityStatisticsData> groups;
	/**
	 * Overall shares in percent, under the keys available, notAvailable and tempNotAvailable.
	 */
	private Map<String, Float> percentage;
	private int available;
	private int notAvailable;
	private int tempNotAvailable;
	/**
	 * Sum of the three state counters only, so persons in any other state are not part of it.
	 */
	private int total;
	/**
	 * Filled by CALCULATE with each person in state AVAILABLE, once per person however many
	 * functions or groups they have.
	 */
	private List<PersonAvailability> globalListOfAvailablePersons = new ArrayList<>();
	
	/**
	 * Appends to the same list CALCULATE fills, with no duplicate check.
	 */
	public void addAvailablePerson(PersonAvailability person) {
		globalListOfAvailablePersons.add(person);
	}

	/**
	 * Returns a list containing of all people, listed as 'AVAILABLE'. Contains folks from any function
	 * @return Global List of available people
	 */
	public List<PersonAvailability> getInternalListOfAvailablePersons() {
		// Returns the live list, so changes made by the caller show up in this statistic.
		return globalListOfAvailablePersons;
	}

	public int getAvailable() {
		return available;
	}

	public void setAvailable(int available) {
		this.available = available;
	}

	public int getNotAvailable() {
		return notAvailable;
	}

	public void setNotAvailable(int notAvailable) {
		this.notAvailable = notAvailable;
	}

	public int getTempNotAvailable() {
		return tempNotAvailable;
	}

	public void setTempNotAvailable(int tempNotAvailable) {
		this.tempNotAvailable = tempNotAvailable;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public Map<String, AvailabilityStatisticsData> getFunctions() {
		return functions;
	}

	public void setFunctions(Map<String, AvailabilityStatisticsData> functions) {
		this.functions = functions;
	}

	public Map<String, AvailabilityStatisticsData> getGroups() {
		return groups;
	}

	public void setGroups(Map<String, AvailabilityStatisticsData> groups) {
		this.groups = groups;
	}

	public Map<String, Float> getPercentage() {
		return percentage;
	}

	public void setPercentage(Map<String, Float> percentage) {
		this.percentage = percentage;
	}

	@Override
	public String toString() {
		return "AvailabilityStatistics [functions=" + functions + ", groups=" + groups + "]";
	}



	/**
	 * Expects av.getData() and its function, group and person lists to be set. Example: person A
	 * is available in functions X and Y, and B is not available in X. Then X gets available 1 and
	 * notAvailable 1, and Y gets available 1. The global counters are available 1, notAvailable 1
	 * and total 2, so bucket counts can sum to more than total.
	 */
	public static AvailabilityStatistics CALCULATE(Availability av) {
		AvailabilityStatistics statistic = new AvailabilityStatistics();
		AvailabilityData data = av.getData();
		
		Map<String, AvailabilityStatisticsData> functions = new HashMap<>();
		// Because declared names are seeded, a function nobody holds still appears, with zero
		// counts.
		for (String function : data.getFunctions()) {
			AvailabilityStatisticsData newFunction = new AvailabilityStatisticsData();
			newFunction.setAvailable(0);
			newFunction.setAvailableLst(new ArrayList<>());
			newFunction.setNotAvailable(0);
			newFunction.setNotAvailableLst(new ArrayList<>());
			newFunction.setTempNotAvailable(0);
			newFunction.setTempNotAvailableLst(new ArrayList<>());
			functions.put(function, newFunction);
		}
		
		statistic.setFunctions(functions);
		
		Map<String, AvailabilityStatisticsData> groups = new HashMap<>();
		for (String group : data.getGroups()) {
			AvailabilityStatisticsData newGroup = new AvailabilityStatisticsData();
			newGroup.setAvailable(0);
			newGroup.setAvailableLst(new ArrayList<>());
			newGroup.setNotAvailable(0);
			newGroup.setNotAvailableLst(new ArrayList<>());
			newGroup.setTempNotAvailable(0);
			newGroup.setTempNotAvailableLst(new ArrayList<>());
			groups.put(group, newGroup);
		}
		statistic.setGroups(groups);
		
		int available 		 = 0;
		int notAvailable	 = 0;
		int tempNotAvailable = 0;
		
		for (PersonAvailability person : data.getLstOfAvailabilities()) {
			// Only a non-empty function string is split and walked. Excluded functions are
			// skipped, so the person is not counted there.
			if (person.getFunctions().length() > 0) {
				List<String> ex = person.getExcludedFunctions();
				for (String function : person.getFunctionsAsList()) {
					if (ex.contains(function)) continue;
					AvailabilityStatisticsData statFunction = statistic.getFunctions().get(function);
					
					// A function that a person lists but the data did not declare gets its bucket
					// here. The bucket is created before the state check, so even a person in
					// another state leaves an empty bucket behind.
					if (statFunction == null) {
						statFunction = new AvailabilityStatisticsData();
						statFunction.setAvailable(0);
						statFunction.setAvailableLst(new ArrayList<>());
						statFunction.setNotAvailable(0);
						statFunction.setNotAvailableLst(new ArrayList<>());
						statFunction.setTempNotAvailable(0);
						statFunction.setTempNotAvailableLst(new ArrayList<>());
						statistic.getFunctions().put(function, statFunction);
					}
					
					if (person.getState() == EAvailabilityState.AVAILABLE) {
						statFunction.addPersonToAvailableList(person);
						statistic.getFunctions().put(function, statFunction);
					} else if (person.getState() == EAvailabilityState.NOT_AVAILABLE) {
						statFunction.addPersonToNotAvailableList(person);
						statistic.getFunctions().put(function, statFunction);
					} else if (person.getState() == EAvailabilityState.TEMP_NOT_AVAILABLE) {
						statFunction.addPersonToTempNotAvailableList(person);
						statistic.getFunctions().put(function, statFunction);
					}
				}
			}
			
			// Groups are handled exactly as functions, using the group exclusion list.
			if (person.getGroups().length() > 0) {
				List<String> ex = person.getExcludedGroups();
				for (String group : person.getGroupsAsList()) {
					if (ex.contains(group)) continue;
					AvailabilityStatisticsData statGroup = statistic.getGroups().get(group);
					
					if (statGroup == null) {
						statGroup = new AvailabilityStatisticsData();
						statGroup.setAvailable(0);
						statGroup.setAvailableLst(new ArrayList<>());
						statGroup.setNotAvailable(0);
						statGroup.setNotAvailableLst(new ArrayList<>());
						statGroup.setTempNotAvailable(0);
						statGroup.setTempNotAvailableLst(new ArrayList<>());
						statistic.getGroups().put(group, statGroup);
					}
					if (person.getState() == EAvailabilityState.AVAILABLE) {
						statGroup.addPersonToAvailableList(person);
						statistic.getGroups().put(group, statGroup);
					} else if (person.getState() == EAvailabilityState.NOT_AVAILABLE) {
						statGroup.addPersonToNotAvailableList(person);
						statistic.getGroups().put(group, statGroup);
					} else if (person.getState() == EAvailabilityState.TEMP_NOT_AVAILABLE) {
						statGroup.addPersonToTempNotAvailableList(person);
						statistic.getGroups().put(group, statGroup);
					}
				}
			}
			// The global tallies count each person once, after their function and group buckets.
			if (person.getState() == EAvailabilityState.AVAILABLE) {
				available++;
				statistic.globalListOfAvailablePersons.add(person);
			} else if (person.getState() == EAvailabilityState.NOT_AVAILABLE) {
				notAvailable++;
			} else if (person.getState() == EAvailabilityState.TEMP_NOT_AVAILABLE) {
				tempNotAvailable++;
			}
		}
		// Example: 3 available, 1 not available and 0 temporarily not available give total 4 and
		// percentages 75.0, 25.0 and 0.0.
		int total = available + notAvailable + tempNotAvailable;
		statistic.setAvailable(available);
		statistic.setNotAvailable(notAvailable);
		statistic.setTempNotAvailable(tempNotAvailable);
		statistic.setTotal(total);
		Map<String, Float> percentages = new HashMap<>();
		percentages.put("available", GET_PERCENTAGE(available, total));
		percentages.put("notAvailable", GET_PERCENTAGE(notAvailable, total));
		percentages.put("tempNotAvailable", GET_PERCENTAGE(tempNotAvailable, total));
		statistic.setPercentage(percentages);
		
		
		Map<String, AvailabilityStatisticsData> stats = statistic.getFunctions();
		// Per-bucket shares use the bucket's own total from calculateTotal, so a person in two
		// functions weighs in both. A bucket with zero counts, such as a declared but unused
		// function, gets NaN for all three shares.
		for (String key : stats.keySet()) {
			Map<String, Float> percentage = new HashMap<>();
			AvailabilityStatisticsData functionStats = stats.get(key);
			int subTotal = functionStats.calculateTotal();
			percentage.put("available", GET_PERCENTAGE(functionStats.getAvailable(), subTotal));
			percentage.put("notAvailable", GET_PERCENTAGE(functionStats.getNotAvailable(), subTotal));
			percentage.put("tempNotAvailable", GET_PERCENTAGE(functionStats.getTempNotAvailable(), subTotal));
			stats.get(key).setPercentage(percentage);
		}
		statistic.setFunctions(stats);
		
		
		stats = statistic.getGroups();
		for (String key : stats.keySet()) {
			Map<String, Float> percentage = new HashMap<>();
			AvailabilityStatisticsData groupsStats = stats.get(key);
			int subTotal = groupsStats.calculateTotal();
			percentage.put("available", GET_PERCENTAGE(groupsStats.getAvailable(), subTotal));
			percentage.put("notAvailable", GET_PERCENTAGE(groupsStats.getNotAvailable(), subTotal));
			percentage.put("tempNotAvailable", GET_PERCENTAGE(groupsStats.getTempNotAvailable(), subTotal));
			stats.get(key).setPercentage(percentage);
		}
		statistic.setGroups(stats);
		
		return statistic;
	}
	
	/**
	 * Float division, so with total 0 the result is NaN (0/0) rather than an exception. Values are
	 * not rounded.
	 */
	private final static  float GET_PERCENTAGE(int in, int total) {
		return (float) (in * 100.0f) / total;
	}
}
