/*
 * Keeps the locally stored and platform-registered geofences in step with the geofence list that
 * the remote availability service holds for the configured person. scheduleUniqueWork queues one
 * network-constrained run under a unique name. doWork then reads credentials from two
 * SharedPreferences files, logs in, stores the returned id under "personIdAvailability20" (the key
 * the put worker reads), fetches the server list and compares it with the Room table. When they
 * differ, doGeofenceWork stops platform geofencing, with one retry. On success,
 * afterOldFencesRemoved rewrites the table and registers the active fences. That rebuild is
 * asynchronous and its errors are only logged, so the Result of doWork never reflects it.
 */
package org.lorrefen.apager.android2.services.workmanager.worker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.jaldavo.cloud.services.availability.data.responses.AvailabilityGeoFenceResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.helper.AndroidGeofenceManageHelper;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AvailabilityGeofence;
import org.lorrefen.apager.android2.provider.room.GeofenceDAO;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider;
import org.lorrefen.apager.android2.services.reactive.RxMethodHelper;
import org.lorrefen.apager.android2.services.workmanager.exceptions.WorkmanagerFailureException;

/**
 * Worker-Class to perform regular updates for syncing local geofences with remote geofences
 */
public class GeofenceAvailabilityGetWorker extends Worker {

    /**
     * Tag used for every log call in this worker.
     */
    private static final String TAG = GeofenceAvailabilityGetWorker.class.getCanonicalName();
    /**
     * Input-data key for the force flag; doWork reads it with a default of false, so a request
     * without it never forces a rebuild.
     */
    private static final String KEY_FORCE_REGISTER_ARG = "KEY_FORCE_REGISTER_ARG"; //key is used as id within WorkManager
    /**
     * Name shared by every request from scheduleUniqueWork; with REPLACE, scheduling again cancels
     * a pending or running request of this name.
     */
    private static final String GEOFENCES_GET_UNIQUE_WORK = "GeofencesGetUniqueWork"; //unique work name

    public GeofenceAvailabilityGetWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Adds {@link OneTimeWorkRequest} with a unique id to {@link WorkManager}
     *
     * @param forceRegister Indicate whether to always register Geofences when work is performed
     */
    public static void scheduleUniqueWork(Context context, boolean forceRegister) {
        MyLogger.d(TAG, "scheduleUniqueWork() called with: forceRegister = [" + forceRegister + "]");

        // The request is held by WorkManager until the device has a network connection.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest geofenceRequest = new OneTimeWorkRequest.Builder(GeofenceAvailabilityGetWorker.class)
                .setInputData(getInputDataForWorker(forceRegister))
                .setConstraints(constraints)
                .build();

        // REPLACE keeps at most one sync queued, and the latest forceRegister value wins.
        WorkManager.getInstance(context)
                .beginUniqueWork(GEOFENCES_GET_UNIQUE_WORK,
                        ExistingWorkPolicy.REPLACE, //override old id, if present
                        geofenceRequest)
                .enqueue();
    }

