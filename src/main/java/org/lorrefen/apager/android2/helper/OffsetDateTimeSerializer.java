package org.lorrefen.apager.android2.helper;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Description: Helper class to serialize OffsetDateTime for GSON.
 */
public class OffsetDateTimeSerializer implements  JsonSerializer<OffsetDateTime> {
    /**
     * A null value is written as the epoch instant in UTC, so the JSON always carries a parseable
     * timestamp instead of null.
     */
    @Override
    public JsonElement serialize (OffsetDateTime src, Type type,
                                  JsonSerializationContext context) {
        // No value set, e.g. initial value, then take 1970 to avoid a null value in json
        if (src == null? true: false) {
            src = Instant.ofEpochMilli(0).atOffset(ZoneOffset.UTC);
        }
        // The source offset is kept, not converted to UTC. A zero offset prints as Z.
        return new JsonPrimitive(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(src));
    }
}
