/*
 * Reports a READ state for a feedback when Android Auto fires the read pending intent built in
 * SendFeedbackAsyncTask. It relies on the feedback ID and OS ID extras that this intent carries.
 */
package org.lorrefen.apager.android2.services.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.helper.FeedbackBroadcastReceiver;
import org.lorrefen.apager.android2.ui.helper.FeedbackHelperReceivedAndRead;

public class AutoMessageReadReceiver extends BroadcastReceiver {
    private static final String TAG = AutoMessageReadReceiver.class.getName();
    public static final String FEEDBACK_ID = "AutoMessageReadReceiver.feedbackID";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (AutoMessagingService.READ_ACTION.equals(intent.getAction())) {
            String feedbackID = intent.getStringExtra(FEEDBACK_ID);
            // A missing or blank feedback ID leaves nothing to mark, so no READ state is sent.
            if (StringUtils.isNotBlank(feedbackID)) {
                MyLogger.d(TAG, "Sending feedback READ for: " + feedbackID);
                // A missing OS ID extra falls back to 0.
                FeedbackHelperReceivedAndRead.setAlarmRead(context, feedbackID, intent.getLongExtra(FeedbackBroadcastReceiver.LONGEXTRA_OS_ID, 0));
            }
        }
    }
}
