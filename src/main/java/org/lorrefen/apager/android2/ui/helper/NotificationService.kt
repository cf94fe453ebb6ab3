/*
 * Posts one ongoing information notification that opens StartActivity when tapped. The OS-update
 * notice is one entry point, supplying title and text from string resources. Because the
 * notification id is fixed, each call replaces the previously shown notification rather than
 * adding another.
 */
package org.lorrefen.apager.android2.ui.helper

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.ui.StartActivity

object NotificationService {

    val TAG = NotificationService::class.java.name

    fun showOsUpdateInfoNotification(context: Context) {
        val content: String = context.getString(R.string.os_update_notification_text)
        val title: String = context.getString(R.string.important_notice)
        showInfoNotification(context, content, title)
    }

    fun showInfoNotification(context: Context, content: String, title: String) {
        val builder: NotificationCompat.Builder
        val notification: Notification
        val manager: NotificationManagerCompat
        // On API 26 and later the notification only appears if a channel with this id already
        // exists; the builder does not create it.
        val importantOngoingChannelId = "ID_CHANNEL_IMPORTANT_ONGOING"
        // A constant id means notify() overwrites the earlier notification instead of stacking a
        // new one.
        val notificationId = 119
        val color: Int = ContextCompat.getColor(context, R.color.red_from_logo)

        val intent = Intent(context, StartActivity::class.java)
        // Request code 0 and an extra-less intent make repeated calls resolve to the same
        // PendingIntent. FLAG_IMMUTABLE is only added where API 23 provides it.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )

        val bigTextStyle: NotificationCompat.BigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.bigText(content)
        // setOngoing stops the user swiping the notification away, while setAutoCancel still
        // removes it once tapped.
        builder = NotificationCompat.Builder(context, importantOngoingChannelId)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(bigTextStyle)
            .setSmallIcon(R.drawable.ic_warning)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setColor(color)
            .setAutoCancel(true) // Notification should be removed if tapped.

        notification = builder.build()
        manager = NotificationManagerCompat.from(context)
        manager.notify(notificationId, notification)
    }
}
