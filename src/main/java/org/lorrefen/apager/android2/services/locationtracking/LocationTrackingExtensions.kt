package org.lorrefen.apager.android2.services.locationtracking

import android.location.Location
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The position as shown to the user, e.g. "(49.4521, 11.0767)".
 */
fun Location.toText(): String {
    return "($latitude, $longitude)"
}

/**
 * Date and time as shown to the user, e.g. "03.07.2024 14:05:09".
 */
fun LocalDateTime.toPrettyString(): String {
    return format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"))
}
