package org.lorrefen.apager.android2.model;

/**
 * Constants for supported geofence events
 *
 */
public enum EGeofenceEvents
{

    /**
     * Declaration order fixes ordinal(): ENTER 0, EXIT 1, DWELL 2.
     */
    ENTER,
    EXIT,
    DWELL;
}
