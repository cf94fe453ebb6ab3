package org.lorrefen.apager.android2.helper;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Description: Helper class to deserialize OffsetDateTime for GSON, the counterpart of
 * OffsetDateTimeSerializer.
 */
public class OffsetDateTimeDeserializer implements JsonDeserializer<OffsetDateTime> {
    /**
     * Reads the ISO-8601 text with offset that OffsetDateTimeSerializer writes, keeping its offset.
     */
    @Override
    public OffsetDateTime deserialize(JsonElement json, Type type,
                                      JsonDeserializationContext context) throws JsonParseException {
        return OffsetDateTime.parse(json.getAsString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
