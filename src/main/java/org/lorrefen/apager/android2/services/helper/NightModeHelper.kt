/*
 * Picks a unit's day or night profile id from a database row. It returns the night profile only
 * when the row enables night mode and the current hour lies in the hour window stored in
 * preferences.
 */
package org.lorrefen.apager.android2.services.helper

import android.content.Context
import android.database.Cursor

import androidx.preference.PreferenceManager

import java.time.LocalDateTime

import org.lorrefen.apager.android2.logging.MyLogger

object NightModeHelper {
    val TAG: String = NightModeHelper::class.java.simpleName

    /**
     * The cursor must already be on a row, and columns are read by position: 11 is the night-mode
     * flag, 10 the night profile id and 6 the day profile id.
     */
    fun loadProfile(context: Context, cursor: Cursor): Int {
        // Index of is_daynight
        if (cursor.getInt(11) == 1) {
            MyLogger.i(TAG, "Using night mode. Checking time now")
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val start = pref.getString("pref_key_night_mode_start_hour", "22")
            val end   = pref.getString("pref_key_night_mode_end_hour", "7")

            // The hours are stored as strings, and a value that doesn't parse falls through to the
            // day profile.
            val startInt = start?.toIntOrNull()
            val endInt   = end?.toIntOrNull()

            if (startInt != null && endInt != null) {
                if (checkTime(startInt, endInt)) {
                    MyLogger.i(TAG, "Returning night profile")
                    // Index night profile id
                    return cursor.getInt(10)
                }
            }
        } else {
            MyLogger.d(TAG, "Not using night mode for this unit setting")
        }

        // Showing Day Profile
        MyLogger.i(TAG, "Returning day profile")
        return cursor.getInt(6)
    }

    /**
     * Check if current time is in given start and end hour
     */
    fun checkTime(start: Int, end: Int, now: LocalDateTime = LocalDateTime.now()): Boolean {
        MyLogger.d(TAG, "Now: $now")

        // Windows are half-open by hour and ignore minutes. Start 8 and end 17 is true from 08:00
        // through 16:59, while start 22 and end 7 wraps and is true for hours 22, 23 and 0 to 6.
        // When start equals end, the wrap branch matches every hour.
        if (start < end) {
            if (now.hour in start until end) {
                return true
            }
        } else {
            // allow overlapping 24 o'clock
            if (now.hour in start until 24) {
                return true
            }

            if (now.hour in 0 until end) {
                return true
            }
        }
        return false
    }
}
