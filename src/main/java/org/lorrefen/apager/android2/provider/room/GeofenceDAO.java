/*
 * Declares the queries Room implements for stored AvailabilityGeofence rows: bulk insert, full and
 * single-id reads, an id-only listing and a full delete.
 */
package org.lorrefen.apager.android2.provider.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import org.lorrefen.apager.android2.model.AvailabilityGeofence;

@Dao
public interface GeofenceDAO {
    /**
     * A row that conflicts with a stored one replaces it instead of aborting the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertGeofenceList(List<AvailabilityGeofence> geofenceList);

    @Query("SELECT * FROM AvailabilityGeofence")
    List<AvailabilityGeofence>getAllGeofences();

    @Query("SELECT * FROM AvailabilityGeofence WHERE id = :id")
    AvailabilityGeofence getGeofencesById(long id);

    @Query("SELECT id FROM AvailabilityGeofence")
    List<Long>getIdsFromStoredGeofences();

    @Query("DELETE FROM AvailabilityGeofence")
    void deleteAllGeofences();
}
