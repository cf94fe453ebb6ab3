/*
 * Distinguishes two support types, community support and default, with no extra data.
 */
package de.jaldavo.firemergency.fe2.enums;

public enum ESupportType {
    COMMUNITY_SUPPORT,
    DEFAULT
}
