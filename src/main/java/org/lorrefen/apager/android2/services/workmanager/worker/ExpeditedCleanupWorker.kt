/*
 * Performs a cleanup for one user as expedited background work. It deletes that user's alarms. If
 * an installed primary provisioning profile matches the given person id, it also clears sensitive
 * preferences and marks that profile as not installed. scheduleWork packs the arguments into input
 * data, and doWork reads them back under the same keys. getForegroundInfo supplies the
 * notification used when the work runs in the foreground. doWork ends by posting a summary
 * notification if anything was removed and always reports success.
 */
package org.lorrefen.apager.android2.services.workmanager.worker

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import org.lorrefen.apager.android2.ApagerApp
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.provider.AlarmProvider
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider

internal class ExpeditedCleanupWorker(context : Context,
                                      parameters : WorkerParameters)
    : CoroutineWorker(context, parameters) {

    companion object {
        private val TAG = ExpeditedCleanupWorker::class.simpleName

        /**
         * These are the input-data keys, and scheduleWork and doWork must use the same constants.
         */
        private  const val PARAM_USER_ID = "PARAM_USER_ID"
        private const val PARAM_USER_NAME = "PARAM_USER_NAME"
        private  const val PARAM_REASON = "PARAM_REASON"
        private const val PARAM_OS_PERSON_ID = "PARAM_OS_PERSON_ID"

        @JvmStatic
        fun scheduleWork(context: Context, fe2UserId: String,
                         fe2UserName: String, reason: String, osPersonId: String?) {
            val inputData = workDataOf(
                PARAM_USER_ID to fe2UserId,
                PARAM_USER_NAME to fe2UserName,
                PARAM_REASON to reason,
                PARAM_OS_PERSON_ID to osPersonId
            )

            MyLogger.d(TAG, "#wipe scheduleWork()")
            val request = OneTimeWorkRequestBuilder<ExpeditedCleanupWorker>()
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(inputData)
                .build()               //Extension of kotlin - only compatible with .kt

            // This is a plain enqueue, not unique work, so each call queues its own cleanup run.
            WorkManager.getInstance(context)
                .enqueue(request)
        }
    }

    override suspend fun doWork(): Result {
        try {
            // A failure to enter the foreground is only logged, and the cleanup continues as
            // normal background work.
            setForeground(getForegroundInfo())
        } catch (exception: Exception) {
            MyLogger.e(TAG, "Could not call setForeground()")
        }

        // Missing values become empty strings, and the empty user id is still passed to
        // removeAlarmsByFe2UserId.
        val user_id = inputData.getString(PARAM_USER_ID) ?: ""
        val user_name = inputData.getString(PARAM_USER_NAME) ?: ""
        val reason = inputData.getString(PARAM_REASON) ?: ""
        val os_person_id = inputData.getString(PARAM_OS_PERSON_ID) ?: ""

        MyLogger.w(TAG, "#wipe Cleanup for userId '$user_id' userName '$user_name' reason '$reason' osPersonId '$os_person_id'")

        val deletedAlarmsCount = AlarmProvider.getInstance(applicationContext)
            .removeAlarmsByFe2UserId(user_id)

        var profileWiped = false
        // An empty or non-numeric id gives null and skips the profile step; for example, "42"
        // becomes 42L and matches a profile whose personId is 42.
        val osPersonIdLong = os_person_id.toLongOrNull()
        if(osPersonIdLong != null) {
            val provisioningMultiProfileDatabase = RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(applicationContext)
            // Only the first matching primary installed profile is cleaned up.
            val installedProfile = provisioningMultiProfileDatabase.dao().allPrimaryInstalled.find { profile ->
                profile.personId == osPersonIdLong
            }

            if(installedProfile != null) {
                MyLogger.w(TAG, "#wipe Primary profile with specified osPersonId is installed. Cleaning up all sensitive preferences")
                cleanupSensitivePrefs()

                installedProfile.isInstalled = false
                provisioningMultiProfileDatabase.dao().update(installedProfile)
                profileWiped = true
            }
            else{
                MyLogger.i(TAG, "#wipe No primary profile installed for osPersonId '$osPersonIdLong'. Cannot cleanup")
            }
        }

        // The notification is shown only when alarms were deleted or a profile was wiped. Its text
        // is filled with the user name, the reason and the count, and the wipe sentence is
        // appended when a profile was wiped.
        if(deletedAlarmsCount > 0 || profileWiped){
            var formatString = applicationContext.getString(R.string.alarmsDeletedFormatString,
                user_name, reason, deletedAlarmsCount)
            if(profileWiped)
                formatString += applicationContext.getString(R.string.alarmsDeletedFormatStringWipeAddition)
            ApagerApp.showImportantOngoingNotification(applicationContext, formatString,
            120)
        }

        // The result is success even when nothing matched, so the cleanup is never retried.
        return Result.success()
    }

    private fun cleanupSensitivePrefs(){
        MyLogger.w(TAG, "#wipe cleanupSensitivePrefs()")
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
        val sp_sec = applicationContext.getSharedPreferences("additional", Context.MODE_PRIVATE).edit()

        // Keys are overwritten with empty or false values rather than removed. apply() writes them
        // asynchronously. Afterwards, the cleared PREF_PERSON_ID makes any request built from it
        // carry an empty fallback person id.
        sp.putString("pref_key_wasserkarte_token", "")
        sp.putString("pref_key_os_api_key", "")
        sp.putBoolean("pref_key_supervised_mode", false)
        sp.putString("pref_key_supervised_pin", "")

        sp_sec.putString("PREF_PERSON_ID", "")
        sp_sec.putString("PREF_PERSON_ID_SHAREDSEC", "")

        sp_sec.apply()
        sp.apply()
    }

    /**
     * Builds an ongoing notification on the important-ongoing channel. doWork passes it to
     * setForeground, and WorkManager may also request it for expedited execution.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val title = applicationContext.getString(R.string.notification_expedited_title)
        val content = applicationContext.getString(R.string.notification_expedited_content)

        val notification = NotificationCompat.Builder(
            applicationContext, "ID_CHANNEL_IMPORTANT_ONGOING"
        )
            .setContentTitle(title)
            .setTicker(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setOngoing(true)
            .build()

        return ForegroundInfo(121, notification)
    }
}
