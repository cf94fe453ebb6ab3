/*
 * Sends one feedback status for an alarm to the server, optionally with free text, on a background
 * thread, then reports the outcome on the main thread. The constructor works out the sender name
 * from preferences. doInBackground makes the call and turns any exception into false.
 * onPostExecute shows a toast on failure, or a confirmation notification on success when the
 * caller asked for one. In car UI mode that notification also carries an Android Auto unread
 * conversation whose read and reply broadcasts return to AutoMessageReadReceiver and
 * AutoMessageReplyReceiver, so a spoken reply can start another task of this kind.
 */
package org.lorrefen.apager.android2.services.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.services.auto.AutoMessageReadReceiver;
import org.lorrefen.apager.android2.services.auto.AutoMessageReplyReceiver;
import org.lorrefen.apager.android2.services.auto.AutoMessagingService;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils;
import org.lorrefen.apager.android2.ui.helper.NotificationHelper;

/**
 * Background task to send feedback to the server.
 * Used in context of "Android Auto" ({@link org.lorrefen.apager.android2.services.auto.AutoMessageReplyReceiver}).
 */
public class SendFeedbackAsyncTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = SendFeedbackAsyncTask.class.getName();
    private Context context;
    private FeedbackUtils.EStatus eStatus;
    /**
     * Name sent with the feedback: the display-name preference if it is set, otherwise the stored
     * user e-mail, or an empty string if neither is set.
     */
    private String userName;
    private AlarmData ad;
    /**
     * Free text for a FREE feedback; null when the four-argument constructor is used.
     */
    private String text;
    /**
     * When true, a successful send for YES, NO or FREE is confirmed with a notification.
     */
    private boolean displaySuccessNotification;

    /**
     * Form for statuses without text, such as YES or NO from a voice command; it delegates with a
     * null text.
     */
    public SendFeedbackAsyncTask(Context context, AlarmData ad, FeedbackUtils.EStatus eStatus, boolean displaySuccessNotification) {
        this(context, ad, eStatus, null, displaySuccessNotification);
    }

    public SendFeedbackAsyncTask(Context context, AlarmData ad, FeedbackUtils.EStatus eStatus, String text, boolean displaySuccessNotification) {
        this.ad = ad;
        // Preferences are read once, here on the caller's thread, so the name is fixed before the
        // task runs.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.userName = preferences.getString("user_email", "");
        // override with displayname if it was set:
        final String feedbackDisplayName = preferences.getString("pref_key_feedback_display_name", "");
        // For example, a stored e-mail plus the display name "Unit 5" sends "Unit 5", while an
        // empty display name keeps the e-mail.
        if (!feedbackDisplayName.equals("")){
            userName = feedbackDisplayName;
        }
        this.eStatus = eStatus;
        this.context = context;
        this.text = text;
        this.displaySuccessNotification = displaySuccessNotification;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Sends the alarm's feedback ID, ID and OS ID along with the name, status and text;
            // the two false flags and the empty last argument are the same on every call from this
            // task.
            FeedbackUtils.callFeedback(this.context, this.ad.getFeedbackID(), this.userName, this.eStatus, this.text, this.ad.getId(), false, false, this.ad.getOsId(), "");
        } catch (Exception e) {
            // Any exception is logged and turned into false, so onPostExecute shows the failure
            // toast instead of the worker thread failing.
            MyLogger.e(TAG, String.format("error while sending '%s' feedback for alarm with 'id' %s to server", this.eStatus, ad.getId()), e);
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // show a toast if the feedback was not successful
        if (!success) {
            // onPostExecute runs on the main thread, which is why a toast can be shown here.
            Toast.makeText(this.context, R.string.feedback_not_successful, Toast.LENGTH_LONG).show();
        }
        Log.i(TAG, "Success. Displaying a success message: " + this.displaySuccessNotification);
        // A notification is built only when the call succeeded and the caller asked for one.
        if (success && this.displaySuccessNotification) {
            // if successfull and flag is set, show notification:
            Resources res = this.context.getResources();
            String txt = null;
            switch (this.eStatus) {
                case YES:
                    txt = res.getString(R.string.not_feedback_yes_success);
                    break;
                case NO:
                    txt = res.getString(R.string.not_feedback_no_success);
                    break;
                case FREE:
                    txt = res.getString(R.string.not_feedback_free_success);
                    break;
                default:
                    // Any other status returns before a notification is built, so only YES, NO and
                    // FREE are confirmed.
                    return; // don't notify anything
            }

            // show notification
            int color = this.context.getResources().getColor(R.color.red_from_logo);

            NotificationCompat.BigTextStyle notificationTextStyle = new NotificationCompat.BigTextStyle();
            notificationTextStyle.bigText(txt);

            // On Android 8.0 and later the notification appears only if a channel with the ID
            // CHANNEL_FEEDBACK exists.
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context, "CHANNEL_FEEDBACK")
                    .setContentTitle(txt)
                    .setContentText(txt)
                    .setSmallIcon(R.drawable.ic_stat_notification_info_alarm)
                    .setStyle(notificationTextStyle)
                    .setColor(color);
            // Notification priority is set only on API level 16 and later.
            if (Build.VERSION.SDK_INT >= 16) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }

            // Android Auto / Wear connector
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
            // This one number is the notification ID, the request code of both pending intents and
            // the conversation ID extra. Different request codes keep FLAG_UPDATE_CURRENT from
            // overwriting the extras of an earlier confirmation's pending intents.
            int reqCodeInfo = NotificationHelper.getInstance().getUniqueIdForNextInfoAlert();
            // The car extension is added only in car UI mode; otherwise a plain notification is
            // posted.
            if (NotificationHelper.getInstance().isCarUIMode()) {
                Log.i(TAG, "Sending feedback notification to Auto");
                // An explicit package plus FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach
                // the app's own receiver even while the app is stopped. The extras are the ones
                // AutoMessageReadReceiver reads.
                Intent readIntentInfo = new Intent()
                        .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                        .setAction(AutoMessagingService.READ_ACTION)
                        .setPackage(this.context.getPackageName())
                        .putExtra(AutoMessagingService.CONVERSATION_ID, reqCodeInfo)
                        .putExtra(AutoMessageReadReceiver.FEEDBACK_ID, this.ad.getFeedbackID())
                        .putExtra(FeedbackBroadcastReceiver.LONGEXTRA_OS_ID, this.ad.getOsId());

                int readPendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                // FLAG_IMMUTABLE is only available from API level 23, so it is added only there.
                if (Build.VERSION.SDK_INT >= 23) {
                    readPendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent readPendingIntentInfo = PendingIntent.getBroadcast(this.context, reqCodeInfo, readIntentInfo, readPendingIntentFlags);

                // This result key must match the key AutoMessageReplyReceiver uses to read the
                // spoken text.
                RemoteInput remoteInputInfo = new RemoteInput.Builder(AutoMessagingService.EXTRA_VOICE_REPLY)
                        .setLabel("Feedback")
                        .build();

                // Carries the alarm's internal ID, which the reply receiver uses to load the
                // alarm; the system adds the reply text through the remote input when it sends
                // this intent.
                Intent replyIntentInfo = new Intent()
                        .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                        .setAction(AutoMessagingService.REPLY_ACTION)
                        .setPackage(this.context.getPackageName())
                        .putExtra(AutoMessagingService.CONVERSATION_ID, reqCodeInfo)
                        .putExtra(AutoMessageReplyReceiver.ID, this.ad.getId());
                PendingIntent replyPendingIntentInfo = PendingIntent.getBroadcast(this.context, reqCodeInfo, replyIntentInfo, PendingIntent.FLAG_UPDATE_CURRENT);

                // Android Auto reads the unread conversation aloud and offers a reply to it; its
                // read and reply pending intents lead back to the two receivers.
                NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilderInfo =
                        new NotificationCompat.CarExtender.UnreadConversation.Builder(txt)
                                .setReadPendingIntent(readPendingIntentInfo)
                                .setLatestTimestamp(System.currentTimeMillis())
                                .setReplyAction(replyPendingIntentInfo, remoteInputInfo);

                // The conversation's one message is the same confirmation text used as the title.
                unreadConvBuilderInfo.addMessage(txt);


                notificationBuilder.extend(new NotificationCompat.CarExtender()
                        .setColor(color)
                        .setUnreadConversation(unreadConvBuilderInfo.build())
                );

                // The large icon follows the status; only YES, NO and FREE reach this point, so
                // the last branch covers FREE.
                if (this.eStatus == FeedbackUtils.EStatus.YES)
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.feedback_success));
                else if (this.eStatus == FeedbackUtils.EStatus.NO)
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.feedback_failed));
                else
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.feedback_free));
            }

            // Posted under reqCodeInfo, the same number carried as the conversation ID in both
            // intents.
            Notification notification = notificationBuilder.build();
            // and show notification:
            notificationManager.notify(reqCodeInfo, notification);


        }
    }
}
