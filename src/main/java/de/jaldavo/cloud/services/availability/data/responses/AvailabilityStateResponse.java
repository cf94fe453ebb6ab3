/*
 * Immutable snapshot of one person's current availability: both person ids, display name, current
 * state, the source of that state and the last modification time. All of these are fixed in the
 * constructor, and there are no setters.
 */
package de.jaldavo.cloud.services.availability.data.responses;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilitySource;
import org.lorrefen.apager.android2.model.EAvailabilityState;

public class AvailabilityStateResponse {

	/**
	 * Both ids are boxed Long and may be null, unlike the primitive lastModification, which cannot
	 * be.
	 */
	private final Long personDataBaseId;

	private final Long osPersonId;

	private final String friendlyName;

	private final EAvailabilityState currentState;

	private final EAvailabilitySource currentSource;

	private final long lastModification;

	public AvailabilityStateResponse(Long personDataBaseId, Long osPersonId, String friendlyName,
									 EAvailabilityState currentState, EAvailabilitySource currentSource, long lastModification) {
		this.personDataBaseId = personDataBaseId;
		this.osPersonId = osPersonId;
		this.friendlyName = friendlyName;
		this.currentState = currentState;
		this.currentSource = currentSource;
		this.lastModification = lastModification;
	}

	public Long getPersonDataBaseId() {
		return personDataBaseId;
	}

	public Long getOsPersonId() {
		return osPersonId;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public EAvailabilityState getCurrentState() {
		return currentState;
	}

	public EAvailabilitySource getCurrentSource() {
		return currentSource;
	}

	public long getLastModification() {
		return lastModification;
	}

	/**
	 * Prints every field, with null ids shown as the text null.
	 */
	@Override
	public String toString() {
		return "AvailabilityStateResponse [personDataBaseId=" + personDataBaseId + ", osPersonId=" + osPersonId
				+ ", friendlyName=" + friendlyName + ", currentState=" + currentState + ", currentSource="
				+ currentSource + ", lastModification=" + lastModification + "]";
	}

}
