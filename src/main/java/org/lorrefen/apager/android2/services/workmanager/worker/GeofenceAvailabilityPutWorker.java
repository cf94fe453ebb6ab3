/*
 * Sends geofence transition payloads to the availability service, with one PUT per availability
 * person involved. scheduleOnWorkManager stores the payload, the triggered fence ids and the
 * current time as input data. It appends a network-constrained request with linear backoff to one
 * unique chain, so transitions run one after another. doWork drops invalid or over-five-hour-old
 * work as success and resolves a person id for each triggered fence through GeofenceDataSplitter.
 * It sends once when all ids share a person and splits the payload otherwise. Any failed send
 * throws WorkmanagerRetryException, which retries the whole request.
 */
package org.lorrefen.apager.android2.services.workmanager.worker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.workmanager.exceptions.WorkmanagerRetryException;

/**
 * Worker-Class to send transmit an geofence-transition to Availability20 APIs
 */
public class GeofenceAvailabilityPutWorker extends Worker {

    /**
     * Name of the single chain that every transition request is appended to.
     */
    public static final String GEOFENCE_UPDATE_UNIQUE_WORK = "GEOFENCE_UPDATE_UNIQUE_WORK_5";

    /**
     * Tag added to every transition request, so all of them can be queried or cancelled together.
     */
    public static final String GEOFENCE_UPDATE_WORK = "GEOFENCE_UPDATE_WORK";

    /**
     * Scheduling time in milliseconds; doWork uses it for the five-hour cutoff and treats 0 as
     * missing.
     */
    public static final String KEY_TIMESTAMP_START_ARG = "KEY_TIMESTAMP_START_ARG";

    public static final String KEY_GEOFENCES_TO_UPDATE = "KEY_GEOFENCES_TO_UPDATE";
    public static final String KEY_GEOFENCES_TO_UPDATE_ID_LIST = "KEY_GEOFENCES_TO_UPDATE_ID_LIST";

    //constants
    private static final String TAG = GeofenceAvailabilityPutWorker.class.getCanonicalName();


    public GeofenceAvailabilityPutWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Schedules sending geofence transition data to servers, handles retries and expiration
     *
     * @param geofenceUpdatePayload JSON payload of full original Geofence objects
     * @param triggeredFenceIDs List of IDs of the triggered geofences within the given payload
     */
    public static void scheduleOnWorkManager(String geofenceUpdatePayload, List<String> triggeredFenceIDs) {
        MyLogger.d(TAG, "scheduleOnWorkManager() called");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        // A second tag holding the short local date and time, so requests scheduled in the same
        // minute share it.
        final String tag = dateFormat.format(System.currentTimeMillis());

        OneTimeWorkRequest geofenceRequest =
                new OneTimeWorkRequest.Builder(GeofenceAvailabilityPutWorker.class)
                        .setInputData(getInputDataForWorker(geofenceUpdatePayload, triggeredFenceIDs))
                        .setConstraints(constraints)
                        .addTag(tag)
                        .addTag(GEOFENCE_UPDATE_WORK)
                        .setBackoffCriteria(
                                BackoffPolicy.LINEAR,
                                2,
                                TimeUnit.MINUTES
                        )
                        .build();
        // APPEND makes each request start after the current chain finishes. doWork returns only
        // success or retry, never failure, so a sent or dropped request does not stop the ones
        // behind it.
        WorkManager.getInstance()
                .enqueueUniqueWork(
                        GEOFENCE_UPDATE_UNIQUE_WORK,
                        ExistingWorkPolicy.APPEND, //append requests
                        geofenceRequest);
    }

