/*
 * Tracks a payment reminder escalation level from incoming alarm data in two default preferences:
 * the level and a due timestamp in epoch milliseconds.
 */
package org.lorrefen.apager.android2.services.helper

import android.content.Context

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import java.time.Instant
import java.time.temporal.ChronoUnit

import kotlin.jvm.JvmStatic

import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.AlarmData

/**
 * Handles payment reminder escalation logic
 */
object PaymentReminderEscalationHelper {
    private val TAG: String = PaymentReminderEscalationHelper::class.java.simpleName
    /**
     * The due date is set this many days after the alarm that raised the level.
     */
    private const val DUE_DATE_IN_DAYS = 7L

    /**
     * Sets value from alarm and resets value when needed
     */
    @JvmStatic
    fun checkEscalation(context: Context, alarmData: AlarmData) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)

        // Pref > 0, received 0
        if (settings.getInt("pref_key_payment_reminder_level", 0) > 0
            && alarmData.paymentReminderLevel == 0) {
            // A stored level above 0 is cleared, together with its due timestamp, only when an
            // alarm carries exactly 0. A stored 0 with an incoming 0, or a negative incoming
            // level, changes nothing.
            MyLogger.w(TAG, "Resetting payment reminder escalation level to 0 (off)")
            settings.edit {
                putInt("pref_key_payment_reminder_level", 0)
            }
            settings.edit {
                putLong("pref_key_payment_reminder_level_due_ts", 0L)
            }
        } else if (alarmData.paymentReminderLevel > 0) {
            MyLogger.w(TAG, "*** Setting payment reminder escalation level to ${alarmData.paymentReminderLevel} ***")

            // Every alarm with a positive level rewrites the level and moves the due date to now
            // plus 7 days, even when the level is unchanged.
            settings.edit {
                putInt("pref_key_payment_reminder_level", alarmData.paymentReminderLevel)
            }

            settings.edit {
                putLong("pref_key_payment_reminder_level_due_ts", Instant
                    .now()
                    .plus(DUE_DATE_IN_DAYS, ChronoUnit.DAYS)
                    .toEpochMilli()
                )
            }
        }
    }
}
