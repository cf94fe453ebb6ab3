package org.lorrefen.apager.android2.services.locationtracking

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.services.BootCompletedActions

/**
 * Starts the tracking service again as a foreground service when the user had tracking on, e.g.
 * after a reboot or an app update.
 */
object TrackingServiceStarter {
    private const val TAG = "TrackingServiceStarter"

    fun startTrackingServiceForeground(context: Context) {
        if (!SharedPreferenceUtil.getLocationTrackingPref(context)) {
            MyLogger.d(TAG, "Location tracking is off, not starting the tracking service")
            return
        }
        MyLogger.i(TAG, "Starting location tracking service in foreground")
        // With this extra the service goes to the foreground and subscribes to location updates.
        val intent = Intent(context, ForegroundOnlyLocationService::class.java)
            .putExtra(BootCompletedActions.EXTRA_STARTED_FROM_BOOT, true)
        ContextCompat.startForegroundService(context, intent)
    }
}
