package org.lorrefen.apager.android2.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Data;

import com.google.gson.Gson;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.FeedbackDataFE2;
import org.lorrefen.apager.android2.model.encryption.OnlineServicePersonInvalidRegistrationException;
import org.lorrefen.apager.android2.model.provisioning.ProvisioningMultiProfileGetResponseWrapper;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider;
import org.lorrefen.apager.android2.services.workmanager.worker.FeedbackRetryWorker;

public class FeedbackUtils {
    private static final String TAG = FeedbackUtils.class.getSimpleName();

    /**
     * getVal() is the number put into broadcasts as "estatus_int_value", and fromIntVal maps it
     * back.
     */
    public enum EStatus {
        UNSET(0), YES(1), NO(2), FREE(3), READ(4), RECEIVED(5);
        private int val;

        private EStatus(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }

        /**
         * Any unknown number, including a negative one, becomes UNSET instead of throwing.
         */
        public static EStatus fromIntVal(int statusInt) {
            switch (statusInt) {
                case 1:
                    return YES;
                case 2:
                    return NO;
                case 3:
                    return FREE;
                case 4:
                    return READ;
                case 5:
                    return RECEIVED;
                case 0:
                default:
                    return UNSET;
            }
        }
    }

    /**
     * This method is public accessable to provide the possibility to call this method from AsyntaskThread or other classes.
     *
     * @param context           application context
     * @param feedbackId        id of feedback - starts with "fe2;" for FE2 feedback
     * @param user              email / phone number of the user, might be empty
     * @param status            status eStatus enum
     * @param text              free text of user or empty
     * @param internalAlarmID   local id of the alarm
     * @param isAutoFeedback    user preference
     * @param calledFromWorker  indicates if the call comes from worker (workmanager) to avoid retry-logic
     * @param osId              for new fe2 type needed
     * @param feedbackEntryId   for new fe2 type needed
     * @throws Exception if error during call of feedback
     */
    public static void callFeedback(Context context, String feedbackId, String user, EStatus status, String text, long internalAlarmID, boolean isAutoFeedback, boolean calledFromWorker,
                                    long osId, String feedbackEntryId) throws Exception {
        // check if feedback id is blank
        if (StringUtils.isBlank(feedbackId)) {
            // Checked before the worker data is built, so a blank id neither sends nor schedules a
            // retry.
            throw new IllegalArgumentException(context.getString(R.string.feedback_not_possible_id_not_passed_to_method));
        }

        // Built from the id that still has its "fe2;" prefix, before the prefix is stripped below,
        // so a retried call takes the FE2 branch again.
        final Data inputDataForWorker = FeedbackRetryWorker.getInputDataForWorker(feedbackId, user, status, text, internalAlarmID, isAutoFeedback, osId, feedbackEntryId);

        boolean isFE2 = feedbackId.startsWith("fe2;");
        try {
            // Ids without the prefix return here with no broadcast, no database write and no
            // retry, and the caller sees success.
            if (!isFE2) {
                MyLogger.w(TAG, "FE1 no longer supported");
                return;
            } else {
                // replace removes every "fe2;" occurrence. The rest must parse as a long in
                // callFeedbackFE2; otherwise the NumberFormatException goes through the retry path
                // below.
                feedbackId = feedbackId.replace("fe2;", "");
                callFeedbackFE2(context, feedbackId, status, text, osId, feedbackEntryId);
            }
        } catch (Exception e) {
            boolean isRegistrationBroken = e instanceof OnlineServicePersonInvalidRegistrationException;
            MyLogger.d(TAG, "Registration is broken: " + isRegistrationBroken);

            // A call from the worker schedules no new worker, which would chain retries. A broken
            // registration is not retried, because the server rejected the person or alarm id.
            if (!calledFromWorker && !isRegistrationBroken) {
                // schedule retry worker
                FeedbackRetryWorker.scheduleRetry(context, inputDataForWorker);
            }

            // send broadcasts
            sendBroadcastFeedbackResult(context, false, feedbackId, status, isAutoFeedback, isRegistrationBroken, text);

            // The original exception is kept as the cause. FeedbackHelper and ReceivedAndReadTask
            // check getCause() for the registration error.
            throw new Exception(context.getString(R.string.error_sending_feedback_background_retry), e);
        }

        // send broadcasts
        sendBroadcastFeedbackResult(context, true, feedbackId, status, isAutoFeedback, false, text);

        // if internal alarm id is passed also store received status in db
        storeFeedbackStatusForAlarmInDB(status, internalAlarmID, context);
    }

