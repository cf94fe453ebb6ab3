/*
 * Home-screen widget provider that shows one stored availability profile for each widget id. On
 * update, each id's saved entity is loaded through loadWidgetData and observed on the main thread.
 * It is then rendered into RemoteViews: the profile name, a background picked by state, the source
 * text and the last change time. Tapping a widget sends a broadcast back to this provider, which
 * toasts the stored last-update time. A shared preference flag is set when the first widget is
 * enabled and cleared when the last is disabled, and deleted widgets have their database rows
 * removed.
 */
package org.lorrefen.apager.android2

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import android.widget.Toast
import androidx.preference.PreferenceManager

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilitySource
import org.lorrefen.apager.android2.model.EAvailabilityState

import io.reactivex.android.schedulers.AndroidSchedulers

import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.availability.AppWidgetAvailabilityStateEntity
import org.lorrefen.apager.android2.util.DateTimeFormatter

class AvailabilityProfileWidget : AppWidgetProvider() {
	/**
	 * Each id starts its own asynchronous load, so redraws for one batch can finish in any order.
	 */
	override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		MyLogger.d(TAG, "onUpdate()")
		for (appWidgetId in appWidgetIds) {
			MyLogger.d(TAG, "Update widget with id $appWidgetId")
			updateAppWidget(context, appWidgetManager, appWidgetId)
		}
	}

	/**
	 * Each deletion runs asynchronously, and an id without a stored row is simply skipped by
	 * deleteWidgetDatabaseEntry.
	 */
	override fun onDeleted(context: Context, appWidgetIds: IntArray) {
		MyLogger.d(TAG, "onDeleted() appWidgetIds = $appWidgetIds")
		for (appWidgetId in appWidgetIds) {
			deleteWidgetDatabaseEntry(context, appWidgetId)
		}
	}

	override fun onEnabled(context: Context) {
		MyLogger.i(TAG, "First widget created")
		// The flag is true while at least one instance exists, and onDisabled clears it when the
		// last one goes away.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_user_uses_avail_widget", true).apply()
	}

	override fun onDisabled(context: Context) {
		MyLogger.w(TAG, "Last widget disabled")
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_user_uses_avail_widget", false).apply()
	}

	override fun onReceive(context: Context, intent: Intent) {
		// super runs first so the standard update, deleted, enabled and disabled broadcasts still
		// reach the methods above; only the tap action is handled here.
		super.onReceive(context, intent)
		when (intent.action) {
			"org.lorrefen.apager.android2.AvailabilityProfileWidget.TOAST_ACTION" -> {
				// The id is only logged, and the toast text depends on the timestamp extra alone.
				val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
				MyLogger.d(TAG, "Touched widget with id $appWidgetId")
				val timestamp = intent.getLongExtra("last_update_extra", -1)
				// -1 is what the renderer puts in when the entity has no lastWidgetUpdate, so such
				// taps show nothing.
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

/**
 * Loads the saved entity for one widget and redraws it on the main thread. Any error from the load
 * is only logged, which leaves the widget as it was.
 */
internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    MyLogger.d(AvailabilityProfileWidget.TAG, "updateAppWidget() called with: appWidgetId = $appWidgetId")

    // Load Data form Database
    loadWidgetData(context, appWidgetId)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe( {
            updateAppWidget(context, it, appWidgetManager, appWidgetId)
        }, { throwable ->
            MyLogger.d(AvailabilityProfileWidget.TAG, "Error while trying to get widget from database: ${throwable.message}. This is okay, " +
                    "when widget was just added")
        })
}

/**
 * Creates the remote Views to update widget.
 */
internal fun updateAppWidget(
    context: Context, widgetData: AppWidgetAvailabilityStateEntity?,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int
) {
    // A null entity and an entity without a stored response both end here without touching the
    // widget.
    val widgetText = widgetData?.availStateResponse

    if (widgetText == null) {
        val errMsg = "Widget with id $appWidgetId not found. Cannot update."
        MyLogger.e(AvailabilityProfileWidget.TAG, errMsg)
        // TODO Show placeholder?
        return
    }

    // Construct the RemoteViews object
    val views = RemoteViews(context.packageName, R.layout.availability_profile_widget)
    views.setTextViewText(R.id.appwidget_profile_name, widgetText.friendlyName)


    // Example: AVAILABLE picks avail_widget_available, while any state not listed falls back to
    // avail_widget_unknown.
    val background =  when (widgetText.currentState){
        EAvailabilityState.AVAILABLE -> R.drawable.avail_widget_available
        EAvailabilityState.NOT_AVAILABLE -> R.drawable.avail_widget_not_available
        EAvailabilityState.TEMP_NOT_AVAILABLE -> R.drawable.avail_widget_temp_not_available
        else -> R.drawable.avail_widget_unknown
    }

    views.setImageViewResource(R.id.imageViewAvailabilityWidget, background)

    // Example: CALENDAR shows the calendar string, and any other source shows the generic unknown
    // text.
    val sourceString = when (widgetText.currentSource) {
        EAvailabilitySource.BASE ->  context.getString(R.string.availability_state_base)
        EAvailabilitySource.CALENDAR ->  context.getString(R.string.availability_state_calendar)
        EAvailabilitySource.MANUAL ->  context.getString(R.string.availability_state_manual)
        EAvailabilitySource.SHIFT ->  context.getString(R.string.availability_state_shift)
        EAvailabilitySource.GEO ->  context.getString(R.string.availability_state_geo)
        else -> context.getString(R.string.unknown)
    }
    views.setTextViewText(R.id.appwidget_profile_source, sourceString)
    views.setTextViewText(R.id.appwidget_profile_lastchange,
        DateTimeFormatter.formatTimestamp(widgetText.lastModification))

    // Register an onClickListener
    val intent = Intent(context, AvailabilityProfileWidget::class.java)
    // onReceive compares against the literal action and extra strings, so these constants must
    // keep the same text.
    intent.action = TOAST_ACTION
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    val lastUpdate = widgetData.lastWidgetUpdate
    // A missing update time becomes -1, which onReceive treats as no toast.
    intent.putExtra(LAST_UPDATE_EXTRA, lastUpdate ?: -1L)
    // Unique data per widget, so each widget gets its own PendingIntent
    intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))

    // FLAG_IMMUTABLE exists only from API 23, hence the version check. The broadcast needs no
    // extras filled in by the sender.
    val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }
    // Request code 0 is the same for every widget. FLAG_UPDATE_CURRENT replaces the extras of a
    // matching existing PendingIntent, so a redraw carries the new update time.
    val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flag)

    // The whole root layout is the tap target, not single views.
    views.setOnClickPendingIntent(R.id.linearLayoutAvailabilityWidget, pendingIntent)

    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views)
}

/**
 * Shared with the action check in onReceive, which must stay identical to this text.
 */
const val TOAST_ACTION
    = "org.lorrefen.apager.android2.AvailabilityProfileWidget.TOAST_ACTION"
const val LAST_UPDATE_EXTRA = "last_update_extra"
