package org.lorrefen.apager.android2.model;

/**
 * Distinction between client license and server license.
 */
public enum ELicenseType {

    /**
     * Exactly two kinds. Any further license type needs a new constant here.
     */
    CLIENT,
    SERVER;

}