    /**
     * @param context          application context
     * @param success          true if feedback call with eStatus passed as otherwise parameter was successful, false otherwise
     * @param feedbackID       feedbackID
     * @param status           current eStatus
     * @param isAutoFeedback   user preference
     * @param isBrokenRegister indicator if broadcast is sent because of broken registration
     * @param freeText         free text
     */
    private static void sendBroadcastFeedbackResult(Context context, boolean success, String feedbackID, EStatus status, boolean isAutoFeedback, boolean isBrokenRegister, String freeText) {
        // Only the answer states YES, NO and FREE broadcast a result; RECEIVED, READ and UNSET
        // stay silent.
        switch (status) {
            case YES:
            case NO:
            case FREE:
                final Intent feedbackSuccessState = new Intent();
                feedbackSuccessState.putExtra("feedback_id", feedbackID);
                feedbackSuccessState.putExtra("estatus_int_value", status.getVal());
                feedbackSuccessState.putExtra("is_auto_feedback", isAutoFeedback);

                if (success) {
                    feedbackSuccessState.setAction("apager.android.ACTION_FEEDBACK_SUCCESSFULLY_SENT");
                    // Blank free text is sent as "", so receivers of the success action never get
                    // null.
                    feedbackSuccessState.putExtra("apager.android.TRANSFERRED_FREETEXT", StringUtils.isNotBlank(freeText) ? freeText : "");
                } else {
                    feedbackSuccessState.setAction("apager.android.ACTION_FEEDBACK__NOT__SUCCESSFULLY_SENT");
                    feedbackSuccessState.putExtra("bool_extra_broken_device_registration", isBrokenRegister);
                }

                // Auto feedback is broadcast twice, the second time one second later on the main
                // looper, so receivers must tolerate a duplicate.
                if (isAutoFeedback) {
                    context.sendBroadcast(feedbackSuccessState);

                    // additional send broadcast again after delay
                    new Handler(Looper.getMainLooper()).postDelayed(() -> context.sendBroadcast(feedbackSuccessState), 1000);
                } else {
                    context.sendBroadcast(feedbackSuccessState);
                }
                MyLogger.d(TAG, "sent broadcast" + (success ? "[ACTION_FEEDBACK_SUCCESSFUL]" : "[ACTION_FEEDBACK_NOT_SUCCESSFUL]"));

                break;
            default:
                // no handling of other states
        }
    }

    // if internal alarm id is passed also store received status in db
    private static void storeFeedbackStatusForAlarmInDB(EStatus status, long internalAlarmID, Context context) {
        // 0 means there is no local alarm, as in ReceivedAndReadTask. Only answer states are
        // written.
        if (internalAlarmID != 0) {
            switch (status) {
                case YES:
                case NO:
                case FREE:
                    AlarmProvider.getInstance(context).setFeedbackStatusForAlarm(internalAlarmID, status);
                    break;
                default:
                    // other states are ignored post processing
            }
        }
    }

    /**
     * Call the feedback service to report the newly received {@code #status}
     *
     * @param feedbackId
     * @param status
     * @throws Exception in case of unexpected http status is received
     * @throws OnlineServicePersonInvalidRegistrationException in case of OnlineServiceUserId not on server
     */
    private static void callFeedbackFE2(Context context, String feedbackId, EStatus status, String freeText, long osId, String feedbackDecryptionKey) throws Exception {
        MyLogger.d(TAG, "callFeedbackFE2() called with: feedbackId = [" + feedbackId + "], status = [" + status + "], text = [" + freeText + "], osId = [" + osId + "], feedbackEntryId = ["
                + feedbackDecryptionKey + "]");
        // These are the default profile values; a matching installed profile for osId replaces
        // both.
        SharedPreferences sharedPreferences = context.getSharedPreferences("additional", Context.MODE_PRIVATE);
        String personIdForFeedbackRequest = sharedPreferences.getString("PREF_PERSON_ID", "");
        String personIdSharedSec = sharedPreferences.getString("PREF_PERSON_ID_SHAREDSEC", "");

        // osId 0 skips the profile lookup and always uses the defaults.
        if (osId != 0) {
            // look up installed profiles for this online service
            List<ProvisioningMultiProfileGetResponseWrapper> deviceRegistrationsForSpecificProfile =
                    RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(context).dao().getByOnlineServiceIdOnlyInstalled(osId);

            if (!deviceRegistrationsForSpecificProfile.isEmpty()) {
                MyLogger.d(TAG, "Anzahl gefundene Profile für OnlineService " + osId + ": " + deviceRegistrationsForSpecificProfile.size());

                ProvisioningMultiProfileGetResponseWrapper latestRegistration = deviceRegistrationsForSpecificProfile.get(0);
                // With several profiles, the list is sorted newest installedOn first. Below API N,
                // List.sort is unavailable and the DAO order is kept.
                if (deviceRegistrationsForSpecificProfile.size() != 1) {
                    MyLogger.w(TAG, "Unerwartet mehr Profile gefunden für osId: " + osId + ". Nutze neuestes");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // newest installation first
                        deviceRegistrationsForSpecificProfile.sort((o1, o2) -> o2.getInstalledOn().compareTo(o1.getInstalledOn()));
                    }
                    latestRegistration = deviceRegistrationsForSpecificProfile.get(0);
                }

                MyLogger.i(TAG, "Nutze spezifisches Profil für Rückmeldung: " + latestRegistration.toStringShort());
                personIdForFeedbackRequest = String.valueOf(latestRegistration.getPersonId());
                personIdSharedSec = latestRegistration.getData().getPersonSharedSecret();
            } else {
                MyLogger.d(TAG, "Kein spezielles Profil für Rückmeldung gefunden. Nutze Standardprofil.");
            }
        }

