/*
 * Registers or updates the device's FCM token and email with the backend over HTTP, making up to
 * three attempts with growing sleeps. When run as an AsyncTask, onPreExecute resolves the license
 * type, doInBackground sends and onPostExecute reports. doSendPushTokenAndEmailToServer runs those
 * same three steps in order on the calling thread. doUpdate selects PUT with the stored
 * authentication id, or POST, which saves the id returned by the server, and it also gates the
 * pending-update flag. When a job service was passed in, it is told through jobFinished whether to
 * reschedule.
 */
package org.lorrefen.apager.android2.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.firebase.jobdispatcher.JobParameters;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.EDeviceType;
import org.lorrefen.apager.android2.model.ELicenseType;
import org.lorrefen.apager.android2.model.PushDeviceData;
import org.lorrefen.apager.android2.services.firebase.FCMTokenUpdateJobServiceFirebase;
import org.lorrefen.apager.android2.services.firebase.FCMTokenUpdateJobServiceNative;
import org.lorrefen.apager.android2.services.firebase.FCMTokenUpdateScheduleHelper;

public class SendPushTokenAndEmailToBackend extends AsyncTask<String, Void, Boolean> {

    private final String TAG = SendPushTokenAndEmailToBackend.class.getName();
    private final boolean doUpdate;

    /**
     * Stays null when the stored product type is neither 0, 1 nor 2; in that case no license type
     * is sent.
     */
    private ELicenseType licenseType;

    // Default wait time before retry
    private int waitTime = 1000;

    private Context context;
    private SharedPreferences prefs;

    /**
     * At most one of the two job parameter and service pairs is set, depending on which
     * constructor was used; the plain constructor leaves both null.
     */
    private android.app.job.JobParameters paramsNative;
    private JobParameters paramsFirebase;
    private Gson gson;

    private FCMTokenUpdateJobServiceNative fcmTokenUpdateJobServiceNative;
    private FCMTokenUpdateJobServiceFirebase fcmTokenUpdateJobServiceFirebase;

