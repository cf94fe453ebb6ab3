package de.jaldavo.firemergency.fe2.responses;

import de.jaldavo.firemergency.fe2.data.ProvisioningData;

/**
 * Answer to the device's provisioning put: the registered address, its authentication id and the
 * profile data completed by the backend.
 */
public class ProvisioningPutResponse {

	private String apager;
	private String authenticationId;
	private ProvisioningData data;

	public String getApager() {
		return apager;
	}

	public String getAuthenticationId() {
		return authenticationId;
	}

	public ProvisioningData getData() {
		return data;
	}
}
