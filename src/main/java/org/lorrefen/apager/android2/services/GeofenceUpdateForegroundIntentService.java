/*
 * Uploads geofence transitions to the availability server while running as a foreground service,
 * falling back to WorkManager when the upload does not succeed. startGeofenceUpdate puts the JSON
 * and the triggering fence IDs into an Intent. onHandleIntent reads the stored auth ID and person
 * ID and passes everything to handleIntentInner, which shows the ongoing notification, takes a
 * wake lock and calls analyzeGeofenceDataAndSend. That method resolves the availability person for
 * each fence through GeofenceDataSplitter and sends one PUT per person through doTransfer, each
 * retried for up to five minutes. The notification and the wake lock are dropped in a finally
 * block whatever the outcome.
 */
package org.lorrefen.apager.android2.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.VisibleForTesting;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.workmanager.worker.GeofenceAvailabilityPutWorker;
import org.lorrefen.apager.android2.services.workmanager.worker.GeofenceDataSplitter;
import org.lorrefen.apager.android2.services.workmanager.worker.GeofenceUpdateData;
import org.lorrefen.apager.android2.util.AlarmAlertWakeLock;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * This IntentService performs geofence updates while running as a foreground service.
 */
public class GeofenceUpdateForegroundIntentService extends IntentService {
    private static final String TAG = GeofenceUpdateForegroundIntentService.class.getName();
    /**
     * Extra keys written by startGeofenceUpdate and read by getDataFromIntent. They are
     * package-private, so code in this package can build matching intents.
     */
    static final String EXTRA_GEOFENCE_DATA_JSON = "org.lorrefen.apager.android2.services.extra.geofence_data_json";
    static final String EXTRA_TRIGGERED_GEOFENCES_IDS = "org.lorrefen.apager.android2.services.extra.triggered_geofences_ids";

    public GeofenceUpdateForegroundIntentService() {
        super("GeofenceUpdateForegroundIntentService");
    }

    /**
     * Starts this service to send the given geofence transitions to the server.
     *
     * @see IntentService
     */
    public static void startGeofenceUpdate(Context context, String geofenceDataJson, List<String> triggeredFencesIDs) {
        Intent intent = new Intent(context, GeofenceUpdateForegroundIntentService.class);
        intent.putExtra(EXTRA_GEOFENCE_DATA_JSON, geofenceDataJson);
        // The ID list is stored as a String array extra, which getDataFromIntent turns back into a
        // list.
        intent.putExtra(EXTRA_TRIGGERED_GEOFENCES_IDS, triggeredFencesIDs.toArray(new String[0]));
        // startForegroundService requires the service to call startForeground soon after it
        // starts, and handleIntentInner does so once the intent data has been read.
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences additional = getApplicationContext().getSharedPreferences("additional", MODE_PRIVATE);

        // Missing preferences fall back to empty strings, so an unset person ID still reaches the
        // splitter and the request URL as an empty string.
        handleIntentInner(
                intent,
                appPrefs.getString("sensitive_pref_key_user_provided_authID", ""),
                additional.getString("personIdAvailability20", ""),
                new GeofenceDataSplitter(getApplicationContext()),
                getApplicationContext());
    }

    @VisibleForTesting
    void handleIntentInner(Intent intent, String authId, String personId, GeofenceDataSplitter geofenceDataSplitter, Context context) {
        if (intent == null) {
            MyLogger.e(TAG, "Cannot continue when intent is null");
            return;
        }

        GeofenceUpdateData geofenceUpdateData = getDataFromIntent(intent);

        // Without the ID array there is nothing to send, so the method returns before the
        // foreground notification is shown.
        if (geofenceUpdateData == null) return;

        startForeground();
        try {
            // The wake lock is taken inside the try, so a failure while acquiring it still runs
            // the release in finally.
            acquireWakelock();

            if (!analyzeGeofenceDataAndSend(geofenceUpdateData.geofencesToUpdate, geofenceUpdateData.toUpdateIDsList, geofenceDataSplitter, authId, personId)) {
                // A false result schedules the complete original data on WorkManager, including
                // any parts that a split upload has already sent.
                scheduleWorkOnWorkManager(geofenceUpdateData);
            }
        } finally {
            releaseWakelockAndStopForeground();
        }
    }

