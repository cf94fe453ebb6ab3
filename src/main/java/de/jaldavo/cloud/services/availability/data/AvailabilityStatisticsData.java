/*
 * One bucket of counts and person lists per state, used by AvailabilityStatistics for a single
 * function or group. The add methods append to a list and raise the matching counter together, so
 * the counts equal the list sizes as long as only those methods are used. The lists must be set
 * before any add, which CALCULATE does for each bucket it creates. The percentage map is filled
 * afterwards from calculateTotal.
 */
package de.jaldavo.cloud.services.availability.data;

import de.jaldavo.cloud.services.availability.data.responses.PersonAvailability;

import java.util.List;
import java.util.Map;

public class AvailabilityStatisticsData {
	private int available;
	private List<PersonAvailability> availableLst;
	private int notAvailable;
	private List<PersonAvailability> notAvailableLst;
	private int tempNotAvailable;
	private List<PersonAvailability> tempNotAvailableLst;
	/**
	 * Shares in percent, keyed available, notAvailable and tempNotAvailable. Null until CALCULATE
	 * sets it.
	 */
	private Map<String, Float> percentage;
	
	public int getAvailable() {
		return available;
	}
	public void setAvailable(int available) {
		this.available = available;
	}
	public List<PersonAvailability> getAvailableLst() {
		return availableLst;
	}
	public void setAvailableLst(List<PersonAvailability> availableLst) {
		this.availableLst = availableLst;
	}
	/**
	 * Called once per person per bucket by CALCULATE. A person added twice is listed and counted
	 * twice.
	 */
	public void addPersonToAvailableList(PersonAvailability toAdd) {
		this.availableLst.add(toAdd);
		this.available++;
	}
	public void removePersonFromAvailableList(PersonAvailability toRemove) {
		this.availableLst.remove(toRemove);
	}
	public int getNotAvailable() {
		return notAvailable;
	}
	public void setNotAvailable(int notAvailable) {
		this.notAvailable = notAvailable;
	}
	public List<PersonAvailability> getNotAvailableLst() {
		return notAvailableLst;
	}
	public void setNotAvailableLst(List<PersonAvailability> notAvailableLst) {
		this.notAvailableLst = notAvailableLst;
	}
	public void addPersonToNotAvailableList(PersonAvailability toAdd) {
		this.notAvailableLst.add(toAdd);
		this.notAvailable++;
	}
	public void removePersonFromNotAvailableList(PersonAvailability toRemove) {
		this.notAvailableLst.remove(toRemove);
	}
	public int getTempNotAvailable() {
		return tempNotAvailable;
	}
	public void setTempNotAvailable(int tempNotAvailable) {
		this.tempNotAvailable = tempNotAvailable;
	}
	public List<PersonAvailability> getTempNotAvailableLst() {
		return tempNotAvailableLst;
	}
	public void addPersonToTempNotAvailableList(PersonAvailability toAdd) {
		this.tempNotAvailableLst.add(toAdd);
		this.tempNotAvailable++;
	}
	public void removePersonFromTempNotAvailableList(PersonAvailability toRemove) {
		this.tempNotAvailableLst.remove(toRemove);
	}
	public void setTempNotAvailableLst(List<PersonAvailability> tempNotAvailableLst) {
		this.tempNotAvailableLst = tempNotAvailableLst;
	}
	
	public Map<String, Float> getPercentage() {
		return percentage;
	}

	public void setPercentage(Map<String, Float> percentage) {
		this.percentage = percentage;
	}

	@Override
	public String toString() {
		// Leaves out the percentage map.
		return "AvailabilityStatisticsData [available=" + available + ", availableLst=" + availableLst
				+ ", notAvailable=" + notAvailable + ", notAvailableLst=" + notAvailableLst + ", tempNotAvailable="
				+ tempNotAvailable + ", tempNotAvailableLst=" + tempNotAvailableLst + "]";
	}
	/**
	 * Sums the counters, not the list sizes. A bucket with no added persons returns 0, which makes
	 * the derived percentages NaN.
	 */
	public int calculateTotal() {
		return available + notAvailable + tempNotAvailable;
	}
}
