/*
 * Sorts incoming alarms by the alarmState and externalId entries in their data map, stores each
 * one as a row in a Room table, and ties updates and retreats back to the first alarm that carried
 * the same externalId. checkUpdate is the entry point: it parses the state and passes the alarm to
 * one handler, and every handler inserts an entity. The update and retreat handlers also publish
 * that entity on a shared subject and write the new state and coordinates onto the original alarm
 * through AlarmProvider. The lookup and removal methods depend on an original row having been
 * stored earlier for that externalId; without one they return null, an empty list or delete a
 * single row.
 */
package org.lorrefen.apager.android2.services.alertupdate

import android.content.Context

import androidx.preference.PreferenceManager

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import org.apache.commons.lang3.StringUtils
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.AlarmData
import org.lorrefen.apager.android2.provider.AlarmProvider
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProviderKotlin
import org.lorrefen.apager.android2.provider.room.alertupdate.UpdateAlertEntity
import org.lorrefen.apager.android2.provider.room.alertupdate.UpdateAlertEntityDatabase

object AlertUpdateService {

    val TAG = AlertUpdateService::class.java.simpleName

    /**
     * Keys into AlarmData's data map. ALARM_STATE is also written back onto the original alarm,
     * and LAT_UPDATE and LNG_UPDATE receive coordinates copied from an update.
     */
    const val EXTERNAL_ID = "externalId"
    const val ALARM_STATE = "alarmState"
    const val CHANGE_REASON = "changeReason"
    const val RETREAT_REASON = "retreatReason"
    const val CHANGE_HIGHLIGHT_COLOR = "changeHighlightColor"
    const val LAT_UPDATE = "lat_update"
    const val LNG_UPDATE = "lng_update"


    /**
     * A PublishSubject replays nothing, so only subscribers present at onNext receive an entity.
     * Only update and retreat entities are emitted here; new alarms are never published.
     */
    private val publishSubject: Subject<UpdateAlertEntity> = PublishSubject.create<UpdateAlertEntity>()
    fun getPublishSubject(): Subject<UpdateAlertEntity> {
        return publishSubject
    }

    /**
     * Returns true only when externalId is non-blank and the state matches an enum name exactly.
     * For example, "RETREAT" gives true, while "NEW" or "update" give false, because no
     * case-insensitive parsing happens here.
     */
    fun isUpdateOrRetreat(alarmData: AlarmData): Boolean {
        val state = alarmData.getData()[ALARM_STATE]
        val externalId = alarmData.getData()[EXTERNAL_ID]
        if (StringUtils.isNotBlank(externalId)) {
            return arrayOf(EAlarmDataStatus.UPDATE.name, EAlarmDataStatus.RETREAT.name).contains(state)
        }
        return false
    }

    fun checkUpdate(alarmData: AlarmData, context: Context) {

        val state = alarmData.getData()[ALARM_STATE]
        val externalId = alarmData.getData()[EXTERNAL_ID]

        MyLogger.v(TAG, "State: $state. ExternalId: $externalId")

        // Both values must be non-null and non-blank. Otherwise the alarm is only logged and
        // nothing is stored.
        if (StringUtils.isNoneBlank(state, externalId)) {

            MyLogger.d(TAG, "Alarm has alarmState information")

            // An unknown or mis-cased state such as "Update" falls back to NEW. The alarm is then
            // stored as a new original instead of being dropped.
            val eAlarmDataStatus = try {
                EAlarmDataStatus.valueOf(state!!)
            } catch (e: Exception) {
                MyLogger.e(TAG, "Cannot convert $state to EAlarmDataStatus enum")
                EAlarmDataStatus.NEW
            }


            val database = RoomDataBaseProviderKotlin.getUpdateAlertEntityDatabase(context)
            // The default is true, so update alarms are marked read unless the preference has been
            // switched off.
            val markUpdatesAsRead = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_alarm_update_behavior_set_alarms_read", true)


            when (eAlarmDataStatus) {

                EAlarmDataStatus.NEW -> {
                    MyLogger.d(TAG, "State: New Alarm, AlarmData Id: ${alarmData.getId()}")
                    handleNewAlarm(alarmData, database, context, externalId!!, eAlarmDataStatus)
                }

                EAlarmDataStatus.UPDATE -> {
                    MyLogger.d(TAG, "State: Update, AlarmData Id: ${alarmData.getId()}")
                    handleAlarmUpdate(alarmData, database, context, externalId!!, eAlarmDataStatus, markUpdatesAsRead)
                }

                EAlarmDataStatus.RETREAT -> {
                    MyLogger.d(TAG, "State: Retreat, AlarmData Id: ${alarmData.getId()}")
                    handleAlarmRetreat(alarmData, database, context, externalId!!, eAlarmDataStatus)
                }

                else -> {
                    // do nothing
                }
            }
        } else {
            MyLogger.d(TAG, "AlarmData (Id: ${alarmData.getId()}) has NO alarmState information or no externalId")
        }

    }

