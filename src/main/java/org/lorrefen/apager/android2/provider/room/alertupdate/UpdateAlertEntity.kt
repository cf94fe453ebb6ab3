package org.lorrefen.apager.android2.provider.room.alertupdate

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/*
    Entity representing Alarm data
 */
@Entity(tableName = "UpdateAlertEntity")
data class UpdateAlertEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "uid")
    val uid: Int = 0,

    @ColumnInfo(name = "external_id")
    val externalId: String,

    @ColumnInfo(name = "alarm_status")
    val alarmStatus: String, // EAlarmDataStatus

    @ColumnInfo(name = "change_reason")
    val changeReason: String? = null,

    @ColumnInfo(name = "retreat_reason")
    val retreatReason: String? = null,

    @ColumnInfo(name ="send_timestamp")
    val sendTimestamp: Long,

    @ColumnInfo(name = "alarm_data_id")
    val alarmDataId: Long,

    @ColumnInfo(name ="change_highlight_color")
    val changeHighlightColor: String?
)
