/*
 * Stores webhook results and trims them per webhook number, ranking rows by timestamp with the
 * newest first.
 */
package org.lorrefen.apager.android2.provider.room.webhooks

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import org.lorrefen.apager.android2.model.webhooks.WebhookResultData

@Dao
interface WebhookResultDataDao {

    @Insert
    suspend fun insert(webhookData: WebhookResultData)

    /**
     * Returns at most three rows. deleteOld drops rows older than the oldest of these, so
     * timestamps 10, 20, 30 and 40 keep 20 to 40, plus any rows tied at 20.
     */
    @Query("SELECT * FROM webhook_result_data WHERE webhook_number = :webhookNr ORDER BY timestamp DESC LIMIT 3")
    suspend fun getFirstThree(webhookNr: Int): List<WebhookResultData>

    // Keeps only the three newest results of the given webhook
    @Query("DELETE FROM webhook_result_data WHERE webhook_number = :webhookNr AND timestamp < (SELECT MIN(timestamp) FROM (SELECT timestamp FROM webhook_result_data WHERE webhook_number = :webhookNr ORDER BY timestamp DESC LIMIT 3))")
    suspend fun deleteOld(webhookNr: Int)
}
