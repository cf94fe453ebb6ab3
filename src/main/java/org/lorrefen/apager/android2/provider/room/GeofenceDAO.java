package org.lorrefen.apager.android2.provider.room;

import java.util.List;

import org.lorrefen.apager.android2.model.AvailabilityGeofence;

/**
 * Data access for stored AvailabilityGeofence entries, looked up by long id.
 */
public interface GeofenceDAO {
    void insertGeofenceList(List<AvailabilityGeofence> geofenceList);

    List<AvailabilityGeofence>getAllGeofences();

    AvailabilityGeofence getGeofencesById(long id);

    List<Long>getIdsFromStoredGeofences();

    void deleteAllGeofences();
}
