/*
 * Turns epoch milliseconds and Instants into display text. Epoch milliseconds use a fixed
 * hour-minute-day-month pattern. Instants use German medium-style date or date-time in the Berlin
 * zone. Every call builds its own formatter, so no state is shared between calls.
 */
package org.lorrefen.apager.android2.util

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale

object DateTimeFormatter {

    /**
     * The result has no year: the pattern yields hour and minute, then day and month, in the JVM
     * default time zone.
     */
    fun formatTimestamp(timestamp: Long): String {
        val date = Date(timestamp)
        val format = SimpleDateFormat("HH:mm dd.MM.", Locale.getDefault())
        return format.format(date)
    }

    fun instantToDateTimeStringBerlin(instant: Instant) : String {
        // An Instant carries no calendar fields, so the zone is needed. Without withZone,
        // formatting an Instant with a localized formatter throws.
        val format = java.time.format.DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(Locale.GERMANY)
            .withZone(ZoneId.of("Europe/Berlin"))

        return format.format(instant)
    }

    fun instantToDateStringBerlin(instant: Instant) : String {
        val format = java.time.format.DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(Locale.GERMANY)
            .withZone(ZoneId.of("Europe/Berlin"))

        return format.format(instant)
    }
}
