/*
 * Describes one dangerous good keyed by a string id, from which the constructor pulls a four-digit
 * number into unId, along with its name, leaflet data, flags and a list of leakage entries. The id
 * must be non-null when constructing, since createUnId splits it right away and a null id throws
 * NullPointerException.
 */
package de.jaldavo.firemergency.fe2.dangerous_goods;

import java.util.ArrayList;
import java.util.List;

public class DangerousGood {
	private String id;
	private int unId;
	private String name;
	private String addition;
	private String leafletNumber;
	private boolean passing;
	private boolean reactWithWater;
	/**
	 * Starts empty; getLeakages returns this list itself, so entries added through it belong to
	 * this object.
	 */
	private List<Leakage> leakages = new ArrayList<>();
	private String respiratoryPoison;
	private boolean hasTransportType;
	private boolean hasLeakageValue;

	public DangerousGood(String id) {
		this.id = id;
		createUnId();
		this.hasLeakageValue = false;
	}

	/**
	 * Splits the id on hyphens and parses each section that is exactly four digits; a later match
	 * overwrites an earlier one, so "AB-1234-5678" yields 5678, and an id with no such section
	 * leaves unId unchanged (0 on first construction).
	 */
	public void createUnId() {
		String[] idSplit = id.split("-");
		for (String section : idSplit) {
			if (section.matches("\\d\\d\\d\\d")) {
				try {
					unId = Integer.parseInt(section);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	public String getId() {
		return id;
	}

	/**
	 * Changing the id does not recompute unId; call createUnId afterwards to keep the two in step.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddition() {
		return addition;
	}

	public void setAddition(String addition) {
		this.addition = addition;
	}

	public String getLeafletNumber() {
		return leafletNumber;
	}

	public void setLeafletNumber(String leafletNumber) {
		this.leafletNumber = leafletNumber;
	}

	public boolean getPassing() {
		return passing;
	}

	public void setPassing(boolean passing) {
		this.passing = passing;
	}

	public boolean getReactWithWater() {
		return reactWithWater;
	}

	public void setReactWithWater(boolean reactWithWater) {
		this.reactWithWater = reactWithWater;
	}

	public List<Leakage> getLeakages() {
		return leakages;
	}

	public void setLeakages(List<Leakage> leakages) {
		this.leakages = leakages;
	}

	public String getRespiratoryPoison() {
		return respiratoryPoison;
	}

	public void setRespiratoryPoison(String respiratoryPoison) {
		this.respiratoryPoison = respiratoryPoison;
	}

	public boolean isHasTransportType() {
		return hasTransportType;
	}

	public void setHasTransportType(boolean hasTransportType) {
		this.hasTransportType = hasTransportType;
	}

	public int getUnId() {
		return unId;
	}

	public boolean isHasLeakageValue() {
		return hasLeakageValue;
	}

	public void setHasLeakageValue(boolean hasLeakageValue) {
		this.hasLeakageValue = hasLeakageValue;
	}

	@Override
	public String toString() {
		return "DangerousGood{" + "id='" + id + '\'' + ", unId=" + unId + ", name='" + name + '\'' + ", addition='"
			+ addition + '\'' + ", leafletNumber='" + leafletNumber + '\'' + ", passing=" + passing
			+ ", reactWithWater=" + reactWithWater + ", hasLeakageValue=" + hasLeakageValue + ", hasTransportType="
			+ hasTransportType + ", respiratoryPoison='" + respiratoryPoison + '\'' + '}';
	}
}
