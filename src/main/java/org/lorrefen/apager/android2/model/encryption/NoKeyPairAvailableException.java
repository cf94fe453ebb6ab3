/*
 * Checked exception taking a message, optionally with a wrapped cause.
 */
package org.lorrefen.apager.android2.model.encryption;

public class NoKeyPairAvailableException extends Exception {

    public NoKeyPairAvailableException(String message) {
        super(message);
    }

    public NoKeyPairAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
