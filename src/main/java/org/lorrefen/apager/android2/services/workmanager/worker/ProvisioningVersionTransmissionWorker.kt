/*
 * Reports the installed version of each v2 provisioning profile to the backend on a periodic
 * schedule. scheduleWork enqueues one unique periodic job that needs a network connection. Each
 * run loads all installed profiles from the Room database and keeps the v2 ones. createRequests
 * builds one JSON POST per profile, and doWork sends them one after another. The run succeeds only
 * if every response is successful.
 */
package org.lorrefen.apager.android2.services.workmanager.worker

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityPersonMetaRole
import de.jaldavo.firemergency.fe2.requests.provisioning.ProvisioningVersionReportRequestBuilder

import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.lorrefen.apager.android2.ApagerApp
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.provisioning.ProvisioningMultiProfileGetResponseWrapper
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider

public class ProvisioningVersionTransmissionWorker : Worker {

    constructor(
        appContext: Context,
        workerParams: WorkerParameters
    ) : super(appContext, workerParams)

    companion object {

        private const val ProvisioningVersionTransmissionUniqueWork =
            "provisioningversiontransmissionuniquework"

        private val TAG = "ProvisioningVersionTransmissionWorker"

        // The default period is 12 hours. Because of KEEP, calling this again with another
        // interval does not change a job that is already scheduled. Without @JvmOverloads, Java
        // callers must pass all three arguments.
        @JvmStatic
        fun scheduleWork(
            context: Context,
            interval: Long = 12,
            timeUnit: TimeUnit = TimeUnit.HOURS
        ) {
            MyLogger.d(TAG, "scheduleWork() called with: interval = $interval, timeUnit = $timeUnit")
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workRequest =
                PeriodicWorkRequest.Builder(
                    ProvisioningVersionTransmissionWorker::class.java,
                    interval,
                    timeUnit
                )
                    .setConstraints(constraints)
                    .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    ProvisioningVersionTransmissionUniqueWork,
                    ExistingPeriodicWorkPolicy.KEEP,
                    workRequest
                )
        }
    }

    override fun doWork(): Result {
        MyLogger.i(TAG, "doWork()")
        val provisioningMultiProfileDataBase =
                RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(applicationContext)
        val provisioningGetResponses = provisioningMultiProfileDataBase
                .dao()
                .allInstalled
                .filter { it.provisioningGetResponse.isV2 }
        // Returns before any HTTP client is built when there is nothing to report.
        if (provisioningGetResponses.isEmpty()) {
            MyLogger.i(TAG, "No provisioning profiles found. Nothing to do.")
            return Result.success()
        }
        val httpClient = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        val requests = createRequests(provisioningGetResponses)
        MyLogger.i(TAG, "Sending ${requests.size} requests")
        // Calls run one at a time on this thread, each limited by the 30-second connect and read
        // timeouts. Each response is closed at once because only its status is read later. An
        // IOException from execute leaves doWork without a result.
        val responses = requests.map {
            val resp = httpClient.newCall(it).execute()
            resp.close()
            resp
        }
        responses.forEachIndexed { index, response ->
            MyLogger.i(TAG, "Request $index: Success: ${response.isSuccessful}")
            if (!response.isSuccessful) {
                MyLogger.w(TAG, "Error ResponseCode: ${response.code()}")
            }
        }
        // All or nothing: a single failed response makes WorkManager retry the whole run, which
        // resends every request, including those that already succeeded.
        val success = responses.all { it.isSuccessful }
        return if (success) Result.success() else Result.retry()
    }

    /**
     * Builds one POST per wrapper, all to the same URL, in list order, so indexes in the log match
     * the input order.
     */
    private fun createRequests(provisioningMultiProfileGetResponseWrappers: List<ProvisioningMultiProfileGetResponseWrapper>): List<Request> {
        MyLogger.d(TAG, "createRequests() for ${provisioningMultiProfileGetResponseWrappers.size} profiles")
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val gson = Gson()
        // The endpoint path is appended to the app's base URI, so the target changes with that
        // setting.
        val appEngineBaseURI = ApagerApp.getAppEngineBaseURI(applicationContext)
        val url = "$appEngineBaseURI/fe2/provisioning2/apager/version"
        MyLogger.d(TAG, "Using url: $url")
        return provisioningMultiProfileGetResponseWrappers.map {
            val provisioningResponse= it.provisioningGetResponse
            val resp =
                    ProvisioningVersionReportRequestBuilder.aProvisioningVersionReportRequest()
                            .withFe2ProvisioningDbId(provisioningResponse.provisioningDbId)
                            .withApagerPro(provisioningResponse.apager)
                            .withFe2UserId(provisioningResponse.fe2UserId)
                            .withInstalledVersion(provisioningResponse.version.toInt())
                            .withProfileType(if (it.type == "primary") EAvailabilityPersonMetaRole.PRIMARY else EAvailabilityPersonMetaRole.SECONDARY)
                            .build()
            // The report object is serialized with Gson and sent as a UTF-8 JSON body.
            val json = gson.toJson(resp)
            val body = RequestBody.create(mediaType, json)
            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
            MyLogger.d(TAG, "Request: $request")
            request
        }
    }

}
