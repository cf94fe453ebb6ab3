/*
 * Receives push broadcasts. Registration broadcasts are only logged, and receive broadcasts go to
 * handleMessage, which takes a CPU wake lock first. A push marked as a notification alarm is
 * dispatched by its type to show a notification, schedule a worker, delete alarms or remove
 * provisioning data. A push carrying a provisioning link shows a provisioning notification. Any
 * other push is treated as an alarm id that is cached and fetched by GetMessageFromServer. The
 * wake lock is released in a finally block in the two notification branches, while the alarm path
 * returns without releasing it here.
 */
package org.lorrefen.apager.android2.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.logging.AnalyticsWrapper;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.EAlarmMode;
import org.lorrefen.apager.android2.model.ENotificationTrigger;
import org.lorrefen.apager.android2.model.ENotificationType;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.services.helper.provisioning.ProvisioningDatabaseUtils;
import org.lorrefen.apager.android2.services.workmanager.worker.AvailabilityStateGetWorker;
import org.lorrefen.apager.android2.services.workmanager.worker.ExpeditedCleanupWorker;
import org.lorrefen.apager.android2.services.workmanager.worker.GeofenceAvailabilityGetWorker;
import org.lorrefen.apager.android2.ui.Widget;
import org.lorrefen.apager.android2.util.AlarmAlertWakeLock;

/**
 * This {@link BroadcastReceiver} receives push messages; registered devices get informed via a broadcast, in
 * this receiver methods are called to process the push
 * <p/>
 */
public class C2DMReceiver extends BroadcastReceiver {
    private final String TAG = C2DMReceiver.class.getName();

    public static final String BROADCAST_REGISTRATION_ERROR = "org.lorrefen.apager.android2.registration.error";
    public static final String BROADCAST_REGISTRATION_ERROR_INTENT_EXTRA = "error_detail_message";
    public static final String BROADCAST_REGISTRATION_SUCCESSFUL = "org.lorrefen.apager.android2.registration.success";
    /**
     * Extra keys of a provisioning push; the link and the database id must both be non-blank for
     * handleMessage to take the provisioning branch.
     */
    public static final String INTENT_EXTRA_PROV_LINK = "provLink";
    public static final String INTENT_EXTRA_PROV_TITLE = "provTitle";
    public static final String INTENT_EXTRA_PROVISIONING_PROV_TOKEN_OWNER = "provTokenOwner";
    public static final String INTENT_EXTRA_PROV_BODY = "provBody";
    public static final String INTENT_EXTRA_PROVISIONING_DB_ID = "provDbId";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        MyLogger.i(TAG, "*********************************");
        MyLogger.i(TAG, "***** Broadcast empfangen. ******");
        MyLogger.i(TAG, "*********************************");

