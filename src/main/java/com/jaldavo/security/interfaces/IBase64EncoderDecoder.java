package com.jaldavo.security.interfaces;

/**
 * Base64 as the caller's platform provides it (java.util.Base64 on a server, android.util.Base64
 * on a device). Both sides of an exchange must use the same flavour.
 */
public interface IBase64EncoderDecoder {

	String encode(byte[] data);

	byte[] decode(String data);
}
