/*
 * Notification trigger kinds, with the two values GEOFENCE and CONFIG.
 */
package org.lorrefen.apager.android2.model;

public enum ENotificationTrigger {

    GEOFENCE, CONFIG
}
