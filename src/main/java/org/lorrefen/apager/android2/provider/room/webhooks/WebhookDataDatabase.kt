package org.lorrefen.apager.android2.provider.room.webhooks

import androidx.room.Database
import androidx.room.RoomDatabase

import org.lorrefen.apager.android2.model.webhooks.WebhookData

/**
 * Changing the WebhookData schema requires raising this version.
 */
@Database(
    entities = [WebhookData::class],
    version = 1,
    exportSchema = false
)
abstract class WebhookDataDatabase : RoomDatabase() {

    abstract fun dao(): WebhookDataDao

}
