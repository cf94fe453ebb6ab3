/*
 * Boot receiver that sets up background work again. It recreates the availability notification and
 * schedules the repeating GetDeviceInformationWorker unless ApagerApp.isServerLicensing is true.
 * It schedules GeofenceAvailabilityGetWorker for FE2 installs and restarts the tracking service in
 * the foreground.
 */
package org.lorrefen.apager.android2.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.lorrefen.apager.android2.ApagerApp
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.services.helper.AvailabilityNotificationHelper
import org.lorrefen.apager.android2.services.locationtracking.TrackingServiceStarter
import org.lorrefen.apager.android2.services.workmanager.worker.GeofenceAvailabilityGetWorker
import org.lorrefen.apager.android2.services.workmanager.worker.GetDeviceInformationWorker

class BootCompletedActions : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        MyLogger.i(TAG, "Bootup completed. Starting notification")

        AvailabilityNotificationHelper.createAvailabilityNotification(context)

        if (!ApagerApp.isServerLicensing(context)) {
            // Workers get the application context, because the receiver's own context should not
            // outlive onReceive.
            GetDeviceInformationWorker.scheduleRepeating(context.applicationContext)
        }

        // Only for FE2
        if (ApagerApp.isFE2(context)) {
            GeofenceAvailabilityGetWorker.scheduleUniqueWork(context.applicationContext, true)
        }

        TrackingServiceStarter.startTrackingServiceForeground(context)
    }

    companion object {

        const val EXTRA_STARTED_FROM_BOOT = "EXTRA_STARTED_FROM_BOOT"
        /**
         * Class name used as the tag for log messages.
         */
        private val TAG = BootCompletedActions::class.java.name

    }

}
