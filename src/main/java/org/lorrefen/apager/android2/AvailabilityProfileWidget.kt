package org.lorrefen.apager.android2

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.preference.PreferenceManager
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.util.DateTimeFormatter

/**
 * Each placed widget has one database row keyed by its widget id, and onDeleted removes that row.
 */
class AvailabilityProfileWidget : AppWidgetProvider() {
	override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		MyLogger.d(TAG, "onUpdate()")
		for (appWidgetId in appWidgetIds) {
			MyLogger.d(TAG, "Update widget with id $appWidgetId")
			updateAppWidget(context, appWidgetManager, appWidgetId)
		}
	}

	override fun onDeleted(context: Context, appWidgetIds: IntArray) {
		MyLogger.d(TAG, "onDeleted() appWidgetIds = $appWidgetIds")
		for (appWidgetId in appWidgetIds) {
			deleteWidgetDatabaseEntry(context, appWidgetId)
		}
	}

	override fun onEnabled(context: Context) {
		MyLogger.i(TAG, "First widget created")
		// This preference records whether at least one widget exists: set when the first is
		// placed, cleared when the last is removed.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_user_uses_avail_widget", true).apply()
	}

	override fun onDisabled(context: Context) {
		MyLogger.w(TAG, "Last widget disabled")
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_user_uses_avail_widget", false).apply()
	}

	override fun onReceive(context: Context, intent: Intent) {
		// super handles the standard widget broadcasts and calls onUpdate/onDeleted; only the
		// toast action is handled here.
		super.onReceive(context, intent)
		when (intent.action) {
			"org.lorrefen.apager.android2.AvailabilityProfileWidget.TOAST_ACTION" -> {
				val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
				MyLogger.d(TAG, "Touched widget with id $appWidgetId")
				// -1 means no timestamp was attached, and then no toast is shown.
				val timestamp = intent.getLongExtra("last_update_extra", -1)
				if (timestamp != -1L) {
					val msg = context.getString(R.string.availability_widget_last_update) + ": " + DateTimeFormatter.formatTimestamp(timestamp)
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
				}
			}
		}
	}

	companion object {
		val TAG = AvailabilityProfileWidget::class.java.name
	}
}
