/*
 * Separate Room database for WebhookResultData rows at schema version 1; it exposes its DAO and
 * registers no type converters.
 */
package org.lorrefen.apager.android2.provider.room.webhooks

import androidx.room.Database
import androidx.room.RoomDatabase

import org.lorrefen.apager.android2.model.webhooks.WebhookResultData

@Database(
    entities = [WebhookResultData::class],
    version = 1,
    exportSchema = false
)
abstract class WebhookResultDataDatabase : RoomDatabase() {

    abstract fun dao(): WebhookResultDataDao

}