        // Checked after the profile override, so whichever source is used must supply both values.
        // The IllegalArgumentException is retried by callFeedback like any other non-registration
        // failure.
        if (StringUtils.isBlank(personIdForFeedbackRequest) || StringUtils.isBlank(personIdSharedSec)) {
            throw new IllegalArgumentException(context.getString(R.string.feedback_fe2_no_person_id_or_sharedsec_set));
        }

        // feedbackId no longer has its prefix here. feedbackDecryptionKey is the feedbackEntryId
        // passed into callFeedback.
        FeedbackDataFE2 feedbackDataFE2 = new FeedbackDataFE2(personIdForFeedbackRequest, Long.parseLong(feedbackId), status, freeText, personIdSharedSec, feedbackDecryptionKey);
        FeedbackUtils.doHttpCall(context, feedbackId, personIdForFeedbackRequest, feedbackDataFE2);
    }

    /**
     * Invokes the HttpCall to send the feedback to the server.
     *
     * @param context       application context needed to get android string resource
     * @param feedbackId    encrypted feedback id / alarm id
     * @param personId      person id (dev or productive)
     * @param feedbackData 'Content' of feedback consisting of alarm id and selected status
     * @throws Exception cause of checked exception thrown when status code identifies known error (e.g. no valid registration)
     * @throws Exception if an unexpected error occurred on server
     */
    private static void doHttpCall(Context context, String feedbackId, String personId, FeedbackDataFE2 feedbackData) throws Exception {
        // Get the URL from the appEngine's baseurl
        final URL url = new URL(ApagerApp.getAppEngineBaseURI(context) + "/fe2/feedback");
        MyLogger.d(TAG, "Using URL: " + url);

        // Create and configure a HttpUrlConnection object
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
        // The body is the Gson JSON of FeedbackDataFE2, written as UTF-8 to match this header.
        urlConnection.setRequestProperty("content-type", "application/json; " + " charset=utf-8");
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);

        // Create an output writer to write the plaintext (json representation) to the url
        final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
        outputStreamWriter.write(new Gson().toJson(feedbackData));
        outputStreamWriter.flush();
        outputStreamWriter.close();

        // Get the respose and evaluate result
        int responseCode = urlConnection.getResponseCode();
        MyLogger.i(TAG, "feedback transmission result code: " + responseCode);

        if (responseCode == HttpURLConnection.HTTP_OK) {
            MyLogger.i(TAG, String.format("Feedback successfully sent for person %s and alarm id %s", personId, feedbackId));
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            MyLogger.e(TAG, String.format("Feedback failed for person id %s and alarm id %s. Either alarm id or person id not found", personId, feedbackId));
            throw new OnlineServicePersonInvalidRegistrationException();
        } else {
            MyLogger.e(TAG, String.format("Feedback failed for person id %s and alarm id %s. Response code: %s", personId, feedbackId, responseCode));
            // Any other status, including other 2xx codes, counts as a failure. The code is
            // appended to the message.
            throw new Exception(context.getString(R.string.unexpected_error_while_sending_feedback) + responseCode);
        }
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Checks, if user name must be anonymized
     *
     * @param context application context
     * @param feedbackId id of the feedback
     * @param user user name
     * @return the passed user name or an anonymized replacement if necessary
     */
    private static String checkIfUserNameMustBeAnonymized(Context context, String feedbackId, String user) {
        // Only the "TestAlarm2" id is anonymized. The name becomes the first 5 characters of the
        // trimmed user plus 7 random alphanumerics, for example "Maximilian" gives "Maxim"
        // followed by 7 random characters. It is stored and reused on later calls.
        if (feedbackId.equals("TestAlarm2")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String userStored = sp.getString("feedback_name_anon", "");
            if (StringUtils.isBlank(userStored)) {
                // take 5 letters prefix
                user = StringUtils.left(user.trim(), 5) + RandomStringUtils.randomAlphanumeric(7);
                sp.edit().putString("feedback_name_anon", user).commit();
            } else {
                // use previous value for anon Feedback
                user = userStored;
            }
        }

        return user;
    }

    private static Map<String, String> createData(Context context, String feedbackId, String user, EStatus status, String freeText) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String feedbackGroups = sp.getString("pref_key_availibility_group", "");
        String feedbackFunctions = sp.getString("pref_key_availibility_functions", "");

        Map<String, String> jsonData = new HashMap<String, String>();
        jsonData.put("id", feedbackId);
        jsonData.put("user", user);
        jsonData.put("status", status.toString());
        // Trims are null-safe; null values stay null in the map.
        jsonData.put("free", freeText == null ? freeText : freeText.trim());
        jsonData.put("source", "android");
        jsonData.put("functions", feedbackFunctions == null ? feedbackFunctions : feedbackFunctions.trim());
        jsonData.put("groups", feedbackGroups == null ? feedbackGroups : feedbackGroups.trim());
        MyLogger.d(TAG, String.format("sending feedback '%s' to feedback service:", status.toString()));
        return jsonData;
    }
}
