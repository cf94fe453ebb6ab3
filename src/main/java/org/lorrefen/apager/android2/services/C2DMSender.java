/*
 * Sends one test alarm to a single recipient through the backend's pushAlarm endpoint on a
 * background thread, then reports the result in a toast. execute needs three strings in order:
 * recipient email, message and admin key. doInBackground passes them to a loop of up to five
 * attempts. Each attempt POSTs an AlarmData as JSON and succeeds only if both the HTTP response
 * code and the status in the JSON reply are 200. onPostExecute runs on the UI thread with that
 * boolean.
 */
package org.lorrefen.apager.android2.services;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.model.EDeviceType;

public class C2DMSender extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = C2DMSender.class.getName();

    private Context context;
    private final int RETRIES = 5;
    private final String server;
    private Gson gson;

    public C2DMSender(Context context) {
        this.context = context;
        // The endpoint is fixed when the task is created, from the base URI configured for this
        // context.
        server = ApagerApp.getAppEngineBaseURI(context) + "/pushAlarm";
        gson = new Gson();
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        // The argument array needs at least three elements; fewer throws
        // ArrayIndexOutOfBoundsException on the background thread.
        return sendTestAlertWithRetries(strings[0], strings[1], strings[2]);
    }

    public boolean sendTestAlertWithRetries(String toEmail, String message, String adminKey) {
        // Attempts run back to back with no delay and stop at the first success. For example, if
        // the third attempt succeeds, true is returned after three requests; five failures give
        // false.
        for (int i = 0; i < RETRIES; i++) {
            if (toRecipient(toEmail, message, adminKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        super.onPostExecute(result);
        String transmissionSuccess = context.getString(result ? R.string.successful : R.string.not_successful);

        Toast.makeText(context, context.getString(R.string.toast_submission_of_test_message) +
                " " + transmissionSuccess, Toast.LENGTH_LONG).show();
    }

    /**
     * @param emailToSTripped the recipient.
     * @return true if successful otherwise false
     */
    private boolean toRecipient(String emailToSTripped, String message, String admin) {

        List<String> emailAddress = new ArrayList<>();
        emailAddress.add(emailToSTripped);

        // The admin key is sent as the group. The message goes both into msg and into the data map
        // under "m", together with a fixed sample address under "l".
        AlarmData data = new AlarmData();
        data.setEmailsToAlert(emailAddress);
        data.setGroup(admin);
        data.setMsg(message);
        data.getData().put("m", message);
        data.setTime(System.currentTimeMillis());
        data.getData().put("l", "Musterweg 1, 12345 Beispielstadt");
        List<EDeviceType> deviceTypeList = new ArrayList<>();
        deviceTypeList.add(EDeviceType.ANDROID);
        data.setTypesToAlert(deviceTypeList);

        BufferedReader inputStream = null;
        OutputStreamWriter mOutputStream = null;
        try {
            // Enabling output and writing a body makes HttpURLConnection send a POST.
            HttpURLConnection c = (HttpURLConnection) new URL(server).openConnection();
            c.setDoOutput(true);
            mOutputStream = new OutputStreamWriter(c.getOutputStream());
            final String jsonString = gson.toJson(data);
            mOutputStream.write(jsonString);
            mOutputStream.flush();

            // A non-200 HTTP code fails the attempt before any body is read.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MyLogger.e(TAG, "unexpected response code:" + c.getResponseCode());
                return false;
            }

            // read the response
            inputStream = new BufferedReader(new InputStreamReader(c.getInputStream()));
            StringBuffer jb = new StringBuffer();
            String line;
            // Lines are joined without separators, which is harmless for a JSON reply.
            while ((line = inputStream.readLine()) != null)
                jb.append(line);

            String result = jb.toString();
            if (StringUtils.isBlank(result)) {
                MyLogger.e(TAG, "empty result received - should never happen");
                return false;
            }

            // Gson fills the status and message fields by name. Malformed JSON throws
            // JsonParseException, which the catch below turns into false.
            ReturnMessage msg = gson.fromJson(result, ReturnMessage.class);
            // The body carries its own status, which must also be 200 even after HTTP 200.
            if (msg.status == HttpURLConnection.HTTP_OK) {
                MyLogger.i(TAG, msg.message);
                return true;
            }
            else {
                MyLogger.e(TAG, msg.message);
                return false;
            }
        } catch (IOException | JsonParseException e) {
            // Network errors and unreadable replies end this attempt with false; the loop in the
            // caller decides whether to try again.
            MyLogger.e(TAG,
                    "Versand fehlgeschlagen: " + e.getLocalizedMessage(), e);
        } finally {
            // This runs on every path, including the early returns. Close failures are swallowed
            // so they cannot replace the result.
            try {
                if (mOutputStream != null)
                    mOutputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignore) {
            }
        }

        return false;
    }

    /**
     * Target type for the server's JSON reply: the keys status and message map onto the fields of
     * the same names.
     */
    private class ReturnMessage {

        public int status;
        public String message;

        public ReturnMessage(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }
}
