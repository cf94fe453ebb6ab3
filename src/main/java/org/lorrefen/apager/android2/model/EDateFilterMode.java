/*
 * Date filter direction, with the two values BEFORE and AFTER.
 */
package org.lorrefen.apager.android2.model;

public enum EDateFilterMode {
   BEFORE,
   AFTER;
}
