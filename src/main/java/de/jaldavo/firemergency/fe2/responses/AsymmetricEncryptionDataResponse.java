package de.jaldavo.firemergency.fe2.responses;

import de.jaldavo.firemergency.security.AsymmetricEncryptionDataPerDevice;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

/**
 * What one device receives of an encrypted alarm: its own asymmetric part (the key, encrypted
 * with its public key) and the symmetric cipher text.
 */
public class AsymmetricEncryptionDataResponse {

	private AsymmetricEncryptionDataPerDevice asymmetric;
	private SymmetricEncryptionResult symmetric;

	public AsymmetricEncryptionDataPerDevice getAsymmetric() {
		return asymmetric;
	}

	public SymmetricEncryptionResult getSymmetric() {
		return symmetric;
	}
}