    @VisibleForTesting
    GeofenceUpdateData getDataFromIntent(Intent intent) {
        String geofenceDataJson = intent.getStringExtra(EXTRA_GEOFENCE_DATA_JSON);
        String[] toUpdateIDsArray = intent.getStringArrayExtra(EXTRA_TRIGGERED_GEOFENCES_IDS);

        // Only the ID array is checked, so a missing JSON extra passes through as null.
        if (toUpdateIDsArray == null) {
            MyLogger.e(TAG, "Cannot continue with empty stringArrayExtra EXTRA_TRIGGERED_GEOFENCES_IDS");
            return null;
        }

        // Arrays.asList gives a fixed-size list backed by the array, so callers must not add to it
        // or remove from it.
        List<String> toUpdateIDsList = Arrays.asList(toUpdateIDsArray);
        return new GeofenceUpdateData(geofenceDataJson, toUpdateIDsList);
    }

    @VisibleForTesting
    void scheduleWorkOnWorkManager(GeofenceUpdateData geofenceUpdateData) {
        MyLogger.w(TAG, "Could not send geofence updates via foreground service to backend, will schedule on WorkManager now");
        GeofenceAvailabilityPutWorker.scheduleOnWorkManager(geofenceUpdateData.geofencesToUpdate, geofenceUpdateData.toUpdateIDsList);
    }

    @VisibleForTesting
    void releaseWakelockAndStopForeground() {
        AlarmAlertWakeLock.releaseCpuLock();
        // Passing true also removes the ongoing notification.
        stopForeground(true);
    }

    @VisibleForTesting
    void acquireWakelock() {
        // 420000 ms is seven minutes, which is longer than the five-minute retry window of a
        // single doTransfer call.
        AlarmAlertWakeLock.acquireLimitedCpuWakeLock(getApplicationContext(), 420000);
    }

    @VisibleForTesting
    void startForeground() {
        // setProgress(0, 0, true) shows an indeterminate progress bar on the ongoing notification.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), "ID_CHANNEL_IMPORTANT_ONGOING")
                        .setSmallIcon(R.drawable.ic_location_update)
                        .setContentTitle(getString(R.string.notification_geofence_foreground_update_title))
                        .setContentText(getString(R.string.notification_geofence_foreground_update_text))
                        .setProgress(0, 0, true);

        startForeground(1341, builder.build());
    }

    @VisibleForTesting
        //if return is true, no retry to add to WorkManager necessary. False, if this returned false, execute a Retry with WorkManager
    boolean analyzeGeofenceDataAndSend(String geofenceDataJson, List<String> triggeredFencesIDs, GeofenceDataSplitter geofenceDataSplitter, String authId, String personId) {
        // Starts as true, so an empty ID list, or a split that yields no data, counts as success
        // and schedules nothing.
        boolean success = true;

        //if only one triggered fence, do request
        if (triggeredFencesIDs.size() == 1) {
            MyLogger.d(TAG, "Only one geofence triggered");
            // With one fence, the person ID is looked up for that fence with the stored personId
            // passed along, and the whole JSON is sent to that person.
            String availabilityPersonIDForFence = geofenceDataSplitter.getAvailabilityPersonIdForFence(triggeredFencesIDs.get(0), personId);

            success = doTransfer(new GeofenceUpdateData(geofenceDataJson, triggeredFencesIDs, authId, availabilityPersonIDForFence));
        } else if (triggeredFencesIDs.size() > 1) {
            //If more than one fence is triggered at a time, we have to analyze which fences should be synced with which availability person.
            //This probably has to split into multiple Fence-Data objects, each having separate person IDs associated.
            MyLogger.d(TAG, "More than one geofence triggered: " + triggeredFencesIDs.size());

            // The set collapses duplicate person IDs. For example, fences 1, 2 and 3 mapping to P,
            // P and Q give {P, Q}, size 2, which takes the split branch, while P, P and P give {P}
            // and a single request.
            Set<String> availabilityPersonIdentifiers = new HashSet<>();

            for (String geofenceID : triggeredFencesIDs) {
                String availabilityPersonIDForFence = geofenceDataSplitter.getAvailabilityPersonIdForFence(geofenceID, personId);
                availabilityPersonIdentifiers.add(availabilityPersonIDForFence);
            }

            if (availabilityPersonIdentifiers.size() == 1) {
                MyLogger.d(TAG, "All triggered fences belong to one Availability Person");
                String singlePersonID = availabilityPersonIdentifiers.iterator().next();

                success = doTransfer(new GeofenceUpdateData(geofenceDataJson, triggeredFencesIDs, authId, singlePersonID));
            } else if (availabilityPersonIdentifiers.size() > 1) {
                MyLogger.w(TAG, "Triggered fences belong to MORE THAN one Availability Person");

                // The splitter returns GeofenceUpdateData items built from the JSON, auth ID and
                // person ID, and doTransfer sends them one by one.
                List<GeofenceUpdateData> geofenceUpdateDataList = geofenceDataSplitter.splitDataAndSend(geofenceDataJson, authId, personId);

                for (GeofenceUpdateData geofenceUpdateData : geofenceUpdateDataList) {
                    // &= still evaluates doTransfer for every item, so a failed upload does not
                    // stop the rest, but any single failure makes the result false.
                    success &= doTransfer(geofenceUpdateData);
                }
            }
        }
        return success;
    }

