package org.lorrefen.apager.android2.provider.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import org.lorrefen.apager.android2.model.AvailabilityGeofence;

/**
 * Holds the availability geofences last fetched from the server.
 */
@Database(entities = {AvailabilityGeofence.class}, version = 1, exportSchema = false)
public abstract class GeofenceDataBase extends RoomDatabase {
    public abstract GeofenceDAO geofenceDAO();
}
