package org.lorrefen.apager.android2.services.workmanager.worker;

import android.content.Context;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AvailabilityGeofence;
import org.lorrefen.apager.android2.model.AvailabilityGeofenceTransition;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider;

/**
 * Turns a JSON array of geofence transitions into one GeofenceUpdateData per transition, so that
 * each transition is sent with its own person ID.
 */
public class GeofenceDataSplitter {

    private static final String TAG = GeofenceDataSplitter.class.getCanonicalName();

    private Context mContext;

    public GeofenceDataSplitter(Context context) {
        mContext = context;
    }

    /**
     * Expects a JSON array of transitions. An empty array gives an empty list. Each entry carries
     * a one-element array, that transition's ID, the shared authId and a person ID looked up per
     * fence.
     */
    public List<GeofenceUpdateData> splitDataAndSend(String geofencesToUpdate, String authId, String personIdFallback) {
        List<GeofenceUpdateData> outList = new ArrayList<>();

        MyLogger.d(TAG, "splitDataAndSend() called with: geofencesToUpdate = [" + geofencesToUpdate + "], authId = [" + authId + "], personIdFallback = [" + personIdFallback + "]");

        Gson gson = new Gson();
        List<AvailabilityGeofenceTransition> afterParsing = gson.fromJson(geofencesToUpdate, new TypeToken<ArrayList<AvailabilityGeofenceTransition>>() {
        }.getType());
        MyLogger.d(TAG, "List size after JSON parsing: " + afterParsing.size());
        for (AvailabilityGeofenceTransition availabilityGeofenceTransition : afterParsing) {
            // prepare list of IDs
            List<String> toUpdateIDs = Lists.newArrayList();
            // The ID is kept as a string here and parsed as a Long below for the person lookup, so
            // it must be numeric.
            toUpdateIDs.add(String.valueOf(availabilityGeofenceTransition.getId()));
            // wrap the single transition in a list again
            List<AvailabilityGeofenceTransition> singleElementList = Collections.singletonList(availabilityGeofenceTransition);
            // add new data object for this transition
            outList.add(new GeofenceUpdateData(gson.toJson(singleElementList), toUpdateIDs, authId, getAvailabilityPersonIdForFence(Long.valueOf(availabilityGeofenceTransition.getId()), personIdFallback)));
        }

        return outList;
    }

    /**
     * @param geofenceId        of Geofence for which you want to look for a Person ID
     * @param personIdFallback, for example stored in SharedPreferences
     * @return Person ID to be used for sending a notification. Might be originally mapped to the particular Geofence or just copy of fallback in case nothing better was available
     */
    public String getAvailabilityPersonIdForFence(String geofenceId, String personIdFallback) {
        // A non-numeric ID throws NumberFormatException here, before the catch in the Long
        // overload is reached.
        return getAvailabilityPersonIdForFence(Long.parseLong(geofenceId), personIdFallback);
    }

    /**
     * @param geofenceId        of Geofence for which you want to look for a Person ID
     * @param personIdFallback, for example stored in SharedPreferences
     * @return Person ID to be used for sending a notification. Might be originally mapped to the particular Geofence or just copy of fallback in case nothing better was available
     */
    public String getAvailabilityPersonIdForFence(Long geofenceId, String personIdFallback) {
        String fenceSpecificPersonId;
        MyLogger.d(TAG, "getAvailabilityPersonIdForFence() called with: geofenceId = [" + geofenceId + "], personIdFallback = [" + personIdFallback + "]");

        try {
            AvailabilityGeofence geofence = getAvailabilityGeofenceById(geofenceId);
            // A missing geofence row and a person ID of 0 are both treated as "no person mapped",
            // so the fallback is returned.
            if (geofence != null && geofence.getPersonId() != 0) {
                fenceSpecificPersonId = String.valueOf(geofence.getPersonId());
                MyLogger.d(TAG, "Found Availability Person Id on Geofence: " + fenceSpecificPersonId);
                return fenceSpecificPersonId;
            }
        } catch (NumberFormatException e) {
            MyLogger.e(TAG, "Could not parse " + geofenceId + " as Long value");
        }
        MyLogger.i(TAG, "No better match for Availability Person Id found. Falling back to shared preference: " + personIdFallback);
        return personIdFallback;
    }

    public AvailabilityGeofence getAvailabilityGeofenceById(Long geofenceId) {
        AvailabilityGeofence geofence;
        geofence = RoomDataBaseProvider.getGeofenceDataBaseInstance(mContext).geofenceDAO().getGeofencesById(geofenceId);
        return geofence;
    }
}
