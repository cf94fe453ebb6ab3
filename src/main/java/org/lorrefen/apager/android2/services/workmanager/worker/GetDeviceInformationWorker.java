/*
 * Periodically fetches device data while a network is connected and uses it to track license
 * expiry. scheduleRepeating registers one unique periodic request, every two days by default.
 * doWork runs the fetch synchronously on the worker thread, stores the license end time and check
 * time in the default SharedPreferences, and shows an expired or expiring notification depending
 * on how many whole days remain. A null result leads to a retry, and an unauthenticated result
 * ends in success without changing anything.
 */
package org.lorrefen.apager.android2.services.workmanager.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.ELicenseType;
import org.lorrefen.apager.android2.model.PushDeviceData;
import org.lorrefen.apager.android2.services.helper.GetDeviceInformationAsyncTask;

public class GetDeviceInformationWorker extends Worker {


    private static final String GET_DEVICE_INFORMATION_UNIQUE_WORK = "get_device_information_unique_work";
    private static final String TAG = GetDeviceInformationWorker.class.getCanonicalName();

    public GetDeviceInformationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void scheduleRepeating(Context context) {
        scheduleRepeating(context, 2, TimeUnit.DAYS);
    }

    public static void scheduleRepeating(Context context, int interval, TimeUnit timeUnit) {

        MyLogger.d(TAG, "scheduleRepeating() called with: interval = [" + interval + "], timeUnit = [" + timeUnit + "]");

        // Each run waits until a network connection is available.
        Constraints noFurtherConstraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        PeriodicWorkRequest wakeUpWork = new PeriodicWorkRequest.Builder(GetDeviceInformationWorker.class, interval, timeUnit)
                .setConstraints(noFurtherConstraints)
                .build();

        // KEEP leaves an already enqueued request with this name untouched, so calling this again,
        // even with a new interval, does not reschedule.
        WorkManager.getInstance(context)

                .enqueueUniquePeriodicWork(GET_DEVICE_INFORMATION_UNIQUE_WORK, ExistingPeriodicWorkPolicy.KEEP, wakeUpWork);
    }

    @NonNull
    @Override
    public Result doWork() {
        MyLogger.i(TAG, "doWork() called");
        PushDeviceData deviceData = new GetDeviceInformationAsyncTask(getApplicationContext()).runSynchronously();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (deviceData != null && deviceData.isAuthentificated()) {
            long timestampEndValidLicense = deviceData.getTimestampEndValidLicense();
            // Skips non-client licenses that have no end timestamp. A client license is still
            // checked when its timestamp is 0, which gives a negative day count and the expired
            // notification.
            if (!deviceData.getLicenseType().equals(ELicenseType.CLIENT) && timestampEndValidLicense == 0) {
                MyLogger.i(TAG, "No client lic - no check necessary");
            } else {
                defaultSharedPreferences.edit().putLong("lic_end_ts", timestampEndValidLicense).apply();
                defaultSharedPreferences.edit().putLong("lic_last_chk_long", System.currentTimeMillis()).apply();

                MyLogger.i(TAG, "Result of online lic check: timestamp=" + timestampEndValidLicense);
                // milliseconds per day
                long daysUntilExpiration = (timestampEndValidLicense - System.currentTimeMillis()) / 86400000L;

                if (daysUntilExpiration <= 0) {
                    MyLogger.w(TAG, "lic no longer valid");
                    ApagerApp.showLicenseExpiringOrExpiredNotification(getApplicationContext(), true, timestampEndValidLicense);
                } else if (daysUntilExpiration <= 30) {
                    MyLogger.i(TAG, "lic valid for less than 30 days");
                    ApagerApp.showLicenseExpiringOrExpiredNotification(getApplicationContext(), false, timestampEndValidLicense);
                } else {
                    MyLogger.d(TAG, "lic valid for more than 30 days");
                }
            }
        } else if (deviceData == null) {
            // Only a missing result retries; authenticated and unauthenticated results both end in
            // success.
            MyLogger.w(TAG, "PushDeviceData is null. Scheduling retry");
            return Result.retry();
        }
        return Result.success();
    }
}
