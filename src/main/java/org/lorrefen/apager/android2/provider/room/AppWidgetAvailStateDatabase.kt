package org.lorrefen.apager.android2.provider.room

import androidx.room.Database
import androidx.room.RoomDatabase
import org.lorrefen.apager.android2.model.availability.AppWidgetAvailabilityStateEntity

/**
 * No migrations are registered, so raising the version wipes stored widget states on upgrade.
 */
@Database(entities = [(AppWidgetAvailabilityStateEntity::class)], version = 1)
abstract class AppWidgetAvailStateDatabase : RoomDatabase(){
    abstract fun dao(): AppWidgetAvailStateDao
}
