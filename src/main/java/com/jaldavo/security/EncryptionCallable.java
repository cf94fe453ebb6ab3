package com.jaldavo.security;

import de.jaldavo.firemergency.security.AsymmetricEncryptionResult;

import java.util.concurrent.Callable;

/**
 * Encrypts the symmetric key with one device's RSA public key, so that several devices can be
 * handled in parallel. The result names the public key, by which the caller finds the device.
 */
public class EncryptionCallable implements Callable<AsymmetricEncryptionResult> {

	private String publicKey;
	private String password;

	public EncryptionCallable(String publicKey, String password) {
		this.publicKey = publicKey;
		this.password = password;
	}

	@Override
	public AsymmetricEncryptionResult call() throws Exception {
		String encryptedPassword = EncryptionController.getInstance().encryptAsymmetric(publicKey, password);
		return new AsymmetricEncryptionResult(publicKey, encryptedPassword);
	}
}
