/*
 * Holds process-wide logging settings in static fields that MyLogger reads on each call: the
 * minimum level, whether lines are buffered to a file, and whether geofence lines are written. The
 * setters replace these values at run time, and the level starts at WARNING.
 */
package org.lorrefen.apager.android2.logging;

import android.util.Log;

public class LoggerConfig {

    private static final String TAG = LoggerConfig.class.getName();
    public static LogLevel activatedLogLevel = LogLevel.WARNING;
    private static boolean LOG_TO_FILE = false;
    private static boolean GEOFENCE_LOGGING = false;

    /**
     * The int values order the levels from most verbose (0) to most severe (4) for MyLogger's
     * comparisons.
     */
    public enum LogLevel {
        VERBOSE(0), DEBUG(1), INFO(2), WARNING(3), ERROR(4);

        private int logLevelInt;
        LogLevel(int value) {
            this.logLevelInt = value;
        }

        public int getInt() {
            return this.logLevelInt;
        }
    }

    public static boolean isLogToFile() {
        return LOG_TO_FILE;
    }

    public static boolean isGeofenceLogging() {
        return GEOFENCE_LOGGING;
    }

    public static void setLogToFile(boolean logToFileVal, String logLevel) {
        Log.i(TAG, "Logging to file: " + (logToFileVal ? "enabled" : "disabled"));
        LOG_TO_FILE = logToFileVal;
        try {
            // valueOf needs the exact constant name, so "DEBUG" works, while "debug" throws and
            // the catch falls back to WARNING. The file flag is set before parsing, so it takes
            // effect even when the level string is bad.
            activatedLogLevel = LogLevel.valueOf(logLevel);
            Log.i(TAG, "Set log level: " + activatedLogLevel);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception while parsing log level from string: " + logLevel);
            activatedLogLevel = LogLevel.WARNING;
        }
    }

    public static void setGeofenceLogging(boolean geofenceLoggingVal) {
        MyLogger.d(TAG, "Geofence Logging: " + geofenceLoggingVal);
        GEOFENCE_LOGGING = geofenceLoggingVal;
    }
}
