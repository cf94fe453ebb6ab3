/*
 * Turns an alarm's generic details into display key-value pairs. Only entries whose key starts
 * with _det_ are kept, and the prefix is removed. Entries whose key contains Koordinaten come
 * before all others, and each group is sorted by key.
 */
package org.lorrefen.apager.android2.services

import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.AlarmData
import org.lorrefen.apager.android2.model.AlarmDetailKeyValue

object GenericAlertDetailsService {

    val TAG = this::class.java.simpleName

    private const val genericDetailPrefix = "_det_"
    private const val coordinatesKeyGerman = "Koordinaten"

    fun loadFromAlarmData(alarm: AlarmData): List<AlarmDetailKeyValue> {
        MyLogger.v(TAG, "loadFromAlarmData(), alarmId '${alarm.id}'")

        // Both filters test the full key, so data keys _det_Ort, _det_Koordinaten and Ort give
        // Koordinaten, then Ort; the unprefixed Ort is dropped.
        val listCoordinateValues = alarm.filterList { it.contains(coordinatesKeyGerman) }
        val otherDetails = alarm.filterList { !it.contains(coordinatesKeyGerman) }
        return listCoordinateValues + otherDetails
    }

    private fun AlarmData.filterList(
        criteria: (a: String) -> Boolean,
    ): List<AlarmDetailKeyValue> {

        return this.data
            .filter { obj: Map.Entry<String, String> -> obj.key.isNotBlank() }
            .filterKeys { obj: String -> obj.startsWith(genericDetailPrefix) }
            .filterKeys(criteria)
            .map { AlarmDetailKeyValue(key = it.key.replace(genericDetailPrefix, ""), value = it.value) }
            .sortedBy { it.key }
    }
}
