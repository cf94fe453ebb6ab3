/*
 * Keeps the location tracking state in the app's default SharedPreferences: an on/off flag and
 * three display strings for the last position, when it was detected and when a position was last
 * sent. Each save uses apply(), which writes to disk asynchronously, but the next get already
 * returns the new value. The getters return false or "N/A" when a key has never been written.
 */
package org.lorrefen.apager.android2.services.locationtracking

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Location tracking state in the default preferences, under the keys the settings screen shows.
 */
object SharedPreferenceUtil {
    private const val KEY_TRACKING_FOREGROUND_LOCATION = "pref_key_tracking_foreground_location"
    private const val KEY_LAST_POSITION = "pref_key_location_tracking_last_position_value"
    private const val KEY_LAST_POSITION_DETECTION_TS = "pref_key_location_tracking_last_position_detection_ts_value"
    private const val KEY_LAST_POSITION_TRANSMISSION_TS = "pref_key_location_tracking_last_position_transmission_ts_value"

    /**
     * True while the user has tracking switched on.
     */
    fun getLocationTrackingPref(context: Context): Boolean =
        prefs(context).getBoolean(KEY_TRACKING_FOREGROUND_LOCATION, false)

    /**
     * Writes the flag that LocationTrackingActivity and TrackingServiceStarter read through
     * getLocationTrackingPref to decide whether tracking is on.
     */
    fun saveLocationTrackingPref(context: Context, requestingLocationUpdates: Boolean) =
        prefs(context).edit().putBoolean(KEY_TRACKING_FOREGROUND_LOCATION, requestingLocationUpdates).apply()

    /**
     * Stored as ready-made display text; nothing here parses it back into a position.
     */
    fun saveLastLocationUserFriendlyString(context: Context, location: String) =
        prefs(context).edit().putString(KEY_LAST_POSITION, location).apply()

    fun getLastLocationUserFriendlyString(context: Context): String =
        prefs(context).getString(KEY_LAST_POSITION, null) ?: "N/A"

    fun saveLastLocationDetectionTimestamp(context: Context, timestamp: String) =
        prefs(context).edit().putString(KEY_LAST_POSITION_DETECTION_TS, timestamp).apply()

    fun getLastLocationDetectionTimestamp(context: Context): String =
        prefs(context).getString(KEY_LAST_POSITION_DETECTION_TS, null) ?: "N/A"

    fun saveLastSuccessfulTransmissionTimestamp(context: Context, timestamp: String) =
        prefs(context).edit().putString(KEY_LAST_POSITION_TRANSMISSION_TS, timestamp).apply()

    fun getLastSuccessfulTransmissionTimestamp(context: Context): String =
        prefs(context).getString(KEY_LAST_POSITION_TRANSMISSION_TS, null) ?: "N/A"

    /**
     * Every accessor goes through this, so all keys live in the same default preferences file.
     */
    private fun prefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
