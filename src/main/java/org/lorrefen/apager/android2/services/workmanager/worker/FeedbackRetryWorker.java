/*
 * Retries sending an alarm feedback to the server through WorkManager. A caller builds the input
 * with getInputDataForWorker, which also stamps the start time, and passes it to scheduleRetry.
 * scheduleRetry enqueues a one-time request that waits for a network connection. doWork reads the
 * same keys back and stops when the feedback ID is blank or fifteen minutes have passed since the
 * stamp. Otherwise it calls FeedbackUtils.callFeedback and maps the outcome to success, retry or
 * failure.
 */
package org.lorrefen.apager.android2.services.workmanager.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.encryption.OnlineServicePersonInvalidRegistrationException;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils.EStatus;

/* Retry worker to send the feedback to the server.
 */

public class FeedbackRetryWorker extends Worker {

    private static final String TAG = FeedbackRetryWorker.class.getName();

    /**
     * These keys tie getInputDataForWorker to doWork. Renaming a key on only one side makes doWork
     * read null or a default value.
     */
    private static final String KEY_FEEDBACK_ID = "KEY_FEEDBACK_ID";
    private static final String KEY_USER = "KEY_USER";
    private static final String KEY_ESTATUS = "KEY_ESTATUS";
    private static final String KEY_TEXT = "KEY_TEXT";
    private static final String KEY_INTERNAL_ALARM_ID = "KEY_INTERNAL_ALARM_ID";
    private static final String KEY_START_TIME = "KEY_START_TIME";
    private static final String KEY_IS_AUTO_FEEDBACK = "KEY_IS_AUTO_FEEDBACK";
    private static final String KEY_FEEDBACK_ENTRY_ID = "KEY_FEEDBACK_ENTRY_ID";
    private static final String KEY_OS_ID = "KEY_OS_ID";



    public FeedbackRetryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void scheduleRetry(Context context, Data inputDataForWorker) {
        MyLogger.w(TAG, "Sending feedback failed on first attempt, scheduling retry now");

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Linear backoff adds 30 seconds per attempt, so retries wait about 30, 60, 90 seconds and
        // so on. The fifteen-minute limit in doWork ends them.
        OneTimeWorkRequest feedbackRetryWorkRequest =
                new OneTimeWorkRequest.Builder(FeedbackRetryWorker.class)
                        .setInputData(inputDataForWorker)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS )
                                .build();

        WorkManager.getInstance(context).enqueue(feedbackRetryWorkRequest);

    }

    @NonNull
    @Override
    public Result doWork() {

        String feedbackId = getInputData().getString(KEY_FEEDBACK_ID);
        String user = getInputData().getString(KEY_USER);
        String status = getInputData().getString(KEY_ESTATUS);
        String feedbackText = getInputData().getString(KEY_TEXT);
        long internalAlarmId = getInputData().getLong(KEY_INTERNAL_ALARM_ID, 0);
        long startTime = getInputData().getLong(KEY_START_TIME, 0);
        boolean isAutoFeedback = getInputData().getBoolean(KEY_IS_AUTO_FEEDBACK, false);
        long internalOrgAlarmId = getInputData().getLong(KEY_OS_ID, 0);
        String entryId = getInputData().getString(KEY_FEEDBACK_ENTRY_ID);

        // A missing entry ID becomes an empty string before it is passed on to callFeedback.
        if (entryId == null) {entryId = "";}

        MyLogger.d(TAG, "callFeedback() called with: feedbackId = [" + feedbackId + "], user = [" + user + "], status = [" + status + "], text = [" + feedbackText + "], internalAlarmId = [" + internalAlarmId + "], isAutoFeedback = [" + isAutoFeedback + "]");

        if (StringUtils.isBlank(feedbackId)) {
            MyLogger.e(TAG, "Feedback ID is blank cannot continue");
            return Result.failure();
        }


        long now = System.currentTimeMillis();
        // 15 * 60000 ms is 900000 ms, which is fifteen minutes.
        long fifteenMIn = 15 * 60000;

        // A missing start time defaults to 0, so the difference from the current clock is far
        // above the limit and the work fails at once. For example, a stamp of 1000000 and a now of
        // 1900000 give 900000, which already reaches the limit.
        if (now - startTime >= fifteenMIn) {
            MyLogger.e(TAG, "Latest execution time reached (15 minutes). Will cancel now");
            return Result.failure();
        }

        try {
            // A missing or unknown status name makes EStatus.valueOf throw here, inside the try.
            FeedbackUtils.callFeedback(getApplicationContext(), feedbackId, user, EStatus.valueOf(status), feedbackText, internalAlarmId, isAutoFeedback, true, internalOrgAlarmId, entryId);
        } catch (Exception e) {
            // Only an exception whose cause is OnlineServicePersonInvalidRegistrationException
            // fails the work. Every other exception returns retry, including one from valueOf or
            // the network.
            if (e.getCause() != null && e.getCause() instanceof OnlineServicePersonInvalidRegistrationException) {
                //Do not reschedule when the online person registration is broken
                MyLogger.e(TAG, "Online Person Registration is broken, cannot retry");
                return Result.failure();
            }

            MyLogger.w(TAG, "Could not send feedback to server, will retry...");
            return Result.retry();
        }


        return Result.success();
    }



    public static Data getInputDataForWorker (final String feedbackId, final String user, final EStatus status, final String feedbackText,
                                              final long internalAlarmId, final boolean isAutoFeedback, final long internalOrgAlarmId,
                                              final String entryId) {
        // The status is stored by name so doWork can rebuild it with valueOf. The start time is
        // taken when the input is built, not when the worker first runs.
        return new Data.Builder()
                .putString(KEY_FEEDBACK_ID, feedbackId)
                .putString(KEY_USER, user)
                .putString(KEY_ESTATUS, status.name())
                .putString(KEY_TEXT, feedbackText)
                .putString(KEY_FEEDBACK_ENTRY_ID, entryId)
                .putLong(KEY_INTERNAL_ALARM_ID, internalAlarmId)
                .putLong(KEY_START_TIME, System.currentTimeMillis())
                .putBoolean(KEY_IS_AUTO_FEEDBACK, isAutoFeedback)
                .putLong(KEY_OS_ID, internalOrgAlarmId)
                .build();

    }
}
