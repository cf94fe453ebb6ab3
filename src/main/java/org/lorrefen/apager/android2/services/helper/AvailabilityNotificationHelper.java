/*
 * Keeps an ongoing, minimum-priority notification with id 9999 that shows the last known
 * availability and offers yes, no, partly and automatic-mode actions. The status is stored as a
 * small JSON object in the default preferences by the storeLastAvailabilityStatus overloads.
 * createAvailabilityNotification reads it back, maps it to icon, text and colour, and posts the
 * notification. The action PendingIntents live in static fields that are refilled before each
 * build. storeLastAvailabilityStatusWithNotificationUpdate combines storing and posting, and skips
 * updates for profiles other than the primary one.
 */
package org.lorrefen.apager.android2.services.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AvailabilityDataFE2;
import org.lorrefen.apager.android2.services.AvailabilityFromNotificationActionReceiver;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.android2.ui.Widget;

public class AvailabilityNotificationHelper {

    private static final String TAG = AvailabilityNotificationHelper.class.getName();
    private static final String NOTIFICATION_GROUP_AVAILABILITY = "group_availability";
    /**
     * Key of the stored JSON status; getLastAvailabilityStatus returns "{}" when it is absent.
     */
    public static final String PREFERENCE_LAST_AVAILABILITY_STATUS = "pref_last_availibility_status";

    /**
     * These actions are set on broadcast intents aimed at
     * AvailabilityFromNotificationActionReceiver. They also keep the four PendingIntents apart,
     * since all of them share one request code.
     */
    public static final String YES_ACTION = "apager.android.ACTION_USER_AVAIL_YES";
    public static final String NO_ACTION = "apager.android.ACTION_USER_AVAIL_NO";
    public static final String PARTLY_ACTION = "apager.android.ACTION_USER_AVAIL_PARTLY";
    public static final String AUTOMATIC_MODE_ACTION = "apager.android.ACTION_USER_AVAIL_AUTOMATIC";

    /**
     * Shared between calls and refilled by createIntentsForActions before each notification is
     * built.
     */
    private static PendingIntent pIntentYes;
    private static PendingIntent pIntentNo;
    private static PendingIntent pIntentPartly;
    private static PendingIntent pIntentAuto;

    /**
     * For example, a stored {"status":"AVAILABLE","isError":false} yields "AVAILABLE". The default
     * "{}" has no status key and yields "", which is shown as unknown status, and JSON that cannot
     * be parsed also falls back to "".
     */
    public static void createAvailabilityNotification(Context context) {
        String availibilityJSONStatus = getLastAvailabilityStatus(context);

        try {
            JSONObject state = new JSONObject(availibilityJSONStatus);
            String statusValue = state.has("status") ? state.getString("status") : "";
            MyLogger.d(TAG, String.format("setting old stored status '%s'", statusValue));
            createAvailabilityNotification(context, statusValue);
        } catch (Exception e) {
            MyLogger.e(TAG, "Error parsing stored availability JSON: ", e);
            createAvailabilityNotification(context, "");
        }
    }

