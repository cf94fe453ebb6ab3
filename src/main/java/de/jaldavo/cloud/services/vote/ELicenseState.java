package de.jaldavo.cloud.services.vote;

/**
 * State of a licence as seen by a vote.
 */
public enum ELicenseState {
    INVALID_LICENSE
}
