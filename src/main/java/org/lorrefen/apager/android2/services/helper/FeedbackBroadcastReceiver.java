/*
 * Receives yes, no or free-text feedback broadcasts for an alarm and sends them to the server off
 * the main thread. onReceive reads the sender's display name from shared preferences and checks
 * the feedback id. It then maps the intent action to a FeedbackUtils.EStatus and hands everything
 * to FeedbackUtilsCallTask. That task calls FeedbackUtils.callFeedback in the background. Back on
 * the main thread it shows a toast with the outcome and, when the broadcast came from a
 * notification, clears that notification.
 */
package org.lorrefen.apager.android2.services.helper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils;

public class FeedbackBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = FeedbackBroadcastReceiver.class.getName();
	/**
	 * Extra and action keys that senders use when building the intent; onReceive accepts only the
	 * YES, NO and TEXT actions.
	 */
	public static final String IS_AUTO_FEEDBACK = "is_auto_feedback";
	public static final String STRINGEXTRA_FEEDBACK_FREETEXT = "feedback_freetext";
	public static final String LONGEXTRA_INTERNAL_ALARM_ID = "internal_alarm_id";
	public static final String LONGEXTRA_OS_ID = "os_id";
	public static final String STRINGEXTRA_FEEDBACK_ID = "feedback_id";
	public static final String INTEXTRA_ESTATUS_INT_VAL = "estatus_int_value";
	public static final String BOOLEANEXTRA_FROM_NOTIFICATION = "called_from_notification";
	public static final String BOOL_EXTRA_BROKEN_DEVICE_REGISTRATION = "bool_extra_broken_device_registration";
	public static final String ACTION_FEEDBACK_YES = "apager.android.ACTION_USER_FEEDBACK_YES";
	public static final String ACTION_FEEDBACK_NO = "apager.android.ACTION_USER_FEEDBACK_NO";
	public static final String ACTION_FEEDBACK_TEXT = "apager.android.ACTION_USER_FEEDBACK_TEXT";
    public static final String ACTION_FEEDBACK_SUCCESSFUL = "apager.android.ACTION_FEEDBACK_SUCCESSFULLY_SENT";
    public static final String ACTION_FEEDBACK_NOT_SUCCESSFUL = "apager.android.ACTION_FEEDBACK__NOT__SUCCESSFULLY_SENT";
	public static final String TRANSFERRED_FREETEXT = "apager.android.TRANSFERRED_FREETEXT";

	@Override
	public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceLoginEmail = prefs.getString("user_email", "");
        String feedbackDisplayName = prefs.getString("pref_key_feedback_display_name", "");
        // The configured feedback name wins; if it is empty the login email is used, and if both
        // are empty the name is "".
        String displayName = feedbackDisplayName.equals("") ? deviceLoginEmail : feedbackDisplayName;

        FeedbackUtils.EStatus eStatus;
		String responseText = "";
		String action = intent.getAction();

		String id = intent.getStringExtra(STRINGEXTRA_FEEDBACK_ID);
		// Missing long extras fall back to 0 and missing boolean extras to false.
		long internalAlarmId = intent.getLongExtra(LONGEXTRA_INTERNAL_ALARM_ID, 0);
		long osId = intent.getLongExtra(LONGEXTRA_OS_ID, 0);
		boolean isAutoFeedback = intent.getBooleanExtra(IS_AUTO_FEEDBACK, false);
		boolean calledFromNotification = intent.getBooleanExtra(BOOLEANEXTRA_FROM_NOTIFICATION, false);

		// Without a feedback id nothing is sent, whatever the action.
		if (id == null || id.equals("")) {
			MyLogger.wtf(TAG, "cannot perform feedback call without valid feedbackId");
			return;
		}

		if (ACTION_FEEDBACK_YES.equals(action)) {
			eStatus = FeedbackUtils.EStatus.YES;
		} else if (ACTION_FEEDBACK_NO.equals(action)) {
			eStatus = FeedbackUtils.EStatus.NO;
		} else if (ACTION_FEEDBACK_TEXT.equals(action)) {
			eStatus = FeedbackUtils.EStatus.FREE;
			// Only the free-text action reads the text extra. A missing text becomes "", so the
			// task never receives null; for yes and no the text stays "".
			responseText = intent.getStringExtra(STRINGEXTRA_FEEDBACK_FREETEXT);
			responseText = responseText != null ? responseText : "";
		} else {
			MyLogger.wtf(TAG, "unknown intent action");
			return;
		}

		// onReceive runs on the main thread, where Android forbids network access, so the call is
		// handed to an AsyncTask.
		new FeedbackUtilsCallTask(context, displayName, id, internalAlarmId, eStatus, responseText, calledFromNotification, isAutoFeedback, osId).execute();
	}

    /**
     * Holds a snapshot of the request values; being static, it keeps no reference to the receiver
     * instance.
     */
    private static class FeedbackUtilsCallTask extends AsyncTask<Void, Integer, Boolean> {
        private String id;
        private long internalAlarmId;
        private FeedbackUtils.EStatus eStatus;
        private String text;
        private Context context;
        private String userName;
        private boolean calledFromNotification;
        private boolean isAutoFeedback;
        private long osId;

        public FeedbackUtilsCallTask(Context context, String userName, String id, long internalAlarmId, FeedbackUtils.EStatus currentEstatus, String freeText,
                                     boolean calledFromNotification, boolean isAutoFeedback, long osId) {
            this.id = id;
            this.internalAlarmId = internalAlarmId;
            this.eStatus = currentEstatus;
            this.text = freeText;
            this.context = context;
            this.userName = userName;
            this.calledFromNotification = calledFromNotification;
            this.isAutoFeedback = isAutoFeedback;
            this.osId = osId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Any exception from the call, not only I/O, becomes a false result; true means
                // callFeedback returned without throwing.
                FeedbackUtils.callFeedback(context, id, userName, eStatus, text, internalAlarmId, isAutoFeedback, false, osId, "");
            } catch (Exception e) {
                MyLogger.e(TAG, String.format("error while sending '%s' feedback for 'id' %s to server", eStatus, id), e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Failure is always reported with a long toast. A success toast appears, and
            // notification 3 is cancelled, only when the intent came from a notification.
            if (!result) {
                Toast.makeText(context, R.string.feedback_not_successful, Toast.LENGTH_LONG).show();
            }
            if (result && calledFromNotification) {
                Toast.makeText(context, R.string.feedback_successful, Toast.LENGTH_SHORT).show();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(3);
            }
        }
    }
}
