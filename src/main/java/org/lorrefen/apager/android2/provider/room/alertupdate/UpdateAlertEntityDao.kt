/*
 * Room access to stored alarm update rows, looked up by alarm data id or external id. Lookups can
 * be narrowed to a status that defaults to the name of EAlarmDataStatus.NEW, because the status
 * column stores enum names as text. Rows are inserted one at a time and deleted singly or as a
 * list by primary key.
 */
package org.lorrefen.apager.android2.provider.room.alertupdate

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import org.lorrefen.apager.android2.services.alertupdate.EAlarmDataStatus

@Dao
interface UpdateAlertEntityDao {
    /**
     * If several rows share the alarm data id, only the first row returned is used, and no match
     * gives null.
     */
    @Query("SELECT * FROM UpdateAlertEntity where alarm_data_id=(:alarmDataId)")
    fun loadByAlarmDataId(alarmDataId: Long): UpdateAlertEntity?

    @Query("SELECT * FROM UpdateAlertEntity where alarm_data_id=(:alarmDataId) AND alarm_status=(:alarmStatus)")
    fun loadByAlarmDataIdAndState(alarmDataId: Long, alarmStatus: String = EAlarmDataStatus.NEW.name): UpdateAlertEntity?

    @Query("SELECT * FROM UpdateAlertEntity where external_id=(:externalId)")
    fun loadAllByExternalId(externalId: String): List<UpdateAlertEntity>

    // loads the alerts with the given external ID in the given status (NEW by default)
    @Query("SELECT * FROM UpdateAlertEntity where external_id=(:externalId) AND alarm_status=(:alarmStatus)")
    fun loadOriginalAlarmByExternalId(externalId: String, alarmStatus: String = EAlarmDataStatus.NEW.name): List<UpdateAlertEntity>


    /**
     * No conflict strategy is set, so a clashing uid aborts with an exception, while uid 0 lets
     * SQLite assign a new id.
     */
    @Insert
    fun insert(updateAlertEntity : UpdateAlertEntity)

    @Delete
    fun delete(updateAlertEntity: UpdateAlertEntity)

    @Delete(entity = UpdateAlertEntity::class)
    fun deleteList(updateAlertEntities: List<UpdateAlertEntity>)
}
