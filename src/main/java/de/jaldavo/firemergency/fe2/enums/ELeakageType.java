/*
 * Enumerates five leakage types; the constants carry no data beyond their names.
 */
package de.jaldavo.firemergency.fe2.enums;

public enum ELeakageType {
    SMALL, LARGE, TRANSPORT, SMALL_WATER, LARGE_WATER;

    private ELeakageType() {
    }
}
