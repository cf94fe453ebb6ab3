/*
 * Fetches pending alarms from the backend's pushAlarm endpoint on a background thread, turns them
 * into AlarmData records and hands them to storage, feedback, notifications and the alert popup.
 * onPreExecute reads the credentials and flags tasks started within two seconds of another one;
 * doInBackground then polls with retries, decrypts and normalises each alarm, filters out blocked,
 * unlicensed and duplicate ones, and queues the first regular alarm for the popup. Tasks share a
 * static start timestamp guarded by a static lock, and they share the application-wide alarm
 * queue. When every attempt fails, or the server answers 403, a synthetic error alarm replaces the
 * fetched list so the user still sees an alert. The result reaches an optional listener from
 * either onPostExecute or onCancelled, because several successful paths cancel the task.
 */
package org.lorrefen.apager.android2.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.jaldavo.security.EncryptionController;
import com.jaldavo.security.interfaces.IBase64EncoderDecoder;
import com.jaldavo.security.keystore.KeystoreUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.jaldavo.cloud.services.availability.data.enums.ENotAvailabilityMode;
import de.jaldavo.firemergency.fe2.responses.AsymmetricEncryptionDataResponse;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.helper.SafeURLDecoder;
import org.lorrefen.apager.android2.logging.AnalyticsWrapper;
import org.lorrefen.apager.android2.logging.CrashlyticsWrapper;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.model.DeviceImproperlyRegisteredException;
import org.lorrefen.apager.android2.model.EAlarmMode;
import org.lorrefen.apager.android2.model.encryption.AlertEncryptedWithAnotherPublicKeyException;
import org.lorrefen.apager.android2.model.encryption.NoKeyPairAvailableException;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.provider.BlockedMessagesProvider;
import org.lorrefen.apager.android2.provider.FilterProvider;
import org.lorrefen.apager.android2.services.alertupdate.AlertUpdateService;
import org.lorrefen.apager.android2.services.helper.BackendMigrationHelper;
import org.lorrefen.apager.android2.services.helper.EncryptionHelper;
import org.lorrefen.apager.android2.services.helper.FeedbackBroadcastReceiver;
import org.lorrefen.apager.android2.services.helper.NetworkTools;
import org.lorrefen.apager.android2.services.helper.PaymentReminderEscalationHelper;
import org.lorrefen.apager.android2.ui.AlertPopupActivity;
import org.lorrefen.apager.android2.ui.helper.FeedbackHelperReceivedAndRead;
import org.lorrefen.apager.android2.ui.helper.LocaleChanger;
import org.lorrefen.apager.android2.ui.helper.NotificationHelper;
import org.lorrefen.apager.android2.util.AlarmAlertWakeLock;
import org.lorrefen.apager.android2.util.HeaderValueExtractor;

/**
 * The first parameter is either the alarm id from the push or the command "network_change"; the
 * Boolean result is passed on to the retry listener.
 */