    /**
     * The row is inserted before it is published, so a subscriber that reads the table on receipt
     * already finds it. getId()!! throws if the alarm has no id, so the alarm must already be
     * persisted.
     */
    private fun handleAlarmUpdate(alarmData: AlarmData, db: UpdateAlertEntityDatabase, context: Context, externalId: String, eAlarmDataStatus: EAlarmDataStatus, markNewUpdateAsRead: Boolean) {

        val reason = alarmData.getData()[CHANGE_REASON]
        MyLogger.d(TAG, "Update Reason: ${reason ?: "N/A"}")
        var alertEntity = UpdateAlertEntity(externalId = externalId, changeReason = reason, alarmStatus = eAlarmDataStatus.name, sendTimestamp = alarmData.getTime(), alarmDataId = alarmData.getId()!!, changeHighlightColor = getHighlightColor(alarmData))
        storeInDatabase(alertEntity, db, context)
        publishSubject.onNext(alertEntity)

        // If no original row exists for this externalId, updateOriginalAlarm leaves everything
        // unchanged.
        updateOriginalAlarm(context, externalId, EAlarmDataStatus.UPDATED,alarmData)
        if(markNewUpdateAsRead){
            MyLogger.d(TAG, "Will set update as read (alarmId: ${alarmData.id})")
            // Only the incoming update alarm is marked read, not the original it refers to.
            AlarmProvider.getInstance(context).setReadStatusForAlarm(alarmData.id!!, true)
        }
    }

    /**
     * Takes the reason from RETREAT_REASON and stores it in retreatReason. The original is set to
     * RETREATED, and unlike an update, nothing is marked read.
     */
    private fun handleAlarmRetreat(alarmData: AlarmData, db: UpdateAlertEntityDatabase, context: Context, externalId: String, eAlarmDataStatus: EAlarmDataStatus) {
        val reason = alarmData.getData()[RETREAT_REASON]
        MyLogger.d(TAG, "Retreat Reason: ${reason ?: "N/A"}")
        var alertEntity = UpdateAlertEntity(externalId = externalId, alarmStatus = eAlarmDataStatus.name, sendTimestamp = alarmData.getTime(), alarmDataId = alarmData.getId()!!, retreatReason = reason, changeHighlightColor = getHighlightColor(alarmData))
        storeInDatabase(alertEntity, db, context)
        publishSubject.onNext(alertEntity)

        updateOriginalAlarm(context, externalId, EAlarmDataStatus.RETREATED,alarmData)
    }

    /**
     * The row is stored but not published. Later updates and retreats find it as their original
     * through its externalId.
     */
    private fun handleNewAlarm(alarmData: AlarmData, db: UpdateAlertEntityDatabase, context: Context, externalId: String, eAlarmDataStatus: EAlarmDataStatus) {

        MyLogger.d(TAG, "Handle new alarm")
        storeInDatabase(UpdateAlertEntity(externalId = externalId, alarmStatus = eAlarmDataStatus.name, sendTimestamp = alarmData.getTime(), alarmDataId = alarmData.getId()!!, changeHighlightColor = getHighlightColor(alarmData)), db, context)


    }


    private fun getHighlightColor(alarmData: AlarmData): String? {
        return alarmData.getData()[CHANGE_HIGHLIGHT_COLOR]
    }