        // Registration broadcasts are only logged; only RECEIVE broadcasts lead to any processing.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            MyLogger.w(TAG, "Broadcast: Registration.");
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            MyLogger.d(TAG, "Broadcast: Receive (Nachricht empfangen).");
            handleMessage(context, intent);
        }
    }

    /**
     * Handles a received message.
     */
    private void handleMessage(final Context context, final Intent intent) {
        MyLogger.v(TAG, "Starte Verarbeitung der Nachricht.");

        // Taken before any branch, so every branch must release it or leave release to the work it
        // starts.
        AlarmAlertWakeLock.acquireCpuWakeLock(context);

        // The alarm id comes from "retrieve" when present and non-blank, otherwise from "dbId",
        // and it stays null if neither extra exists.
        String alarmIdString = intent.getStringExtra("retrieve");

        // fall back to "dbId" if no "retrieve" extra is present
        if (StringUtils.isBlank(alarmIdString)) {
            alarmIdString = intent.getStringExtra("dbId");
        }

        String infoAlarmString = intent.getStringExtra("info");
        String notificationString = intent.getStringExtra("notificationAlarm");

        boolean isInfoAlarm = false;
        final Context appContext = context.getApplicationContext();

        // Only the exact value "1" counts as a notification alarm; " 1" or "true" fall through to
        // the provisioning and alarm checks.
        if (StringUtils.isNotBlank(notificationString) && notificationString.equals("1")) {
            // new notificationAlarm push received
            try {
                MyLogger.i(TAG, "Received new notificationAlarm");

                String notificationTitle = intent.getStringExtra("notificationTitle");
                String notificationBody = intent.getStringExtra("notificationBody");
                String notificationAvailabilityState = "";
                String availabilityDetectionTimeNanosStr = null;
                boolean availabilityHide;
                String notificationUrl;
                String notificationId;
                String availabilityPersonId;
                // Without a notificationType extra the push is handled as a plain NOTIFICATION,
                // and the availability state stays an empty string.
                ENotificationType notificationType = ENotificationType.NOTIFICATION;

                if (intent.hasExtra("notificationType")) {
                    // valueOf throws for an unknown or missing name; the catch below then only
                    // logs, so nothing is shown and no analytics event is sent.
                    notificationType = ENotificationType.valueOf(intent.getStringExtra("notificationType"));
                    notificationAvailabilityState = intent.getStringExtra("notificationAvailabilityState");
                }

                switch (notificationType) {
                    case AVAILABILITY:
                        // got availability notification
                        if (intent.hasExtra("notificationDetectionTimeNanos")) {
                            availabilityDetectionTimeNanosStr = intent.getStringExtra("notificationDetectionTimeNanos");
                            MyLogger.d(TAG, "Detection Time Nanos: " + availabilityDetectionTimeNanosStr);
                        }

                        // parseBoolean yields true only for "true" in any letter case; a missing
                        // extra gives false.
                        availabilityHide = Boolean.parseBoolean(intent.getStringExtra("notificationHide"));
                        availabilityPersonId = intent.getStringExtra("notificationPersonId");

                        ApagerApp.showNotificationAvailability(context, notificationTitle, notificationBody, notificationAvailabilityState,
                                availabilityDetectionTimeNanosStr, availabilityHide, availabilityPersonId);

                        // push received, get last known availability state
                        // from server and "refresh UI/ trigger next scheduled work"
                        if (StringUtils.isNotBlank(availabilityPersonId)) {
                            // A refresh of the availability state is scheduled only when the push
                            // names a person.
                            AvailabilityStateGetWorker.Companion.scheduleWorkManagerUpdate(context);
                        }

                        break;
                    case NOTIFICATION:
                        // got regular alarm push message
                        String alamosInternal = intent.getStringExtra("notificationAlamosInternal");
                        // StringUtils.equals is null-safe, so a missing internal flag counts as
                        // not internal.
                        boolean isAlamosInternal = StringUtils.equals("1", alamosInternal);
                        notificationUrl = intent.getStringExtra("notificationURL");
                        ApagerApp.showNotificationAlarm(context, notificationTitle, notificationBody, isAlamosInternal, notificationUrl,
                                false, false);
                        break;
                    case AVAILABILITY_CONFIG_CHANGE:
                        // received an availability configuration change

                        ENotificationTrigger notificationTrigger = ENotificationTrigger.valueOf(intent.getStringExtra("notificationTrigger"));

                        // The trigger also comes from valueOf, so an unknown trigger throws into
                        // the catch below. CONFIG updates the stored preferences, GEOFENCE
                        // schedules a geofence fetch, and any other trigger does nothing.
                        switch (notificationTrigger) {
                            case CONFIG:
                                processConfigurationPushEvent(context, intent);
                                break;
                            case GEOFENCE:
                                GeofenceAvailabilityGetWorker.scheduleUniqueWork(appContext, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case DELETE_ALARM:
                        // got delete alarm push message
                        notificationId = intent.getStringExtra("notificationId");
                        AlarmProvider.getInstance(context).removeAlarmByUuid(notificationId);
                        MyLogger.d(TAG, "Received DELETE-Push for uuid \"" + notificationId + "\", deleting alarm from database");
                        break;
                    case DELETE_ALL_ALARM:
                        String fe2UserId = intent.getStringExtra("notificationFe2UserId");
                        String fe2UserName = intent.getStringExtra("notificationFe2UserName");
                        String osPersonId = intent.getStringExtra("notificationOsPersonId");
                        String deletionReason = intent.getStringExtra("notificationDeletionReason");

                        // The user id, user name and reason must all be non-blank; the OS person
                        // id is passed on even if it is empty.
                        if (StringUtils.isNoneBlank(fe2UserId, fe2UserName, deletionReason)) {
                            MyLogger.d(TAG, String.format(Locale.getDefault(), "#wipe Received DELETE_ALL_ALARM-Push for Fe2UserName %s (Fe2UserId '%s') deleting alarm from database", fe2UserName, fe2UserId));
                            ExpeditedCleanupWorker.scheduleWork(appContext, fe2UserId, fe2UserName, deletionReason, osPersonId);
                        } else {
                            MyLogger.w(TAG, "#wipe Cannot Process DELETE_ALL_ALARM-Push with empty Fe2UserId / Fe2UserName or reason");
                        }
                        break;
                    case TYPE_PERSON_META_REMOVED:
                        osPersonId = intent.getStringExtra("notificationOsPersonId");
                        MyLogger.i(TAG, "Received TYPE_PERSON_META_REMOVED-push for osPersonId: " + osPersonId);
                        // The deletion runs asynchronously, so the wake lock may be released
                        // before it finishes.
                        ProvisioningDatabaseUtils.INSTANCE.deleteAllForOsPersonIdAsync(context, osPersonId);
                        break;
                    default:
                        break;
                }

                // Logged for every type that reaches here, including the default branch, but
                // skipped when any step above throws.
                AnalyticsWrapper.logPushMessage(context, notificationType.name());
                MyLogger.d(TAG, "Processed a notification alert of type: " + notificationType.name());

            } catch (Exception e) {
                // The exception object is not passed to the logger, so only this fixed message is
                // recorded.
                MyLogger.e(TAG, "Unexpected exception while processing notification push message");
            } finally {
                AlarmAlertWakeLock.releaseCpuLock();
            }
            return;
        } else if (StringUtils.isNoneBlank(intent.getStringExtra(INTENT_EXTRA_PROV_LINK), intent.getStringExtra(INTENT_EXTRA_PROVISIONING_DB_ID))) {
            // Reached only when the push is not a notification alarm and carries both a
            // provisioning link and a provisioning database id.
            MyLogger.i(TAG, "New provisioning link for provisioning database id: " + intent.getStringExtra(INTENT_EXTRA_PROVISIONING_DB_ID));

            // This try has no catch: an exception still releases the wake lock in finally but then
            // leaves onReceive.
            try {
                String title = intent.getStringExtra(INTENT_EXTRA_PROV_TITLE);
                String body = intent.getStringExtra(INTENT_EXTRA_PROV_BODY);
                boolean isTokenOwner = Boolean.parseBoolean(intent.getStringExtra(INTENT_EXTRA_PROVISIONING_PROV_TOKEN_OWNER));
                MyLogger.d(TAG, "Provisioning, isTokenOwner? " + isTokenOwner);
                // Provisioning notifications reuse the alarm notification path, always flagged as
                // internal and provisioning, with the link as the URL.
                boolean isProvisioning = true;
                boolean isAlamosInternal = true;

                ApagerApp.showNotificationAlarm(appContext, title, body, isAlamosInternal, intent.getStringExtra(INTENT_EXTRA_PROV_LINK),
                        isProvisioning, isTokenOwner);
            } finally {
                AlarmAlertWakeLock.releaseCpuLock();
            }

            return;
        }

        // As with notification alarms, only the exact value "1" marks an info alarm.
        if (StringUtils.isNotBlank(infoAlarmString) && infoAlarmString.equals("1")) {
            isInfoAlarm = true;
            MyLogger.i(TAG, "Received new info alarm with id: " + alarmIdString);
        }

        // Sends "Info Alert" or "Regular Alert", so ordinary alarms can be told apart from the
        // typed notification events logged above.
        AnalyticsWrapper.logPushMessage(context, isInfoAlarm ? "Info Alert" : "Regular Alert");

        // cache the alarm id and fetch the alarm from the server
        ApagerApp.createAlarmIdInCache(alarmIdString);
        // The id is passed on as read, even when both id extras were missing.
        new GetMessageFromServer(context, isInfoAlarm).execute(alarmIdString);
    }

    /**
     * Called for CONFIG triggers. It stores the auto-feedback flag and the alarm mode, then
     * refreshes the widget so it shows the new settings.
     */
    private void processConfigurationPushEvent(Context context, Intent intent) {
        String availabilityModeString = intent.getStringExtra("notificationMode");

        // got new availability configuration, update autofeedback, alarm mode and UI
        String autoFeedbackString = intent.getStringExtra("notificationAutoFeedback");
        MyLogger.i(TAG, "AutoFeedback for availability mode 'Available': " + autoFeedbackString);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing or non-"true" value turns auto feedback off.
        boolean autoFeedback = Boolean.parseBoolean(autoFeedbackString);

        defaultPrefs.edit().putBoolean("send_auto_feedback_if_available", autoFeedback).apply();

        // valueOf checks the mode before it is saved; an invalid or missing name throws here,
        // after the auto-feedback flag has already been written, and the exception reaches the
        // catch in handleMessage.
        EAlarmMode alarmModeAvailabilityMode = EAlarmMode.valueOf(availabilityModeString);
        MyLogger.i(TAG, "New alarm mode for availability mode 'Not Available' received and saved in prefs: " + alarmModeAvailabilityMode);
        // The raw string is stored; since valueOf accepted it, it matches an EAlarmMode constant
        // name exactly.
        defaultPrefs.edit().putString("ealarm_mode_preference", availabilityModeString).apply();

        Widget.refresh(context);
    }
}
