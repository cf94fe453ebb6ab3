/*
 * Adds auth data to a location update through LocationUpdateDataAuthHelper, turns it into JSON
 * with Gson and queues a one-time WorkManager job in which LocationPostWorker posts it to the
 * subclass's updateURL. Subclasses supply only the URL and the unique work tag. The worker reads
 * both values back under the shared key constants.
 */
package org.lorrefen.apager.android2.services.locationtracking.transfer

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.gson.Gson
import org.lorrefen.apager.android2.services.locationtracking.LocationUpdateDataAuthHelper
import org.lorrefen.apager.android2.services.locationtracking.model.LocationUpdateData

/**
 * Base class for sending location updates in the background.
 *
 */
abstract class ALocationTransmissionService {
    abstract val updateURL: String
    abstract val tag: String

    /**
     * Send new position data to the server
     */
    fun sendUpdate(context: Context, locationUpdateData: LocationUpdateData) {
        // Auth
        val sending = LocationUpdateDataAuthHelper.addAuthData(context, locationUpdateData)

        // Build worker task
        val gson = Gson()
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val dataKeys = mapOf(
            KEY_LOCATION_UPLOAD_DATA to gson.toJson(sending),
            KEY_UPDATE_URL to updateURL
        )
        val data = Data.Builder().putAll(dataKeys).build()
        val updateWork = OneTimeWorkRequestBuilder<LocationPostWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .build()
        // REPLACE under the subclass tag swaps out any unfinished job with the same tag, so each
        // subclass keeps only its latest position queued.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, updateWork)
    }
}
