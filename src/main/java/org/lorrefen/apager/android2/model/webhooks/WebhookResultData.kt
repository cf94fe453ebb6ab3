/*
 * Room table webhook_result_data logging webhook executions, each with webhook number, timestamp,
 * result code, result text and success flag.
 */
package org.lorrefen.apager.android2.model.webhooks

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id default of 0 lets Room autogenerate it on insert.
 */
@Entity(tableName = "webhook_result_data")
data class WebhookResultData(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "webhook_number")
    val webhookNumber: Int,
    @ColumnInfo(name = "timestamp")
    val executionTimestamp: Long,
    val executionResultCode: Int,
    val executionResultString: String = "",
    val executionSuccess: Boolean
)
