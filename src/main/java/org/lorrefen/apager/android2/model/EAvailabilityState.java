/*
 * Availability states, stored by constant name and parsed back with valueOf, so renaming a
 * constant stops old stored names from parsing.
 */
package org.lorrefen.apager.android2.model;

public enum EAvailabilityState {

    AVAILABLE,
    NOT_AVAILABLE,
    TEMP_NOT_AVAILABLE,
    NONE
}
