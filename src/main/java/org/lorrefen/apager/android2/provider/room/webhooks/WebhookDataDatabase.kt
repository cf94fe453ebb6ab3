/*
 * Room database for WebhookData rows at schema version 2. Its converter stores EWebhookHttpModes
 * values by constant name, so reading back an unknown name throws.
 */
package org.lorrefen.apager.android2.provider.room.webhooks

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import org.lorrefen.apager.android2.model.webhooks.WebhookData
import org.lorrefen.apager.android2.provider.room.typeconverters.EWebhookHttpModeConverter

@Database(
    entities = [WebhookData::class],
    version = 2,
    exportSchema = false
)
@TypeConverters(EWebhookHttpModeConverter::class)
abstract class WebhookDataDatabase : RoomDatabase() {

    abstract fun dao(): WebhookDataDao

}
