package de.jaldavo.firemergency.push.data.enums;

/**
 * Encryption of an alarm push.
 */
public enum EEncryptionType {
}
