package de.jaldavo.firemergency.security;

/**
 * The symmetric key encrypted (RSA, Base64) for one device, named by that device's Base64 public
 * key.
 */
public class AsymmetricEncryptionResult {

	private String publicKey;
	private String encryptedPassword;

	public AsymmetricEncryptionResult(String publicKey, String encryptedPassword) {
		this.publicKey = publicKey;
		this.encryptedPassword = encryptedPassword;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}
}