    @VisibleForTesting
    boolean doTransfer(GeofenceUpdateData geofenceUpdateData) {
        // Unpacks the data object, and the private overload takes personId before authId.
        return doTransfer(geofenceUpdateData.geofencesToUpdate, geofenceUpdateData.toUpdateIDsList, geofenceUpdateData.personId, geofenceUpdateData.authId);
    }

    private boolean doTransfer(String geofenceDataJson, List<String> triggeredFencesIDs, String personItem, String authID) {
        String urlString = ApagerApp.getAvailability20BaseURI() + "/person/" + personItem + "/geo/availability";
        MyLogger.d(TAG, "Using URL: " + urlString);

        long startTime = System.currentTimeMillis();
        // The deadline is five minutes, 300000 ms, after the first attempt starts.
        long fiveMinutesAfterStartTime = startTime + 5 * 60 * 1000;
        MyLogger.Fences.log("Trying to send geofence transitions to server in the foreground for 5 minutes for geofence ID(s) " + triggeredFencesIDs.toString());

        int counter = 0;
        boolean success = false;

        // Requests are tried until one succeeds or the deadline passes. With instant failures and
        // 15 s pauses, attempts start at about 0, 15, and so on up to 300 s, which gives roughly
        // 21 tries.
        while (!success && System.currentTimeMillis() <= fiveMinutesAfterStartTime) {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            counter++;

            MyLogger.d(TAG, "Connection attempt: " + counter);

            OkHttpClient client = new OkHttpClient();
            // A new client and body are built for each attempt, and the same JSON is sent every
            // time with authID as the raw Authorization header.
            RequestBody body = RequestBody.create(JSON, geofenceDataJson);
            Request request = new Request.Builder()
                    .url(urlString)
                    .put(body)
                    .addHeader("Authorization", authID)
                    .build();
            // try-with-resources closes the response on every path. Non-2xx codes and IOExceptions
            // are only logged and lead to another attempt, while any other exception leaves both
            // the loop and the method.
            try (Response response = client.newCall(request).execute()) {
                if (response == null) {
                    MyLogger.w(TAG, "Error updating geofence. No response received");
                } else if (!response.isSuccessful()) {
                    MyLogger.w(TAG, "Error updating geofence. Error Code: " + response.code() + " : " + response.message());
                } else {
                    MyLogger.i(TAG, "Successfully updated geofence transition on GAE for Geofences with ID(s) " + triggeredFencesIDs.toString());
                    MyLogger.Fences.log("Successfully sent geofences updates to server for geofence ID(s) " + triggeredFencesIDs.toString());
                    success = true;
                }
            } catch (IOException e) {
                MyLogger.w(TAG, "Error updating geofence", e);
            }

            //Wait for a retry again
            if (!success) {
                try {
                    // An interrupt cuts the 15 s pause short and is swallowed, so the loop simply
                    // tries again.
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        return success;
    }
}