    /**
     * Wraps the flag as the Data that doWork reads back through KEY_FORCE_REGISTER_ARG.
     */
    private static Data getInputDataForWorker(boolean forceRegistering) {
        return new Data.Builder()
                .putBoolean(KEY_FORCE_REGISTER_ARG, forceRegistering)
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        boolean forceRegister = inputData.getBoolean(KEY_FORCE_REGISTER_ARG, false);
        MyLogger.d(TAG, "forceRegister is: " + forceRegister);
        // Credentials come from two stores: email and auth id from the default preferences, person
        // id and shared secret from the "additional" file. Missing keys read as empty strings.
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences mSharedPrefs2 = getApplicationContext()
                .getSharedPreferences("additional", Activity.MODE_PRIVATE);
        String userEmail = mSharedPrefs.getString("user_email", "");
        String userAuthId = mSharedPrefs.getString("sensitive_pref_key_user_provided_authID", "");
        String personId = mSharedPrefs2.getString("PREF_PERSON_ID", "");
        String personIdSharedSec = mSharedPrefs2.getString("PREF_PERSON_ID_SHAREDSEC", "");

        // Only the person id is checked here; an empty email or auth id still goes to login, where
        // a non-2xx reply ends as failure.
        if (StringUtils.isBlank(personId)) {
            MyLogger.i(TAG, "Person ID not configured, cancelling AsyncTask");
            return Result.failure();
        }

        // One client serves both the login and the geofence request.
        OkHttpClient client = new OkHttpClient();

        String responseBody;
        try {
            // Error mapping for login: a non-2xx reply throws WorkmanagerFailureException, which
            // gives failure without retry. Network IOExceptions and any other exception give
            // retry, as does a null body.
            responseBody = performLogin(userEmail, userAuthId, personId, personIdSharedSec, client);
            if (responseBody == null) {
                MyLogger.w(TAG, "Login Response Body unexpectedly null. Scheduling retry");
                return Result.retry();
            }
        } catch (WorkmanagerFailureException ex) {
            return Result.failure();
        } catch (IOException ex) {
            MyLogger.e(TAG, "Error while request", ex);
            return Result.retry();
        } catch (Exception ex) {
            MyLogger.i(TAG, "Unhandled exception");
            return Result.retry();
        }

        try {
            // The login body must be a JSON object with a string "id"; otherwise a JSONException
            // ends the work as failure. The id is stored for the put worker to use as its default
            // person.
            JSONObject jasonObject = new JSONObject(responseBody);
            mSharedPrefs2.edit().putString("personIdAvailability20",
                    jasonObject.getString("id")).apply();

            // A non-2xx reply or a null body makes the fetch throw WorkmanagerFailureException,
            // which the catch below turns into failure.
            List<AvailabilityGeoFenceResponse> serverFences = getAvailabilityGeofencesListFromServer(userEmail, userAuthId, personId, client);

            int numberOfFences = serverFences.size();

            MyLogger.i(TAG, String.format(Locale.US, "Received '%d' geofences from server", numberOfFences));

            boolean doWork = false;

            // A non-empty server list marks the user as a geofence user. An empty list clears the
            // flag but still continues, so a non-empty local table is then rebuilt to empty.
            if (numberOfFences > 0) {
                MyLogger.i(TAG, "User is using geofences");
                mSharedPrefs.edit().putBoolean("USER_USES_GEOFENCES", true).apply();

                // make sure user checked settings at least once
                boolean locationSettingsWereChecked = mSharedPrefs.getBoolean("GEOFENCE_LOCATION_SETTINGS_CHECKED", false);
                // Returning here leaves the local table and registrations untouched, although
                // USER_USES_GEOFENCES was already set to true.
                if (!locationSettingsWereChecked) {
                    MyLogger.w(TAG, "User wants to use geofences, but settings were not yet checked");
                    return Result.failure();
                }
            } else {
                // received empty array from server
                mSharedPrefs.edit().putBoolean("USER_USES_GEOFENCES", false).apply();
            }

            GeofenceDAO geofenceDAO = RoomDataBaseProvider.getGeofenceDataBaseInstance(getApplicationContext()).geofenceDAO();
            List<AvailabilityGeofence> localGeoFences = geofenceDAO.getAllGeofences();

            // A count mismatch or the force flag skips the per-fence check. For example, 3 server
            // fences against 2 local rows rebuild at once, and 3 against 3 rebuild only if some
            // fence compares unequal.
            if (serverFences.size() != localGeoFences.size() || forceRegister) {
                // Fences on server and local differ in size, doing work necessary
                doWork = true;
            } else {
                // size of fence-lists are equal, checking if any local fence has changed compared to server
                for (AvailabilityGeoFenceResponse geofenceResponse : serverFences) {
                    // Each server fence is looked up locally by its own id, and the comparison is
                    // left to AvailabilityGeofence.checkEquality.
                    AvailabilityGeofence localGeofence = RoomDataBaseProvider.getGeofenceDataBaseInstance(getApplicationContext()).geofenceDAO().getGeofencesById(geofenceResponse.getId());

                    if (!AvailabilityGeofence.checkEquality(localGeofence, geofenceResponse)) {
                        // one fence was different, recreate all fences and stop checking
                        doWork = true;
                        // A single mismatch is enough because the whole set is rebuilt, not just
                        // the changed fence.
                        break;
                    }
                }
            }

            // without outdated fences in the database no work is done
            if (doWork) {
                MyLogger.d(TAG, "Geofences were outdated, doing geofence work");
                // Returns before the rebuild outcome is known; success below is reported
                // regardless.
                doGeofenceWork(serverFences);
            } else {
                MyLogger.d(TAG, "All geofences were up to date, didn't have to do any work");
            }

        } catch (WorkmanagerFailureException ex) {
            // Reached when the geofence fetch got a non-2xx reply or an empty body; it is not
            // retried.
            return Result.failure();
        } catch (JSONException ex) {
            // Thrown when the login body is not a JSON object or lacks "id".
            MyLogger.e(TAG, "Unexpected JSONException, this should never happen");
            return Result.failure();
        } catch (IOException ex) {
            MyLogger.e(TAG, "IOException during request", ex);
            return Result.retry();
        } catch (Exception ex) {
            MyLogger.e(TAG, "Unexpected exception during request", ex);
            // retry here as well
            return Result.retry();
        }

        // Success means the server list was fetched and compared, not that the local fences were
        // rebuilt.
        return Result.success();
    }

