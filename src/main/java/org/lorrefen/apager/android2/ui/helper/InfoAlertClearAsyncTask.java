/*
 * Cancels each info alert notification id and then their group summary, on a background thread.
 * The constructor keeps the application context, not the activity. Cancelling an id that is not
 * posted has no effect, so the task can run whether or not any info alert is showing.
 */
package org.lorrefen.apager.android2.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import androidx.core.app.NotificationManagerCompat;

import org.lorrefen.apager.android2.logging.MyLogger;

/**
 * Removes the info alert notifications once the alert list is shown: the ids 99951..99999 that
 * NotificationHelper.getUniqueIdForNextInfoAlert hands out, and their group summary 118.
 */
public class InfoAlertClearAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = InfoAlertClearAsyncTask.class.getName();

    private static final int FIRST_INFO_ALERT_ID = 99951;
    private static final int LAST_INFO_ALERT_ID = 99999;
    private static final int INFO_ALERT_SUMMARY_ID = 118;

    private final Context context;

    public InfoAlertClearAsyncTask(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Both bounds are inclusive, so the loop cancels 99999 - 99951 + 1 = 49 ids.
        for (int id = FIRST_INFO_ALERT_ID; id <= LAST_INFO_ALERT_ID; id++) {
            notificationManager.cancel(id);
        }
        notificationManager.cancel(INFO_ALERT_SUMMARY_ID);
        MyLogger.d(TAG, "Info alert notifications removed");
        return null;
    }
}
