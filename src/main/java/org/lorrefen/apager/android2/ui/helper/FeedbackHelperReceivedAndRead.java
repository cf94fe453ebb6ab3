package org.lorrefen.apager.android2.ui.helper;

import android.content.Context;
import android.os.AsyncTask;

import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.encryption.OnlineServicePersonInvalidRegistrationException;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils.EStatus;

/**
 * Sends RECEIVED and READ states without any UI. Failures are only logged here, while callFeedback
 * itself may schedule its retry worker.
 */
public class FeedbackHelperReceivedAndRead {
    private static final String TAG = FeedbackHelperReceivedAndRead.class.getSimpleName();


    /**
     * This is intended to send the feedback state "received" from background thread
     *
     * @param context application context to be used
     * @param feedbackReceivedID feedbackID of the received push message
     * @param osId internal id of online service of received push
     */
    public static void setAlarmReceived(Context context, String feedbackReceivedID, long osId) {
        // Only "fe2;" ids are sent; any other id is dropped without a log entry. A null id throws
        // on the caller's thread.
        if (feedbackReceivedID.startsWith("fe2;")) {
            new ReceivedAndReadTask(context, feedbackReceivedID, EStatus.RECEIVED, osId).execute();
        }
    }

    /**
     * This is intended to send the feedback state "read" from background thread
     *
     * @param context application context to be used
     * @param feedbackReceivedID feedbackID of the received push message
     * @param osId internal id of online service of received push
     */
    public static void setAlarmRead(Context context, String feedbackReceivedID, long osId) {
        if (feedbackReceivedID.startsWith("fe2;")) {
            // Same prefix rule as setAlarmReceived.
            new ReceivedAndReadTask(context, feedbackReceivedID, EStatus.READ, osId).execute();
        }
    }

    private static class ReceivedAndReadTask extends AsyncTask<Void, Integer, Void> {

        private Context context = null;
        private String feedbackID = null;
        private EStatus eStatus = null;
        private long osId;

        public ReceivedAndReadTask(Context context, String feedbackId, EStatus eStatus, long osId) {
            this.feedbackID = feedbackId;
            this.eStatus = eStatus;
            this.context = context;
            this.osId = osId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Alarm id 0 means no database write. RECEIVED and READ also produce no result
                // broadcast in sendBroadcastFeedbackResult.
                FeedbackUtils.callFeedback(context, feedbackID, "", eStatus, "", 0, false, false, osId, "");
                MyLogger.i(TAG, String.format("Successfully sent feedback with id %s and status %s to server", feedbackID, eStatus));
            } catch (Exception e) {
                // The registration error arrives as the cause of the wrapper from callFeedback. It
                // is logged without a stack trace, and callFeedback schedules no retry for it.
                if (e.getCause() != null && e.getCause() instanceof OnlineServicePersonInvalidRegistrationException) {
                    if (e.getCause() instanceof OnlineServicePersonInvalidRegistrationException) {
                        MyLogger.e(TAG, "Online Person Registration is broken. Cannot send state: " + eStatus);
                    }
                } else {
                    MyLogger.e(TAG, String.format("Error sending feedback with id %s and status %s to server", feedbackID, eStatus), e);
                }

                return null;
            }

            return null;
        }
    }

}
