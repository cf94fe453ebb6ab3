package com.jaldavo.security.exceptions;

/**
 * Checked exception for a signature key pair that is not initialised or a text that could not be
 * signed.
 */
public class SignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureException(String message) {
		super(message);
	}

	public SignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
