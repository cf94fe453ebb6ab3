package de.jaldavo.firemergency.security;

import java.io.Serializable;

/**
 * Asymmetric encryption data carried by an alarm push request. It travels inside a Serializable
 * request, so it is Serializable too.
 */
public class AsymmetricEncryptionDataNew implements Serializable {

	private static final long serialVersionUID = 1L;

}
