/*
 * Runs a one-time background check of whether the location settings needed for geofences are met,
 * using LocationSettingsOptimizationActivity.checkSettingsCorrect. scheduleUniqueWork enqueues the
 * check under a fixed unique name, and doWork keeps asking WorkManager to retry until the check
 * passes.
 */
package org.lorrefen.apager.android2.services.workmanager.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.ui.helper.LocationSettingsOptimizationActivity;

public class GeofenceSettingsChecker extends Worker {
    public static final String GEOFENCE_SETTINGS_CHECK_UNIQUE_WORK = "GEOFENCE_SETTINGS_CHECK_UNIQUE_WORK";

    private static final String TAG = GeofenceSettingsChecker.class.getCanonicalName();

    public GeofenceSettingsChecker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void scheduleUniqueWork() {

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GeofenceSettingsChecker.class).build();

        // REPLACE drops a still-pending check with this name, so repeated calls leave a single
        // queued request.
        WorkManager.getInstance().beginUniqueWork(GEOFENCE_SETTINGS_CHECK_UNIQUE_WORK, ExistingWorkPolicy.REPLACE, request).enqueue();
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean correct = LocationSettingsOptimizationActivity.checkSettingsCorrect(getApplicationContext());
        if (correct) {
            MyLogger.i(TAG, "Required geofences settings are met again after failure");
        } else {
            MyLogger.w(TAG, "Required geofences settings are still NOT met after failure");
        }
        MyLogger.Fences.log("Required geofences settings are met after failure: " + correct);
        // Returning retry makes WorkManager run the worker again later under its backoff policy,
        // so the check repeats until the settings are met.
        return correct ? Result.success() : Result.retry();
    }
}
