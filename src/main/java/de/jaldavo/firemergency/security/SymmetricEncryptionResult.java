package de.jaldavo.firemergency.security;

/**
 * The AES/CBC part of an encrypted message, all Base64: the IV, the PBKDF2 salt and the cipher
 * text. Gson reads it from the alarm and image payloads under these field names.
 */
public class SymmetricEncryptionResult {

	private String iv;
	private String salt;
	private String encryptedMessage;

	public SymmetricEncryptionResult(String iv, String salt, String encryptedMessage) {
		this.iv = iv;
		this.salt = salt;
		this.encryptedMessage = encryptedMessage;
	}

	public String getIv() {
		return iv;
	}

	public String getSalt() {
		return salt;
	}

	public String getEncryptedMessage() {
		return encryptedMessage;
	}
}
