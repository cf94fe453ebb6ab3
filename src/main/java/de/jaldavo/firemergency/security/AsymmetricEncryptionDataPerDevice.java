package de.jaldavo.firemergency.security;

/**
 * The asymmetric part for one device: its encrypted key, and the device's account email
 * (aPagerPro) and phone number (mobil).
 */
public class AsymmetricEncryptionDataPerDevice {

	private AsymmetricEncryptionResult encryptedTextAndPassword;
	private String aPagerPro;
	private String mobil;

	public AsymmetricEncryptionDataPerDevice() {

	}

	public AsymmetricEncryptionResult getEncryptedTextAndPassword() {
		return encryptedTextAndPassword;
	}

	public void setEncryptedTextAndPassword(AsymmetricEncryptionResult encryptedTextAndPassword) {
		this.encryptedTextAndPassword = encryptedTextAndPassword;
	}

	public void setaPagerPro(String aPagerPro) {
		this.aPagerPro = aPagerPro;
	}

	public void setMobil(String mobil) {
		this.mobil = mobil;
	}
}
