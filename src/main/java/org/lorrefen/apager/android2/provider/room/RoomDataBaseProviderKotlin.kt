/*
 * Builds the app's Room databases from the application context, so no database keeps an Activity
 * alive. The webhook-result, webhook-data and update-alert databases are created on first request
 * and cached in private fields. Synchronized getters ensure only one instance of each exists per
 * process, even when threads race. The widget availability database is built anew on every call.
 * Each database has a fixed file name, and migrations from schema 1 to 2 are supplied where
 * existing rows must survive the upgrade.
 */
package org.lorrefen.apager.android2.provider.room

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import org.lorrefen.apager.android2.provider.room.alertupdate.UpdateAlertEntityDatabase
import org.lorrefen.apager.android2.provider.room.webhooks.WebhookDataDatabase
import org.lorrefen.apager.android2.provider.room.webhooks.WebhookResultDataDatabase

object RoomDataBaseProviderKotlin {

    private var updateAlertEntityDatabase: UpdateAlertEntityDatabase? = null
    private var webhookResultDataDatabase: WebhookResultDataDatabase? = null
    private var webhookDataDatabase: WebhookDataDatabase? = null

    /**
     * Not cached, so each caller gets a separate instance. There are no migrations, so any version
     * change drops and recreates the table and the stored widget state is lost.
     */
    fun getAppWidgetAvailStateDatabase(context: Context): AppWidgetAvailStateDatabase {
        return Room.databaseBuilder(
            context.applicationContext,
            AppWidgetAvailStateDatabase::class.java, "appwidget-availstate-db")
            .fallbackToDestructiveMigration()
            .build()
    }

    @Synchronized
    fun getWebhookResultDataDatabase(context: Context): WebhookResultDataDatabase {
        if (webhookResultDataDatabase == null) {
            webhookResultDataDatabase = Room.databaseBuilder(
                context.applicationContext,
                WebhookResultDataDatabase::class.java, "webhook-result-data-db")
                .build()
        }

        return webhookResultDataDatabase!!
    }

    @Synchronized
    fun getWebhookDataDatabase(context: Context): WebhookDataDatabase {
        if (webhookDataDatabase == null) {
            // There is no destructive fallback, so an upgrade from any version other than 1 has no
            // path and Room refuses to open the file.
            webhookDataDatabase = Room.databaseBuilder(
                context.applicationContext,
                WebhookDataDatabase::class.java, "webhookdata-db")
                .addMigrations(WEBHOOK_DATABASE_MIGRATION_1_2)
                .build()
        }

        return webhookDataDatabase!!
    }

    @Synchronized
    fun getUpdateAlertEntityDatabase(context: Context): UpdateAlertEntityDatabase {
        if (updateAlertEntityDatabase == null) {
            // The 1→2 migration keeps existing alert rows, and any other version jump without a
            // migration wipes the tables instead.
            updateAlertEntityDatabase = Room.databaseBuilder(
                context.applicationContext,
                UpdateAlertEntityDatabase::class.java, "update-alert-entity-db")
                .addMigrations(UPDATE_ALERT_ENTITY_MIGRATION_1_2)
                .fallbackToDestructiveMigration()
                .build()
        }
        return updateAlertEntityDatabase!!
    }

    /**
     * Adds the nullable column behind UpdateAlertEntity.changeHighlightColor, and existing rows
     * get NULL in it.
     */
    private val UPDATE_ALERT_ENTITY_MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE UpdateAlertEntity ADD COLUMN change_highlight_color TEXT");
        }
    }

    private val WEBHOOK_DATABASE_MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE WebhookData ADD COLUMN transfer_keyword_as_param TEXT");
            database.execSQL("ALTER TABLE WebhookData ADD COLUMN transfer_unit_code_as_param TEXT");
        }
    }

}
