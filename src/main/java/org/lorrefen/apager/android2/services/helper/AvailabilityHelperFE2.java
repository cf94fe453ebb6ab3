/*
 * Sends and fetches the user's availability state through the backend's /fe2/availability
 * endpoint. The person id and shared secret come from the private "additional" preferences, and a
 * blank value stops both paths with NoPersonIDStoredException before any request is made. The PUT
 * path serializes an AvailabilityDataFE2 with Gson and sends it through OkHttp. The GET path
 * passes both values as query parameters over HttpURLConnection and returns the raw response body.
 */
package org.lorrefen.apager.android2.services.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AvailabilityDataFE2;
import org.lorrefen.apager.android2.model.AvailabilityException;
import org.lorrefen.apager.android2.model.NoPersonIDStoredException;

public class AvailabilityHelperFE2 {

    public static final String TAG = AvailabilityHelperFE2.class.getName();

    public static void doPutAvailability(Context context, AvailabilityDataFE2 availabilityDataFE2)
            throws AvailabilityException, NoPersonIDStoredException {

        MyLogger.d(TAG, "doPutAvailability() called with: context = [" + context + "], availabilityDataFE2 = [" + availabilityDataFE2 + "]");

        String actionURL = ApagerApp.getAppEngineBaseURI(context) + "/fe2/availability"; // immer dasselbe -> person id ändert sich nicht im JSON

        //hole id und shsec aus SharedPrefs
        addPersonIDToAvailabilityData(context, availabilityDataFE2); //throws exc

        // By this point the passed object has been changed to carry the id and shared secret, so
        // both are serialized into the body together with the state and stay set on the caller's
        // instance.
        String feedbackDataJSONString = new Gson().toJson(availabilityDataFE2);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), feedbackDataJSONString);

        Request.Builder builder = new Request.Builder();

        Request request = builder
                .url(actionURL)
                .put(body)
                .build();

        // availability
        String backendPath = ApagerApp.getAppEngineBaseURI(context) + "/feedbackAvailability";
        MyLogger.d(TAG, "Sending availability to URL (PUT)" + backendPath);

        // A new client is built on every call, with 15-second connect and read timeouts.
        // retryOnConnectionFailure lets OkHttp retry a failed connection attempt on its own.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // try-with-resources closes the response whether the call succeeds or fails.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new AvailabilityException("Could not transfer availability state to server, status code is: "
                        + response.code());
            }
            MyLogger.i(TAG, String.format("Availability state '%s' successfully transferred to server", availabilityDataFE2.getState()));
        } catch (Exception e) {
            // Everything thrown in the try is wrapped again here, including the status-code
            // AvailabilityException above. Callers therefore get an AvailabilityException whose
            // cause holds the original error.
            throw new AvailabilityException(e.getMessage(), e);
        }
    }

    /**
     * The blank check sits outside the try block, so blank arguments raise an unchecked
     * IllegalArgumentException rather than AvailabilityException.
     */
    public static String doGetAvailabilityWithSpecifiedPersonID(Context context, String personId, String sharedSec) throws AvailabilityException {

        String actionURL = ApagerApp.getAppEngineBaseURI(context) + "/fe2/availability"; // immer dasselbe -> person id ändert sich nicht im JSON

        if(StringUtils.isBlank(personId) || StringUtils.isBlank(sharedSec)) {
            throw new IllegalArgumentException("PersonId and/or sharedSec must not be blank!");
        }
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        URL url;
        HttpURLConnection urlConnection = null;

        try {
            // Both values are URL-encoded as UTF-8, so characters such as & or = in the secret
            // cannot break the query string.
            String params = String.format("?idPerson=%s&sharedSecret=%s", URLEncoder.encode(personId, "UTF-8"),
                    URLEncoder.encode(sharedSec, "UTF-8"));
            url = new URL(actionURL +params);

            // query parameters are left out of the log because they carry the shared secret
            MyLogger.d(TAG, "url for availability retrieval: " + actionURL);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            // Asking for the content type already opens the connection and sends the default GET
            // request. getResponseCode then reads from that same exchange.
            MyLogger.d(TAG, "availability response has type / encoding: " + urlConnection.getContentType() + " / " + urlConnection.getContentEncoding());
            int responseCode = urlConnection.getResponseCode();
            // Only exactly 200 counts as success; any other code, including other 2xx codes such
            // as 204, ends in the exception below.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                MyLogger.i(TAG, "availability state connection success");
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

                String line;
                // Lines are appended without separators, so the returned string is the body with
                // its line breaks removed.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } else {
                throw new AvailabilityException("could not retrieve availability state from server, result code is:" + responseCode);
            }
        } catch (Exception e) {
            MyLogger.e(TAG, "error while retrieving availability", e);
            // The original exception becomes the cause, and the message here is always just
            // "Error".
            throw new AvailabilityException("Error", e);
        } finally {

            // Closing the reader and disconnecting happen on success and on failure. A failing
            // close is ignored so that it cannot replace the result or the pending exception.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception escape) {
                    // ignore
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        String jsonString = sb.toString();
        return jsonString;
    }

    /**
     * Reads the same stored credentials as the PUT path and then delegates to the GET path, so
     * callers do not have to supply them.
     */
    public static String doGetAvailability(Context context) throws NoPersonIDStoredException, AvailabilityException {
        SharedPreferences sharedPref = context.getSharedPreferences("additional", Context.MODE_PRIVATE);
        String personId = sharedPref.getString("PREF_PERSON_ID", "");
        String sharedSec = sharedPref.getString("PREF_PERSON_ID_SHAREDSEC", "");
        if (StringUtils.isBlank(personId) || StringUtils.isBlank(sharedSec)) {
            throw new NoPersonIDStoredException();
        }
        return doGetAvailabilityWithSpecifiedPersonID(context, personId, sharedSec);
    }

    private static void addPersonIDToAvailabilityData(Context context, AvailabilityDataFE2 availabilityDataFE2) throws NoPersonIDStoredException {
        SharedPreferences sharedPref = context.getSharedPreferences("additional", Context.MODE_PRIVATE);
        String personId = sharedPref.getString("PREF_PERSON_ID", "");
        String sharedSec = sharedPref.getString("PREF_PERSON_ID_SHAREDSEC", "");
        if (StringUtils.isBlank(personId) || StringUtils.isBlank(sharedSec)) {
            throw new NoPersonIDStoredException();
        }
        // PREF_PERSON_ID must hold a decimal number. Otherwise Long.parseLong throws an unchecked
        // NumberFormatException, which doPutAvailability does not catch.
        availabilityDataFE2.setId(Long.parseLong(personId));
        availabilityDataFE2.setSharedSecret(sharedSec);
    }

}
