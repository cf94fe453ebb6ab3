package de.jaldavo.firemergency.fe2.data;

import org.lorrefen.apager.android2.model.EAvailabilityState;

/**
 * One geofence of a provisioning profile: a circle of distance meters around lat/lng that sets the
 * given availability state. An entry with deletionMarker set asks to remove all fences instead.
 */
public class GeofenceProvData {
    private EAvailabilityState availabilityState;
    private String name;
    private int distance;
    private double lat;
    private double lng;
    private int availableWithinMinutes;
    private boolean deletionMarker;

    public void setAvailabilityState(EAvailabilityState availabilityState) {
        this.availabilityState = availabilityState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setAvailableWithinMinutes(int availableWithinMinutes) {
        this.availableWithinMinutes = availableWithinMinutes;
    }

    public boolean isDeletionMarker() {
        return deletionMarker;
    }

    public void setDeletionMarker(boolean deletionMarker) {
        this.deletionMarker = deletionMarker;
    }
}
