/*
 * Enumerates four modes that record how automatic provisioning was applied.
 */
package de.jaldavo.firemergency.fe2.enums;

public enum EAutomaticProvisioningAppliedMode {
    VIA_PUSH,
    FALLBACK_VIA_EMAIL,
    DID_NOTHING_AS_TYPE_IS_SMS,
    FORCE_MODE
}
