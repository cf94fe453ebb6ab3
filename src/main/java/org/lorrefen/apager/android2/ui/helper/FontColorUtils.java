package org.lorrefen.apager.android2.ui.helper;

import android.graphics.Color;

import org.lorrefen.apager.android2.logging.MyLogger;

public class FontColorUtils {
    public static final String TAG = FontColorUtils.class.getCanonicalName();

    /**
     * Check whether the passed color is bright or dark
     * - bright: return black font
     * - dark: return white font
     *
     * @param color color to inspect
     * @return font color with enough contrast
     */
    public static int getContrastColor(int color) {
        MyLogger.d(TAG, "Color to inspect: " + color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Counting the perceptive luminance (human eye favors green color)
        double luminance = (0.299 * red + 0.587 * green + 0.114 * blue) / 255.0;
        double darkness = 1.0 - luminance;

        int THRESHOLD = 40;
        // A darkness below 0.4, meaning a luminance above 0.6, gets black text. Mid gray
        // (128,128,128) has a luminance of about 0.502 and gets white.
        if (darkness < (THRESHOLD * 0.01)) {
            MyLogger.d(TAG, "Color is bright - returning black font");
            return Color.BLACK;
        } else {
            MyLogger.d(TAG, "Color is dark - returning white font");
            return Color.WHITE;
        }
    }
}
