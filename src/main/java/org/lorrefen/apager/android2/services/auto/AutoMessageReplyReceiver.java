package org.lorrefen.apager.android2.services.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.google.android.gms.maps.model.LatLng;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.services.helper.SendFeedbackAsyncTask;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils;

/**
 * Android Auto receiver that listens to reply events on broadcasted "Android Auto"-notifications.
 * Reacts on the voice commands for "yes", "no" and "navigation"; any other reply is sent as free text feedback.
 */
public class AutoMessageReplyReceiver extends BroadcastReceiver {
    private static final String TAG = AutoMessageReplyReceiver.class.getName();
    public final static String ID = "AutoMessageReplyReceiver.alarmID";

    private static String[] VOICE_COMMANDS_YES;
    private static String[] VOICE_COMMANDS_NO;
    private static String[] VOICE_COMMANDS_NAVIGATION;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AutoMessagingService.REPLY_ACTION.equals(intent.getAction())) {
            // Rebuilt from resources on every reply so the commands follow the current locale.
            // getReplyType reads these arrays, so they must be set before it runs.
            VOICE_COMMANDS_YES = new String[]{context.getString(R.string.voice_command_yes)};
            VOICE_COMMANDS_NO = new String[]{context.getString(R.string.voice_command_no)};
            VOICE_COMMANDS_NAVIGATION = new String[]{context.getString(R.string.voice_command_navigate), "navigation"};
            // -1 is the "missing" default for both IDs. The conversation ID is only logged, while
            // a missing alarm ID stops handling below.
            int conversationId = intent.getIntExtra(AutoMessagingService.CONVERSATION_ID, -1);
            long alarmId = intent.getLongExtra(ID, -1);
            CharSequence reply = this.getMessageText(intent);
            // Stays empty when there is no voice text, so getReplyType never gets null. The
            // lower-cased text is also what goes out as free-text feedback.
            String sReply = "";
            if (reply != null) {
                sReply = reply.toString().toLowerCase();
            }
            MyLogger.d(TAG, "Got reply (" + sReply + ") for ConversationId " + conversationId);
            MyLogger.i(TAG, "AlarmId: " + alarmId);
            if (alarmId == -1) {
                MyLogger.e(TAG, "AlarmID is not available. Cannot do anything");
                return;
            }
            AlarmProvider repo = AlarmProvider.getInstance(context);
            AlarmData alarm = repo.getAlarmByInternalDbId(alarmId, false);
            if (alarm == null) {
                MyLogger.e(TAG, "AlarmData is not available. Cannot do anything");
                return;
            }
            // react on voice command
            EVoiceMessageReply voiceCommand = EVoiceMessageReply.getReplyType(sReply);
            // YES and NO show a success notification. NAVIGATION sends YES without one and then
            // opens maps. Any other reply goes out as FREE text with a notification.
            switch (voiceCommand) {
                case UNKNOWN:
                    sendFeedback(context, FeedbackUtils.EStatus.FREE, alarm, sReply);
                    break;
                case YES:
                    sendFeedback(context, FeedbackUtils.EStatus.YES, alarm, true);
                    break;
                case NO:
                    sendFeedback(context, FeedbackUtils.EStatus.NO, alarm, true);
                    break;
                case NAVIGATION:
                    sendFeedback(context, FeedbackUtils.EStatus.YES, alarm, false);
                    startNavigation(context, alarm);
                    break;
            }
        }
    }

    /**
     * Sends the given feedback status for the alarm in the background.
     *
     * @param context
     * @param status
     * @param alarm
     * @param displaySuccessNotification whether a notification is shown on success
     */
    private void sendFeedback(Context context, FeedbackUtils.EStatus status, AlarmData alarm, boolean displaySuccessNotification) {
        new SendFeedbackAsyncTask(context, alarm, status, displaySuccessNotification).execute();
    }

    private void sendFeedback(Context context, FeedbackUtils.EStatus status, AlarmData alarm, String text) {
        new SendFeedbackAsyncTask(context, alarm, status, text, true).execute();
    }

    /**
     * Start an android Intent (start navigation) to navigate to the alarm location.
     *
     * @param context
     * @param alarm
     */
    private void startNavigation(Context context, AlarmData alarm) {
        // Without geo data no navigation starts, but the YES feedback has already been sent.
        if (!alarm.hasGeo()) {
            return;
        }
        // we first try to use the lat/lon, falling back to the location-text
        String uri = null;
        if (alarm.hasCoordinates()) {
            LatLng geo = alarm.getGeo();
            // %s formats the doubles with Double.toString, so the decimal point does not depend on
            // locale. For example, 48.1 and 11.5 give "google.navigation:q=48.1,11.5".
            uri = String.format("google.navigation:q=%s,%s", geo.latitude, geo.longitude, 1);
        } else if (alarm.hasLocation()) {
            uri = String.format("google.navigation:q=%s", alarm.getLocation());
        } else {
            return;
        }
        MyLogger.i(TAG, "URI: " + uri);
        Uri gmmIntentUri = Uri.parse(uri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Pinned to the Google Maps package, so no other navigation app can handle this intent.
        mapIntent.setPackage("com.google.android.apps.maps");
        // A receiver's context has no task of its own.
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mapIntent);
    }

    /**
     * Get the text from the auto-voice-command.
     *
     * @param intent the intent that was send back from auto-voice-command.
     * @return The text that was captured by auto-voice-command. null if there is none.
     */
    private CharSequence getMessageText(Intent intent) {
        // Yields null when the intent carries no RemoteInput results, for example when it was not
        // sent from a reply action.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(AutoMessagingService.EXTRA_VOICE_REPLY);
        }
        return null;
    }

    enum EVoiceMessageReply {
        YES,
        NO,
        NAVIGATION,
        UNKNOWN;

        /**
         * Compares the whole reply, ignoring case, against NO first, then YES, then NAVIGATION, so
         * a phrase in several lists resolves in that order. voiceCommand must not be null.
         */
        public static EVoiceMessageReply getReplyType(String voiceCommand) {
            for (String commandNo : VOICE_COMMANDS_NO) {
                if (voiceCommand.equalsIgnoreCase(commandNo)) {
                    MyLogger.d(TAG, String.format("Command %s is contained in %s", commandNo, voiceCommand));
                    return NO;
                }
            }

            for (String commandNo : VOICE_COMMANDS_YES) {
                if (voiceCommand.equalsIgnoreCase(commandNo)) {
                    MyLogger.d(TAG, String.format("Command %s is contained in %s", commandNo, voiceCommand));
                    return YES;
                }
            }

            for (String commandNo : VOICE_COMMANDS_NAVIGATION) {
                if (voiceCommand.equalsIgnoreCase(commandNo)) {
                    MyLogger.d(TAG, String.format("Command %s is contained in %s", commandNo, voiceCommand));
                    return NAVIGATION;
                }
            }

            MyLogger.w(TAG, String.format("Unknown command: %s", voiceCommand));

            return UNKNOWN;
        }
    }
}
