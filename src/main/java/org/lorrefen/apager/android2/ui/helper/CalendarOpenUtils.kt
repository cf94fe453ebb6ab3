/*
 * Builds intents that open AvailabilityManageviewActivity in calendar mode, either starting it
 * directly or wrapping the intent in a PendingIntent. Both paths set the same opening-mode extra.
 * The PendingIntent path also forwards the event and calendar ids taken from an alarm's data map,
 * and it clears activities stacked above an existing instance.
 */
package org.lorrefen.apager.android2.ui.helper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.lorrefen.apager.android2.model.AlarmData
import org.lorrefen.apager.android2.ui.AvailabilityManageviewActivity

object CalendarOpenUtils {

    /**
     * These keys are looked up in AlarmData.data to find the ids forwarded as extras.
     */
    const val EVENT_ID = "eventId"
    const val CALENDAR_ID = "calendarId"

    fun openCalendarView(context: Context) {
        val intent = Intent(context, AvailabilityManageviewActivity::class.java)
        intent.putExtra("intent_str_extra_opening_mode", "opening_mode_calendar")
        context.startActivity(intent)
    }

    /**
     * Generate a PendingIntent to open a calendar event with a given id.
     */
    fun getEventOpenPendingIntent(context: Context,
                            alarmData: AlarmData,
                            requestCode: Int): PendingIntent {
        val intent = Intent(context, AvailabilityManageviewActivity::class.java)
        intent.putExtra("intent_str_extra_opening_mode", "opening_mode_calendar")
        // The cast to String? gives null when the key is absent, so the extra is then stored as
        // null. A non-String value under the key throws ClassCastException.
        intent.putExtra("intent_str_extra_event_id", alarmData.data[EVENT_ID] as String?)
        intent.putExtra("intent_str_extra_calendar_id", alarmData.data[CALENDAR_ID] as String?)

        // Ensure, we do not create duplicate activities in our app
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same requestCode and an
        // equal intent gets its extras replaced. FLAG_IMMUTABLE only exists from API 23, hence the
        // version check.
        return PendingIntent.getActivity(context, requestCode, intent,
            if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
