/*
 * Enum of four provisioning modes; ordinals follow declaration order.
 */
package org.lorrefen.apager.android2.model.provisioning;

public enum EChosenProvisioningMode {
    BRANDNEW,
    REGISTRATION_CHANGE_OF_REG_ADDRESS,
    UPDATE_EXISTING_PRIMARY,
    ADD_AS_SECONDARY,
}
