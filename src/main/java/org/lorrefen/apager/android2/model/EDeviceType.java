/*
 * Device platforms. getEnum wraps valueOf so that a failed match yields null instead of throwing,
 * and callers must check for null.
 */
package org.lorrefen.apager.android2.model;

public enum EDeviceType {

    ANDROID,
    IOS,
    WINDOWS_PHONE,
    WINDOWS_STORE;

    /**
     * The match is exact and case-sensitive: "ANDROID" maps to ANDROID, while "android" returns
     * null.
     */
    public static EDeviceType getEnum(String str) {
        EDeviceType result = null;
        try {
            result = EDeviceType.valueOf(str);
        } catch (Exception e) {
            // unknown or null value: return null
        }
        return result;
    }
}
