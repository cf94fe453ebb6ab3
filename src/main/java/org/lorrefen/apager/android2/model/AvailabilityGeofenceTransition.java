package org.lorrefen.apager.android2.model;

/**
 * One geofence transition as sent to the availability service (in a JSON array): the fence id and
 * its direction, "ENTER" or "LEAVE".
 */
public class AvailabilityGeofenceTransition {

    private long id;

    private String direction;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
