/*
 * Room queries for widget availability state rows: fetch one row by widget id or all rows for an
 * OS person id (an empty list if none), plus bulk update, insert-or-replace and delete, each
 * matched by primary key.
 */
package org.lorrefen.apager.android2.provider.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import org.lorrefen.apager.android2.model.availability.AppWidgetAvailabilityStateEntity

@Dao
interface AppWidgetAvailStateDao {

    @Query("SELECT * FROM appwidget_availability_state_entity WHERE widgetId=(:widgetId)")
    fun loadByWidgetId(widgetId: Int) : AppWidgetAvailabilityStateEntity?

    @Query("SELECT * FROM appwidget_availability_state_entity WHERE osPersonId=(:osPersonId)")
    fun loadByOsPersonId(osPersonId: Long) : List<AppWidgetAvailabilityStateEntity>

    @Update
    fun updateAll(vararg entries: AppWidgetAvailabilityStateEntity)

    /**
     * REPLACE deletes any row that clashes on the primary key or a unique index before inserting,
     * so re-inserting a widget's state overwrites it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg entries: AppWidgetAvailabilityStateEntity)

    @Delete
    fun delete(entry: AppWidgetAvailabilityStateEntity)
}
