package de.jaldavo.firemergency.fe2.enums;

/**
 * Whether the listed groups and functions are the only ones allowed or the ones left out.
 */
public enum EAccessMode {
    ONLY_SELECTED,
    WITHOUT_SELECTED
}
