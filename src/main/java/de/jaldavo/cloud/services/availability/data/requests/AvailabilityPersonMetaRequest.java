/*
 * Holds the metadata sent when a person's availability record is registered, including an optional
 * list of geofence provisioning entries. Callers fill it either through the setters or through the
 * nested Builder, whose build() copies its values into a new instance via those same setters. The
 * geofence list is one shared reference between the setter, the Builder and addGeofenceProvData.
 * licenseType and brandNew can only be set after building, since the Builder has no fields for
 * them.
 */
package de.jaldavo.cloud.services.availability.data.requests;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityPersonMetaRole;
import de.jaldavo.firemergency.fe2.data.GeofenceProvData;
import org.lorrefen.apager.android2.model.ELicenseType;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityPersonMetaRequest {

	private EAvailabilityPersonMetaRole role;

	private String friendlyName;

	private long osId;

	private String osApiKey;

	private String aPagerProAuthenticationId;

	private ELicenseType licenseType;

	private String personSharedSecretOldGae;
	
	/**
	 * Defaults to false, and the Builder never sets it, so it stays false unless setBrandNew is
	 * called.
	 */
	private boolean brandNew;
	
	/**
	 * May be null: it stays null until the setter, the Builder or addGeofenceProvData assigns it,
	 * and hasGeofenceProvData reports false for both null and an empty list.
	 */
	private List<GeofenceProvData> geofenceProvDataList;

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

	public String getaPagerProAuthenticationId() {
		return aPagerProAuthenticationId;
	}

	public void setaPagerProAuthenticationId(String aPagerProAuthenticationId) {
		this.aPagerProAuthenticationId = aPagerProAuthenticationId;
	}

	public String getPersonSharedSecretOldGae() {
		return personSharedSecretOldGae;
	}

	public void setPersonSharedSecretOldGae(String personSharedSecretOldGae) {
		this.personSharedSecretOldGae = personSharedSecretOldGae;
	}
	
	public boolean isBrandNew() {
		return brandNew;
	}
	
	public void setBrandNew(boolean brandNew) {
		this.brandNew = brandNew;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public ELicenseType getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(ELicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public List<GeofenceProvData> getGeofenceProvDataList() {
		return geofenceProvDataList;
	}

	public void setGeofenceProvDataList(List<GeofenceProvData> geofenceProvDataList) {
		this.geofenceProvDataList = geofenceProvDataList;
	}
	
	public boolean hasGeofenceProvData() {
		return this.geofenceProvDataList != null && !this.geofenceProvDataList.isEmpty();
	}
	
	/**
	 * Creates the list lazily, so adding to a request built without geofence data works; when a
	 * list was already supplied, the element goes into that same list object, and its owner sees
	 * the change.
	 */
	public void addGeofenceProvData(GeofenceProvData data) {
		if (this.geofenceProvDataList == null) {
			this.geofenceProvDataList = new ArrayList<>();
		}
		this.geofenceProvDataList.add(data);
	}

	/**
	 * Leaves out brandNew and the geofence list, so requests that differ only in those print
	 * identically.
	 */
	@Override
	public String toString() {
		return "AvailabilityPersonMetaRequest [role=" + role + ", friendlyName=" + friendlyName + ", osId=" + osId
				+ ", aPagerProAuthenticationId=" + aPagerProAuthenticationId + ", licenseType=" + licenseType
				+ ", personSharedSecretOldGae=" + personSharedSecretOldGae + ", osApiKey=" + osApiKey + "]";
	}

	public static final class Builder {
		private EAvailabilityPersonMetaRole role;
		private String friendlyName;
		private long osId;
		private String osApiKey;
		private String aPagerProAuthenticationId;
		private String personSharedSecretOldGae;
		private List<GeofenceProvData> geofenceProvDataList;

		private Builder() {
		}

		public Builder withRole(EAvailabilityPersonMetaRole role) {
			this.role = role;
			return this;
		}

		public Builder withFriendlyName(String friendlyName) {
			this.friendlyName = friendlyName;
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

		public Builder withAPagerProAuthenticationId(String aPagerProAuthenticationId) {
			this.aPagerProAuthenticationId = aPagerProAuthenticationId;
			return this;
		}

		public Builder withPersonSharedSecretOldGae(String personSharedSecretOldGae) {
			this.personSharedSecretOldGae = personSharedSecretOldGae;
			return this;
		}
		
		/**
		 * Stores the reference as given, and build() passes it on, so every request built from
		 * this builder shares one list.
		 */
		public Builder withGeoFenceProvData(List<GeofenceProvData> geofenceProvDataList) {
			this.geofenceProvDataList = geofenceProvDataList;
			return this;
		}

		/**
		 * licenseType stays null and brandNew false here, so set those on the result afterwards;
		 * an osId never given arrives as 0.
		 */
		public AvailabilityPersonMetaRequest build() {
			AvailabilityPersonMetaRequest availabilityPersonMetaRequest = new AvailabilityPersonMetaRequest();
			availabilityPersonMetaRequest.setRole(role);
			availabilityPersonMetaRequest.setOsId(osId);
			availabilityPersonMetaRequest.setFriendlyName(friendlyName);
			availabilityPersonMetaRequest.setOsApiKey(osApiKey);
			availabilityPersonMetaRequest.setaPagerProAuthenticationId(aPagerProAuthenticationId);
			availabilityPersonMetaRequest.setPersonSharedSecretOldGae(personSharedSecretOldGae);
			availabilityPersonMetaRequest.setGeofenceProvDataList(geofenceProvDataList);
			
			return availabilityPersonMetaRequest;
		}

		@Override
		public String toString() {
			return "Builder [role=" + role + ", friendlyName=" + friendlyName + ", osId=" + osId + ", osApiKey="
					+ osApiKey + ", aPagerProAuthenticationId=" + aPagerProAuthenticationId
					+ ", personSharedSecretOldGae=" + personSharedSecretOldGae + "]";
		}
		
		
	}

}
