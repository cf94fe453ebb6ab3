package org.lorrefen.apager.android2.services.locationtracking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.services.locationtracking.model.LocationUpdateData
import org.lorrefen.apager.android2.services.locationtracking.transfer.ALocationTransmissionService
import org.lorrefen.apager.android2.services.locationtracking.transfer.FirebaseTransmissionService
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

class ForegroundOnlyLocationService : Service() {
    companion object {
        private const val TAG = "ForegroundOnlyLocationService"
        private const val PACKAGE_NAME = "org.lorrefen.apager.android2.services.locationtracking"

        const val EXTRA_LOCATION = "$PACKAGE_NAME.extra.LOCATION"
        const val EXTRA_CANCEL_LOCATION_TRACKING_FROM_NOTIFICATION = "$PACKAGE_NAME.extra.CANCEL_LOCATION_TRACKING_FROM_NOTIFICATION"
        const val ACTION_FOREGROUND_ONLY_LOCATION_BROADCAST = "$PACKAGE_NAME.action.FOREGROUND_ONLY_LOCATION_BROADCAST"
        /**
         * The same id is used by startForeground() and by notify() in the location callback, so
         * each update replaces the foreground notification instead of adding a new one.
         */
        private const val NOTIFICATION_ID = 12344478
        /* Notification */
        private const val NOTIFICATION_CHANNEL_ID = "location_tracking_channel"
    }

    private lateinit var notificationManager: NotificationManager