    /**
     * Prepare data fo {@link Worker}
     */
    private static Data getInputDataForWorker(
            String geofenceUpdatePayload,
            List<String> triggeredFenceIDs
    ) {
        // The timestamp is taken at scheduling, so the five-hour window counts from the
        // transition, not from the first run. triggeredFenceIDs must not be null, and WorkManager
        // limits the total Data size, so build() throws if the payload is too large.
        return new Data.Builder()
                .putLong(KEY_TIMESTAMP_START_ARG, System.currentTimeMillis())
                .putString(KEY_GEOFENCES_TO_UPDATE, geofenceUpdatePayload)
                .putStringArray(KEY_GEOFENCES_TO_UPDATE_ID_LIST, triggeredFenceIDs.toArray(new String[0]))
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {

        GeofenceDataSplitter geofenceDataSplitter = new GeofenceDataSplitter(getApplicationContext());

        MyLogger.d(TAG, "doWork() called");

        //1. get input data
        long timestampStart = getInputData().getLong(KEY_TIMESTAMP_START_ARG, 0);
        // A missing id array becomes an empty list; neither send branch then runs, and the work
        // ends as success without sending.
        String toUpdatePayload = getInputData().getString(KEY_GEOFENCES_TO_UPDATE);
        String[] toUpdateIDs = getInputData().getStringArray(KEY_GEOFENCES_TO_UPDATE_ID_LIST);
        List<String> toUpdateIDsList;
        if (toUpdateIDs == null) {
            toUpdateIDsList = new ArrayList<>();
        } else {
            toUpdateIDsList = Arrays.asList(toUpdateIDs);
        }

        //2. check if doWork can be started
        if (StringUtils.isBlank(toUpdatePayload) || timestampStart == 0) {
            MyLogger.e(TAG, "Cannot do work if either payload or timestamp start is not set");
            return Result.success();
        }

        // logging time when worker was initially started
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        MyLogger.i(TAG, "Worker initially started at " + dateFormat.format(timestampStart));

        // The limit is 5 × 60 × 60 × 1000 = 18,000,000 ms, which fits in an int. A request
        // scheduled at 10:00 that is still retrying at 15:01 is dropped as success.
        if (System.currentTimeMillis() - timestampStart > 5 * 60 * 60 * 1000) {
            // if more than 5 hours passed, don't retry to send
            MyLogger.w(TAG, "Reached maximum execution limit for worker");
            return Result.success();
        }

        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences mSharedPrefs2 = getApplicationContext()
                .getSharedPreferences("additional", Activity.MODE_PRIVATE);
        // The auth id and the person id stored by the get worker default to empty strings. The
        // person id is passed to the splitter as its second argument for each fence.
        String authID = mSharedPrefs.getString("sensitive_pref_key_user_provided_authID", "");
        String personID20 = mSharedPrefs2.getString("personIdAvailability20", "");

        try {
        if (toUpdateIDsList.size() == 1) {
            // only one fence transmitted
            MyLogger.d(TAG, "Only one geofence triggered");

            String fenceID = toUpdateIDsList.get(0);
            String fencePersonId = geofenceDataSplitter.getAvailabilityPersonIdForFence(fenceID, personID20);

            sendToServer(toUpdatePayload, toUpdateIDsList, authID, fencePersonId);

        } else if (toUpdateIDsList.size() > 1) {
            // more than one fence transmitted
            MyLogger.d(TAG, "More than one geofence triggered: " + toUpdateIDsList.size());

            // The set collapses duplicate person ids. For example, fences A and B both mapping to
            // P1 give one send with the whole payload, while P1 and P2 force a split.
            Set<String> userPersonIDs = new HashSet<>();

            for (String fenceID : toUpdateIDsList) {
                userPersonIDs.add(geofenceDataSplitter.getAvailabilityPersonIdForFence(fenceID, personID20));
            }

            if (userPersonIDs.size() == 1) {
                // only one Availability Person, all fences can be sent in one package
                MyLogger.d(TAG, "All triggered fences belong to one Availability Person");

                sendToServer(toUpdatePayload, toUpdateIDsList, authID, userPersonIDs.iterator().next());
            } else if (userPersonIDs.size() > 1) {
                // more than one Availability Person, fences must be split
                MyLogger.w(TAG, "Triggered fences belong to MORE THAN one Availability Person");

                // The splitter gets the whole payload and returns one item per send. If a later
                // send fails, the retry runs the whole request again, so items already accepted
                // are sent again.
                List<GeofenceUpdateData> geofenceUpdateData = geofenceDataSplitter.splitDataAndSend(toUpdatePayload, authID, personID20);

                for (GeofenceUpdateData data : geofenceUpdateData) {
                    sendToServer(data);
                }
            }
        }
        } catch (WorkmanagerRetryException ex) {
            // Any failed send ends this run as retry, and WorkManager applies the linear backoff.
            return Result.retry();
        }

        // finally if sending successful return success()
        return Result.success();
    }


    /**
     * Unpacks a split item into the four-argument overload.
     */
    private void sendToServer(GeofenceUpdateData geofenceUpdateData) throws WorkmanagerRetryException {
        sendToServer(geofenceUpdateData.geofencesToUpdate, geofenceUpdateData.toUpdateIDsList, geofenceUpdateData.authId, geofenceUpdateData.personId);
    }

    private void sendToServer(String geofencesToUpdate, List<String> toUpdateIDsList, String authId, String personId) throws WorkmanagerRetryException {

        // the auth id is a credential and is therefore masked in the log
        MyLogger.d(TAG, "sendToServer() called with: " +
                "geofencesToUpdate = [" + geofencesToUpdate + "], " +
                "toUpdateIDsList = [" + toUpdateIDsList + "], " +
                "authId = [" + (StringUtils.isEmpty(authId) ? authId : "***") + "], " +
                "personId = [" + personId + "]");

        // The person id is concatenated into the path without encoding.
        String endpoint = ApagerApp.getAvailability20BaseURI() + "/person/" + personId + "/geo/availability";
        MyLogger.d(TAG, "Using URL: " + endpoint);

        // Each send builds its own client.
        OkHttpClient client = new OkHttpClient();

        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                geofencesToUpdate);

        // PUT of the JSON payload, with the raw auth id in the Authorization header.
        Request request = new Request.Builder()
                .url(endpoint)
                .put(requestBody)
                .addHeader("Authorization", authId)
                .build();

        // try-with-resources closes the response; its body is never read.
        try (Response response = client.newCall(request).execute()) {
            if (response == null) {
                MyLogger.d(TAG, "Error updating geofence. No response received");
                MyLogger.Fences.log("Error while sending geofence updates to server for geofence ID(s) " + toUpdateIDsList.toString() + ". Retry scheduled.");
                throw new WorkmanagerRetryException();
            }

            // Any non-2xx status is retried here, unlike the get worker, which treats such replies
            // as final.
            if (!response.isSuccessful()) {
                MyLogger.d(TAG, "Error updating geofence. " +
                        "Error Code: " + response.code() + " : " + response.message());
                MyLogger.Fences.log("Error while sending geofence updates to server for geofence ID(s) " + toUpdateIDsList.toString() + ". Retry scheduled.");
                //retry if not successful
                throw new WorkmanagerRetryException();
            }

        } catch (IOException e) {
            // A network failure is retried too, and each retry path records the affected fence ids
            // in the fence log.
            MyLogger.e(TAG, "Error updating geofence", e);
            MyLogger.Fences.log("Error while sending geofence updates to server for geofence ID(s) " + toUpdateIDsList.toString() + ". Retry scheduled.");
            //retry if IOException occurred
            throw new WorkmanagerRetryException();
        }

        // Reached only after a 2xx response.
        MyLogger.i(TAG, "Successfully updated geofence transition on GAE for Geofences with ID(s) " + toUpdateIDsList.toString());
        MyLogger.Fences.log("Successfully sent geofences updates to server for geofence ID(s) " + toUpdateIDsList.toString());
    }
}
