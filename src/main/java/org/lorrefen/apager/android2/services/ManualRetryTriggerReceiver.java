/*
 * Starts a manual retry of fetching alarms from the server. doManualRetry takes a CPU wake lock,
 * then creates GetMessageFromServer with the caller's listener and executes it with
 * MANUAL_RETRY_TRIGGER as its argument.
 */
package org.lorrefen.apager.android2.services;

import android.content.Context;

import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.util.AlarmAlertWakeLock;

public class ManualRetryTriggerReceiver {
    private static final String TAG = ManualRetryTriggerReceiver.class.getName();
    public static final String MANUAL_RETRY_TRIGGER = "network_change";

    /**
     * Callback type that is passed through to GetMessageFromServer and never called by this class
     * itself.
     */
    public interface IManualRetryStatusListener {
        void onRetryFinished(boolean success, String message);
    }

    /**
     * Call this to Manually trigger Retry of retrieving messages from GAE.
     *
     * @return always true
     */
    public static boolean doManualRetry(Context context, IManualRetryStatusListener iManualRetryStatusListener) {
        MyLogger.i(TAG, "Manual retry to retrieve alarms from GAE triggered.");
        AlarmAlertWakeLock.acquireCpuWakeLock(context);
        new GetMessageFromServer(context, iManualRetryStatusListener).execute(MANUAL_RETRY_TRIGGER);
        return true;
    }
}
