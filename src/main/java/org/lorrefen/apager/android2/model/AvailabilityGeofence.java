/*
 * Turns the server's availability geofences into locally stored rows and checks whether a stored
 * row still matches the server's copy. fromResponse builds one row per response, in list order.
 * checkEquality compares a stored row with a response field by field, so a caller can tell which
 * fences have changed.
 */
package org.lorrefen.apager.android2.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import de.jaldavo.cloud.services.availability.data.responses.AvailabilityGeoFenceResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A geofence of the availability service as stored locally (table AvailabilityGeofence). The id
 * is the server's id and also the request id the fence is registered under.
 */
@Entity
public class AvailabilityGeofence {

    /**
     * The DAO writes with INSERT OR REPLACE, so a second row with an id already in the table
     * overwrites the first.
     */
    @PrimaryKey
    private long id;

    private String name;

    /**
     * Availability person the fence belongs to; 0 when none is mapped.
     */
    private long personId;

    /**
     * Latitude and longitude are stored in REAL columns and compared exactly, with no tolerance,
     * in checkEquality.
     */
    private double lat;

    private double lng;

    /**
     * Radius in meters.
     */
    private int distance;

    /**
     * Inactive fences are stored but not registered.
     */
    private boolean active;

    /**
     * Copies all seven fields of each response into a new row. Duplicate ids are kept here and are
     * only merged when the DAO inserts them. An empty list gives an empty list. A null list, or a
     * null element, throws NullPointerException inside the loop.
     */
    public static List<AvailabilityGeofence> fromResponse(List<AvailabilityGeoFenceResponse> responses) {
        List<AvailabilityGeofence> geofences = new ArrayList<>();
        for (AvailabilityGeoFenceResponse response : responses) {
            AvailabilityGeofence geofence = new AvailabilityGeofence();
            geofence.setId(response.getId());
            geofence.setName(response.getName());
            geofence.setPersonId(response.getPersonId());
            geofence.setLat(response.getLat());
            geofence.setLng(response.getLng());
            geofence.setDistance(response.getDistance());
            geofence.setActive(response.isActive());
            geofences.add(geofence);
        }
        return geofences;
    }

    /**
     * True when the stored fence exists and matches the server's fence in every field.
     */
    public static boolean checkEquality(AvailabilityGeofence local, AvailabilityGeoFenceResponse response) {
        // A missing stored fence or a missing response counts as a mismatch, not an error.
        if (local == null || response == null) {
            return false;
        }
        // Names go through Objects.equals, so two null names match. Coordinates go through
        // Double.compare, so two NaN values count as equal while 0.0 and -0.0 do not.
        return local.getId() == response.getId()
                && Objects.equals(local.getName(), response.getName())
                && local.getPersonId() == response.getPersonId()
                && Double.compare(local.getLat(), response.getLat()) == 0
                && Double.compare(local.getLng(), response.getLng()) == 0
                && local.getDistance() == response.getDistance()
                && local.isActive() == response.isActive();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Lists all seven persisted fields. The name is wrapped in quotes, so a null name prints as
     * 'null'.
     */
    @Override
    public String toString() {
        return "AvailabilityGeofence{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", personId=" + personId +
                ", lat=" + lat +
                ", lng=" + lng +
                ", distance=" + distance +
                ", active=" + active +
                '}';
    }
}
