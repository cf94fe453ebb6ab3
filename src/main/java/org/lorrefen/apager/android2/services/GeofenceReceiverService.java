/*
 * Receives location geofence events and turns each ENTER or EXIT transition into an
 * AvailabilityGeofenceTransition keyed by the fence's numeric request ID. onHandleIntent validates
 * the event, builds two parallel lists (the transitions and their string IDs), and logs each
 * transition with the stored fence name through logGeofenceTransition. transferGeofenceUpdates
 * serializes the list to JSON. Depending on a preference, it then either starts the foreground
 * upload service or schedules a WorkManager job, after which logWorkerStatus reports that job's
 * state. An event with an error posts a notification instead, and an unavailable geofencing
 * service also schedules a settings check.
 */
package org.lorrefen.apager.android2.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.logging.AnalyticsWrapper;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AvailabilityGeofence;
import org.lorrefen.apager.android2.model.AvailabilityGeofenceTransition;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider;
import org.lorrefen.apager.android2.services.workmanager.worker.GeofenceAvailabilityPutWorker;
import org.lorrefen.apager.android2.services.workmanager.worker.GeofenceSettingsChecker;
import org.lorrefen.apager.android2.util.AlarmAlertWakeLock;

/**
 * Service to handle GeofenceEvents.
 * <p/>
 * As an IntentService automatically runs on a background thread, all operations are executed on
 * background thread. When finished, the Service is stopped
 */
public class GeofenceReceiverService extends IntentService {
    public final static String TAG = GeofenceReceiverService.class.getName();

