package com.jaldavo.security.keystore;

/**
 * A key pair as Base64 strings (NO_WRAP). The private part is "" when the key store does not let
 * it be exported.
 */
public class KeyPairBase64 {

    private String publicKey;
    private String privateKey;

    public KeyPairBase64(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
