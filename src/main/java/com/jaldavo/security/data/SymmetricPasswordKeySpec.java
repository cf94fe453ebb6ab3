package com.jaldavo.security.data;

/**
 * An AES key derived from a password, kept as Base64 together with the Base64 salt it was derived
 * with. getPassword returns the key itself, not the password it came from.
 */
public class SymmetricPasswordKeySpec {

	private String password;
	private String salt;

	public SymmetricPasswordKeySpec(String password, String salt) {
		this.password = password;
		this.salt = salt;
	}

	public String getPassword() {
		return password;
	}

	public String getSalt() {
		return salt;
	}
}
