/*
 * Fetches this device's push registration record from the server as PushDeviceData. The
 * constructors read the stored email and auth id once from shared preferences.
 * getPushDeviceDataInternal sends a GET to the pushDevice endpoint with these values and parses a
 * 200 response with Gson; it returns null in every other case. The class can run as an AsyncTask,
 * showing an optional progress bar and passing the result to an optional
 * IDeviceInformationProcessor, or it can block through runSynchronously.
 */
package org.lorrefen.apager.android2.services.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.PushDeviceData;

public class GetDeviceInformationAsyncTask extends AsyncTask<Void, Void, PushDeviceData> {

    private final String TAG = GetDeviceInformationAsyncTask.class.getName();
    private final IDeviceInformationProcessor deviceInformationProcessor;
    /**
     * Email and auth id are captured in the constructor, so preference changes made afterwards are
     * not seen by this task.
     */
    private SharedPreferences prefs;
    private String email;
    private String authId;
    private Context context;
    private ProgressBar progressBar;


    public GetDeviceInformationAsyncTask(Context context) {
        this(context, null);
    }

    public GetDeviceInformationAsyncTask(Context context, IDeviceInformationProcessor deviceInformationProcessor) {
        this.context = context;
        this.deviceInformationProcessor = deviceInformationProcessor;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.email = prefs.getString("user_email", "");
        this.authId = prefs.getString("sensitive_pref_key_user_provided_authID", "");
    }

    public GetDeviceInformationAsyncTask(Context context, IDeviceInformationProcessor deviceInformationProcessor, ProgressBar progressBar) {
        this(context, deviceInformationProcessor);
        this.progressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on the main thread with the fetched data. The value is null when the credentials were
     * blank or the request failed.
     */
    public interface IDeviceInformationProcessor {
        void onNewDeviceInformation(PushDeviceData deviceData);
    }

    /**
     * Runs the request on the calling thread and skips onPreExecute and onPostExecute, so the
     * progress bar and processor are left untouched. Android rejects network access on the main
     * thread, so call this from a background thread.
     */
    public PushDeviceData runSynchronously() {
        return getPushDeviceDataInternal();
    }

    @Override
    protected PushDeviceData doInBackground(Void... params) {
        return getPushDeviceDataInternal();
    }

    private PushDeviceData getPushDeviceDataInternal() {

        // Both credentials are required; if either is blank, no request is made and null is
        // returned.
        if (StringUtils.isBlank(email) || StringUtils.isBlank(authId)) {
            MyLogger.wtf(TAG, "corrupted installation, either email or authId is blank!");
            return null;
        }

        PushDeviceData result = null;
        HttpURLConnection conn = null;
        try {
            // Both values are URL-encoded, so characters such as @ or & in them cannot break the
            // query string.
            URL url = new URL(String.format(ApagerApp.getAppEngineBaseURI(context) + "/pushDevice?email=%s&deviceType=%s&authentificationId=%s", URLEncoder.encode(email, "UTF-8"), "ANDROID", URLEncoder.encode(authId, "UTF-8")));
            // the query carries the auth id, so only host and path are logged
            MyLogger.d(TAG, "GetDevice Info from server, with url: " + url.getHost() + url.getPath());
            conn = (HttpURLConnection) url.openConnection();

            final int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                MyLogger.i(TAG, "Get Device was successful");

                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuffer buffer = new StringBuffer();
                String line;
                try {
                    while ((line = rd.readLine()) != null) {
                        // Lines are joined without separators, which the JSON parse does not need.
                        buffer.append(line);
                    }
                } finally {
                    rd.close();
                }

                final String responseString = buffer.toString();
                result = new Gson().fromJson(responseString, PushDeviceData.class);

            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                MyLogger.e(TAG, "Get Device Info failed (400)");
            } else {
                MyLogger.e(TAG, "Get Device Info failed with unexpected error code: " + responseCode);
            }
        } catch (IOException e) {
            MyLogger.e(TAG, "Get Device Info failed: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(PushDeviceData pushDeviceData) {
        if (progressBar != null) {
            // INVISIBLE hides the bar but keeps its layout space.
            progressBar.setVisibility(View.INVISIBLE);
        }

        if (deviceInformationProcessor != null) {
            deviceInformationProcessor.onNewDeviceInformation(pushDeviceData);
        }
    }
}
