/*
 * Sends a test alert after a delay given in minutes. scheduleDelayed serializes the payload to
 * JSON with Gson, stores it as the worker's input data, and enqueues a one-time request that waits
 * for the delay and a connected network. doWork reads the JSON back and hands it to
 * TestAlertSender, returning its Result directly.
 */
package org.lorrefen.apager.android2.services.workmanager.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.TestAlertFromApp;
import org.lorrefen.apager.android2.services.TestAlertSender;

public class TestAlertSenderWorker extends Worker {

    private static final String TAG = TestAlertSenderWorker.class.getCanonicalName();
    private static final String UNIQUE_WORK_TESTALERT_DELAYED = "unique_work_testalert_delayed";
    private static final String KEY_PAYLOAD = "key_payload";


    public TestAlertSenderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void scheduleDelayed(TestAlertFromApp payload, int minutes) {
        String payloadAsJson = new Gson().toJson(payload);
        MyLogger.i(TAG, "scheduleDelayed() called with: payload = [" + payloadAsJson + "], minutes = [" + minutes + "]");

        Constraints noFurtherConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TestAlertSenderWorker.class)
                .setInputData(getInputDataForWorker(payloadAsJson))
                .setConstraints(noFurtherConstraints)
                .setInitialDelay(minutes, TimeUnit.MINUTES)
                .build();

        // REPLACE cancels any pending delayed test alert, so only the most recently scheduled
        // payload is sent, and its delay starts again from now.
        WorkManager.getInstance().beginUniqueWork(UNIQUE_WORK_TESTALERT_DELAYED, ExistingWorkPolicy.REPLACE, request).enqueue();
    }

    private static Data getInputDataForWorker(String payload) {
        // Stores the JSON under KEY_PAYLOAD, the same key that doWork reads it from.
        return new Data.Builder().putString(KEY_PAYLOAD, payload).build();
    }

    @NonNull
    @Override
    public Result doWork() {
        MyLogger.d(TAG, "doWork() called");
        String payloadList = getInputData().getString(KEY_PAYLOAD);

        // With one argument, isAnyBlank is true for null, empty or whitespace-only text. Returning
        // failure ends the work without a retry.
        if (StringUtils.isAnyBlank(payloadList)) {
            MyLogger.e(TAG, "Cannot send when payload is empty");
            return Result.failure();
        } else {
            // The Result built by TestAlertSender is returned unchanged, so it decides whether
            // WorkManager retries this run.
            return TestAlertSender.sendSynchronousRawPayload(getApplicationContext(), payloadList);
        }
    }
}
