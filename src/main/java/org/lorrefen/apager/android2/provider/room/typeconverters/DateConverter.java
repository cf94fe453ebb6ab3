package org.lorrefen.apager.android2.provider.room.typeconverters;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Stores a {@link Date} as its epoch milliseconds; null stays null both ways.
 */
public class DateConverter {

    @TypeConverter
    public Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public Date fromTimestamp(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }
}
