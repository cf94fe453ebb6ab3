/*
 * Checked exception with a message and an optional cause; callers must catch or declare it.
 */
package org.lorrefen.apager.android2.model.encryption;

public class AlertEncryptedWithAnotherPublicKeyException extends Exception {

    public AlertEncryptedWithAnotherPublicKeyException(String message) {
        super(message);
    }

    public AlertEncryptedWithAnotherPublicKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
