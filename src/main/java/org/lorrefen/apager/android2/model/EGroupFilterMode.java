/*
 * Group filter modes, with the two values IS and CONTAINS.
 */
package org.lorrefen.apager.android2.model;

public enum EGroupFilterMode {
    IS,
    CONTAINS;
}