    fun updateOriginalAlarm(context: Context, externalId: String, stateToSet: EAlarmDataStatus, alarmData: AlarmData) {
        // If several rows match, only the first one returned by the DAO is changed.
        val alarm = RoomDataBaseProviderKotlin.getUpdateAlertEntityDatabase(context).dao().loadOriginalAlarmByExternalId(externalId).firstOrNull()
        alarm?.let {
            AlarmProvider.getInstance(context).updateAlarmDataValue(it.alarmDataId, ALARM_STATE, stateToSet.name,false)
            if (alarmData.hasCoordinates()) {
                MyLogger.d(TAG, "Update alarm has coordinates, setting them on original alarm with id '${it.alarmDataId}'")
                val coordinates = alarmData.getGeo()
                // The lambda names its parameter, so it inside still refers to the original row
                // and the coordinates land on the original alarm.
                coordinates?.let {
                    coordinates ->
                    AlarmProvider.getInstance(context).updateAlarmDataValue(it.alarmDataId, LAT_UPDATE, coordinates.latitude.toString(),true)
                    AlarmProvider.getInstance(context).updateAlarmDataValue(it.alarmDataId, LNG_UPDATE, coordinates.longitude.toString(),true)

                }
            } else {
                MyLogger.v(TAG, "Alarm update has no coordinates")
            }
        }
    }

    /**
     * Returns null when either argument is null or when no original exists for the externalId.
     */
    fun getOriginalAlarmsId(context: Context?, externalId: String?): Long? {
        if(context != null && externalId != null){
           return RoomDataBaseProviderKotlin.getUpdateAlertEntityDatabase(context).dao().loadOriginalAlarmByExternalId(externalId).firstOrNull()?.alarmDataId
        }
        return null
    }

    private fun storeInDatabase(updateAlertEntity: UpdateAlertEntity, db: UpdateAlertEntityDatabase, context: Context) {
        db.dao().insert(updateAlertEntity)
    }

    fun getAllUpdateAlertEntitiesForExternalId(externalId: String, context: Context): List<UpdateAlertEntity> {
        MyLogger.d(TAG, "Lookup all UpdateAlertEntities for externalId '$externalId'")
        val dataBase = RoomDataBaseProviderKotlin.getUpdateAlertEntityDatabase(context)
        return dataBase.dao().loadAllByExternalId(externalId)
    }

    fun getAllUpdatesForAlarmData(alarmData: AlarmData, context: Context): List<UpdateAlertEntity> {
        MyLogger.d(TAG, "Looking up updates for alarm data with ID: ${alarmData.getId()}")
        // A non-null result is only found for an alarm the DAO treats as original. The returned
        // list also contains that original's own row, because it shares the externalId.
        val orignalAlarm = RoomDataBaseProviderKotlin.getUpdateAlertEntityDatabase(context).dao().loadByAlarmDataIdAndState(alarmData.getId()!!)
        if (orignalAlarm != null) {
            MyLogger.d(TAG, "Original Alarm (state NEW): $orignalAlarm")
            return getAllUpdateAlertEntitiesForExternalId(orignalAlarm.externalId, context)
        }
        return emptyList()
    }

    /**
     * Given an original's id, deletes every row sharing its externalId and returns the other alarm
     * ids. For example, original 5 with updates 7 and 9 returns [7, 9]. For any other id it
     * deletes that single row and returns an empty list. Only entity rows are removed, never the
     * alarms themselves.
     */
    fun removeUpdateEntityAndCorresponding(alarmDataId: Long, context: Context): List<Long> {
        MyLogger.d(TAG, "removeUpdateEntityAndCorresponding() called with: alarmDataId = $alarmDataId")
        val dao = RoomDataBaseProviderKotlin.getUpdateAlertEntityDatabase(context).dao()
        val originalAlarm = dao.loadByAlarmDataIdAndState(alarmDataId)
        if (originalAlarm != null) {
            MyLogger.d(TAG, "Original alarm found (= state NEW)")
            val similarAlarms = dao.loadAllByExternalId(originalAlarm.externalId)
            MyLogger.i(TAG, "Deleting ${similarAlarms.size} entities connection to alarm with id $alarmDataId")
            dao.deleteList(similarAlarms)
            return similarAlarms.map { it.alarmDataId }.filter { it != alarmDataId }
        } else {
            MyLogger.d(TAG, "Original alarm NOT found. Deleting single entry")
            val entity = dao.loadByAlarmDataId(alarmDataId)
            if (entity != null) {
                dao.delete(entity)
                MyLogger.i(TAG, "UpdateAlertEntity with id ${entity.uid} deleted")
            } else {
                MyLogger.d(TAG, "No UpdateAlertEntity found")
            }
        }

        return emptyList()
    }

    fun deleteAllEntities(context: Context) {
        // clearAllTables empties every table in this Room database, not only the update entities.
        RoomDataBaseProviderKotlin.getUpdateAlertEntityDatabase(context).clearAllTables()
    }
}
