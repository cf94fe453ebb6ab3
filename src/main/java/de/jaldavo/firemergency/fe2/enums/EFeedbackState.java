/*
 * Enumerates seven feedback states; the constants carry no data beyond their names.
 */
package de.jaldavo.firemergency.fe2.enums;

public enum EFeedbackState {
    YES,
    NO,
    ABSENT,
    RECEIVED,
    READ,
    FREE,
    HERE;

    private EFeedbackState() {
    }
}
