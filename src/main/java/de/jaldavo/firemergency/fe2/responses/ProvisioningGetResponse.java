package de.jaldavo.firemergency.fe2.responses;

import de.jaldavo.firemergency.fe2.requests.provisioning.ProvisioningPostRequest;

/**
 * Provisioning profile as the device downloads it: every field of the posted profile, plus v2,
 * which marks profiles whose installed version is reported back.
 */
public class ProvisioningGetResponse extends ProvisioningPostRequest {

	private boolean v2;

	public boolean isV2() {
		return v2;
	}

	public void setV2(boolean v2) {
		this.v2 = v2;
	}
}