public class GetMessageFromServer extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = GetMessageFromServer.class.getName();

    private static final String REQUEST_HEADER_APP_VERSION = "appVersion";
    private static final String REQUEST_HEADER_OS_VERSION = "osVersion";

    /**
     * Set only by the manual-retry constructor; it stays null for push-triggered tasks, and
     * informStatusListener then does nothing.
     */
    private ManualRetryTriggerReceiver.IManualRetryStatusListener manualRetryStatusListener;

    private final Context context;
    /**
     * Shared queue obtained from ApagerApp; this task appends the internal id of the first
     * non-info alarm so the popup can show it.
     */
    private final Queue<Long> alarmQueue;

    /**
     * Raw JSON body of the last successful request; it is parsed only after the retry loop ends.
     */
    private String response;
    /**
     * Counts attempts. The loop condition post-increments it, so a run that fails every time makes
     * six attempts and leaves it at 6, while a success on the first try leaves it at 1.
     */
    private int retries = 0;
    private final int MAX_RETRIES = 5;
    /**
     * Set once a non-empty list arrives or a path decides that no further work is needed; this
     * ends the retry loop.
     */
    private boolean successful = false;
    /**
     * Set only when the server answers 403; the loop is then left with break, so no retry happens.
     */
    private boolean isRegistrationError = false;

    /**
     * Static, so every task sees when the latest fetch started; -1 means no task has started in
     * this process yet. It is read and written only under lockObj.
     */
    private static long timestampOfLastAlarm = -1;
    private static Object lockObj = new Object();

    /**
     * True when this task started less than 2000 ms after the previous one. It delays the first
     * request, and it lets an empty reply on a later attempt count as already handled by the other
     * task.
     */
    private boolean postpone = false;

    private String email;
    private String authId;

    /**
     * Set only by the second constructor; it is copied onto the synthetic error alarm so that
     * alarm keeps the info level of the push that triggered it.
     */
    private boolean triggeredFromInfoAlarmPush;

    /**
     * Loaded in onPreExecute. doInBackground and the helpers depend on that having run first,
     * which AsyncTask guarantees when the task is started with execute.
     */
    private SharedPreferences prefs;

    /**
     * Used for a user-initiated retry; the listener receives the task's result, and
     * triggeredFromInfoAlarmPush stays false.
     */
    public GetMessageFromServer(Context context, ManualRetryTriggerReceiver.IManualRetryStatusListener manualRetryStatusListener) {
        super();

        this.context = context;
        this.alarmQueue = ApagerApp.getAlarmQueue();
        this.manualRetryStatusListener = manualRetryStatusListener;
    }

    /**
     * Used for push-triggered fetches; no listener is attached.
     */
    public GetMessageFromServer(final Context context, boolean triggeredFromInfoAlarmPush) {
        super();

        this.context = context;
        this.triggeredFromInfoAlarmPush = triggeredFromInfoAlarmPush;
        this.alarmQueue = ApagerApp.getAlarmQueue();
    }

    /**
     * Runs on the UI thread before doInBackground. It records the start time used to detect
     * concurrent fetches and caches the e-mail and auth id that every request in the loop uses; if
     * either is empty, doInBackground stops with false.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MyLogger.v(TAG, "Start now fetching message.");

        NetworkTools.INSTANCE.logConnectionMode(context);

        checkForConcurrentAlarms();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        email = prefs.getString("user_email", "");
        authId = prefs.getString("sensitive_pref_key_user_provided_authID", "");
    }

    /**
     * Measures the gap since the previous task's start, then overwrites the shared timestamp with
     * now, all under one lock so two tasks cannot both read the old value. Example: a previous
     * start at 10 000 ms and this one at 11 500 ms give 1500 < 2000, so postpone becomes true; a
     * gap of 2500 ms leaves it false.
     */
    private void checkForConcurrentAlarms() {
        synchronized (lockObj) {
            if (timestampOfLastAlarm != -1) {
                long lastAlarm = System.currentTimeMillis() - timestampOfLastAlarm;

                timestampOfLastAlarm = System.currentTimeMillis();
                MyLogger.w(TAG, "Letzter Alarm vor: " + lastAlarm + " ms");
                postpone = lastAlarm < 2000;
            } else {
                timestampOfLastAlarm = System.currentTimeMillis();
                postpone = false;
                MyLogger.i(TAG, "Erster Start, setze timestampOfLastAlarm auf aktuelle Systemzeit");
            }
        }
    }

    /**
     * A first parameter equal to "network_change" means a connectivity change triggered the fetch
     * rather than a push, which changes how empty replies and final failures are treated.
     */
    @Override
    protected Boolean doInBackground(String... params) {

        boolean calledByNetworkModeChange = false;
        if (params != null && params.length > 0) {
            String paramCommand = params[0];
            if (paramCommand != null && paramCommand.equals("network_change")) {
                calledByNetworkModeChange = true;
            }
        }

        return doInBackgroundInternal(calledByNetworkModeChange, params);
    }

    /**
     * Performs the whole fetch: the retry loop, the fallback error alarms, parsing and decryption,
     * persistence and filtering, feedback, notifications and the popup. Every return is true
     * except the one for missing e-mail or auth id, so false signals only corrupt credentials.
     */
    private Boolean doInBackgroundInternal(boolean calledByNetworkModeChange, String... params) {

        // Stays empty for network-change calls; it is used afterwards only to look the alarm up in
        // the database when all attempts fail.
        String alarmId = "";
        if (!calledByNetworkModeChange && params.length > 0) {
            alarmId = params[0];
        }

        String threadID = getThreadIDLogString();

        if (isCancelled()) {
            MyLogger.i(TAG, threadID + " Stopping doInBackground because already cancelled");
            return true;
        }

        MyLogger.v(TAG, threadID + "doInBackground called");

        // Sleeps about two seconds so that a task started just before can fetch first; the server
        // list is then likely empty for this task.
        if (postpone) {
            handlePostpone(threadID);
        }

        // if alarm was already popped up, do not show it twice
        if (!calledByNetworkModeChange && params.length > 0) {
            // The parse loop below fills this cache with each alarm's dbId, so a second push for
            // the same id stops here and counts as a success.
            if (ApagerApp.getAlarmIDFromCache(params[0])) {
                MyLogger.i(TAG, String.format("%s alarm with id '%s' already handled, " +
                        "no need to continue", threadID, params[0]));
                cancel(true);
                successful = true;
                return true;
            }
        }

        // Time of the last server reply. It stays 0 if no attempt reached the response code, and
        // it is stamped on every alarm, including the error alarms.
        long msgReceivedFromServer = 0;

        // Filled from response headers. They stay empty when the headers are absent, and the later
        // parseInt calls handle that through NumberFormatException.
        String noOfDeletedAlarms = "";
        String noOfUnreadAlarms = "";

        do {
            // Checked on each pass because paths below call cancel(true), and a cancel from
            // outside should also stop further attempts.
            if (isCancelled()) {
                MyLogger.i(TAG, threadID + " Stopping doInBackground because already cancelled");
                return true;
            }

            BufferedReader in = null;

            boolean error;

            try {
                error = false;
                int responseCode;
                // Device id stored at registration. If it is empty, the request is still sent with
                // an empty deviceId, and only a warning is logged.
                String appEngineUrl = prefs.getString("gae_db_device_id", "");

                // Warnung, wenn Authentifizierungs-Modus aktiviert ist
                if (!email.equals("") && !authId.equals("")) {
                    if (appEngineUrl.equals("")) {
                        MyLogger.w(TAG, "using auth id mode --- NO CACHING ---");
                    }
                } else {
                    // Darf nicht passieren
                    MyLogger.e(TAG, "email or authId empty. prefs corrupted?");
                    // Returning here skips the fallback error alarm entirely, so a missing
                    // credential never produces an alert.
                    return false;
                }

                String appEngineBaseUrl = ApagerApp.getAppEngineBaseURI(context);

                // Only the e-mail is URL-encoded; the auth id and device id go into the query
                // exactly as stored.
                String pushURLString = String.format(appEngineBaseUrl + "/pushAlarm?" +
                        "email=%s&authentificationId=%s" +
                        "&deviceType=ANDROID" +
                        "&deviceId=%s" +
                        "&keepInDb=true" , URLEncoder.encode(email, "UTF-8"), authId, appEngineUrl);

                URL url = new URL(pushURLString);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                {
                    // Sent with every attempt. The app version is a fixed number in the code; the
                    // OS version is the device's API level.
                    con.setRequestProperty(REQUEST_HEADER_APP_VERSION,
                            String.valueOf(429));
                    con.setRequestProperty(REQUEST_HEADER_OS_VERSION,
                            String.valueOf(Build.VERSION.SDK_INT));
                }

                // Each attempt can block up to 25 s while connecting and 25 s per read, plus a 3 s
                // pause after a failure, so six failing attempts can take minutes.
                con.setConnectTimeout(25000);
                con.setReadTimeout(25000);

                {
                    // getHeaderFields sends the request and reads the response headers, so this
                    // block already performs the network round trip; getResponseCode below reuses
                    // that same response.
                    HeaderValueExtractor headerValueExtractor = new HeaderValueExtractor(con.getHeaderFields());
                    try {
                        noOfDeletedAlarms = headerValueExtractor.getValue("numberOfDeletedAlarms");
                        noOfUnreadAlarms = headerValueExtractor.getValue("numberOfUnreadAlarms");
                        String newURL = headerValueExtractor.getValue("use-new-url");
                        BackendMigrationHelper.INSTANCE.checkAndSetNewUrl(context, newURL);
                    } catch (NullPointerException npe) {
                        MyLogger.i(TAG, "New request headers don't exist yet, ignore error");
                    }
                }

                MyLogger.d(TAG, "ResponseHeaders: " + con.getHeaderFields().toString());
                responseCode = con.getResponseCode();

                msgReceivedFromServer = System.currentTimeMillis();

                // show a user-friendly message about the registration error
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // This exception has its own catch below, which leaves the loop instead of
                    // retrying.
                    throw new DeviceImproperlyRegisteredException();
                }

                // standard case
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    MyLogger.d(TAG, threadID + "Response Code 200 (OK)");
                } else {
                    MyLogger.e(TAG, "Server returned unexpected response Code: " + responseCode);
                    // Any other status becomes an exception, so the generic catch marks the
                    // attempt as failed and the loop retries.
                    throw new IllegalStateException("Invalid return code: " + responseCode);
                }

                in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                StringBuilder responseBuilder = new StringBuilder();
                String inputLine;

                // Lines are joined without separators, which is harmless for a JSON body.
                while ((inputLine = in.readLine()) != null) {
                    responseBuilder.append(inputLine);
                }
                response = responseBuilder.toString();
                MyLogger.d(TAG, threadID + "Response message from server: " + response);

                // "[]" means nothing is pending. Any other body, even malformed JSON, ends the
                // loop here and is parsed after it.
                if (!response.equals("[]")) {
                    successful = true;
                    simulateError();
                } else {
                    //** Check if we received an alarm for expired alarms.
                    // If that is the case, we don't have any further work to do.
                    MyLogger.e(TAG, "Empty alarm list retrieved! Concurrent alarms are being handled: " + postpone);
                    try {
                        // Example: headers numberOfDeletedAlarms "3" and numberOfUnreadAlarms "3"
                        // mean all unread alarms expired, so an empty list is expected; the task
                        // shows the expired notice and stops. Absent headers give "", which makes
                        // parseInt throw, and control falls through to the checks below.
                        if (noOfDeletedAlarms.equals(noOfUnreadAlarms) && Integer.parseInt(noOfDeletedAlarms) > 0) {
                            MyLogger.i(TAG, threadID + "We received an alarm for expired alarms, we don't have to do anything");
                            cancel(true);
                            NotificationHelper.getInstance().showDeletedNotification(
                                    context.getString(R.string.received_expired_alarm_notification_message),
                                    context.getString(R.string.received_expired_alarm_notification_title),
                                    "ID_CHANNEL_DELETED_ALARMS");
                            successful = true;
                            return true;
                        }
                    } catch (NumberFormatException nfe) {
                        MyLogger.d(TAG, "new parameters don't exist, ignore exception");
                    }
                    // retries > 1 means the third or later attempt. A postponed task that still
                    // sees an empty list by then assumes the earlier task took the alarms; on
                    // earlier attempts the empty list is thrown as an error and retried.
                    if (postpone && retries > 1) {
                        MyLogger.i(TAG, threadID + "Concurrent Alarms. Other Thread probably downloaded all " +
                                "messages. Returning now!");
                        cancel(true);
                        successful = true;
                        return true;
                    } else if (calledByNetworkModeChange) {
                        MyLogger.i(TAG, "called by network mode change. no need to raise an error");
                        cancel(true);
                        successful = true;
                        AlarmAlertWakeLock.releaseCpuLock();
                        return successful;
                    } else {
                        // triggers another attempt
                        throw new IllegalStateException("Empty alarm list retrieved. Possible caching issue");
                    }
                }
            } catch(DeviceImproperlyRegisteredException e) {
                isRegistrationError = true;
                break;
            } catch (Exception e) {
                error = true;
                successful = false;
                MyLogger.e(TAG, threadID + "Could not get message from server. Retry: " + retries + "/5", e);
            } finally {
                // Closes the reader on every exit path, including the returns inside the try.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }

            // A fixed 3 s pause separates failed attempts.
            if (error) {
                try {
                    int time = 3000;
                    MyLogger.i(TAG, threadID + "waiting time for next attempt: [s] " + time / 1000);
                    Thread.sleep(time);
                    // For network-change calls, retries equal to 5 means the sixth and last
                    // attempt has just failed, so the task gives up quietly without creating the
                    // error alarm.
                    if (calledByNetworkModeChange) {
                        // Wenn bei einem Netzwerkwechsel auch nach allen Versuchen keine Verbindung
                        // zum Server hergestellt werden konnte, besteht vermutlich keine
                        // Netzwerkverbindung mehr.
                        if (retries == 5) {
                            MyLogger.i(TAG, "Called by network change, but could not connect to server. Possibly lost the network connection. Stopping now");
                            AlarmAlertWakeLock.releaseCpuLock();
                            return true;
                        }
                    }
                } catch (InterruptedException e) {
                    MyLogger.e(TAG, e.getMessage());
                }
            }
        } while ((retries++ < MAX_RETRIES) && !successful);

        // Exactly one of the three branches below fills this list, and the rest of the method
        // processes it the same way whichever branch produced it.
        List<AlarmData> listOfAlarmData = null;

        //** Do not continue if server retrieval for alarm fails

        if ((retries >= 5) && (!successful)) {
            //** Double-Check if Alarm ID was persisted in Database. If so, we do NOT raise an error
            boolean really_error = doubleCheckIfRealError(alarmId);
            // doubleCheckIfRealError returns false when the push's alarm id is already stored, for
            // example by an earlier task, so no error alarm is raised.
            if (!really_error) {
                MyLogger.i(TAG, String.format("(OK) Alarm retrieval not successful after '%s' " +
                        "attempts but alarm ID was found in DB. No error.", retries));
                AlarmAlertWakeLock.releaseCpuLock();
                return true;
            }
            MyLogger.e(TAG, String.format("Alarm retrieval not successful after '%s' " +
                    "attempts. Db check did not find alarm with Id '%s'", retries, alarmId));
            //** Set "Error" Alarm in case of server retrieval fails after all attempts
            listOfAlarmData = new ArrayList<>();
            // The synthetic error alarm gets the placeholder dbId "not_set". Its error indicator
            // lets it pass the license check, so it reaches the popup.
            AlarmData alarm = new AlarmData();
            alarm.setGroup(context.getString(R.string.error));
            alarm.setMsg(context.getString(R.string.alarm_with_error_description_text));
            alarm.setTime(System.currentTimeMillis());
            alarm.setTimeReceived(msgReceivedFromServer);
            alarm.setErrorIndicator(true);
            alarm.setDbId("not_set");
            alarm.setIsInfoAlarm(triggeredFromInfoAlarmPush);
            listOfAlarmData.add(alarm);
        } else if (isRegistrationError) {
            MyLogger.e(TAG, "Alarm retrieval not successful because registration is broken (403)");
            //** I am adding the alarm here in case of registration failure.
            listOfAlarmData = new ArrayList<>();
            AlarmData alarm = new AlarmData();
            alarm.setGroup(context.getString(R.string.error));
            alarm.setMsg(context.getString(R.string.alarm_with_error_description_registration_failure_text));
            alarm.setTime(System.currentTimeMillis());
            alarm.setTimeReceived(msgReceivedFromServer);
            alarm.setErrorIndicator(true);
            listOfAlarmData.add(alarm);
        } else {
            //** Try to notify user about deleted alarms in case the response was a valid JSON
            {
                MyLogger.d(TAG, "Number of unread alarms: " + noOfUnreadAlarms
                        + ", number of deleted: " + noOfDeletedAlarms);

                try {
                    // Example: a header value of "1" selects the singular text and "4" the plural
                    // one, and the count is then substituted into the chosen string by
                    // String.format. Blank values show nothing; non-numeric values are caught
                    // below and also show nothing.
                    if (StringUtils.isNotBlank(noOfDeletedAlarms)
                            && Integer.parseInt(noOfDeletedAlarms) > 0) {

                        String notificationMsg;
                        if (Integer.parseInt(noOfDeletedAlarms) == 1) {
                            notificationMsg =
                                    context.getString(R.string.received_single_expired_alarm_notification_message);
                        } else {
                            notificationMsg =
                                    context.getString(R.string.received_multiple_expired_alarm_notification_message);
                        }

                        notificationMsg = String.format(notificationMsg, noOfDeletedAlarms);

                        NotificationHelper.getInstance().showDeletedNotification(
                                notificationMsg,
                                context.getString(R.string.received_expired_alarm_notification_title),
                                "ID_CHANNEL_DELETED_ALARMS");
                    }
                } catch (NumberFormatException nfe) {
                    MyLogger.i(TAG, "Parameter \"numberOfDeletedAlarms\" doesn't exist yet, ignore error");
                }

            }

            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // AlarmData objects rather than maps.
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<AlarmData>>() {
            }.getType();
            listOfAlarmData = gson.fromJson(response, listType);
            // Gson returns null for an empty body. An empty list then passes through the storage
            // steps without effect.
            if (listOfAlarmData == null) {
                MyLogger.e(TAG, "listOfAlarmData was null. Should never happen!");
                listOfAlarmData = new ArrayList<>();
            }

            if (!listOfAlarmData.isEmpty()) {
                MyLogger.i(TAG, String.format("%s Retrieved %s alarm(s)", threadID, listOfAlarmData.size()));
                // Sorts by AlarmData's natural order first. Collections.sort is stable, so the
                // second sort moves info alarms behind regular ones while keeping that order
                // within each group; for example, [I1, R1, I2, R2] becomes [R1, R2, I1, I2].
                Collections.sort(listOfAlarmData);
                // Sort info alarms behind regular alarms
                Collections.sort(listOfAlarmData, (o1, o2) -> {
                    if(!o1.getIsInfoAlarm() && o2.getIsInfoAlarm()){
                        return -1;
                    }
                    if(o1.getIsInfoAlarm() && !o2.getIsInfoAlarm()){
                        return 1;
                    }
                    return 0;
                });
                // Deletion requests for every retrieved dbId start before decryption and
                // filtering, so alarms later dropped as blocked, unlicensed or duplicate are
                // deleted as well.
                deleteSuccessfullyRetrievedAlarmsFromServer(listOfAlarmData);

                //** Iterate over alarms and handle each one.
                for (AlarmData alarm : listOfAlarmData) {
                    // Group names arrive URL-encoded and are decoded here because the group filter
                    // and the license check compare them later.
                    alarm.setGroup(SafeURLDecoder.decode(alarm.getGroup()));
                    alarm.setTimeReceived(msgReceivedFromServer);
                    // Registers the id so that a later push with the same id is stopped by the
                    // cache check at the top.
                    ApagerApp.updateAlarmIDinCache(alarm.getDbId());
                    // handleDecryption replaces msg and fills the data map of encrypted alarms;
                    // plain alarms only get their text decoded.
                    if (alarm.isEnc()) {
                        handleDecryption(gson, alarm);
                    } else {
                        // Alarm is not encrypted
                        alarm.setMsg(SafeURLDecoder.decode(alarm.getMsg()));
                    }

                    // Must run after decryption and after timeReceived is set, because the
                    // late-alarm rule compares timeReceived with the alarm time.
                    checkIfImportanceMustBeReduced(alarm, prefs);
                    // For encrypted alarms the data map comes from handleDecryption, so this
                    // decoding has to follow it.
                    purifyHTMLEncodedMapValues(alarm);
                }
            }
        }

        //** Handle List of Alarm Data (persist alarms, handle auto feedback,
        // Show Popup, etc.
        AlarmProvider alarmProvider = AlarmProvider.getInstance(context);
        // Controls received/read feedback for alarms where automatic yes feedback does not apply.
        boolean showReceivedReadFeedback =
                prefs.getBoolean("pref_key_feedback", false);

        List<AlarmData> listOfAlarms = new ArrayList<>();
        List<AlarmData> listOfDuplicates = new ArrayList<>();
        // Stays true only if every alarm that will be shown is an info alarm. It decides whether
        // info notifications are marked as accompanying a regular alarm, and whether the popup is
        // skipped.
        boolean infoAlarmOnly = true;
        // The first regular alarm in sorted order. It is set exactly when infoAlarmOnly turns
        // false, so it is non-null whenever the popup code below runs.
        AlarmData firstAlarm = null;

        // ignore alarms that have been blocked by user-defined rules
        // (e.g. because group was deactivated)
        checkForBlockedAlarms(listOfAlarmData);

        //** Save alarms to database.
        // Alarms with valid license will be added to the list of alarms to be shown later.
        for (int i = 0; i < listOfAlarmData.size(); i++) {
            AlarmData alarm = listOfAlarmData.get(i);
            // insertEntry runs before the license and availability checks, so every alarm that
            // survived the group filter is stored even when it is skipped afterwards.
            long operationResult = alarmProvider.insertEntry(alarm);

            PaymentReminderEscalationHelper.checkEscalation(context, alarm);

            // Unlicensed alarms are skipped before the duplicate check, so they never reach
            // feedback, notifications or the popup.
            if (!checkValidLicense(alarm)) {
                MyLogger.d(TAG, String.format("We don't have a valid licence for Alarm '%s'",
                        StringUtils.left(alarm.getMsg(), 15)));
                continue;
            }


            // -2: alarm already exists in the database
            if (operationResult == -2L) {
                listOfDuplicates.add(alarm);
                continue;
            }
            // A backend availability decision of NO_ALARM keeps the stored alarm away from
            // feedback, notifications and the popup.
            if (ENotAvailabilityMode.NO_ALARM.equals(alarm.getDeterminedNotificationMode())) {
                MyLogger.i(TAG, "Alarm was previously blocked by backend. Do not " +
                        "show popup to the user");
                continue;
            }
            listOfAlarms.add(alarm);

            // try updating alarm if applicable.
            AlertUpdateService.INSTANCE.checkUpdate(alarm, context);

            // The info flag may have been set by checkIfImportanceMustBeReduced, so late or
            // downgraded alarms do not make the popup start.
            if (!alarm.getIsInfoAlarm()) {
                infoAlarmOnly = false;
                MyLogger.d(TAG,
                        String.format(Locale.US,
                                "Alarm with id '%d' is not an info alarm",
                                operationResult));
                if (firstAlarm == null) {
                    firstAlarm = alarm;
                }
            }
        }

        //** Handle automatic and manual notifications of received alarms.
        for (AlarmData alarm : listOfAlarms) {
            // Only alarms with a feedback id take part. Automatic yes takes precedence over
            // received/read reporting, and info alarms never send automatic yes.
            if (StringUtils.isNotBlank(alarm.getFeedbackID())) {
                if (EAlarmMode.isAutoFeedbackYesActive(prefs) && !alarm.getIsInfoAlarm()) {
                    // The broadcast carries the feedback id, the internal and OS ids and the yes
                    // action, flagged as automatic.
                    Intent feedbackIntent = new Intent(context,
                            FeedbackBroadcastReceiver.class);
                    feedbackIntent.putExtra("feedback_id", alarm.getFeedbackID());
                    feedbackIntent.putExtra("internal_alarm_id", alarm.getId());
                    feedbackIntent.putExtra("os_id", alarm.getOsId());
                    feedbackIntent.putExtra("is_auto_feedback", true);
                    feedbackIntent.setAction("apager.android.ACTION_USER_FEEDBACK_YES");
                    context.sendBroadcast(feedbackIntent);
                } else if (showReceivedReadFeedback) {
                    FeedbackHelperReceivedAndRead.setAlarmReceived(context,
                            alarm.getFeedbackID(), alarm.getOsId());
                }
            }

            // Info alarms get a notification instead of the popup; the second argument says
            // whether a regular alarm arrived in the same batch.
            if (alarm.getIsInfoAlarm()) {
                NotificationHelper.getInstance().showInfoAlertNotification(alarm,
                        !infoAlarmOnly);
            }
        }

        if (!listOfDuplicates.isEmpty()) {
            MyLogger.w(TAG, "Number of duplicates found: " + listOfDuplicates.size());
        }
        // Each early return below releases the CPU wake lock because no popup follows; the final
        // path returns without releasing it here.
        if (listOfAlarms.isEmpty()) {
            MyLogger.i(TAG, "All alarms were duplicates or backend-side blocked. " +
                    "Release wakelock now.");
            AlarmAlertWakeLock.releaseCpuLock();
            return true;
        }
        if(infoAlarmOnly){
            MyLogger.i(TAG, "All alarms were info alarms. Release wakelock now.");
            AlarmAlertWakeLock.releaseCpuLock();
            return true;
        }

        // In disable-alerts mode, alarms are still stored and feedback is still sent, but no popup
        // is started.
        if (EAlarmMode.isDisableAlertsModeActive(prefs)) {
            AlarmAlertWakeLock.releaseCpuLock();
            return true;
        }

        long lastAlarmTimestamp;
        // Read under the lock because other tasks write this static value from their onPreExecute.
        synchronized (lockObj) {
            lastAlarmTimestamp = timestampOfLastAlarm;
        }
        // The returned flag decides whether AlertPopupActivity is started, and the timestamp
        // passed is the start of the most recent fetch task. The alarm id is queued in both
        // branches.
        boolean isDialogShowing = AlertPopupActivity.getAndSetDialogShowing(lastAlarmTimestamp);
        if (!isDialogShowing) {
            MyLogger.v(TAG, "Starting new dialog");
            alarmQueue.add(firstAlarm.getId());

            // start the alert popup activity
            Intent startAlarmIntent = new Intent(context, AlertPopupActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP
            // together with CLEAR_TOP reuses an existing popup instance instead of stacking a new
            // one.
            startAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(startAlarmIntent);
        } else {
            MyLogger.v(TAG, "Not starting new dialog");
            alarmQueue.add(firstAlarm.getId());
        }
        return true;
    }

    /**
     * Fills msg and the data map of an encrypted alarm. Without asymmetric data it uses the
     * password-based decryptMessage; otherwise it uses the device key pair and reports the outcome
     * to analytics. The decrypted JSON object becomes the data map, and its URL-decoded "message"
     * entry, or else its "m" entry, becomes the text. If decryption yields null, the text becomes
     * an error hint and the alarm is flagged as an error.
     */
    private void handleDecryption(Gson gson, AlarmData alarm) {
        String message;
        boolean asymmetricDecryptionAttempted = false;

        if (alarm.getAsymmetricData() == null) {
            message = decryptMessage(alarm.getMsg());
        } else {
            MyLogger.d(TAG, "Asymmetric encrypted data found. Processing...");
            asymmetricDecryptionAttempted = true;
            String errorMsg = "Asymmetric Success";
            boolean success = false;

            message = null;
            try {
                // Each kind of failure gets its own analytics label; key store problems also mark
                // the device through setProblematicDevice.
                message = decryptMessage(context, alarm.getAsymmetricData());
                success = true;

            } catch (AlertEncryptedWithAnotherPublicKeyException e) {
                MyLogger.w(TAG, "Unable to decrypt asymmetric encrypted message. It was encrypted with another public key");
                errorMsg = "Encrypted with another Public Key";
            } catch (NoKeyPairAvailableException e) {
                MyLogger.e(TAG, "Could not load key from keystore", e);
                CrashlyticsWrapper.logException(e);
                setProblematicDevice(e);
                errorMsg = "KeyPair not accessible";
            } catch (Exception e) {
                MyLogger.e(TAG, "Unable to decrypt asymmetric encrypted message", e);
                CrashlyticsWrapper.logException(e);
                setProblematicDevice(e);
                errorMsg = "Asymmetric Decryption - FAIL";
            }
            AnalyticsWrapper.logDecryptionAsymmetric(context, errorMsg, success);
        }

        if (message != null) {
            Type mapType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> mapFromGSON = gson.fromJson(message, mapType);
            alarm.setData(mapFromGSON);

            String decodedMessage;
            String alarmTextKey = "message";
            // Example: a decrypted map {"m": "..."} has no "message" key, so its "m" value becomes
            // the text; a map with neither key gives an empty text.
            if (!mapFromGSON.containsKey(alarmTextKey)) {
                alarmTextKey = "m";
                if (!mapFromGSON.containsKey(alarmTextKey)) {
                    decodedMessage = "";
                } else {
                    decodedMessage = mapFromGSON.get(alarmTextKey);
                }
            } else {
                decodedMessage = mapFromGSON.get(alarmTextKey);
            }

            decodedMessage = SafeURLDecoder.decode(decodedMessage);
            alarm.setMsg(decodedMessage);
        } else {
            // Different hints let the user tell a key problem apart from a missing or wrong
            // password.
            if (asymmetricDecryptionAttempted) {
                alarm.setMsg(context.getString(R.string.asymmetric_decryption_error));
            } else {
                // Possible custom / user informed message
                alarm.setMsg(context.getString(R.string.alarm_bad_or_no_password_user_hint));
            }
            alarm.setErrorIndicator(true);
        }
    }

    /**
     * Marks the Android key store as broken when no key pair is available or decryption failed
     * with an IllegalBlockSizeException as its cause. The flag is written only once, together with
     * clearing the public-key-transferred flag, and later decryptions pass it to KeystoreUtil.
     */
    private void setProblematicDevice(Exception exception) {
        if (exception != null) {
            Throwable cause = exception.getCause();

            if (exception instanceof NoKeyPairAvailableException
                    || (cause instanceof IllegalBlockSizeException)) {
                if (!prefs.getBoolean("pref_keystore_broken", false)) {
                    MyLogger.e(TAG, "Marked this device as having a broken Android KeyStore.");
                    AnalyticsWrapper.logCustom(context, "BrokenKeystore");
                    prefs.edit()
                            .putBoolean("pref_keystore_broken", true)
                            .apply();

                    prefs.edit()
                            .putBoolean("pref_key_public_key_successfully_transferred", false)
                            .apply();
                }
            }
        }
    }

    /**
     * Decrypts hybrid-encrypted alarm data: the device's private key unwraps a symmetric key,
     * which then decrypts the message. It throws NoKeyPairAvailableException when no key pair
     * exists. If unwrapping fails and the alert names a different public key, it throws
     * AlertEncryptedWithAnotherPublicKeyException; otherwise it rethrows the original error. A
     * BadPaddingException from the library's symmetric step gets one more try through the Bouncy
     * Castle provider.
     */
    private String decryptMessage(Context context, AsymmetricEncryptionDataResponse asymmetricEncryptionDataResponse) throws Exception {
        EncryptionController encryptionController = EncryptionController.getInstance();
        // Base64 with NO_WRAP is used in both directions, so encoded values contain no line
        // breaks.
        encryptionController.init(new IBase64EncoderDecoder() {
            @Override
            public String encode(byte[] data) {
                return Base64.encodeToString(data, Base64.NO_WRAP);
            }

            @Override
            public byte[] decode(String data) {

                return Base64.decode(data, Base64.NO_WRAP);
            }
        });

        final boolean brokenKeystore = prefs.getBoolean("pref_keystore_broken", false);
        KeystoreUtil keystoreUtil = new KeystoreUtil(context, brokenKeystore);
        if (!keystoreUtil.isKeyPairAvailable()) {
            throw new NoKeyPairAvailableException("Affected Android Version: " + Build.VERSION.SDK_INT);
        }

        String key;
        try {
            key = encryptionController.decryptAsymmetric(
                    keystoreUtil.getKeyPair().getPrivate(),
                    asymmetricEncryptionDataResponse.getAsymmetric().getEncryptedTextAndPassword().getEncryptedPassword());
        } catch (Exception e) {
            // The public key comparison ignores case; only a real mismatch turns the failure into
            // the other-key exception.
            if(!keystoreUtil.getKeyPairBase64().getPublicKey().equalsIgnoreCase(asymmetricEncryptionDataResponse.getAsymmetric().getEncryptedTextAndPassword().getPublicKey())){
                throw new AlertEncryptedWithAnotherPublicKeyException("Affected Android Version: " + Build.VERSION.SDK_INT, e);
            }
            throw e;
        }

        String message;
        try {
            message = encryptionController.decryptSymmetric(asymmetricEncryptionDataResponse.getSymmetric(), key, true);
        }catch(BadPaddingException bpe){
            message = decryptSymmetricSpongyCastle(asymmetricEncryptionDataResponse.getSymmetric(), key);
        }

        return message;
    }

    /**
     * Decrypts AES in CBC mode with PKCS5 padding through an explicit Bouncy Castle provider
     * instance. Key, IV and ciphertext all arrive as Base64, and the plaintext is read as UTF-8.
     * The privateKey argument receives the symmetric key returned by decryptAsymmetric.
     */
    private String decryptSymmetricSpongyCastle(SymmetricEncryptionResult symmetricEncryptionResult, String privateKey) throws Exception {

        MyLogger.i(TAG, "Decode AES with spongy castle");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", new BouncyCastleProvider());

        MyLogger.i(TAG, "Crypto Provider Name: " + cipher.getProvider().getName());

        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(Base64.decode(privateKey, Base64.NO_WRAP), "AES"),
                new IvParameterSpec(Base64.decode(symmetricEncryptionResult.getIv(), Base64.NO_WRAP)));

        byte[] message = cipher.doFinal(Base64.decode(symmetricEncryptionResult.getEncryptedMessage(), Base64.NO_WRAP));

        return new String(message, "UTF-8");
    }

    /**
     * Returns true for alarms approved by the backend, or when the user has allowed alarms without
     * a license. Otherwise FE2 alarms, test-group alarms and error-indicator alarms pass. Any
     * other alarm returns false and records in preferences that alarms were blocked for a missing
     * license.
     */
    private boolean checkValidLicense(AlarmData alarm) {
        if (alarm.isLicenseApproved()) {
            MyLogger.d(TAG, "License validated with new mechanism");
            return true;
        } else {
            final boolean licInvalidMayProceed = prefs.getBoolean(
                    "sensitive_lic_may_proceed", false);
            //** If the local user has allowed to receive alerts with invalid licence, we will
            // always proceed this method.
            if (!licInvalidMayProceed) {
                if (alarm.isFE2Alarm()) {
                    // FE2 Alarms always proceed.
                    MyLogger.d(TAG, "Alarm is an FE2 alarm. proceeding.");
                } else if (alarm.getGroup().equals("aPager Test")) {
                    // User may always receive the test alarm.
                    final Resources localizedResources = LocaleChanger.setLocale(context,
                            LocaleChanger.getLanguage(context)).getResources();
                    if (alarm.getMsg().contains(localizedResources.getString(R.string.test_message))) {
                        MyLogger.i(TAG, "Demo Alarm - Proceed always");
                    }
                } else if (alarm.isErrorIndicator()) {
                    // User may always receive the error indicator popup
                    MyLogger.i(TAG, "Error indicator alarm - Proceed always");
                } else {
                    //** We must not show any alarm that is not one of the types above
                    MyLogger.i(TAG, "May not show alarm, license invalid");
                    prefs.edit().putBoolean("pref_alarms_blocked_due_to_missing_license", true).apply();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Marks an alarm as info in two cases. Either the backend set its notification mode to
     * TO_INFO, which overrides user settings, or the user enabled the late-alarm rule and the
     * alarm arrived at least the configured number of minutes after its time. The threshold
     * preference is a string defaulting to 15, and an unparsable value keeps 15.
     */
    private void checkIfImportanceMustBeReduced(AlarmData alarm, SharedPreferences prefs) {
        MyLogger.d(TAG, "checkIfImportanceMustBeReduced()");

        // Check if backend has demanded to reduce the priority to Informative
        // Ignore any user feature enabled/disabled
        ENotAvailabilityMode alarmDeterminedNotificationMode = alarm.getDeterminedNotificationMode();
        if (alarmDeterminedNotificationMode != null && ENotAvailabilityMode.TO_INFO.equals(alarmDeterminedNotificationMode)) {
            // backend has demanded to reduce importance of this alarm to informative only
            MyLogger.i(TAG, "Reduce to info alert is necessary as determined by GAE backend");
            alarm.setIsInfoAlarm(true);
            return;
        }


        boolean isChange_late_alarm_to_info_enabled = prefs.getBoolean("pref_key_change_late_alarms_to_info", false);
        if (isChange_late_alarm_to_info_enabled) {
            MyLogger.i(TAG, "Feature 'Change late alerts to info level' is 'active'");
            String input = "";
            int minimum_delay = 15;
            input = prefs.getString("pref_key_change_late_alarms_to_info_minimum_delay", "15");

            try {
                minimum_delay = Integer.parseInt(input);
                MyLogger.d(TAG, String.format(Locale.US, "Parsed minimum delay value " +
                        "'%d' from string '%s' successfully", minimum_delay, input));

            } catch (NumberFormatException nfe) {
                MyLogger.e(TAG, "NumberFormatException while trying to parse: " + input);
            }
            long due_time_diff_in_minutes;
            {
                long alarmReceived = alarm.getTimeReceived();
                long alarmDue = alarm.getTime();
                // Example: time 12:00:00 and received 12:15:59 give 959 000 ms, which integer
                // division turns into 15 minutes, so the default threshold is reached; 12:14:59
                // gives 14 and is left alone. An alarm received before its time gives a negative
                // value and stays below any non-negative threshold.
                due_time_diff_in_minutes = (alarmReceived - alarmDue) / (60 * 1000);
            }
            if (due_time_diff_in_minutes >= minimum_delay) {
                MyLogger.i(TAG, String.format(Locale.US, "Reduced importance of alert " +
                                "with ID '%s' to info because it is '%d' minutes late. Threshold '%d'",
                        alarm.getDbId(), due_time_diff_in_minutes, minimum_delay));
                alarm.setIsInfoAlarm(true);
            } else {
                MyLogger.d(TAG, String.format(Locale.US, "Did not change alert with ID '%s' to " +
                                "info as it was not late (sent %d minutes before)",
                        alarm.getDbId(), due_time_diff_in_minutes));
            }
        } else {
            MyLogger.d(TAG, "Feature 'Change late alerts to info level' is 'NOT active'");
        }
    }

    /**
     * Sleeps five times 400 ms, 2 s in total. An interrupt only cuts the current slice short, and
     * the remaining slices still run.
     */
    private void handlePostpone(String threadID) {
        MyLogger.i(TAG, threadID + "concurrent alarms, waiting 2 seconds");

        final int iterations = 5;
        for (int i = 0; i < iterations; ++i) {
            try {
                MyLogger.d(TAG, threadID + "sleep 400ms");
                Thread.sleep(1000 * 2 / iterations);
            } catch (InterruptedException e) {
                MyLogger.e(TAG, threadID + "interrupted exception", e);
            }
        }
    }

    // Hook for simulating retrieval errors; does nothing.
    private void simulateError() throws SocketTimeoutException {
    }

    /**
     * Returns true, meaning a real failure, when the push's alarm id is not found in the local
     * database.
     */
    private boolean doubleCheckIfRealError(String alarmId) {
        AlarmProvider alarmProvider = AlarmProvider.getInstance(context);
        boolean appearsInDB = alarmProvider.checkIfAlarmIdExistsInDb(alarmId);
        return !appearsInDB;
    }

    /**
     * Starts one deletion request per alarm through DeleteRetrievedAlarmsService, using the same
     * e-mail and auth id as the fetch.
     */
    private void deleteSuccessfullyRetrievedAlarmsFromServer(
            List<AlarmData> listOfAlarmData) {
        for (AlarmData alarmData : listOfAlarmData) {
            DeleteRetrievedAlarmsService.startActionDeleteAlarm(context,
                    alarmData.getDbId(), email, authId);
        }
    }

    /**
     * Removes alarms whose group is switched off in the filter settings and records each one in
     * BlockedMessagesProvider. Matches are collected first and removed after the loop, because
     * removing during a for-each loop would throw ConcurrentModificationException. A null list is
     * left untouched.
     */
    private void checkForBlockedAlarms(List<AlarmData> listOfAlarmData) {
        if (listOfAlarmData != null) {
            List<AlarmData> alarmsToRemove = new ArrayList<>();

            for (AlarmData alarm : listOfAlarmData) {
                MyLogger.d(TAG, "count alarms in list of alarm data BEFORE check for " +
                        "blocking: " + listOfAlarmData.size());
                if (!checkGroupOnSetting(alarm)) {
                    MyLogger.i(TAG, String.format("*** Gruppe '%s' ist deaktiviert ***", alarm.getGroup()));
                    BlockedMessagesProvider.insertEntry(alarm, 0);
                    alarmsToRemove.add(alarm);
                }
            }

            listOfAlarmData.removeAll(alarmsToRemove);

            MyLogger.d(TAG, "count alarms in list of alarm data AFTER check for " +
                    "blocking: " + listOfAlarmData.size());
        }
    }

    /***
     * URL-decodes all non-blank values of the alarm's key-value map,
     * except for the values of the ignored keys.
     *
     * @param alarm alarm whose data map is decoded in place
     */
    private void purifyHTMLEncodedMapValues(AlarmData alarm) {
        // Only the values of existing keys are replaced, so writing while iterating the key set
        // adds or removes no entries.
        List<String> valuesToIgnoreForHTMLDecoding = Arrays.asList("liveImages", "staticImages", "mqttImages", "dbId_shared_secret");

        for (String key: alarm.getData().keySet()) {
            if (valuesToIgnoreForHTMLDecoding.contains(key) ||
                    StringUtils.isBlank(alarm.getData().get(key))) {
                MyLogger.v(TAG, "'" + key + "' is blacklisted. Will not URL decode it");
                continue;
            }

            alarm.getData().put(key, SafeURLDecoder.decode(alarm.getData().get(key)));
        }

    }

    /**
     * Looks up a type-0 filter row whose pattern equals the alarm's escaped group name and reads
     * column 5 as the enabled flag. Without a matching row the group counts as enabled, so only a
     * stored value other than 1 blocks the alarm.
     */
    private boolean checkGroupOnSetting(AlarmData alarm) {
        try {
            ContentResolver cr = context.getContentResolver();
            String whereClause = "pattern = '" + alarm.getGroupSQLEscaped() + "' AND type = 0";
            Cursor cur = cr.query(FilterProvider.CONTENT_URI, null, whereClause, null, null);

            int group_enabled = 1;
            if (cur.moveToFirst()) {
                group_enabled = cur.getInt(5);
            }

            cur.close();
            return (group_enabled == 1);
        } catch (Exception e) {
            MyLogger.e(TAG, "Fehler beim Abruf des Gruppenzustands (AN / AUS)", e);

            return true; //fail open
        }
    }

    /**
     * Password-based decryption for alarms without asymmetric data. The password comes from the
     * "additional" preferences file. It returns null when no password is set, when decryption
     * throws, or when the result does not start with "{" and end with "}"; handleDecryption turns
     * null into the password hint. Every outcome except a missing password is reported to
     * analytics.
     */
    private String decryptMessage(String message) {
        String response;
        SharedPreferences prefs = context.getSharedPreferences("additional", 0);
        String password = prefs.getString("pw", "");
        if (password.equals("")) {
            MyLogger.w(TAG, "no password set");
            return null;
        }
        try {
            response = EncryptionHelper.decrypt(message, password);
        } catch (Exception e) {
            MyLogger.e(TAG, "error decrypting response", e);
            AnalyticsWrapper.logDecryptionSymmetric(context, "Symmetric Decryption - FAIL", false);
            return null;
        }

        if (response.startsWith("{") && response.endsWith("}")) {
            MyLogger.i(TAG, "decryption successful");
            AnalyticsWrapper.logDecryptionSymmetric(context, "Symmetric Success", true);
        } else {
            MyLogger.e(TAG, "decryption failed");
            AnalyticsWrapper.logDecryptionSymmetric(context, "Symmetric Decryption - FAIL", false);
            return null;
        }
        return response;
    }

    /**
     * Not called when the task was cancelled, and several successful paths call cancel(true); in
     * those cases onCancelled(Boolean) informs the listener instead.
     */
    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        MyLogger.v(TAG, "Nachricht erfolgreich abgerufen: " + successful);
        informStatusListener(result);
    }

    /**
     * Called from both completion callbacks, so the listener gets the result whether or not the
     * task cancelled itself.
     */
    private void informStatusListener(Boolean result) {
        if (manualRetryStatusListener != null) {
            try {
                manualRetryStatusListener.onRetryFinished(result, "");
            } catch (Exception e) {
                // errors of the listener are ignored
            }
        }
    }

    /**
     * AsyncTask's default onCancelled(Boolean) calls this method, so the super call in the
     * overload below also produces this log line.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        MyLogger.i(TAG, "doInBackground cancelled");
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        MyLogger.i(TAG, String.format("doInBackground cancelled. Result: %s", result));
        informStatusListener(result);
    }

    /**
     * The thread id prefixes log lines so that the output of concurrently running tasks can be
     * told apart.
     */
    private String getThreadIDLogString() {
        return String.format("Thread [%s] ", String.valueOf(Thread.currentThread().getId()));
    }
}
