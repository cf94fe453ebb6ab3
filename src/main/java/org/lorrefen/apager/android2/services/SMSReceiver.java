/*
 * Turns broadcast SMS messages whose body starts with "apgr{" into stored alarms and, when
 * allowed, an alert popup. onReceive checks the action and the extras, takes a CPU wake lock and
 * hands off to processMessage. processMessage checks the sender, parses the JSON payload, checks a
 * hash-derived code for one special sender name, stores the entry, then queues its id and may
 * start the popup activity. On the paths that neither queue nor show an alarm, processMessage
 * releases the wake lock; once an id is queued, the lock stays held.
 */
package org.lorrefen.apager.android2.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.helper.SafeURLDecoder;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.model.AlarmDataLightSMS;
import org.lorrefen.apager.android2.model.EAlarmMode;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.ui.AlertPopupActivity;
import org.lorrefen.apager.android2.util.AlarmAlertWakeLock;

public class SMSReceiver extends BroadcastReceiver {

    private final String TAG = SMSReceiver.class.getName();

    /**
     * Reassigned from ApagerApp.getAlarmQueue() on each processed message, so it points at the
     * application-wide queue rather than at state owned by this receiver.
     */
    private Queue<Long> alarmQueue;

    /**
     * Only broadcasts with exactly this action are handled; any other action is ignored without
     * logging.
     */
    public static final String ACTION_PROCESS_SMS = "org.lorrefen.apager.android2.processSMS";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (ACTION_PROCESS_SMS.equals(intent.getAction())) {

            MyLogger.i(TAG, "SMS received");

            String body = intent.getStringExtra("body");
            String sender = intent.getStringExtra("sender");

            // isNoneBlank rejects a null, empty or whitespace-only value for either extra, so both
            // body and sender are non-blank from here on.
            if (StringUtils.isNoneBlank(body, sender)) {
                if (body.startsWith("apgr{")) {
                    MyLogger.i(TAG, "Found keyword. Will process SMS now.");
                    // The lock is taken before processing so the CPU stays awake; processMessage
                    // must release it on every path that does not end in a queued alarm.
                    AlarmAlertWakeLock.acquireCpuWakeLock(context);
                    processMessage(context, body, sender);
                    MyLogger.v(TAG, "Received SMS body: " + body);
                } else {
                    MyLogger.i(TAG, "Keyword not found. This is not an SMS for aPager PRO!");
                }
            } else {
                MyLogger.e(TAG, "Either body or sender were unexpectedly null");
            }
        }
    }

    /**
     * Two flags drive the outcome: allowSender is stored with the entry, while
     * disableBecauseWrongSender only suppresses the popup.
     */
    private void processMessage(Context context, String body, String sender) {

        boolean allowSender;
        boolean disableBecauseWrongSender;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Set<String> allowedSMSSenders = prefs.getStringSet("pref_key_allowed_sms_senders", null);
        // With no allow-list, allowSender is false but disableBecauseWrongSender is also false, so
        // the alarm is stored as not from an allowed sender and still pops up.
        if ((allowedSMSSenders == null) || (allowedSMSSenders.size() <= 0)) {
            MyLogger.w(TAG, "No valid senders configured, allowing all");
            allowSender = false;
            disableBecauseWrongSender = false;
        } else {
            MyLogger.d(TAG, "Allowed senders: " + allowedSMSSenders);
            allowSender = checkValidSender(sender, allowedSMSSenders);
            MyLogger.i(TAG, "Sender is a valid sender: " + allowSender);
            disableBecauseWrongSender = !allowSender;
        }

        alarmQueue = ApagerApp.getAlarmQueue();

        // Strips the first "apgr" so the JSON starts at the brace, e.g. "apgr{...}" becomes
        // "{...}"; the pattern has no regex metacharacters.
        String payload = body.replaceFirst("apgr", "");
        AlarmDataLightSMS alarmDataLightSMS;
        try {
            alarmDataLightSMS = new Gson().fromJson(payload, AlarmDataLightSMS.class);
        } catch (JsonParseException e) {
            MyLogger.e(TAG, "Unable to parse SMS payload");
            AlarmAlertWakeLock.releaseCpuLock();
            return;
        }

        // For this sender name, compared case-insensitively, the allow-list result is overridden:
        // a matching security addition allows it, and a mismatch blocks the popup.
        if (sender.equalsIgnoreCase("alamos")) {

            String expectedSecurityAddition = calculateSecurityAddition(alarmDataLightSMS.getT());
            if (StringUtils.equals(alarmDataLightSMS.getSa(),
                    expectedSecurityAddition)) {
                allowSender = true;
            } else {
                MyLogger.e(TAG, "Security addition does not match. Alert must be blocked!!!");
                allowSender = false;
                disableBecauseWrongSender = true;
            }
        }

        MyLogger.d(TAG, "alarmDataLightSMS from JSON: " + alarmDataLightSMS);

        // A null parse result stores nothing and releases the wake lock.
        if (alarmDataLightSMS != null) {
            alarmDataLightSMS.setTimestampReceived(System.currentTimeMillis());

            // A decode failure is only logged; if decoding m throws, g is left undecoded and the
            // entry is still stored.
            try {
                alarmDataLightSMS.setM(SafeURLDecoder.decode(alarmDataLightSMS.getM()));
                alarmDataLightSMS.setG(SafeURLDecoder.decode(alarmDataLightSMS.getG()));
            } catch (Exception e) {
                MyLogger.e(TAG, "unable to URL decode " + alarmDataLightSMS.getM());
            }

            // The entry is stored before the mode and sender checks, so blocked alarms are still
            // recorded along with the sender and the allow decision.
            long uid = AlarmProvider.getInstance(context).insertEntry(AlarmData.fromAlarmDataLightSMS(alarmDataLightSMS, context, allowSender, sender));

            if ((!EAlarmMode.isDisableAlertsModeActive(prefs)) && (!disableBecauseWrongSender)) {

                // -1 and -2 mark entries that were not stored
                if ((uid != -1) && (uid != -2)) {

                    // Both branches queue the id; a new popup is started only when no dialog is
                    // reported as already showing.
                    if (AlertPopupActivity.getAndSetDialogShowing(null)) {
                        MyLogger.d(TAG, "Not starting new dialog");
                        alarmQueue.add(uid);
                    } else {
                        MyLogger.d(TAG, "Starting new dialog");
                        alarmQueue.add(uid);
                        Intent apShowDialog = new Intent(context, AlertPopupActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver
                        // context, which is not an activity.
                        apShowDialog.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        context.startActivity(apShowDialog);
                    }

                } else {
                    AlarmAlertWakeLock.releaseCpuLock();
                }
            } else {
                AlarmAlertWakeLock.releaseCpuLock();
            }

        } else {
            AlarmAlertWakeLock.releaseCpuLock();
        }
    }

    /**
     * Hashes the timestamp written twice in decimal (t = 12 gives "1212") with SHA-256, then takes
     * the hex characters at indices 8, 2 and 6, in that order, uppercased, to form a
     * three-character code; any exception yields an empty string.
     */
    private String calculateSecurityAddition(long t) {
        String hex = "";
        String context = "" + t + t;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(context.getBytes("UTF-8"));
            byte[] hash = digest.digest();
            // Zero-padding to 64 digits keeps a hash with leading zero bytes at full length, so
            // the fixed indices always pick the same positions.
            hex = String.format("%064x", new BigInteger(1, hash));

            MyLogger.v(TAG, "calculated hex: " + hex);

            char second = hex.substring(8, 9).charAt(0);
            char third = hex.substring(2, 3).charAt(0);
            char fourth = hex.substring(6, 7).charAt(0);
            String toReturn = "" + second + third + fourth;
            toReturn = toReturn.toUpperCase();
            MyLogger.d(TAG, "Calculated SA: " + toReturn);
            return toReturn;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Normalizes the number to a 00-prefixed international form before the set lookup: "+49171..."
     * becomes "0049171..." and "0171..." becomes "0049171..."; numbers already starting with "00",
     * or with neither 0 nor +, stay unchanged. The special sender name returns true without
     * consulting the list.
     */
    private boolean checkValidSender(String sender, Set<String> allowedSMSSenders) {
        if (StringUtils.isBlank(sender)) {
            return false;
        } else {
            if(sender.equalsIgnoreCase("ALAMOS")) {
                return true;
            } else {
                if (sender.startsWith("+")) {
                    // replace swaps every plus sign, not only the leading one.
                    sender = sender.replace("+", "00");
                } else if (!sender.startsWith("00")) {
                    if (sender.startsWith("0")) {
                        sender = sender.replaceFirst("0", "0049");
                    }
                }
            }
        }
        MyLogger.d(TAG, "Sender after correction: " + sender);
        return allowedSMSSenders.contains(sender);
    }
}
