/*
 * Broadcast receiver that, each time it fires, logs the installed version code and shows an info
 * notification about the update. It then starts the tracking service in the foreground through
 * TrackingServiceStarter.
 */
package org.lorrefen.apager.android2.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.services.locationtracking.TrackingServiceStarter
import org.lorrefen.apager.android2.ui.helper.NotificationService

class AppUpdatedReceiver: BroadcastReceiver() {

    companion object {
        /**
         * Fully qualified class name, used as the log tag.
         */
        val TAG = AppUpdatedReceiver::class.java.name
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Reads this app's own package info. Flags 0 request no extra details, only basic fields
        // such as the version code.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        MyLogger.i(TAG, "*** aPager PRO was updated to version ${packageInfo.versionCode} ***")

        val contentText = context.getString(R.string.apager_updated_notification_content)
        val snackbarText = context.getString(R.string.snackbar_app_was_updated_info)

        // Tells the user about the update in an info notification titled with the snackbar's text.
        NotificationService.showInfoNotification(
            context = context,
            content = contentText,
            title = snackbarText,
        )

        // Runs after the notification, so the update notice is already posted before the service
        // start is attempted.
        TrackingServiceStarter.startTrackingServiceForeground(context)
    }

}
