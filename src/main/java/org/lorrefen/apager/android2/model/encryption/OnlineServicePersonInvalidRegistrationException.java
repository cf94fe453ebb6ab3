/*
 * Checked exception with only the implicit no-argument constructor, so no message.
 */
package org.lorrefen.apager.android2.model.encryption;

public class OnlineServicePersonInvalidRegistrationException extends Exception {
}
