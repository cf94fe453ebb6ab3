/*
 * Checked exception for availability failures, built from a message and optionally a wrapped
 * cause.
 */
package org.lorrefen.apager.android2.model;

public class AvailabilityException extends Exception {

// --------------------------- CONSTRUCTORS ---------------------------

    public AvailabilityException(String message) {
        super(message);
    }

    /**
     * Keeps the original Throwable so its stack trace stays attached.
     */
    public AvailabilityException(String message, Throwable cause) {
        super(message, cause);
    }

}
