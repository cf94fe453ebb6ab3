/*
 * Sends one feedback status with free text through FeedbackUtils.callFeedback on a background
 * thread and reports the result on the main thread. The status is the first argument passed to
 * execute. An IOException is replaced by a fixed "server not reachable" message, and any other
 * exception is kept as it is in exc. On success, the optional FeedbackCustomTextActivity is
 * finished and a success toast is shown. On failure, an error toast shows exc's message unless its
 * cause is an OnlineServicePersonInvalidRegistrationException.
 */
package org.lorrefen.apager.android2.ui.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.encryption.OnlineServicePersonInvalidRegistrationException;
import org.lorrefen.apager.android2.ui.FeedbackCustomTextActivity;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils.EStatus;

public class FeedbackHelper extends AsyncTask<EStatus, Integer, Boolean> {

    private static final String TAG = FeedbackHelper.class.getCanonicalName();

    private String emailCurrentUser = null;
    private String feedbackID = null;
    private String freeText = null;
    private Context context = null;
    private FeedbackCustomTextActivity feedbackCustomTextActivity = null;
    /**
     * Set in both catch branches before false is returned, so onPostExecute reads it only after a
     * failure, when it is never null.
     */
    private Exception exc;
    private long internalAlarmID;
    private long osId;
    private String feedbackEntryId;

    public FeedbackHelper(String freeText, String emailCurrentUser, String feedbackID, Context context, FeedbackCustomTextActivity feedbackCustomTextActivity, long internalAlarmID,
                          long osId, String feedbackEntryId) {
        this.freeText = freeText;
        this.emailCurrentUser = emailCurrentUser;
        this.feedbackID = feedbackID;
        this.context = context;
        this.feedbackCustomTextActivity = feedbackCustomTextActivity;
        this.internalAlarmID = internalAlarmID;
        this.osId = osId;
        this.feedbackEntryId = feedbackEntryId;
    }

    @Override
    protected Boolean doInBackground(EStatus... status) {
        try {
            // send to server
            // authID, email, feedback, free text
            MyLogger.d(TAG, "Trying to send feedback to server for user: " + emailCurrentUser + " Status: " + status[0] + " Text: " + freeText + " feedbackID: " + feedbackID);
            // isAutoFeedback and calledFromWorker are both false, so on a failure that is not a
            // broken registration callFeedback schedules its retry worker before rethrowing.
            FeedbackUtils.callFeedback(context, feedbackID, emailCurrentUser, status[0], freeText, internalAlarmID, false, false, osId, feedbackEntryId);
        } catch (IOException e) {
            MyLogger.e(TAG, "Error sending Feedback to Server", e);
            // The toast later shows this fixed text instead of the IOException's own message.
            exc = new Exception("Server nicht erreichbar");
            return false;
        } catch (Exception e) {
            MyLogger.e(TAG, "Error sending feedback to server", e);
            exc = e;
            return false;
        }

        MyLogger.i(TAG, "Feedback successfully sent");
        return true;
    }

    @Override
    protected void onPostExecute(Boolean sucessfull) {
        if (sucessfull) {
            // Schließen nur, wenn Ersteller nicht null ist

            if (feedbackCustomTextActivity != null) {
                // On failure the activity is left open, so its text stays available.
                feedbackCustomTextActivity.finish();
            }
            Toast.makeText(context, context.getString(R.string.feedback_successful), Toast.LENGTH_LONG).show();
        } else {
            // callFeedback rethrows failures as a new Exception whose cause is the original, so a
            // 404 from the feedback server, which doHttpCall maps to
            // OnlineServicePersonInvalidRegistrationException, is recognized here through getCause
            // rather than through the exception itself.
            if (exc.getCause() != null && exc.getCause() instanceof OnlineServicePersonInvalidRegistrationException) {
                // no message toast, when an alert dialog was invoked
            } else {
                Toast.makeText(context, context.getString(R.string.toast_error_occurred) + " " + exc.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
