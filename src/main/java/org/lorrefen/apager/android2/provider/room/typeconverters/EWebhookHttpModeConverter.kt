package org.lorrefen.apager.android2.provider.room.typeconverters

import androidx.room.TypeConverter

import org.lorrefen.apager.android2.model.webhooks.EWebhookHttpModes

/**
 * This class is allowed for conversion from [String] to [EWebhookHttpModes]
 * and vice versa.
 */
class EWebhookHttpModeConverter {
    /**
     * enumValueOf throws IllegalArgumentException when the stored text matches no constant name
     * exactly.
     */
    @TypeConverter
    fun toEWebhookHttpModes(value: String) = enumValueOf<EWebhookHttpModes>(value)

    @TypeConverter
    fun fromEWebhookHttpModes(value: EWebhookHttpModes) = value.name
}
