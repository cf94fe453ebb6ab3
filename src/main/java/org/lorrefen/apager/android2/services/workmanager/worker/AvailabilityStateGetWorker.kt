/*
 * Fetches the current availability states from a REST endpoint and writes them into locally stored
 * widget entries, then asks the availability widgets to redraw. The companion builds one
 * authenticated GET request from shared preferences. That request is used by getAvailabilityState
 * as an Observable and by doWork as a blocking OkHttp call. scheduleWorkManagerUpdate queues a run
 * only when the widget preference is set. doWork turns network failures and non-2xx replies into
 * retries, and on a non-empty result it updates the database before sending the widget broadcast.
 */
package org.lorrefen.apager.android2.services.workmanager.worker

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.preference.PreferenceManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.jaldavo.cloud.services.availability.data.responses.AvailabilityStateResponse

import io.reactivex.Observable

import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.lorrefen.apager.android2.ApagerApp
import org.lorrefen.apager.android2.AvailabilityProfileWidget
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProviderKotlin
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper

/**
 * Unique work name passed to enqueueUniqueWork, so every call to scheduleWorkManagerUpdate refers
 * to the same single slot.
 */
const val AVAILABILITY_GET_WORK = "AVAILABILITY_GET_WORK"

/**
 * Workmanager worker responsible for getting current availability states of all persons for
 * user's organizations
 */
class AvailabilityStateGetWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        val TAG: String = AvailabilityStateGetWorker::class.java.name

        /**
         * Sends the same request that doWork sends, but returns the parsed list as an Observable;
         * it does not write to the database or broadcast to the widgets.
         */
        fun getAvailabilityState(context: Context) : Observable<List<AvailabilityStateResponse>> {
            return HttpRxHelper.httpRequest(createOkHttpRequest(context))
                .map(HttpRxHelper.responseToStringWithException())
                .map(HttpRxHelper.jsonStringToConvertedListObject(AvailabilityStateResponse::class.java))
        }

        /**
         * Missing preference keys fall back to empty strings, so the request is still built when
         * the user identity has not been stored.
         */
        private fun createOkHttpRequest(context: Context): Request {
            val defaultSP = PreferenceManager.getDefaultSharedPreferences(context)
            val spSec = context.getSharedPreferences("additional", Context.MODE_PRIVATE)
            val osUserId = defaultSP.getString("user_email", "")!!
            val authId = defaultSP.getString("sensitive_pref_key_user_provided_authID", "")!!
            val osPersonId = spSec.getString("PREF_PERSON_ID", "")!!
            val url = HttpUrl.Builder()
                .scheme("https")
                .host(ApagerApp.getAvailability20HostOnly())
                .addPathSegment("rest")
                .addPathSegment("apager")
                .addPathSegment(osUserId)
                .addPathSegment("availability")
                .addQueryParameter("fallback-os-person-id", osPersonId)
                .build()
            MyLogger.d(TAG, "Using URL: $url")

            // The stored auth value is sent as the Authorization header exactly as stored, with no
            // scheme prefix added.
            return Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", authId)
                .build()
        }

        /**
         * Method to enqueue Workmanager work creating single instance of Availability widget update
         * work
         * @param context Context to get access to workmanager
         */
        fun scheduleWorkManagerUpdate(context: Context) {
            val defaultSP = PreferenceManager.getDefaultSharedPreferences(context)
            val userUsesAvailabilityWidget =
                defaultSP.getBoolean("key_user_uses_avail_widget", false)
            // When the preference is false or absent, nothing is enqueued and no existing work is
            // touched.
            if(userUsesAvailabilityWidget) {
                MyLogger.d(TAG, "User is using availability widgets. Scheduling update.")
                val availStatesRequest = OneTimeWorkRequest.Builder(
                    AvailabilityStateGetWorker::class.java
                ).build()

                WorkManager
                    .getInstance(context)
                    .enqueueUniqueWork(
                        AVAILABILITY_GET_WORK,
                        ExistingWorkPolicy.KEEP,
                        availStatesRequest
                    )
            }
            else{
                MyLogger.d(TAG, "Not scheduling widget update. User is not using any widget")
            }
        }
    }

    override fun doWork(): Result {
        MyLogger.d(TAG, "doWork(): Attempt $runAttemptCount")
        // runAttemptCount starts at 0, so attempts 0 through 9 make ten real tries; the run at
        // count 10 returns success, which ends the retry chain instead of reporting failure.
        if (runAttemptCount > 9) {
            MyLogger.e(TAG, "Max attempts reached. Stopping retries")
            return Result.success()
        }

        //Request profiles
        val request=createOkHttpRequest(applicationContext)
        val client = OkHttpClient.Builder().build()
        // Only IOException is caught, and it maps to retry, so WorkManager reschedules the run
        // with its backoff.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            MyLogger.e(TAG, "Request failed: ${e.message}")
            return Result.retry()
        }

        // isSuccessful is true for 2xx status codes; any other code goes to the retry branch.
        if (response.isSuccessful) {
            //Read response
            val responseString: String = response.body()?.string() ?: return Result.retry()

            //Convert from json string to object representation
            val listType = object : TypeToken<ArrayList<AvailabilityStateResponse?>?>() {}.type
            val profiles: List<AvailabilityStateResponse> = Gson().fromJson(responseString, listType)

            // An empty list is still a success, but nothing is written and no broadcast is sent.
            if(profiles.isNotEmpty()) {
                storeInDatabase(profiles)

                //Forcefully update data of widget
                sendUpdateWidgetBroadcast()
            }
            return Result.success()
        }
        else{
            // On the success path, string() consumes and closes the body; here the response is
            // never read, so it is closed explicitly to release the connection.
            response.close()
            return Result.retry()
        }
    }

    private fun sendUpdateWidgetBroadcast() {
        MyLogger.d(TAG,"sendUpdateWidgetBroadcast() called")
        // This is an explicit intent to the widget provider class that carries the standard update
        // action and the ids of every placed instance, so all of them are refreshed together.
        val intent = Intent(applicationContext, AvailabilityProfileWidget::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

            // Contains every available widget instance of AvailabilityProfileWidget
            val ids = AppWidgetManager
                .getInstance(applicationContext)
                .getAppWidgetIds(ComponentName(applicationContext, AvailabilityProfileWidget::class.java))
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        applicationContext.sendBroadcast(intent)
    }

    /**
     * Only existing rows for a person are updated; a response whose osPersonId has no row is
     * dropped, not inserted. If several rows share the same osPersonId, each one gets the response
     * and the same kind of fresh timestamp.
     */
    private fun storeInDatabase(profiles: List<AvailabilityStateResponse>) {
            val db = RoomDataBaseProviderKotlin.getAppWidgetAvailStateDatabase(applicationContext)
            profiles.forEach { availStateResponse ->
                db.dao().loadByOsPersonId(availStateResponse.osPersonId)
                    .forEach {
                        val entryWithAppliedResponse = it.copy(
                            availStateResponse = availStateResponse,
                            lastWidgetUpdate = System.currentTimeMillis()
                        )
                        db.dao().updateAll(entryWithAppliedResponse)
                        MyLogger.d(TAG, "Updated entry in database: $entryWithAppliedResponse")
                    }
            }
    }
}
