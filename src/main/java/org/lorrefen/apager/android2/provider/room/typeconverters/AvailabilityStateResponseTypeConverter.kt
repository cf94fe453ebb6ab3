/*
 * Converts AvailabilityStateResponse values to and from JSON text with Gson, so Room can store
 * them in a single string column.
 */
package org.lorrefen.apager.android2.provider.room.typeconverters

import androidx.room.TypeConverter

import com.google.gson.Gson

import de.jaldavo.cloud.services.availability.data.responses.AvailabilityStateResponse

/**
 * This class is allowed for conversion from [String] to [AvailabilityStateResponse]
 * and vice versa.
 */
class AvailabilityStateResponseTypeConverter {

    @TypeConverter
    fun stateResponseFromString(json: String?): AvailabilityStateResponse? {
        val gson = Gson()
        // Null or blank text yields null, and a null response is written as the JSON text null,
        // which parses back to null.
        return if (json != null && !json.isBlank()) {
            gson.fromJson(json, AvailabilityStateResponse::class.java)
        } else null
    }

    @TypeConverter
    fun fromStateResponseToString(response: AvailabilityStateResponse?): String {
        val gson = Gson()
        return gson.toJson(response)
    }
}
