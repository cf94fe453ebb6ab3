package de.jaldavo.cloud.services.availability.data.responses;

/**
 * One geofence of a person as the availability service lists it: a circle of distance meters
 * around lat/lng, optionally for a specific person id, and whether it is active.
 */
public class AvailabilityGeoFenceResponse {

    private long id;
    private String name;
    private long personId;
    private double lat;
    private double lng;
    private int distance;
    private boolean active;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getPersonId() {
        return personId;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getDistance() {
        return distance;
    }

    public boolean isActive() {
        return active;
    }
}
