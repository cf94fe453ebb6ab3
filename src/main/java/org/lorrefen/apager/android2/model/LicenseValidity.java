/*
 * License check outcomes with four values, including ASYNC_VALIDATION for a result that is not
 * decided in the call itself.
 */
package org.lorrefen.apager.android2.model;

public enum LicenseValidity {
    VALID,
    INVALID,
    EXPIRING_SOON,
    ASYNC_VALIDATION,
}