    public SendPushTokenAndEmailToBackend(Context context, boolean doUpdate) {
        this.context = context;
        this.doUpdate = doUpdate;
        this.gson = new Gson();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SendPushTokenAndEmailToBackend(Context context, boolean doUpdate, FCMTokenUpdateJobServiceNative fcmTokenUpdateJobServiceNative, android.app.job.JobParameters params) {
        this(context, doUpdate);
        this.fcmTokenUpdateJobServiceNative = fcmTokenUpdateJobServiceNative;
        this.paramsNative = params;
    }

    public SendPushTokenAndEmailToBackend(Context context, boolean doUpdate, FCMTokenUpdateJobServiceFirebase fcmTokenUpdateJobServiceFirebase, JobParameters paramsFirebase) {
        this(context, doUpdate);
        this.fcmTokenUpdateJobServiceFirebase = fcmTokenUpdateJobServiceFirebase;
        this.paramsFirebase = paramsFirebase;
    }

    @Override
    protected void onPreExecute() {
        onPreExecuteLogic();
    }

    private void onPreExecuteLogic() {
        // A missing value or 0 maps to CLIENT, 1 to SERVER and 2 to CLIENT.
        int licenseTypeFromPrefs = prefs.getInt("KEY_SERVER_PRODUCT_TYPE", 0);
        if (licenseTypeFromPrefs != 0) {
            if (licenseTypeFromPrefs == 1) {
                licenseType = ELicenseType.SERVER;
            } else if (licenseTypeFromPrefs == 2) {
                licenseType = ELicenseType.CLIENT;
            }
        } else {
            licenseType = ELicenseType.CLIENT; // default option
        }

        MyLogger.d(TAG, "Starting Push Registration at GAE");
    }

    @Override
    protected Boolean doInBackground(final String... params) {
        // params[0] is the email and params[1] is the FCM token; fewer than two arguments throws
        // an ArrayIndexOutOfBoundsException.
        return doSendPushTokenAndEmailToServerInternal(params[0], params[1]);
    }

    /**
     * Blocks the caller for the whole retry loop, including the sleeps, so it must not run on the
     * main thread.
     */
    public void doSendPushTokenAndEmailToServer(String email, String fcmToken) {
        onPreExecuteLogic();
        onPostExecuteLogic(doSendPushTokenAndEmailToServerInternal(email, fcmToken));
    }

    private Boolean doSendPushTokenAndEmailToServerInternal(String email, String fcmToken) {

        MyLogger.i(TAG, "Sending push registration to backend for email / phone: " + email);

        // Set before any attempt and cleared only by a successful update, so a failed or aborted
        // update leaves it set.
        setRegistrationIdUpdatePending(true);

        for (int attempt = 1; attempt <= 3; attempt++) {

            MyLogger.d(TAG, "Attempt: " + attempt);

            HttpURLConnection conn = null;
            try {
                PushDeviceData pushDeviceData = new PushDeviceData();

                pushDeviceData.setEmail(email);

                pushDeviceData.setFcmToken(fcmToken);

                if (licenseType != null) {
                    pushDeviceData.setLicenseType(licenseType);
                }

                // We only want to use AuthentificationID if we're in the update process
                if (doUpdate) {
                    // Falls back to an empty string when no id has been stored yet.
                    pushDeviceData.setAuthentificationId(prefs.getString("sensitive_pref_key_user_provided_authID", ""));
                }

                pushDeviceData.setDeviceType(EDeviceType.ANDROID);

                URL url = new URL(ApagerApp.getAppEngineBaseURI(context) + "/pushDeviceRegistration");

                MyLogger.d(TAG, "Using URL: " + url);

                conn = (HttpURLConnection) url.openConnection();

                if (doUpdate) {
                    conn.setRequestMethod("PUT");
                } else {
                    conn.setRequestMethod("POST");
                }

                // Allow sending of data as body
                conn.setDoOutput(true);

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                String dataAsJSONString = gson.toJson(pushDeviceData); // this needs to be in JSON format, i.e. with quotes around the property names etc. pp.
                if (ApagerApp.devMode)
                    MyLogger.d(TAG, "Sending data: " + dataAsJSONString);
                writer.write(dataAsJSONString);
                writer.flush();
                writer.close();

                int httpCode;
                // Only 200 counts as success; any other status, including other 2xx codes, falls
                // through to the retry wait.
                if ((httpCode = conn.getResponseCode()) == 200) {
                    if (doUpdate) {
                        MyLogger.i(TAG, "Successfully updated deviceID / FCM token");
                        setRegistrationIdUpdatePending(false);
                        return true;
                    } else {
                        MyLogger.i(TAG, "Successfully registered device with GAE");
                        BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                        StringBuilder sb = new StringBuilder();
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output);
                        }
                        br.close();

                        //Convert the string into a JSONObject
                        String authentificationIdFromServer = sb.toString();
                        // An unparsable body throws JSONException, which is caught below and leads
                        // to another attempt even though the server returned 200.
                        JSONObject jsonResponse = new JSONObject(authentificationIdFromServer);

                        //Store the authentification id returned by the server
                        if (jsonResponse.has("authentificationId")) {
                            String newAuthIdFromServer = jsonResponse.get("authentificationId").toString();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("sensitive_pref_key_user_provided_authID", newAuthIdFromServer);
                            editor.commit();
                        }

                        return true;
                    }

                } else {
                    if (httpCode == 403) {
                        MyLogger.e(TAG, "403 (forbidden) while trying to update push token. App is not registered correctly");
                        // Not caught by the catch blocks below, so it leaves the loop at once; in
                        // the AsyncTask path it escapes doInBackground.
                        throw new IllegalStateException(context.getString(R.string.device_registration_broken));
                    }
                    MyLogger.e(TAG, "Registration failed with HTTP Error Code: " + httpCode);
                }

            } catch (IOException e) {
                MyLogger.e(TAG, "Registration failed: " + e.getMessage(), e);
            } catch (JSONException e) {
                MyLogger.e(TAG, "JSON exception: " + e.getMessage(), e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            MyLogger.d(TAG, "Waiting now " + (waitTime / 1000) + " seconds.");
            try {
                //noinspection BusyWait
                Thread.sleep(waitTime *= 2);
            } catch (InterruptedException e1) {
                MyLogger.e(TAG, e1.getMessage());
            }
        }

        // Reached only after three attempts that neither returned nor threw.
        return false;
    }

    /**
     * Has no effect for first registrations, so the pending flag only tracks updates.
     */
    private void setRegistrationIdUpdatePending(boolean updatePending) {
        if (doUpdate) {
            MyLogger.d(TAG, "setRegistrationIdUpdatePending() called with: updatePending = [" + updatePending + "]");
            prefs.edit().putBoolean("property_reg_id_update_pending", updatePending).commit();
        }
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        onPostExecuteLogic(result);
    }

    private void onPostExecuteLogic(boolean result) {
        if (fcmTokenUpdateJobServiceNative != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Passing !result asks the scheduler to reschedule the job only on failure; below
                // Lollipop the job is not notified.
                fcmTokenUpdateJobServiceNative.jobFinished(paramsNative, !result);
                MyLogger.i(TAG, "fcmTokenUpdateJobServiceNative re-scheduled: " + !result);
            }
        } else if (fcmTokenUpdateJobServiceFirebase != null) {
            fcmTokenUpdateJobServiceFirebase.jobFinished(paramsFirebase, !result);
            MyLogger.i(TAG, "fcmTokenUpdateJobServiceFirebase re-scheduled: " + !result);
        }

        // A failed first registration throws, a failed update is retried
        if (!result) {
            if (!doUpdate) {
                // On the AsyncTask path this runs in onPostExecute, so the exception is thrown on
                // the main thread.
                throw new IllegalStateException(context.getString(R.string.registration_failed_upload_to_gae));
            } else {
                MyLogger.e(TAG, "FCM registration failed after 3 tries, schedule retry logic...");
                // Jobs reschedule themselves via jobFinished, so only schedule a retry outside of a job
                if (fcmTokenUpdateJobServiceNative == null && fcmTokenUpdateJobServiceFirebase == null) {
                    FCMTokenUpdateScheduleHelper.scheduleUpdateTokenJob(context);
                }
            }
        } else {
            // Records the success time only; failures leave the previous value unchanged.
            prefs.edit().putLong("pref_last_successful_fcm_token_update", System.currentTimeMillis()).apply();
        }
    }
}
