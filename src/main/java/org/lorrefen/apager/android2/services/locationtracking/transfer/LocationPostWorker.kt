/*
 * A WorkManager job that posts the queued JSON location payload to the queued URL with OkHttp and
 * turns the outcome into a work result. Missing or blank input fails at once. An HTTP success
 * stores the current time, to the second, through SharedPreferenceUtil as the last successful
 * transmission. Status 400 and 403 end the job as failed, while other error codes and any thrown
 * exception ask WorkManager to retry later.
 */
package org.lorrefen.apager.android2.services.locationtracking.transfer

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.apache.commons.lang3.StringUtils
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.services.locationtracking.SharedPreferenceUtil
import org.lorrefen.apager.android2.services.locationtracking.toPrettyString

/**
 * Worker for transmitting the location to some URL
 *
 */
class LocationPostWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        val TAG = LocationPostWorker::class.java.simpleName
    }

    /**
     * @return the work result: success, failure or retry
     */
    override fun doWork(): Result {
        MyLogger.d(TAG, "sendUpdate()")
        val jsonData = inputData.getString(KEY_LOCATION_UPLOAD_DATA)
        val url = inputData.getString(KEY_UPDATE_URL)

        MyLogger.d(TAG, "url: $url")

        // Input sanity check
        if (StringUtils.isAnyBlank(jsonData, url)) {
            MyLogger.e(TAG, "Cannot proceed without correct input data")
            return Result.failure()
        }

        // Build request
        val requestBody: RequestBody = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            jsonData!!
        )
        val request: Request = Request.Builder()
            .url(url!!)
            .post(requestBody)
            .build()

        // Build client
        val builder = OkHttpClient.Builder()
        // Both limits are 30 seconds; a timeout throws and lands in the catch below, which gives a
        // retry.
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(30, TimeUnit.SECONDS)
        val client: OkHttpClient = builder.build()

        // Make request
        return try {
            // use closes the response once either branch returns, whether or not the call
            // succeeded.
            client.newCall(request).execute().use { response: Response ->

            if (response.isSuccessful) {
                MyLogger.i(TAG, "Updated position successfully")

                val currentTimestamp = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toPrettyString()

                SharedPreferenceUtil.saveLastSuccessfulTransmissionTimestamp(
                    applicationContext,
                    currentTimestamp
                )
                return Result.success()
            } else {
                MyLogger.e(TAG, "Error ${response.code()} updating position on '$url}'")

                // For example, a 500 or 404 yields retry, while 400 or 403 stops without retrying.
                return when (response.code()) {
                    400 -> Result.failure() // Bad request
                    403 -> Result.failure() // Forbidden
                    else -> Result.retry()
                }
            }
            }
        } catch (e: Exception) {
            MyLogger.e(TAG, "Error while updating position on '$url'", e)
            Result.retry()
        }
    }
}
