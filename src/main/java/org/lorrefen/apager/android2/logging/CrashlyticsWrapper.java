/*
 * Forwards exceptions and messages to Firebase Crashlytics; if that call throws, the failure goes
 * to the local logger rather than to the caller.
 */
package org.lorrefen.apager.android2.logging;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Reports non-fatal problems to Crashlytics.
 */
public class CrashlyticsWrapper {

    private static final String TAG = CrashlyticsWrapper.class.getName();

    public static void logException(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Exception e) {
            MyLogger.e(TAG, "Could not record exception in Crashlytics", e);
        }
    }

    public static void log(String message) {
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Exception e) {
            // Only the message is logged here, not the caught exception.
            MyLogger.e(TAG, "Could not log to Crashlytics: " + message);
        }
    }
}
