package org.lorrefen.apager.android2.services.locationtracking

import android.content.Context
import androidx.preference.PreferenceManager
import org.lorrefen.apager.android2.services.locationtracking.model.LocationUpdateData

/**
 * Adds who sends a position update: the device's registration (user_email) and its
 * authentication id, the FE2 systems allowed to send alerts to it, and whether the update may be
 * used without that restriction (settings, "full access").
 */
object LocationUpdateDataAuthHelper {

    fun addAuthData(context: Context, locationUpdateData: LocationUpdateData): LocationUpdateData {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return locationUpdateData.copy(
            deviceId = prefs.getString("user_email", "") ?: "",
            deviceSharedSecret = prefs.getString("sensitive_pref_key_user_provided_authID", "") ?: "",
            validFE2s = prefs.getStringSet("pref_key_allowed_fe2_senders", null) ?: setOf(),
            fullAccess = prefs.getBoolean("pref_key_tracking_foreground_location_full_access", false)
        )
    }
}
