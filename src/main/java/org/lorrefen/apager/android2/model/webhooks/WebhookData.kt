/*
 * Room table webhook_data storing each webhook's URL and HTTP mode, whether keyword and unit code
 * are transferred, and optional parameter strings for both.
 */
package org.lorrefen.apager.android2.model.webhooks

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * webhookNumber is the primary key, so each number identifies at most one row.
 */
@Entity(tableName = "webhook_data")
data class WebhookData(
    @PrimaryKey
    @ColumnInfo(name = "webhook_number")
    val webhookNumber: Int,
    val webhookUrl: String,
    val httpMode: EWebhookHttpModes,
    val transferKeyword: Boolean,
    val transferUnitCode: Boolean,
    @ColumnInfo(name = "transfer_unit_code_as_param")
    val transferUnitCodeAsParam: String?,
    @ColumnInfo(name = "transfer_keyword_as_param")
    val transferKeywordAsParam: String?
)
