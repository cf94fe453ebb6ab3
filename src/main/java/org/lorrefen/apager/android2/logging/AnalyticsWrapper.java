/*
 * Sends named analytics events to Firebase Analytics. Each public method builds a Bundle of its
 * own parameters and hands it, with one of the event-name constants, to the private logCustom.
 * logCustom adds the same device attributes to every bundle before logging it. It turns any
 * failure into an error line through MyLogger, so callers never get an exception from analytics.
 */
package org.lorrefen.apager.android2.logging;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsWrapper {

    private static final String TAG = AnalyticsWrapper.class.getName();

    public static final String ANALYTICS_EVENT_PUSH_MESSAGES = "Push_Messages";
    public static final String ANALYTICS_EVENT_GEOFENCE_TRIGGER = "Geofence_Trigger";
    public static final String ANALYTICS_EVENT_FCM_REGISTRATION = "FCM_Registration";
    public static final String ANALYTICS_EVENT_DECRYPTION_ASYMMETRIC = "Decryption_Asymmetric";
    public static final String ANALYTICS_EVENT_DECRYPTION_SYMMETRIC = "Decryption_Symmetric";

    /**
     * A null bundle is replaced so the device attributes always have somewhere to go. They are
     * added after the caller's keys, so a caller key with the same name would be overwritten. Any
     * exception, including one from getInstance or logEvent, ends in a single error log and is not
     * rethrown.
     */
    private static void logCustom(Context context, Bundle bundle, String eventName) {
        try {
            if (bundle == null) {
                bundle = new Bundle();
            }
            addCustomEventAttributes(bundle);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e) {
            MyLogger.e(TAG, "Could not log Analytics Event: " + eventName);
        }
    }

    /**
     * Logs an event that carries only the device attributes.
     */
    public static void logCustom(Context context, String eventName) {
        logCustom(context, null, eventName);
    }

    /**
     * Every value here is stored as a string, so the SDK level integer is converted before it is
     * put.
     */
    private static void addCustomEventAttributes(Bundle bundle) {
        bundle.putString("App Version Code", Integer.toString(429));
        bundle.putString("Android Version", Integer.toString(Build.VERSION.SDK_INT));
        bundle.putString("Manufacturer", Build.MANUFACTURER);
        bundle.putString("Model", Build.MODEL);
    }

    public static void logPushMessage(Context context, String alertType) {
        Bundle bundle = new Bundle();
        bundle.putString("Alert_Type", alertType);
        logCustom(context, bundle, ANALYTICS_EVENT_PUSH_MESSAGES);
    }

    public static void logGeoFence(Context context, String transition) {
        Bundle bundle = new Bundle();
        bundle.putString("Transition", transition);
        logCustom(context, bundle, ANALYTICS_EVENT_GEOFENCE_TRIGGER);
    }

    public static void logFcmRegistration(Context context, String status) {
        Bundle bundle = new Bundle();
        bundle.putString("Status", status);
        logCustom(context, bundle, ANALYTICS_EVENT_FCM_REGISTRATION);
    }

    /**
     * Unlike the other events, the two decryption events carry a boolean Success flag beside the
     * status string.
     */
    public static void logDecryptionAsymmetric(Context context, String status, boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString("Status", status);
        bundle.putBoolean("Success", success);
        logCustom(context, bundle, ANALYTICS_EVENT_DECRYPTION_ASYMMETRIC);
    }

    public static void logDecryptionSymmetric(Context context, String status, boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString("Status", status);
        bundle.putBoolean("Success", success);
        logCustom(context, bundle, ANALYTICS_EVENT_DECRYPTION_SYMMETRIC);
    }
}
