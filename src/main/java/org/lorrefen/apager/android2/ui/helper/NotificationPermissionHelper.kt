/*
 * Reports whether notifications still need enabling by inverting NotificationManagerCompat's
 * enabled check, logging the call and its result.
 */
package org.lorrefen.apager.android2.ui.helper

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import kotlin.jvm.JvmStatic
import org.lorrefen.apager.android2.logging.MyLogger

object NotificationPermissionHelper {
    val TAG = javaClass.simpleName

    @JvmStatic
    fun notificationPermissionRequired(context: Context): Boolean {
        MyLogger.v(TAG, "notificationPermissionRequired()")

        // This is false when the app's notifications are turned off, so the method then returns
        // true.
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        MyLogger.i(TAG, "Notifications enabled: $enabled")
        return !enabled
    }
}