    public static void createAvailabilityNotification(Context context, String availabilityStatus) {

        int imageID = 0;
        String statusText = "";
        int statusColor = 0;
        boolean showBitmap = true;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean availabilityNotificationPreferenceEnabled = sharedPref.getBoolean("pref_key_use_availibility_perm_notification", false);
        // When the permanent-notification preference is off, this returns without posting anything
        // and without cancelling a notification that is already shown.
        if (!availabilityNotificationPreferenceEnabled)
            return;

        String displayNameInNotificationTitle = sharedPref.getString("pref_key_feedback_display_name", "");
        // A blank display name falls back to the generic notification title.
        if (!StringUtils.isNotBlank(displayNameInNotificationTitle)) {
            displayNameInNotificationTitle = context.getString(R.string.notification_availability_title);
        }

        boolean availability2Enabled = StringUtils.isNotBlank(context.getSharedPreferences("additional", Context.MODE_PRIVATE)
                .getString("personIdAvailability20", ""));

        // The automatic-mode intent is only created again when a non-blank personIdAvailability20
        // is stored.
        createIntentsForActions(context, availability2Enabled);

        // Each known state gets its own drawable, label and colour. An empty status shows the
        // unknown-status text, and any other string, such as the localized error text stored for
        // failures, is shown as it is. Both of those use red and no large icon.
        switch (availabilityStatus) {
            case "AVAILABLE":
                imageID = R.drawable.available;
                statusText = context.getString(R.string.activity_availability_button_available);
                statusColor = context.getResources().getColor(R.color.green);
                break;
            case "TEMP_NOT_AVAILABLE":
                imageID = R.drawable.partly_available;
                statusText = context.getString(R.string.activity_availability_button_partly_available);
                statusColor = context.getResources().getColor(R.color.orange);
                break;
            case "NOT_AVAILABLE":
                imageID = R.drawable.not_available;
                statusText = context.getString(R.string.activity_availability_button_not_available);
                statusColor = context.getResources().getColor(R.color.red_from_logo);
                break;
            case "":
                statusText = context.getString(R.string.unknown_status);
                statusColor = context.getResources().getColor(R.color.red_from_logo);
                showBitmap = false;
                break;
            default:
                statusText = availabilityStatus;
                statusColor = context.getResources().getColor(R.color.red_from_logo);
                showBitmap = false;
                break;
        }

        Intent alertListApagerIntent = new Intent(context, AlertListActivity.class);

        PendingIntent pendApagerListIntent;
        // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendApagerListIntent = PendingIntent.getActivity(context, 0, alertListApagerIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendApagerListIntent = PendingIntent.getActivity(context, 0, alertListApagerIntent, 0);
        }

