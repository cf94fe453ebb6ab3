/*
 * Handles taps on availability notification actions. The yes, no and partly actions each start an
 * AvailabilityPostHelper task with a status string and an EAvailabilityState, and the automatic
 * action sends a GET request that switches the person to auto mode. In the task, onPreExecute
 * reads the FE1 preference values on the calling thread. doInBackground then either puts the state
 * through AvailabilityHelperFE2 for FE2 or posts JSON over HttpURLConnection for FE1.
 * onPostExecute stores the last status and redraws the notification, choosing the text and toast
 * from the isError flag that the background step sets.
 */
package org.lorrefen.apager.android2.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AvailabilityDataFE2;
import org.lorrefen.apager.android2.model.AvailabilityException;
import org.lorrefen.apager.android2.model.EAvailabilityState;
import org.lorrefen.apager.android2.model.NoPersonIDStoredException;
import org.lorrefen.apager.android2.services.helper.AvailabilityHelperFE2;
import org.lorrefen.apager.android2.services.helper.AvailabilityNotificationHelper;
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper;

/**
 * Reacts to four action names; a broadcast with any other action does nothing.
 */
public class AvailabilityFromNotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = AvailabilityFromNotificationActionReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Comparing from the literal side keeps a null action from throwing; it simply matches no
        // branch.
        if ("apager.android.ACTION_USER_AVAIL_YES".equals(action)) {
            MyLogger.v(TAG, "Pressed YES");
            // The string is what gets stored and shown in the notification afterwards, while the
            // enum is what the FE2 path sends to the server.
            AvailabilityPostHelper task = new AvailabilityPostHelper(context, "AVAILABLE",
                    EAvailabilityState.AVAILABLE);
            task.execute((Void) null);
        } else if ("apager.android.ACTION_USER_AVAIL_NO".equals(action)) {
            MyLogger.v(TAG, "Pressed NO");
            AvailabilityPostHelper task = new AvailabilityPostHelper(context, "NOT_AVAILABLE",
                    EAvailabilityState.NOT_AVAILABLE);
            task.execute((Void) null);
        } else if ("apager.android.ACTION_USER_AVAIL_PARTLY".equals(action)) {
            MyLogger.v(TAG, "Pressed PARTLY");
            // The partly choice is reported as a temporary absence, TEMP_NOT_AVAILABLE, in both
            // the stored status and the enum.
            AvailabilityPostHelper task = new AvailabilityPostHelper(context, "TEMP_NOT_AVAILABLE",
                    EAvailabilityState.TEMP_NOT_AVAILABLE);
            task.execute((Void) null);
        } else if ("apager.android.ACTION_USER_AVAIL_AUTOMATIC".equals(action)) {
            // Auto mode bypasses the AsyncTask, so no last status is stored and the availability
            // notification is not redrawn here.
            setAutoMode(context);
            MyLogger.v(TAG, "Pressed AUTOMATIC");
        }
    }

    /**
     * Needs both the user-provided auth id from the default preferences and the person id from the
     * "additional" preferences file; without either it logs and returns before any request is
     * built.
     */
    private void setAutoMode(Context context) {
        MyLogger.d(TAG, "setAutoMode() called");
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences additionalPrefs = context.getSharedPreferences("additional", Context.MODE_PRIVATE);
        String userProvidedAuthID = prefs.getString("sensitive_pref_key_user_provided_authID", "");
        String personIdAvailability20 = additionalPrefs.getString("personIdAvailability20", "");

        // isAnyBlank counts null, empty and whitespace-only values as blank, so a person id of " "
        // also stops the call.
        if (StringUtils.isAnyBlank(userProvidedAuthID, personIdAvailability20)) {
            MyLogger.w(TAG, "Cannot change auto mode if either person id availability or auth id are empty");
            return;
        }

        // For a person id of 42 the request goes to the availability base URI followed by
        // "/person/42/automode".
        final String url = ApagerApp.getAvailability20BaseURI() + "/person/" + personIdAvailability20 + "/automode";

        // The auth id is sent as the whole Authorization header value, with no scheme prefix
        // added.
        Request request = new Request.Builder().url(url).get().addHeader("Authorization", userProvidedAuthID).build();

        // Results are moved to the main thread because both callbacks show a Toast.
        HttpRxHelper.httpRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe(
                response -> {
                    MyLogger.i(TAG, "Successfully updated person to availability auto mode");
                    Toast.makeText(context, R.string.availability_changed_to_auto_mode, Toast.LENGTH_SHORT).show();
                },
                error -> {
                    MyLogger.e(TAG, String.format("Could not set person with availability person ID '%s' to auto mode",
                            personIdAvailability20));
                    // The toast text is the generic error string plus a space and the error's
                    // localized message.
                    Toast.makeText(context, context.getString(R.string.toast_error_occurred) + " " +
                            error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Non-static inner task: the FE1 fields are filled in onPreExecute and read by doInBackground,
     * and isError is written in the background and read in onPostExecute.
     */
    private class AvailabilityPostHelper extends AsyncTask<Void, Integer, String> {

        private Context context;
        SharedPreferences prefs;
        private String status;
        private EAvailabilityState eAvailabilityState;
        private String user;
        private String group;
        private String functions;
        private String email;
        private String api;
        /**
         * Starts false and only ever becomes true; once any background step fails, onPostExecute
         * takes the error branch.
         */
        private boolean isError = false;

        private AvailabilityPostHelper(Context context, String status,
                                       EAvailabilityState eAvailabilityState) {
            this.context = context;
            this.status = status;
            this.eAvailabilityState = eAvailabilityState;
            this.prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
        }

        @Override
        protected void onPreExecute() {
            // FE2 sends only the enum state, so none of the preference fields are read and group
            // and functions stay null.
            if (ApagerApp.isFE2(context)) {
                MyLogger.d(TAG, "Availability called for FE2");
            } else {
                //FE1
                MyLogger.d(TAG, "Availability called for FE1");
                user = prefs.getString("pref_key_feedback_display_name", "");
                // An empty display name cancels the task, so AsyncTask calls onCancelled instead
                // of onPostExecute and no status is stored. The preferences below are still read,
                // and the FE1 transfer also checks isCancelled.
                if (user.equals("")) {
                    Toast.makeText(context, R.string.user_name_may_not_be_empty, Toast.LENGTH_LONG).show();
                    this.cancel(true);
                }

                // Every missing preference defaults to an empty string, so the JSON body always
                // carries all six keys.
                group = prefs.getString("pref_key_availibility_group", "");
                functions = prefs.getString("pref_key_availibility_functions", "");
                email = prefs.getString("user_email", "");
                api = prefs.getString("pref_key_availibility_api", "");
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // On FE2 success the result stays empty, so the server-info log line in onPostExecute
            // shows nothing after the colon.
            String result = "";

            if (ApagerApp.isFE2(context)) {
                try {
                    AvailabilityDataFE2 availabilityDataFE2 = new AvailabilityDataFE2(eAvailabilityState);
                    AvailabilityHelperFE2.doPutAvailability(context, availabilityDataFE2);
                } catch (AvailabilityException e) {
                    MyLogger.e(TAG, "error while transferring availability state: " + e.getMessage(), e);
                    isError = true;
                    // The exception message is appended directly to the resource string without
                    // any separator.
                    result = context.getString(R.string.availability_transfer_status_failed) + e.getMessage();
                } catch (NoPersonIDStoredException e) {
                    MyLogger.e(TAG, "error while transferring availability state: no person id found");
                    isError = true;
                    result = context.getString(R.string.availability_no_person_id_found);
                }
            } else {
                // FE1
                result = transferAvailabilityFE1Style();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            MyLogger.i(TAG, "Got availability info from server: " + result);

            // Runs for success and failure alike, passing isError along so the stored record can
            // tell them apart.
            AvailabilityNotificationHelper.storeLastAvailabilityStatus(context, status, group, functions, isError);

            if (!isError) {
                AvailabilityNotificationHelper.createAvailabilityNotification(context, status);
                Toast.makeText(context, R.string.availability_state_successfully_sent, Toast.LENGTH_SHORT).show();
            } else {
                // On failure the notification shows the generic error text instead of the chosen
                // status.
                AvailabilityNotificationHelper.createAvailabilityNotification(context, context.getString(R.string.error));
                Toast.makeText(context, context.getString(R.string.toast_error_occurred) + result,
                        Toast.LENGTH_LONG).show();
            }
        }

        private String transferAvailabilityFE1Style() {
            // Guards against running after the empty-user cancellation in onPreExecute, and marks
            // the result as an error with empty text.
            if (isCancelled()) {
                MyLogger.i(TAG, "Async Task already cancelled");
                isError = true;
                return "";
            }

            // Collects the response body; readLine strips line breaks, so a multi-line reply comes
            // back joined into one line.
            StringBuffer sb = new StringBuffer();

            OutputStreamWriter wr = null;
            BufferedReader rd = null;

            try {
                Gson gson = new Gson();
                // A HashMap keeps no key order, so the order of keys in the JSON sent is
                // unspecified.
                Map<String, Object> list = new HashMap<String, Object>();
                list.put("user", user);
                list.put("status", status);
                list.put("groups", group);
                list.put("functions", functions);
                list.put("email", email);
                list.put("api", api);

                String json = gson.toJson(list);

                String targetURL = ApagerApp.getAppEngineBaseURI(context) + "/feedbackAvailability";

                final URL url = new URL(targetURL);
                MyLogger.d(TAG, "posting availability to URL " + targetURL);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("content-type", "application/json;  charset=utf-8");
                connection.setRequestMethod("POST");
                // setDoOutput is required before getOutputStream, otherwise writing the request
                // body throws.
                connection.setDoOutput(true);

                wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                wr.write(json);
                wr.flush();

                // getResponseCode completes the request; a 404 is reported to the user as a
                // malformed API key.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    isError = true;
                    return context.getString(R.string.malformed_api_key);
                }

                // Get the response
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
            } catch (Exception e) {
                MyLogger.e(TAG, "error while posting availability", e);
                isError = true;
                return e.getMessage();
            } finally {
                // Close failures are swallowed so they cannot replace the result or error already
                // returned.
                try {
                    if (wr != null) {
                        wr.close();
                    }
                    if (rd != null) {
                        rd.close();
                    }
                } catch (Exception e) {
                }
            }
            return sb.toString();
        }

    }
}
