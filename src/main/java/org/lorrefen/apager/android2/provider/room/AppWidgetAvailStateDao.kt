package org.lorrefen.apager.android2.provider.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import org.lorrefen.apager.android2.model.availability.AppWidgetAvailabilityStateEntity

@Dao
interface AppWidgetAvailStateDao {

    @Query("SELECT * FROM AppWidgetAvailabilityStateEntity WHERE widgetId=(:widgetId)")
    fun loadByWidgetId(widgetId: Int) : AppWidgetAvailabilityStateEntity?

    @Query("SELECT * FROM AppWidgetAvailabilityStateEntity WHERE osPersonId=(:osPersonId)")
    fun loadByOsPersonId(osPersonId: Long) : List<AppWidgetAvailabilityStateEntity>

    /**
     * Matched by primary key; entries without a stored row are skipped.
     */
    @Update
    fun updateAll(vararg entries: AppWidgetAvailabilityStateEntity)

    /**
     * Default conflict strategy aborts: inserting an existing widgetId throws.
     */
    @Insert
    fun insertAll(vararg entries: AppWidgetAvailabilityStateEntity)

    @Delete
    fun delete(entry: AppWidgetAvailabilityStateEntity)
}