    public GeofenceReceiverService() {
        super("GeofenceReceiverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MyLogger.d(TAG, "Geofence triggered");

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // A null event is only logged and nothing is sent.
        if (geofencingEvent == null) {
            MyLogger.e(TAG, "GeofencingEvent is null");
            MyLogger.Fences.log("GeofencingEvent is null");
        } else if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            MyLogger.e(TAG, "GeofencingEvent error: " + errorCode);
            MyLogger.Fences.log("GeofencingEvent error: " + errorCode);
            ApagerApp.showGeofenceErrorNotification(getApplicationContext(), errorCode);

            // Only this error code schedules the GeofenceSettingsChecker work, while every other
            // error code gets the notification alone.
            if (errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                GeofenceSettingsChecker.scheduleUniqueWork();
            }
        } else {
            // Requested with a 15000 ms limit before the fences are parsed, looked up and handed
            // on.
            AlarmAlertWakeLock.acquireLimitedCpuWakeLock(this, 15000);

            // One event carries a single transition type, which applies to every fence in
            // triggeringGeofences.
            int transition = geofencingEvent.getGeofenceTransition();

            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            MyLogger.d(TAG, "Number of triggered Geofences: " + triggeringGeofences.size());
            MyLogger.Fences.log("Number of triggered Geofences: " + triggeringGeofences.size());

            List<AvailabilityGeofenceTransition> transitions = new ArrayList<>();
            // triggeredFencesIDs stays parallel to transitions because an ID is added only when
            // its transition is added, so both lists have the same length and order.
            List<String> triggeredFencesIDs = new ArrayList<>();
            for (Geofence triggeringGeofence : triggeringGeofences) {
                String triggeredFenceID = triggeringGeofence.getRequestId();
                MyLogger.d(TAG, "Triggered Geofence ID: " + triggeredFenceID);
                // Request IDs must be decimal numbers, e.g. "42" becomes 42. A non-numeric ID
                // makes parseLong throw NumberFormatException, which is not caught here and ends
                // handling of the whole event.
                long triggeredFenceNumericID = Long.parseLong(triggeredFenceID);

                String transitionString;

                switch (transition) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        MyLogger.d(TAG, "Transition ENTER");
                        transitionString = "ENTER";
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        MyLogger.d(TAG, "Transition LEAVE");
                        transitionString = "LEAVE";
                        break;
                    // Any other transition, such as dwell, skips this fence with continue, so it
                    // is neither reported to analytics nor sent.
                    default:
                        MyLogger.w(TAG, "Cannot handle transition: ");
                        continue;
                }

                AnalyticsWrapper.logGeoFence(getApplicationContext(), transitionString);

                if (StringUtils.isNotBlank(transitionString)) {
                    AvailabilityGeofenceTransition availabilityGeofenceTransition = new AvailabilityGeofenceTransition();
                    availabilityGeofenceTransition.setId(triggeredFenceNumericID);
                    availabilityGeofenceTransition.setDirection(transitionString);

                    transitions.add(availabilityGeofenceTransition);

                    logGeofenceTransition(getApplicationContext(), triggeringGeofence, transitionString);

                    triggeredFencesIDs.add(triggeredFenceID);
                }
            }

            // When every fence was skipped, nothing is transferred.
            if (transitions.size() > 0) {
                MyLogger.i(TAG, String.format(Locale.US, "Sending geofence transitions for '%d' geofences to server", transitions.size()));
                transferGeofenceUpdates(transitions, triggeredFencesIDs);
            } else {
                MyLogger.w(TAG, "Not sending geofence transitions to server as no fence matches conditions to update.");
            }
        }
    }

    /**
     * Looks up the fence in the Room geofence table by its numeric request ID only to get a
     * readable name for the fence log. A fence missing from the database is logged as "Unknown".
     */
    private void logGeofenceTransition(Context context, Geofence triggeringGeofence, String direction) {
        AvailabilityGeofence triggeredGeofenceDbEntry = RoomDataBaseProvider.getGeofenceDataBaseInstance(context)
                .geofenceDAO()
                .getGeofencesById(Long.parseLong(triggeringGeofence.getRequestId()));
        MyLogger.Fences.log(String.format("Geofence '%s' with ID '%s' triggered transition '%s'",
                triggeredGeofenceDbEntry != null ? triggeredGeofenceDbEntry.getName() : "Unknown",
                triggeringGeofence.getRequestId(),
                direction));
    }

    /**
     * Serializes the transitions list to a JSON array with Gson. The boolean preference, false by
     * default, picks between an immediate foreground upload and a WorkManager job. The method is
     * synchronized on the service instance.
     */
    private synchronized void transferGeofenceUpdates(List<AvailabilityGeofenceTransition> geofencesToUpdate, List<String> triggeredIDs) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Gson gson = new Gson();
        String geofenceDataJson = gson.toJson(geofencesToUpdate);

        if (prefs.getBoolean("pref_key_geofence_instant_foreground_update", false)) {
            MyLogger.i(TAG, "Using instant foreground update service");
            GeofenceUpdateForegroundIntentService.startGeofenceUpdate(getApplicationContext(), geofenceDataJson, triggeredIDs);
        } else {
            MyLogger.i(TAG, "NOT using instant foreground update service; using WorkManager scheduling");

            GeofenceAvailabilityPutWorker.scheduleOnWorkManager(geofenceDataJson, triggeredIDs);
            // Worker status is logged only on the WorkManager path.
            logWorkerStatus();
        }
    }

    private void logWorkerStatus() {
        // Queries work under the fixed unique name "GEOFENCE_UPDATE_UNIQUE_WORK_5", and get()
        // below blocks this background thread until WorkManager answers.
        ListenableFuture<List<WorkInfo>> workStatus = WorkManager.getInstance().getWorkInfosForUniqueWork("GEOFENCE_UPDATE_UNIQUE_WORK_5");

        int succeeded = 0;

        List<WorkInfo> workInfoNotSucceeded = new ArrayList<>();

        try {
            List<WorkInfo> listWorkStatus = workStatus.get();
            for (WorkInfo workInfo : listWorkStatus) {
                // Succeeded entries are only counted. Every other state, such as enqueued,
                // running, failed, blocked or cancelled, is kept so that its full WorkInfo appears
                // in the log.
                if (workInfo.getState() != WorkInfo.State.SUCCEEDED) {
                    workInfoNotSucceeded.add(workInfo);
                } else {
                    succeeded++;
                }
            }
        } catch (Exception e) {
            // If the query fails, the summary below is still logged with whatever was collected,
            // which may be an empty list and a count of zero.
            MyLogger.e(TAG, "Error while trying to get Unique Work Status for: GEOFENCE_UPDATE_UNIQUE_WORK_5", e);
        }

        MyLogger.i(TAG, String.format(Locale.US, "WorkStatus of all running geofence update workers: %s \n" +
                ". Total of succeeded workers: %d", workInfoNotSucceeded, succeeded));
    }
}
