/*
 * Deletes an alarm on the server once it has been retrieved. startActionDeleteAlarm checks its
 * three arguments, packs them into an Intent and enqueues it as JobIntentService work.
 * onHandleWork later unpacks them on a background thread and issues a single HTTP DELETE. Failures
 * are only logged and the request is not repeated.
 */
package org.lorrefen.apager.android2.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.logging.MyLogger;

/**
 * A {@link JobIntentService} subclass that deletes retrieved alarms on the server.
 */
public class DeleteRetrievedAlarmsService extends JobIntentService {
    /**
     * Action and extra keys shared by startActionDeleteAlarm, which writes them, and onHandleWork,
     * which reads them back, so both sides must use the same strings.
     */
    private static final String ACTION_DELETE_ALARM = "org.lorrefen.apager.android2.services.action.ACTION_DELETE_ALARM";
    private static final String EXTRA_PARAM_ALARM_ID = "org.lorrefen.apager.android2.services.extra.EXTRA_PARAM_ALARM_ID";
    private static final String EXTRA_PARAM_EMAIL = "org.lorrefen.apager.android2.services.extra.EXTRA_PARAM_EMAIL";
    private static final String EXTRA_PARAM_AUTH_ID = "org.lorrefen.apager.android2.services.extra.EXTRA_PARAM_AUTH_ID";
    private static final String TAG = DeleteRetrievedAlarmsService.class.getName();

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents with any other action are ignored, so work enqueued without ACTION_DELETE_ALARM
        // does nothing.
        if (ACTION_DELETE_ALARM.equals(intent.getAction())) {
            final String alarmToDeleteId = intent.getStringExtra(EXTRA_PARAM_ALARM_ID);
            final String email = intent.getStringExtra(EXTRA_PARAM_EMAIL);
            final String authID = intent.getStringExtra(EXTRA_PARAM_AUTH_ID);
            handleActionDeleteAlarm(alarmToDeleteId, email, authID);
        }
    }

    /**
     * Enqueues the deletion of the given alarm on the server. If any parameter is blank,
     * nothing is enqueued.
     */
    public static void startActionDeleteAlarm(Context context, String alarmDbId, String email, String authId) {
        // A non-blank auth ID is logged as "***", while a blank one is logged as it is.
        MyLogger.d(TAG, "startActionDeleteAlarm() called with: alarmDbId = [" + alarmDbId + "], email = [" + email + "], authId = [" + (StringUtils.isNotBlank(authId) ? "***" : authId) + "]");
        if (StringUtils.isNotBlank(alarmDbId) &&
                StringUtils.isNotBlank(email) &&
                StringUtils.isNotBlank(authId)) {
            Intent intent = new Intent(context, DeleteRetrievedAlarmsService.class);
            intent.setAction(ACTION_DELETE_ALARM);
            intent.putExtra(EXTRA_PARAM_ALARM_ID, alarmDbId);
            intent.putExtra(EXTRA_PARAM_EMAIL, email);
            intent.putExtra(EXTRA_PARAM_AUTH_ID, authId);
            // JobIntentService expects one fixed job ID per service class, so 3232 must stay the
            // same for every enqueue of this service.
            enqueueWork(context, DeleteRetrievedAlarmsService.class, 3232, intent);
        } else {
            MyLogger.e(TAG, "alarmDbId, email or authId blank, cannot trigger deletion of alarm");
        }
    }

    /**
     * Sends a DELETE request for the given alarm to the server.
     */
    private void handleActionDeleteAlarm(String alarmId, String email, String authID) {
        try {
            // The placeholders are filled in the order email, authentificationId, alarm, and only
            // the email passes through URLEncoder with UTF-8.
            String urlString = ApagerApp.getAppEngineBaseURI(getApplicationContext()) + "/pushAlarm?email=%s&authentificationId=%s&deviceType=ANDROID&alarm=%s";
            URL url = new URL(String.format(urlString, URLEncoder.encode(email, "UTF-8"), authID, alarmId));

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("DELETE");
            // Connecting may take up to 10 s and reading the reply up to 15 s before an exception
            // ends the attempt.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(15000);
            urlConnection.connect();
            int response = urlConnection.getResponseCode();
            // Only 200 counts as success, so any other code, even another 2xx such as 204, is
            // logged as an error.
            if (response == HttpURLConnection.HTTP_OK) {
                MyLogger.i(TAG, String.format("successfully deleted message '%s'", alarmId));
            } else {
                MyLogger.e(TAG, String.format("Error while deleting message '%s', response code '%s'", alarmId, response));
            }
        } catch (Exception e) {
            // A malformed URL, a timeout or an I/O error all end here and are only logged, so the
            // deletion is not tried again.
            MyLogger.e(TAG, String.format("Error while deleting message '%s'", alarmId), e);
        }
    }
}
