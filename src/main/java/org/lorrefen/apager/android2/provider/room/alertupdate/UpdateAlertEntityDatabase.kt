/*
 * Room database for the UpdateAlertEntity table at schema version 2, which hands out its DAO.
 */
package org.lorrefen.apager.android2.provider.room.alertupdate

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [(UpdateAlertEntity::class)], version = 2)
abstract class UpdateAlertEntityDatabase : RoomDatabase() {
    abstract fun dao() : UpdateAlertEntityDao
}
