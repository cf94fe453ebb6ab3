package de.jaldavo.firemergency.security;

import java.util.List;

/**
 * One encrypted message for several devices: the symmetric cipher text once, the key once per
 * device, and the server's signature over the Base64 cipher text.
 */
public class AsymmetricEncryptionData {

	private List<AsymmetricEncryptionDataPerDevice> devices;
	private SymmetricEncryptionResult encryptedMessage;
	private String signature;

	public AsymmetricEncryptionData() {

	}

	public List<AsymmetricEncryptionDataPerDevice> getDevices() {
		return devices;
	}

	public void setDevices(List<AsymmetricEncryptionDataPerDevice> devices) {
		this.devices = devices;
	}

	public SymmetricEncryptionResult getEncryptedMessage() {
		return encryptedMessage;
	}

	public void setEncryptedMessage(SymmetricEncryptionResult encryptedMessage) {
		this.encryptedMessage = encryptedMessage;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
