/*
 * Room DAO for webhook configuration rows, which its queries select and delete by webhook number.
 * insertOrUpdate joins the lookup with an insert or an update, so callers can save a row without
 * knowing whether it already exists.
 */
package org.lorrefen.apager.android2.provider.room.webhooks

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import org.lorrefen.apager.android2.model.webhooks.WebhookData

@Dao
interface WebhookDataDao {

    @Insert
    suspend fun insert(webhookData: WebhookData)

    @Update
    suspend fun update(webhookData: WebhookData)

    @Delete
    suspend fun delete(webhookData: WebhookData)

    @Query("SELECT * FROM webhook_data WHERE webhook_number = :webhookNumber")
    suspend fun loadByNumber(webhookNumber: Int): List<WebhookData>

    @Query("DELETE FROM webhook_data WHERE webhook_number = :webhookNumber")
    suspend fun deleteByNumber(webhookNumber: Int)

    @Transaction
    suspend fun insertOrUpdate(webhookData: WebhookData) {
        val existingDbEntries = loadByNumber(webhookData.webhookNumber)
        if (existingDbEntries.isEmpty()) {
            insert(webhookData)
            return
        }

        update(webhookData)
    }
}
