/*
 * Room database holding the widget availability state table at schema version 2, with
 * AvailabilityStateResponseTypeConverter registered for the whole database and the DAO exposed
 * through dao().
 */
package org.lorrefen.apager.android2.provider.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import org.lorrefen.apager.android2.model.availability.AppWidgetAvailabilityStateEntity
import org.lorrefen.apager.android2.provider.room.typeconverters.AvailabilityStateResponseTypeConverter

@Database(entities = [(AppWidgetAvailabilityStateEntity::class)], version = 2)
@TypeConverters(AvailabilityStateResponseTypeConverter::class)
abstract class AppWidgetAvailStateDatabase : RoomDatabase(){
    abstract fun dao(): AppWidgetAvailStateDao
}