    private var configurationChange = false
    private var serviceRunningInForeground = false
    private val localBinder = LocalBinder()
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    private var currentLocation: Location? = null
    private lateinit var registeredTransferServices: Set<ALocationTransmissionService>
    override fun onCreate() {
        MyLogger.d(TAG, "onCreate()")
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        /* Initialize the FusedLocationClient*/
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        registeredTransferServices = getActiveTransferServices();
        // Worked numbers: interval 180000 ms, fastest 60000 ms, max wait 120000 ms; a fix is
        // delivered only after at least 250 m of movement.
        locationRequest = LocationRequest().apply {
            interval = TimeUnit.MINUTES.toMillis(3)
            fastestInterval = TimeUnit.MINUTES.toMillis(1)
            smallestDisplacement = 250.0f
            maxWaitTime = TimeUnit.MINUTES.toMillis(2)
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        /* Called when FusedLocationProviderClient has a new location update */
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)

                // Forwards the new location to the transfer services and stores it in the preferences.
                if (locationResult?.lastLocation != null) {
                    // Sent as a UTC ISO-8601 instant ending in Z; accuracy is truncated to whole
                    // metres, so 12.9 becomes 12.
                    val tData = LocationUpdateData(timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(locationResult.lastLocation.time)),
                        lat = locationResult.lastLocation.latitude,
                        lng = locationResult.lastLocation.longitude,
                        accuracy = locationResult.lastLocation.accuracy.toInt())
                    // Only lastLocation is used, so any earlier locations in the same result are
                    // neither sent nor stored.
                    for (registeredService in registeredTransferServices) {
                        registeredService.sendUpdate(applicationContext, tData);
                    }
                    // Set before the broadcast and the notification so both show this new fix.
                    currentLocation = locationResult.lastLocation
                    SharedPreferenceUtil.saveLastLocationUserFriendlyString(applicationContext,
                        locationResult.lastLocation.toText())
                    // Unlike the UTC string above, this one is in the device's time zone and cut
                    // to whole seconds, and is only stored for display.
                    val eventDetectionTimestamp = (LocalDateTime
                        .ofInstant(Instant.ofEpochMilli(locationResult.lastLocation.time),
                            ZoneId.systemDefault())
                        .truncatedTo(ChronoUnit.SECONDS)).toPrettyString()
                    SharedPreferenceUtil.saveLastLocationDetectionTimestamp(applicationContext, eventDetectionTimestamp);
                    // Notify anyone listening for broadcasts about the new location.
                    val intent = Intent(ACTION_FOREGROUND_ONLY_LOCATION_BROADCAST)
                    intent.putExtra(EXTRA_LOCATION, currentLocation)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

                    // Updates notification content if this service is running as a foreground
                    // service.
                    if (serviceRunningInForeground) {
                        notificationManager.notify(
                            NOTIFICATION_ID, generateNotification(currentLocation))
                    }
                } else {
                    MyLogger.d(TAG, "Location information isn't available.")
                }
            }
        }
    }

    private fun getActiveTransferServices(): Set<ALocationTransmissionService> {
        /* For now, a hard-coded set of services. */
        return setOf(FirebaseTransmissionService())
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        MyLogger.d(TAG, "onStartCommand()");
        // The key is a plain literal, not a constant in the companion object, so the sender must
        // spell it exactly the same way.
        val startedFromBoot = intent.getBooleanExtra("EXTRA_STARTED_FROM_BOOT", false)
        MyLogger.i(TAG, "Started from boot: $startedFromBoot");

        // No client is bound after boot, so the service goes straight to the foreground; this
        // returns before the cancel flag is checked.
        if (startedFromBoot) {
            handleStartFromBoot()
            return Service.START_NOT_STICKY
        }

        val cancelLocationTrackingFromNotification =
            intent.getBooleanExtra(EXTRA_CANCEL_LOCATION_TRACKING_FROM_NOTIFICATION,
                false)
        // Any other start command does nothing and only returns START_NOT_STICKY.
        if (cancelLocationTrackingFromNotification) {
            unsubscribeToLocationUpdates()
            stopSelf()
        }

        /* Tells the system to not try to recreate the service after it has been killed */
        return Service.START_NOT_STICKY
    }

    private fun handleStartFromBoot() {
        MyLogger.d(TAG, "handleStartFromBoot()");
        startForeground()
        subscribeToLocationUpdates()
    }


    override fun onBind(intent: Intent): IBinder {
        MyLogger.d(TAG, "onBind()")

        // A client binds to the service, so the service can
        // become a background service.
        stopForeground(true)
        serviceRunningInForeground = false
        configurationChange = false
        return localBinder
    }

    override fun onRebind(intent: Intent) {
        MyLogger.d(TAG, "onRebind()")

        // A client rebinds to the service, so the service
        // can become a background service.
        stopForeground(true)
        serviceRunningInForeground = false
        configurationChange = false
        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent): Boolean {
        MyLogger.d(TAG, "onUnbind()")
        // The service moves to the foreground only if tracking is on and the unbind does not come
        // from a configuration change, because in that case a client is expected to bind again.
        SharedPreferenceUtil.getLocationTrackingPref(this).also { trackingLocation ->
            if (!configurationChange && trackingLocation) {
                startForeground()
            }
        }
        return true // Ensures onRebind() is called when a client rebinds.
    }


    private fun startForeground() {
        MyLogger.d(TAG, "Start foreground service");
        startForeground(NOTIFICATION_ID, generateNotification(currentLocation))
        // Read by the location callback to decide whether to refresh the notification.
        serviceRunningInForeground = true
    }

    override fun onDestroy() {
        MyLogger.d(TAG, "onDestroy()")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Remembers the change so onUnbind() does not move the service to the foreground.
        configurationChange = true
    }

    /* Class used for the client Binder.  Since this service runs in the same process as its
    * clients, we don't need to deal with IPC. */
    inner class LocalBinder : Binder() {
        internal fun getService(): ForegroundOnlyLocationService = this@ForegroundOnlyLocationService
    }

    /*
    * Starts the service.
    */
    fun startService() {
        MyLogger.d(TAG, "startService()")

        startService(Intent(applicationContext, ForegroundOnlyLocationService::class.java))
    }

    /* Subscribes to location updates */
    fun subscribeToLocationUpdates() {
        MyLogger.d(TAG, "subscribeToLocationUpdates()");

        // Saved before the request so that a SecurityException can set it back to false.
        SharedPreferenceUtil.saveLocationTrackingPref(this, true)

        try {
            /* Subscribe to changes in the user's location by passing in a `LocationRequest`
               and `LocationCallback` to the `FusedLocationProviderClient`. A new location
               triggers `LocationCallback.onLocationResult` callback. */

            fusedLocationProviderClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.myLooper()
            )
        } catch (unlikely: SecurityException) {
            SharedPreferenceUtil.saveLocationTrackingPref(this, false)
            MyLogger.e(TAG, "Lost location permissions. Couldn't remove updates. $unlikely")
        }
    }

    /* Unsubscribe location updates */
    fun unsubscribeToLocationUpdates() {

        MyLogger.d(TAG, "unsubscribeToLocationUpdates()");

        try {
            /* Unsubscribe to location changes passing in the `LocationCallback` */
            val removeTask = fusedLocationProviderClient.removeLocationUpdates(locationCallback)
            // stopSelf() runs only after removal succeeds; if removal fails, the service keeps
            // running.
            removeTask.addOnCompleteListener() { task ->
                if (task.isSuccessful) {
                    MyLogger.d(TAG, "Location callback removed");
                    stopSelf();
                } else {
                    MyLogger.w(TAG, "Failed to remove Location Callback");
                }
            }
            // Saved at once, without waiting for the removal task, so it stays false even if
            // removal fails.
            SharedPreferenceUtil.saveLocationTrackingPref(this, false)
        } catch (unlikely: SecurityException) {
            /* Should only get here if we somehow removed the permission in this lifecycle. */
            SharedPreferenceUtil.saveLocationTrackingPref(this, true)
            MyLogger.e(TAG, "Lost location permissions. Couldn't remove updates. $unlikely")
        }
    }

    /* Builds the notification shown while the service runs in the foreground. */
    private fun generateNotification(location: Location?): Notification {
        MyLogger.d(TAG, "generateNotification()");

        // Main steps for building a BIG_TEXT_STYLE notification:
        //      0. Get data
        //      1. Create Notification Channel for O+
        //      2. Build the BIG_TEXT_STYLE
        //      3. Build and issue the notification
        // 0. Get data
        val mainNotificationText = location?.toText() ?: getString(R.string.no_location_text)
        val titleText = getString(R.string.app_name) + " " + getString(R.string.location_tracking)

        // 1. Create Notification Channel for O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.location_tracking)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // 2. Build the BIG_TEXT_STYLE.
        val bigTextStyle = NotificationCompat.BigTextStyle()
            .bigText(mainNotificationText)
            .setBigContentTitle(titleText)

        // 3. Build and issue the notification.
        // Notification Channel Id is ignored for Android pre O (26).
        val notificationCompatBuilder =
            NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)

        return notificationCompatBuilder
            .setStyle(bigTextStyle)
            .setContentTitle(titleText)
            .setContentText(mainNotificationText)
            .setSmallIcon(R.drawable.ic_location_update)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }
}
