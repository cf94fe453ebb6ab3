/*
 * Distinguishes two customer types, regular and commercial, with no extra data.
 */
package de.jaldavo.firemergency.fe2.enums;

public enum ECustomerType {
    REGULAR,
    COMMERCIAL;
}
