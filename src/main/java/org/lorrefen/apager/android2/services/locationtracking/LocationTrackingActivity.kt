/*
 * Lets the user switch location tracking on or off and shows the tracking state, last position and
 * timestamps, all read through SharedPreferenceUtil. The activity binds to
 * ForegroundOnlyLocationService in onStart and unbinds in onStop; the binder received in
 * onServiceConnected is what toggleTracking and startTracking call, and those calls are skipped
 * while it is null. While resumed, a local broadcast receiver refreshes the view on each location
 * broadcast. Starting needs fine location permission: if it is missing, it is requested, and
 * onRequestPermissionsResult starts tracking once it is granted.
 */
package org.lorrefen.apager.android2.services.locationtracking

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.lorrefen.apager.android2.ApagerActivity
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger

/**
 * Switches location tracking on and off and shows the last position, when it was detected and
 * when a position was last sent. The activity binds to ForegroundOnlyLocationService while it is
 * visible; the service moves to the foreground when the activity leaves with tracking on.
 */
class LocationTrackingActivity : ApagerActivity() {
    companion object {
        private const val TAG = "LocationTrackingActivity"
        /**
         * Passed to requestPermissions and checked in onRequestPermissionsResult, so only the
         * answer to this request can start tracking.
         */
        private const val REQUEST_CODE_FINE_LOCATION = 4713
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every use goes through ?.,
     * so calls on it do nothing while no binder is present.
     */
    private var foregroundOnlyLocationService: ForegroundOnlyLocationService? = null
    /**
     * Tells onStop whether unbindService may be called, since unbinding a connection that is not
     * bound throws IllegalArgumentException.
     */
    private var serviceBound = false

    private lateinit var textViewState: TextView
    private lateinit var textViewLastPosition: TextView
    private lateinit var textViewLastDetection: TextView
    private lateinit var textViewLastTransmission: TextView
    private lateinit var buttonToggleTracking: Button

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // With the as? cast, a binder of another type leaves the reference null instead of
            // throwing ClassCastException.
            foregroundOnlyLocationService = (service as? ForegroundOnlyLocationService.LocalBinder)?.getService()
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            foregroundOnlyLocationService = null
            // The binding itself stays in place until unbindService is called.
        }
    }

    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_tracking)
        supportActionBar?.title = getString(R.string.location_tracking)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        textViewState = findViewById(R.id.textViewLocationTrackingState)
        textViewLastPosition = findViewById(R.id.textViewLocationTrackingLastPosition)
        textViewLastDetection = findViewById(R.id.textViewLocationTrackingLastDetection)
        textViewLastTransmission = findViewById(R.id.textViewLocationTrackingLastTransmission)
        buttonToggleTracking = findViewById(R.id.buttonToggleLocationTracking)
        buttonToggleTracking.setOnClickListener { toggleTracking() }
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if it is not running; a false return means no
        // binding, so onStop skips unbindService.
        serviceBound = bindService(Intent(this, ForegroundOnlyLocationService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only while resumed, so broadcasts during a pause don't touch
        // the views; the updateView call below catches up on anything missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
            IntentFilter(ForegroundOnlyLocationService.ACTION_FOREGROUND_ONLY_LOCATION_BROADCAST))
        updateView()
    }

    override fun onPause() {
        // Unregisters before super.onPause, mirroring the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver)
        super.onPause()
    }

    override fun onStop() {
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        super.onStop()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun toggleTracking() {
        // The stored preference, not the service, decides whether a tap stops or starts tracking.
        if (SharedPreferenceUtil.getLocationTrackingPref(this)) {
            MyLogger.i(TAG, "User stops location tracking")
            foregroundOnlyLocationService?.unsubscribeToLocationUpdates()
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startTracking()
        } else {
            // The answer arrives later in onRequestPermissionsResult, which starts tracking if it
            // is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_FINE_LOCATION)
        }
        updateView()
    }

    /**
     * The service is started as well as bound, so it keeps running when the activity unbinds.
     */
    private fun startTracking() {
        MyLogger.i(TAG, "User starts location tracking")
        foregroundOnlyLocationService?.let {
            it.startService()
            it.subscribeToLocationUpdates()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is empty when the request is interrupted; only index 0 is checked because a
        // single permission was requested.
        if (requestCode == REQUEST_CODE_FINE_LOCATION
            && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startTracking()
        }
        // Runs on denial too, so the button and the state text show the current preference.
        updateView()
    }

    private fun updateView() {
        // A single read drives both the state text and the button label, so the two always agree.
        val trackingActive = SharedPreferenceUtil.getLocationTrackingPref(this)
        textViewState.text = getString(R.string.pref_key_location_tracking_status_title) + ": " +
            getString(if (trackingActive) R.string.active else R.string.inactive)
        buttonToggleTracking.setText(if (trackingActive) R.string.stop_location_tracking else R.string.start_location_tracking)
        // Each of these three getters returns "N/A" when nothing is stored yet.
        textViewLastPosition.text = SharedPreferenceUtil.getLastLocationUserFriendlyString(this)
        textViewLastDetection.text = SharedPreferenceUtil.getLastLocationDetectionTimestamp(this)
        textViewLastTransmission.text = SharedPreferenceUtil.getLastSuccessfulTransmissionTimestamp(this)
    }
}