    /**
     * Performs /login request against AVA20 server and returns body of following response
     */
    private String performLogin(String userEmail, String userAuthId, String personId, String personIdSharedSec, OkHttpClient client) throws JSONException, IOException, WorkmanagerFailureException {
        // The login body carries the email, auth id, person id, shared secret and a fixed device
        // type.
        JSONObject bodyJSONLogin = new JSONObject();
        bodyJSONLogin.put("aPagerPro", userEmail);
        bodyJSONLogin.put("aPagerProAuthenticationId", userAuthId);
        bodyJSONLogin.put("personId", personId);
        bodyJSONLogin.put("sharedSecret", personIdSharedSec);
        bodyJSONLogin.put("deviceType", "ANDROID");

        // Sent as a PUT to the base URI plus "/login/v2".
        String endpointLogin = ApagerApp.getAvailability20BaseURI() + "/login/v2";
        RequestBody requestBodyLogin = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                bodyJSONLogin.toString());

        Request requestLogin = new Request.Builder()
                .url(endpointLogin)
                .put(requestBodyLogin)
                .build();

        // try-with-resources closes the response, so the body has to be read inside this block, as
        // the return does.
        try (Response responseLogin = client.newCall(requestLogin).execute()) {

            // Any non-2xx status is treated as final: the exception makes doWork return failure
            // instead of retry.
            if ((responseLogin == null) || !responseLogin.isSuccessful()) {
                // return failure in case of non 2xx response
                MyLogger.e(TAG, "/login request was not successful, no need to retry, returning FAILURE");
                // this cancels, so it will not retry by itself
                throw new WorkmanagerFailureException();
            }

            MyLogger.i(TAG, "/login request request was successful");

            // A null body is returned as null, which doWork maps to retry.
            return responseLogin.body() != null ? responseLogin.body().string() : null;
        }
    }

    private List<AvailabilityGeoFenceResponse> getAvailabilityGeofencesListFromServer(String userEmail, String userAuthId, String personId, OkHttpClient client) throws IOException, WorkmanagerFailureException {
        HttpUrl endpoint = new HttpUrl.Builder()
                .scheme("https")
                .host(ApagerApp.getAvailability20HostOnly())
                .addPathSegment("rest")
                .addPathSegment("apager")
                .addPathSegment(userEmail)
                .addPathSegment("geo")
                .addQueryParameter("fallback-os-person-id", personId)
                .build();

        MyLogger.d(TAG, "Using Geofence URL: " + endpoint);

        Request request = new Request.Builder()
                .url(endpoint)
                .get()
                .addHeader("Authorization", userAuthId)
                .build();

        try (Response responseGeofenceGet = client.newCall(request).execute()) {
            // Non-2xx replies are logged with their status code when a response exists, then end
            // the work as failure.
            if ((responseGeofenceGet == null) || !responseGeofenceGet.isSuccessful()) {
                // return failure in case of non 2xx response
                MyLogger.e(TAG, "/apager/{apager}/geo request was not successful, no need to retry, returning FAILURE");
                // this cancels, so it will not retry by itself
                if (responseGeofenceGet != null) {
                    MyLogger.e(TAG, "Error Code: " + responseGeofenceGet.code());
                }
                throw new WorkmanagerFailureException();
            }

            MyLogger.i(TAG, "/apager/{apager}/geo request was successful");

            // Unlike login, an empty body here means failure rather than retry.
            if (responseGeofenceGet.body() == null) {
                MyLogger.e(TAG, "Error getting geofences from server: " +
                        "GeofenceResponseBody unexpectedly null");
                throw new WorkmanagerFailureException();
            }

            String geofenceResponseBody = responseGeofenceGet.body().string();

            MyLogger.d(TAG, "Received geofence data from server");

            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the ArrayList element type that erasure would
            // otherwise lose, so Gson builds AvailabilityGeoFenceResponse objects.
            Type listType = new TypeToken<ArrayList<AvailabilityGeoFenceResponse>>() {}.getType();

            return gson.fromJson(geofenceResponseBody,
                    listType
            );
        }
    }

    /**
     * Does work in case remote and local fences are not equal in number or individually
     */
    private void doGeofenceWork(List<AvailabilityGeoFenceResponse> serverFences) {
        // Platform geofences are stopped before any database change. Only the success callback
        // goes on to rebuild; an error triggers one more attempt.
        MyLogger.d(TAG, "Geofences are inconsistent");

        final GeofenceDAO geofenceDAO = RoomDataBaseProvider.getGeofenceDataBaseInstance(getApplicationContext()).geofenceDAO();

        final AndroidGeofenceManageHelper androidGeofenceManageHelper = AndroidGeofenceManageHelper.getInstance(getApplicationContext());

        androidGeofenceManageHelper.stopGeofencing(
                i -> afterOldFencesRemoved(serverFences, geofenceDAO, androidGeofenceManageHelper, getApplicationContext()),
                e -> retryStopFences(androidGeofenceManageHelper, serverFences, geofenceDAO));
    }

    /**
     * Second and last attempt to stop geofencing. If it also fails, only a log line follows, and
     * both the table and the registrations stay as they were.
     */
    private void retryStopFences(final AndroidGeofenceManageHelper geofenceManager,
                                 final List<AvailabilityGeoFenceResponse> serverFences,
                                 final GeofenceDAO gfdao) {
        MyLogger.e(TAG, "Removing fences failed on first attempt. Doing one retry.");
        geofenceManager.stopGeofencing(
                i -> afterOldFencesRemoved(serverFences, gfdao, geofenceManager, getApplicationContext()),
                e -> MyLogger.e(TAG, "Cannot remove geofences"));
    }

    /**
     * Rebuilds the table and the registrations inside the action passed to RxMethodHelper, off the
     * main thread where Room by default refuses queries.
     */
    private void afterOldFencesRemoved(List<AvailabilityGeoFenceResponse> serverFences, GeofenceDAO geofenceDAO, AndroidGeofenceManageHelper androidGeofenceManageHelper, Context context) {
        RxMethodHelper.runActionOnBackgroundThreadAsCompletable(() -> {
            MyLogger.d(TAG, "All Geofences removed");
            // recreating fences in database
            geofenceDAO.deleteAllGeofences();
            MyLogger.d(TAG, "Deleted all geofences from database");
            geofenceDAO.insertGeofenceList(AvailabilityGeofence.fromResponse(serverFences));
            MyLogger.d(TAG, "Added new geofences to database");

            // The table is read back so that the rows just inserted are the ones registered.
            List<AvailabilityGeofence> activeGeofences = RoomDataBaseProvider.getGeofenceDataBaseInstance(getApplicationContext())
                    .geofenceDAO()
                    .getAllGeofences();

            MyLogger.d(TAG, "Adding following geofences to Geofence API:");

            boolean geofencesAreAPIActive = false;
            // Only fences whose isActive() is true are registered with the platform, each by id,
            // centre and distance.
            for (AvailabilityGeofence gf : activeGeofences) {
                if (gf.isActive()) {
                    MyLogger.d(TAG, gf.toString());
                    androidGeofenceManageHelper.createNewGeofence(
                            gf.getId(),
                            new LatLng(gf.getLat(), gf.getLng()),
                            gf.getDistance());

                    geofencesAreAPIActive = true;
                }
            }
            // Geofencing starts only if at least one fence was registered. For example, 3 fences
            // that are all inactive are stored, but geofencing stays stopped after the earlier
            // stopGeofencing.
            if (activeGeofences.size() > 0 &&
                    geofencesAreAPIActive) {
                // only start geofencing if geofences are active
                MyLogger.d(TAG, "Starting geofencing");
                androidGeofenceManageHelper.startGeofencing(context);
            } else {
                // all geofences are inactive/disabled, so not restarting
                MyLogger.d(TAG, "No geofences are being used");
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> MyLogger.i(TAG, "Successfully performed geofence work"),
                        thr -> MyLogger.e(TAG, "Error while doing geofence work", thr));
    }
}
