/*
 * Holds an image as a Base64 text string together with a name and a timestamp string.
 * getFormattedTimestamp turns the timestamp into a locale date-time text. The static
 * getDecodedBitmap decodes any Base64 string into an Android Bitmap, independent of instance
 * state.
 */
package org.lorrefen.apager.android2.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.DateFormat;
import java.util.Locale;

import org.lorrefen.apager.android2.logging.MyLogger;

public class StaticImageData {
    private static final String TAG = StaticImageData.class.getCanonicalName();

    private String img;
    private String name;
    private String timestamp;

    public StaticImageData() {
    }

    public String getImg() {
        return img;
    }

    public String getName() {
        return name;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getFormattedTimestamp() {
        // Fallback that is returned whenever the timestamp cannot be parsed.
        String date = "N/A";

        try {
            // The string is parsed as a long and passed to DateFormat.format, which treats a
            // Number as milliseconds since the epoch; a null or non-numeric timestamp throws
            // NumberFormatException and yields "N/A".
            date = java.text.DateFormat
                    .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault())
                    .format(Long.parseLong(getTimestamp()));
        } catch (NumberFormatException e) {
            MyLogger.e(TAG, "Error Parsing timestamp", e);
        }
        return date;
    }

    public static Bitmap getDecodedBitmap(String encodedImage) {
        try {
            // NO_WRAP decoding; a null argument throws NullPointerException and malformed Base64
            // throws IllegalArgumentException, both caught below.
            byte[] decodedImage = Base64.decode(encodedImage.getBytes("UTF-8"), Base64.NO_WRAP);
            // BitmapFactory returns null when the bytes are not a decodable image, so null can
            // come back without an exception.
            return BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
        } catch (Exception e) {
            //UnsupportedEncodingException or IllegalArgumentException
            MyLogger.e(TAG, "Could not decode base64 encoded image", e);
        }
        // Reached only after a caught failure; callers must handle a null Bitmap.
        return null;
    }
}