        // setOngoing keeps the notification from being swiped away. The compact media-style view
        // shows only the first three actions (yes, no, partly), so automatic mode appears only in
        // the expanded view.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "ID_CHANNEL_UNIMPORTANT_ONGOING")
                .setSmallIcon(R.drawable.ic_not_action_availibility_notbar)
                .setContentTitle(displayNameInNotificationTitle)
                .setContentText(statusText)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setColor(statusColor)
                .setContentIntent(pendApagerListIntent)
                .setGroup(NOTIFICATION_GROUP_AVAILABILITY)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
                .addAction(R.drawable.ic_not_action_available_new, context.getString(R.string.button_yes), pIntentYes)
                .addAction(R.drawable.ic_not_action_not_available_new, context.getString(R.string.button_no), pIntentNo)
                .addAction(R.drawable.ic_not_action_partly_available_new, context.getString(R.string.button_partly), pIntentPartly)
                .addAction(R.drawable.ic_not_action_automatic_mode, context.getString(R.string.automatic), pIntentAuto);
        // imageID is set only in the three known-state cases, and these are exactly the cases that
        // leave showBitmap true.
        if (showBitmap) {
            //Icon in extended notification
            Bitmap bmImage = BitmapFactory.decodeResource(context.getResources(), imageID);
            notificationBuilder.setLargeIcon(bmImage);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // On API 23 and below the old notification is removed first, so the new one is posted
        // fresh rather than updated in place.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            notificationManager.cancel(9999);
        }
        // Issue the notification.
        notificationManager.notify(9999, notificationBuilder.build());
    }

    public static void removeAvailabilityNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Uses the same fixed id 9999 under which the notification is posted.
        notificationManager.cancel(9999);
    }

    /**
     * All four intents share request code 12345 but differ in action, so Android keeps them as
     * separate PendingIntents. FLAG_UPDATE_CURRENT updates an existing match instead of creating a
     * new one.
     */
    private static void createIntentsForActions(Context context, boolean availability2Available) {
        Intent yesIntent = new Intent(context, AvailabilityFromNotificationActionReceiver.class);
        yesIntent.setAction(AvailabilityNotificationHelper.YES_ACTION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntentYes = PendingIntent.getBroadcast(context, 12345, yesIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntentYes = PendingIntent.getBroadcast(context, 12345, yesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent noIntent = new Intent(context, AvailabilityFromNotificationActionReceiver.class);
        noIntent.setAction(AvailabilityNotificationHelper.NO_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntentNo = PendingIntent.getBroadcast(context, 12345, noIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntentNo = PendingIntent.getBroadcast(context, 12345, noIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent partlyIntent = new Intent(context, AvailabilityFromNotificationActionReceiver.class);
        partlyIntent.setAction(AvailabilityNotificationHelper.PARTLY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntentPartly = PendingIntent.getBroadcast(context, 12345, partlyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntentPartly = PendingIntent.getBroadcast(context, 12345, partlyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // When availability 2.0 is not set up, pIntentAuto is left as it was, holding the intent
        // from an earlier call or null. That value is still attached as the fourth action.
        if (availability2Available) {
            Intent autoIntent = new Intent(context, AvailabilityFromNotificationActionReceiver.class);
            autoIntent.setAction(AvailabilityNotificationHelper.AUTOMATIC_MODE_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pIntentAuto = PendingIntent.getBroadcast(context, 12345, autoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pIntentAuto = PendingIntent.getBroadcast(context, 12345, autoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        MyLogger.d(TAG, "Pending intents for availability created");
    }

    /**
     * A null context is replaced by the application context. The state enum's name, such as
     * AVAILABLE, becomes the stored status, and isError is false.
     */
    public static void storeLastAvailabilityStatus(Context context, AvailabilityDataFE2 availabilityResponse) {
        if (context == null) {
            context = ApagerApp.getApagerAppContext();
        }

        storeLastAvailabilityStatus(context,
                availabilityResponse.getState().name(),
                availabilityResponse.getGroups(),
                availabilityResponse.getFunctions(),
                false);
    }

    public static void storeLastAvailabilityStatus(Context context, String availability, String group,
                                                   String functions, boolean isError) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        JsonObject availibilityState = new JsonObject();

        // An error replaces the status with the localized error text, which
        // createAvailabilityNotification later shows as it is through its default case.
        availibilityState.addProperty("status", isError ? context.getString(R.string.error) : availability);
        if (StringUtils.isNotBlank(group)) {
            availibilityState.addProperty("group", group);
        }
        if (StringUtils.isNotBlank(functions)) {
            availibilityState.addProperty("functions", functions);
        }
        // For example, ("NOT_AVAILABLE", "", null, false) stores
        // {"status":"NOT_AVAILABLE","isError":false}, because blank group and functions are left
        // out.
        availibilityState.addProperty("isError", isError);

        String stateAsJSON = availibilityState.toString();
        // The JSON and the plain value are written in two separate apply calls. The plain copy
        // keeps the raw availability even when isError has replaced it in the JSON.
        sharedPrefs.edit().putString(PREFERENCE_LAST_AVAILABILITY_STATUS, stateAsJSON).apply();

        // Save a separate, plain string version
        sharedPrefs.edit().putString("last_availability_status_plain", availability).apply();

        // The widget is refreshed only after both values have been written.
        Widget.refresh(context);
        MyLogger.i(TAG, "stored last availability status: " + stateAsJSON);
    }

    public static void storeLastAvailabilityStatusWithNotificationUpdate(Context context, String availability, String group,
                                                                         String functions, boolean isError, String personId) {
        MyLogger.d(TAG, "storeLastAvailabilityStatusWithNotificationUpdate() called with: status = [" + availability + "], group = [" + group
                + "], functions = [" + functions + "], isError = ["
                + isError + "], personId = [" + personId + "]");

        boolean updateAvailabilityNotification = true;

        // wenn an Profile gebunden und mit einem anderen Profil benachrichtigt wurde: keine Änderung
        // an der Benachrichtigung
        if (StringUtils.isNotBlank(personId)) {

            // A non-blank personId is compared with the primary PREF_PERSON_ID. Any mismatch,
            // including an empty stored id, skips both storing and notifying, while a blank
            // personId always leads to an update.
            SharedPreferences sharedPref = context.getSharedPreferences("additional", Context.MODE_PRIVATE);
            String usersPrimaryProfileId = sharedPref.getString("PREF_PERSON_ID", "");

            if (!personId.equals(usersPrimaryProfileId)) {
                MyLogger.i(TAG, "Speichere Verfügbarkeitsstatus nicht, da keine Benachrichtigung für das Primärprofil");
                updateAvailabilityNotification = false;
            }
        }

        // Storing must come first, because createAvailabilityNotification(context) reads the
        // status back from preferences and so shows the value just written.
        if (updateAvailabilityNotification) {
            storeLastAvailabilityStatus(context, availability, group, functions, isError);
            createAvailabilityNotification(context);
        }
    }

    public static String getLastAvailabilityStatus(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREFERENCE_LAST_AVAILABILITY_STATUS, "{}");
    }
}
