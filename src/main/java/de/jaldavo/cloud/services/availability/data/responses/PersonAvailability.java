/*
 * Holds one person's availability: a state, a free-text value, semicolon-separated function and
 * group strings with lists of excluded entries, plus email, sync health, a parent id and an
 * optional shared secret. The constructor and the state and free setters stamp timeOfUpdate in
 * milliseconds. Function and group strings are normalized to ';' when set, split into trimmed
 * non-blank lists when read, and can be rejoined without excluded entries; SimpleFact builds its
 * filtered view from these lists.
 */
package de.jaldavo.cloud.services.availability.data.responses;

import org.lorrefen.apager.android2.model.EAvailabilityState;
import de.jaldavo.cloud.services.availability.data.enums.ESyncHealth;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PersonAvailability {
	
	
	private Long id;
	private EAvailabilityState state;
	private String free = "";
	
	/**
	 * Zero means no parent; hasParent tests exactly that.
	 */
	private long onlineServiceParent;
	
	/**
	 * Both exclusion lists start empty, and their getters replace a null list set through the
	 * setters with a new empty one.
	 */
	@SuppressWarnings("unused")
	private List<String> excludedFunctions = new ArrayList<>();
	private List<String> excludedGroups = new ArrayList<>();
	
	/**
	 * The setters for name, functions and groups skip null input (name also skips empty), so these
	 * fields keep a non-null value unless assigned directly.
	 */
	protected String name = "";
	protected String functions = "";
	protected String groups = "";
	protected String email = "";
	
	/**
	 * getSyncHealth reports UNKNOWN in place of null.
	 */
	private ESyncHealth syncHealth = ESyncHealth.UNKNOWN;
	
	//in ms!
	protected long timeOfUpdate;
	/**
	 * Null means no secret is enforced; see checkSharedSecret.
	 */
	protected String sharedSecret;
	
	public PersonAvailability(){
		timeOfUpdate = System.currentTimeMillis();
	}

	/**
	 * @return the state
	 */
	public EAvailabilityState getState() {
		return state;
	}

	/**
	 * Changing state refreshes timeOfUpdate; setOnlineServiceParent, the list setters and
	 * setSyncHealth leave it untouched.
	 */
	public void setState(EAvailabilityState state) {
		this.state = state;
		this.timeOfUpdate = System.currentTimeMillis();
	}
	

	public String getName() {
		return name;
	}

	

	public String getFree() {
		return free;
	}

	public void setFree(String free) {
		this.free = free;
		this.timeOfUpdate = System.currentTimeMillis();
	}

	public long getOnlineServiceParent() {
		return onlineServiceParent;
	}
	
	public boolean hasParent() {
		return onlineServiceParent != 0;
	}

	public void setOnlineServiceParent(long onlineServiceParent) {
		this.onlineServiceParent = onlineServiceParent;
	}

	/**
	 * Returns the field's own list, so the caller's changes alter this object; a null list is
	 * first replaced so SimpleFact can call contains on it.
	 */
	public List<String> getExcludedGroups() {
		if (this.excludedGroups == null) this.excludedGroups = new ArrayList<>();
		return excludedGroups;
	}
	
	public boolean hasExcludedGroups() {
		return excludedGroups != null && !excludedGroups.isEmpty();
	}

	public void setExcludedGroups(List<String> excludedGroups) {
		this.excludedGroups = excludedGroups;
	}

	public List<String> getExcludedFunctions() {
		if (this.excludedFunctions == null) this.excludedFunctions = new ArrayList<>();
		return excludedFunctions;
	}
	
	/**
	 * Without exclusions the raw stored string is returned; otherwise the trimmed, non-blank
	 * groups minus excluded ones are rejoined with ';', e.g. groups "A; B;C" with excluded [B]
	 * gives "A;C".
	 */
	public String getGroupsWithoutExcluded() {
		if (!hasExcludedGroups()) {
			return getGroups();
		} else {
			List<String> filteredGroups = new ArrayList<>();
			for (String s : this.getGroupsAsList()) {
				if (!excludedGroups.contains(s)) {
					filteredGroups.add(s);
				}
			}
			StringBuffer sb = new StringBuffer();
			for (int i =0; i < filteredGroups.size(); i++) {
				sb.append(filteredGroups.get(i));
				if (i < filteredGroups.size()-1) sb.append(";");
			}
			return sb.toString();
		}
		
	}
	
	/**
	 * Works like getGroupsWithoutExcluded, but for functions.
	 */
	public String getFunctionsWithoutExcluded() {
		if (!hasExcludedFunctions()) {
			return getFunctions();
		} else {
			List<String> filteredFunctions = new ArrayList<>();
			for (String s : this.getFunctionsAsList()) {
				if (!excludedFunctions.contains(s)) {
					filteredFunctions.add(s);
				}
			}
			StringBuffer sb = new StringBuffer();
			for (int i =0; i < filteredFunctions.size(); i++) {
				sb.append(filteredFunctions.get(i));
				if (i < filteredFunctions.size()-1) sb.append(";");
			}
			return sb.toString();
		}
		
	}

	public boolean hasExcludedFunctions() {
		return excludedFunctions != null && !excludedFunctions.isEmpty();
	}

	public void setExcludedFunctions(List<String> excludedFunctions) {
		this.excludedFunctions = excludedFunctions;
	}
	
	/**
	 * With no stored secret any input passes, including null; otherwise only an exactly equal
	 * string does.
	 */
	public boolean checkSharedSecret(String secret) {
		if (sharedSecret == null) {
			return true;
		} else {
			if (secret == null) return false;
			return sharedSecret.equals(secret);
		}
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	
	public void setName(String name) {
		if (StringUtils.isEmpty(name)) return;
		this.name = name;
	}
	
	

	public long getTimeOfUpdate() {
		return timeOfUpdate;
	}

	public void setTimeOfUpdate(long timeOfUpdate) {
		this.timeOfUpdate = timeOfUpdate;
	}

	public String getFunctions() {
		return functions;
	}
	
	/**
	 * Commas become semicolons so both separators split alike, e.g. "A,B;C" is stored as "A;B;C";
	 * null keeps the old value.
	 */
	public void setFunctions(String functions) {
		if (functions == null) return;
		this.functions = functions.replaceAll(",", ";");
	}
	
	/**
	 * Splits on ';', trims each part and drops blank ones: " A ;;B" yields [A, B], and an empty
	 * string yields an empty list.
	 */
	public List<String> getFunctionsAsList() {
		List<String> result = new ArrayList<>();
		String[] split = functions.split(";");
		for (String s : split) {
			if (!s.trim().isEmpty()) {
				result.add(s.trim());
			}
		}
		return result;
	}

	public String getGroups() {
		return groups;
	}

	public void setGroups(String groups) {
		if (groups == null) return;
		this.groups = groups.replaceAll(",", ";");
	}
	
	public List<String> getGroupsAsList() {
		List<String> result = new ArrayList<>();
		String[] split = groups.split(";");
		for (String s : split) {
			if (!s.trim().isEmpty()) {
				result.add(s.trim());
			}
		}
		return result;
	}

	public Long getId() {
		return id;
	}
	
	/**
	 * @return the email
	 */
	public String getEmail() {
		// Null is reported as an empty string; hasEmail treats null and empty alike as absent.
		return email == null ? "" : email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	
	public boolean hasEmail() {
		return email != null && !email.isEmpty();
	}

	public ESyncHealth getSyncHealth() {
		return syncHealth == null ? ESyncHealth.UNKNOWN : syncHealth;
	}

	public void setSyncHealth(ESyncHealth syncHealth) {
		this.syncHealth = syncHealth;
	}

	@Override
	public String toString() {
		return "PersonAvailability [state=" + state + ", id=" + id + ", name=" + name + "]";
	}
	
	
}
