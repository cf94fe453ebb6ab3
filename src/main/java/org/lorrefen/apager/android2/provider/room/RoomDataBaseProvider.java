/*
 * Hands out one shared instance each of the provisioning, multi-profile provisioning and geofence
 * databases. Each getter builds its database on the first call from the application context and
 * returns the cached instance afterwards. All three getters are static synchronized methods, so
 * they share the class lock, and two threads can never build two copies of the same database.
 */
package org.lorrefen.apager.android2.provider.room;

import android.content.Context;

import androidx.room.Room;

/**
 * One instance per process of the provisioning and geofence databases, built on the application
 * context. The other databases come from RoomDataBaseProviderKotlin.
 */
public class RoomDataBaseProvider {

    /**
     * Each field stays null until its getter first runs, and nothing here ever resets it.
     */
    private static ProvisioningDataBase provisioningDataBase;
    private static ProvisioningMultiProfileDataBase provisioningMultiProfileDataBase;
    private static GeofenceDataBase geofenceDataBase;

    public static synchronized ProvisioningDataBase getProvisioningDataBaseInstance(Context context) {
        if (provisioningDataBase == null) {
            // The builder uses the application context, so an Activity passed in is not kept alive
            // by the cached database.
            provisioningDataBase = Room.databaseBuilder(context.getApplicationContext(),
                    ProvisioningDataBase.class, "provisioning-db")
                    .build();
        }
        return provisioningDataBase;
    }

    public static synchronized ProvisioningMultiProfileDataBase getProvisioningMultiProfileDataBaseInstance(Context context) {
        if (provisioningMultiProfileDataBase == null) {
            provisioningMultiProfileDataBase = Room.databaseBuilder(context.getApplicationContext(),
                    ProvisioningMultiProfileDataBase.class, "provisioning-multi-profile-db")
                    .build();
        }
        return provisioningMultiProfileDataBase;
    }

    public static synchronized GeofenceDataBase getGeofenceDataBaseInstance(Context context) {
        if (geofenceDataBase == null) {
            geofenceDataBase = Room.databaseBuilder(context.getApplicationContext(),
                    GeofenceDataBase.class, "geofence-db")
                    .build();
        }
        return geofenceDataBase;
    }
}
