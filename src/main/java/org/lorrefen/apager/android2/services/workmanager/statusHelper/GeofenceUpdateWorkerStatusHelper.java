/*
 * Reports on WorkManager jobs tagged GEOFENCE_UPDATE_WORK. getWorkManagerState fetches their
 * WorkInfo list, waits for it, and collects a line for every job not in state SUCCEEDED. It shows
 * those lines in an AlertDialog, or a short toast if there are none. Any failure while fetching or
 * building the report is shown as a toast with the exception message.
 */
package org.lorrefen.apager.android2.services.workmanager.statusHelper;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import org.lorrefen.apager.android2.logging.MyLogger;

public class GeofenceUpdateWorkerStatusHelper {

    private static final String TAG = GeofenceUpdateWorkerStatusHelper.class.getName();

    /**
     * Shows the unfinished geofence update workers in a dialog, or a toast if there are none
     */
    public void getWorkManagerState(Context context) {

        ListenableFuture<List<WorkInfo>> workInfosByTag = WorkManager.getInstance().getWorkInfosByTag("GEOFENCE_UPDATE_WORK");

        try {
            // get() blocks the calling thread until WorkManager answers.
            List<WorkInfo> jobStatuses = workInfosByTag.get();
            StringBuilder statusBuilder = new StringBuilder();

            // Stays true unless at least one job is unfinished. A null list, an empty list and a
            // list of only succeeded jobs therefore all end in the toast.
            boolean exit = true;

            if (jobStatuses != null && !jobStatuses.isEmpty()) {
                //If all jobs have succeeded, then we are ready
                MyLogger.i(TAG, "WorkStatuses for GEOFENCE_UPDATE_WORK");
                for (WorkInfo workStatus : jobStatuses) {
                    if (workStatus.getState() != WorkInfo.State.SUCCEEDED) {
                        // One line per unfinished job, showing its state, for example RUNNING or
                        // ENQUEUED, and its full tag set.
                        statusBuilder.append(String.format("Worker state '%s'. Started '%s'", workStatus.getState(), workStatus.getTags().toString()));
                        statusBuilder.append("\n");
                        exit = false;
                    }
                    MyLogger.d(TAG, "WorkStatus: " + workStatus);
                }
            }

            if (exit) {
                Toast.makeText(context, "No running workers", Toast.LENGTH_SHORT).show();
                MyLogger.d(TAG, "All Workers finished or non available");
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Add title, message and button
                builder.setTitle("Unfinished Geofence Update Workers");
                builder.setMessage(statusBuilder.toString());
                builder.setNeutralButton("OK", null);

                // Create and show the AlertDialog
                builder.show();

            }


        } catch (Exception getJobStatusErrorMessage) {
            Toast.makeText(context, "Could not get workInfos: " + getJobStatusErrorMessage.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

    }
}
