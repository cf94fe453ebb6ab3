/*
 * Configuration screen shown when an availability widget is placed. On create it marks the result
 * canceled and, when online, fetches availability profiles from the server and lists their
 * friendly names. Picking one fills the text field, and any edit enables the add button. Pressing
 * add saves the widget-to-profile mapping off the main thread, then redraws the widget and returns
 * RESULT_OK with the widget id.
 */
package org.lorrefen.apager.android2

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import de.jaldavo.cloud.services.availability.data.responses.AvailabilityStateResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.services.reactive.RxMethodHelper
import org.lorrefen.apager.android2.services.workmanager.worker.AvailabilityStateGetWorker

class AvailabilityProfileWidgetConfigureActivity : Activity() {
	/**
	 * Stays INVALID unless the device is online and the launching intent carries an id, and
	 * onCreate then finishes the activity.
	 */
	private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
	private lateinit var selectedProfileEditText: EditText
	private lateinit var listViewProfiles: ListView
	private lateinit var buttonAddWidget: Button

	/**
	 * Only attached when real profiles arrived, so the placeholder row cannot be chosen.
	 */
	private val onItemSelectListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
		selectedProfileEditText.setText(parent.getItemAtPosition(position) as String)
	}

	/**
	 * Any edit, including text set by picking a list item, enables the add button. Nothing here
	 * disables it again, so empty or unknown text can still be submitted and is rejected when
	 * saving.
	 */
	private val afterTextWatcher = object : TextWatcher {
		override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) =
			Unit

		override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) =
			Unit

		override fun afterTextChanged(p0: Editable?) {
			buttonAddWidget.isEnabled = true
		}
	}

	private val onClickListener = View.OnClickListener {
		// The text is read on the main thread before the background save starts.
		val selectedFriendlyName = selectedProfileEditText.text.toString()
		// Store configuration in DB and trigger update afterwards
		RxMethodHelper.runActionOnBackgroundThreadAsCompletable { saveWidgetStateMappingToDatabase(this, appWidgetId, selectedFriendlyName) }
				.observeOn(AndroidSchedulers.mainThread()).subscribe(
						{ onWidgetDataSaved(this) },
						{ e ->
							MyLogger.e(TAG, "Error while trying to store app widget data", e)
							// Return with canceled result code
							setResult(RESULT_CANCELED)
							// Save errors, including a friendly name not found among the received
							// profiles, cancel the placement.
							finish()
						}
				)
	}

	public override fun onCreate(icicle: Bundle?) {
		super.onCreate(icicle)

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED)

		// Build layout
		setContentView(R.layout.availability_profile_widget_configure)

		// Listeners are wired before any data arrives, and the list gets its adapter only in
		// onProfilesReceived.
		selectedProfileEditText = findViewById(R.id.appwidget_profile_name)
		selectedProfileEditText.addTextChangedListener(afterTextWatcher)

		buttonAddWidget = findViewById(R.id.add_button)
		buttonAddWidget.setOnClickListener(onClickListener)

		listViewProfiles = findViewById(R.id.list_view_select_avail_profile)

		// When offline the widget id is never read, so the check below finishes the activity right
		// after the toast.
		if (ApagerApp.internetAvailable(this)) {
			// Retrieve data from server
			AvailabilityStateGetWorker.getAvailabilityState(this)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							{ availProfilesList -> onProfilesReceived(availProfilesList) },
							{ error -> onErrorReceived(error) }
					)

			val extras = intent.extras
			if (extras != null) {
				appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
			}
		} else {
			Toast.makeText(this, R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show()
		}

		// If this activity was started with an intent without an app widget ID, finish with an error.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// The result is still RESULT_CANCELED from above, so the host drops the placement.
			finish()
		}
	}

	/**
	 * Only shows a toast, so the list stays without an adapter while the field can still be typed
	 * into.
	 */
	private fun onErrorReceived(error: Throwable) {
		MyLogger.e(TAG, "Error while trying to retrieve availability", error)
		Toast.makeText(this, getString(R.string.could_not_load_availability_profiles, error.message), Toast.LENGTH_SHORT).show()
	}

	private fun onProfilesReceived(availProfilesList: List<AvailabilityStateResponse>) {
		MyLogger.i(TAG, "Received ${availProfilesList.size} profiles")
		// Stores the profiles in the file-level list that the save step searches by friendly name.
		availProfiles = availProfilesList
		// Example: an empty response shows one placeholder row with the no-profiles text and
		// leaves the list unclickable, while three profiles show three names in server order.
		val mapFriendlyNameToLocation = if (availProfiles.isEmpty())
			listOf(getString(R.string.no_availability_profiles_on_server))
		else
			availProfilesList.map { it.friendlyName }
		val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mapFriendlyNameToLocation)
		listViewProfiles.adapter = adapter

		// Attach click listener to list view
		if (availProfiles.isNotEmpty()) {
			listViewProfiles.onItemClickListener = onItemSelectListener
		}
	}

	private fun onWidgetDataSaved(context: Context) {
		MyLogger.i(TAG, "Widget with id $appWidgetId successfully saved")

		// Now trigger update widget
		val appWidgetManager = AppWidgetManager.getInstance(context)
		// The redraw loads the row just written, so it must run only after the save completes.
		updateAppWidget(context, appWidgetManager, appWidgetId)

		// Make sure we pass back the original appWidgetId
		val resultValue = Intent()
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
		this@AvailabilityProfileWidgetConfigureActivity.setResult(RESULT_OK, resultValue)
		this@AvailabilityProfileWidgetConfigureActivity.finish()
	}

	companion object {
		val TAG = AvailabilityProfileWidgetConfigureActivity::class.java.name
	}
}
