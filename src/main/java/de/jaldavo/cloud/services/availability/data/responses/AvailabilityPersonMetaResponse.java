/*
 * Describes one person's availability metadata as returned to callers, with role, display name,
 * two numeric person ids, a readable last-change time, a numeric id with its API key, a shared
 * secret and a license type. The nested Builder collects values, and build() copies each one into
 * a new instance through the setters. Only the last-change value is transformed on the way in.
 * Unset numeric fields arrive as 0 and unset object fields as null.
 */
package de.jaldavo.cloud.services.availability.data.responses;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityPersonMetaRole;
import org.lorrefen.apager.android2.model.ELicenseType;

import java.time.Instant;

public class AvailabilityPersonMetaResponse {

	private EAvailabilityPersonMetaRole role;

	private String friendlyName;

	private long osPersonId;

	private long databasePersonId;

	/**
	 * Held only as text; the Builder derives it from epoch milliseconds, while the setter stores
	 * any string unchanged.
	 */
	private String lastChangeReadable;

	private long osId;

	private String osApiKey;

	private String personSharedSecretOldGae;

	private ELicenseType licenseType;

	public EAvailabilityPersonMetaRole getRole() {
		return role;
	}

	public void setRole(EAvailabilityPersonMetaRole role) {
		this.role = role;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public long getOsPersonId() {
		return osPersonId;
	}

	public void setOsPersonId(long osPersonId) {
		this.osPersonId = osPersonId;
	}

	public long getOsId() {
		return osId;
	}

	public void setOsId(long osId) {
		this.osId = osId;
	}

	public String getOsApiKey() {
		return osApiKey;
	}

	public void setOsApiKey(String osApiKey) {
		this.osApiKey = osApiKey;
	}

	public String getPersonSharedSecretOldGae() {
		return personSharedSecretOldGae;
	}

	public void setPersonSharedSecretOldGae(String personSharedSecretOldGae) {
		this.personSharedSecretOldGae = personSharedSecretOldGae;
	}

	public ELicenseType getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(ELicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public long getDatabasePersonId() {
		return databasePersonId;
	}

	public void setDatabasePersonId(long databasePersonId) {
		this.databasePersonId = databasePersonId;
	}

	public String getLastChangeReadable() {
		return lastChangeReadable;
	}

	public void setLastChangeReadable(String lastChangeReadable) {
		this.lastChangeReadable = lastChangeReadable;
	}

	/**
	 * Mirrors every response field but keeps the last change already formatted, so the raw
	 * millisecond value is not kept.
	 */
	public static final class Builder {
		private EAvailabilityPersonMetaRole role;
		private String friendlyName;
		private long osPersonId;
		private long databasePersonId;
		private String lastChangeReadable;
		private long osId;
		private String osApiKey;
		private String personSharedSecretOldGae;
		private ELicenseType licenseType;

		private Builder() {
		}

		/**
		 * Second factory for the builder, equivalent to the outer newBuilder(); both return a
		 * fresh instance with nothing set.
		 */
		public static Builder anAvailabilityPersonMetaResponse() {
			return new Builder();
		}

		public Builder withRole(EAvailabilityPersonMetaRole role) {
			this.role = role;
			return this;
		}

		public Builder withFriendlyName(String friendlyName) {
			this.friendlyName = friendlyName;
			return this;
		}

		public Builder withOsPersonId(long osPersonId) {
			this.osPersonId = osPersonId;
			return this;
		}

		public Builder withDatabasePersonId(long databasePersonId) {
			this.databasePersonId = databasePersonId;
			return this;
		}

		/**
		 * Converts epoch milliseconds into an ISO-8601 UTC string through Instant.toString, which
		 * ends in Z and prints a fraction only when the seconds have one; a value with 500
		 * leftover milliseconds shows .500 before the Z, and a whole-second value shows no
		 * fraction.
		 */
		public Builder withLastChange(long lastChange) {
			this.lastChangeReadable = Instant.ofEpochMilli(lastChange).toString();
			return this;
		}

		public Builder withOsId(long osId) {
			this.osId = osId;
			return this;
		}

		public Builder withOsApiKey(String osApiKey) {
			this.osApiKey = osApiKey;
			return this;
		}

		public Builder withPersonSharedSecretOldGae(String personSharedSecretOldGae) {
			this.personSharedSecretOldGae = personSharedSecretOldGae;
			return this;
		}

		public Builder withLicenseType(ELicenseType licenseType) {
			this.licenseType = licenseType;
			return this;
		}

		/**
		 * Builds a new response on every call, so the builder can be reused; lastChangeReadable
		 * stays null unless withLastChange was called.
		 */
		public AvailabilityPersonMetaResponse build() {
			AvailabilityPersonMetaResponse availabilityPersonMetaResponse = new AvailabilityPersonMetaResponse();
			availabilityPersonMetaResponse.setRole(role);
			availabilityPersonMetaResponse.setFriendlyName(friendlyName);
			availabilityPersonMetaResponse.setOsPersonId(osPersonId);
			availabilityPersonMetaResponse.setDatabasePersonId(databasePersonId);
			availabilityPersonMetaResponse.setLastChangeReadable(lastChangeReadable);
			availabilityPersonMetaResponse.setOsId(osId);
			availabilityPersonMetaResponse.setOsApiKey(osApiKey);
			availabilityPersonMetaResponse.setPersonSharedSecretOldGae(personSharedSecretOldGae);
			availabilityPersonMetaResponse.setLicenseType(licenseType);
			return availabilityPersonMetaResponse;
		}
	}
}
