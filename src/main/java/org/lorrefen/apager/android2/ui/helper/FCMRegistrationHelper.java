/*
 * Obtains the Firebase instance-ID token on a background thread, sends it with the user's email to
 * the back end through SendPushTokenAndEmailToBackend, and then saves the token, app version code
 * and email in the default shared preferences. registerFCM starts a RegistrationTask, whose
 * doInBackground fetches the token, compares it with the stored one only to label an analytics
 * event, sends it, and then stores it. Preferences therefore change only after the send returns
 * without throwing. Any exception sends the registration error broadcast with the exception
 * message as an extra, and success sends the success broadcast from onPostExecute on the main
 * thread.
 */
package org.lorrefen.apager.android2.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.AnalyticsWrapper;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.SendPushTokenAndEmailToBackend;

public class FCMRegistrationHelper {
    // user facing name of the shared preference name
    public static final String PREF_STORED_AUTH_ID = "sensitive_pref_key_user_provided_authID";

    // Shared Preferences constants
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID_UPDATE_PENDING = "property_reg_id_update_pending";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_USER_EMAIL = "user_email";
    public static final String PROPERTY_DEVICE_GAE_DB_ID = "gae_db_device_id";

    private static final String TAG = FCMRegistrationHelper.class.getCanonicalName();

    /**
     * Created lazily on the first getInstance call; the class has no instance fields, so the
     * single instance only serves as a shared entry point.
     */
    private static FCMRegistrationHelper INSTANCE = null;

    public static FCMRegistrationHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FCMRegistrationHelper();
        }
        return INSTANCE;
    }

    /**
     * Registers this app at the APager api server end for FCM messages
     */
    public void registerFCM(Context context, String email, boolean isExistingDevice) {
        MyLogger.d(TAG, "registerFCM() called with: email = [" + email + "], isExistingDevice = [" + isExistingDevice + "]");
        // Returns at once; the outcome reaches other code only through the success or error
        // broadcasts, never through a return value.
        new RegistrationTask(context, email, isExistingDevice).execute();
    }

    private static class RegistrationTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String email;
        boolean isExistingDevice;

        RegistrationTask(Context context, String email, boolean isExistingDevice) {
            // The application context is kept so that the running task holds no reference to a
            // caller's activity.
            this.context = context.getApplicationContext();
            this.isExistingDevice = isExistingDevice;
            this.email = email;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                long t1 = System.currentTimeMillis();
                // Blocks this worker thread for up to one minute; a timeout or a failed task makes
                // Tasks.await throw, and the catch below turns that into the error broadcast.
                InstanceIdResult instanceIdResult = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId(), 1, TimeUnit.MINUTES);
                String token = instanceIdResult.getToken();

                if (StringUtils.isBlank(token)) {
                    String tokenErrorMsg = "Cannot perform push registration, because no FCM token provided";
                    MyLogger.e(TAG, tokenErrorMsg);
                    // This localized message becomes the error_detail_message extra of the error
                    // broadcast.
                    throw new IllegalStateException(context.getString(R.string.no_token_cannot_perform_registration));
                }

                long tokenFetchDurationInMillis = System.currentTimeMillis() - t1;
                MyLogger.i(TAG, "Successfully retrieved new FCM token in " + tokenFetchDurationInMillis + " ms");

                String tokenState;
                if (isExistingDevice) {
                    // get stored registration id
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // With nothing stored, the default "" never equals the non-blank token, so an
                    // existing device with empty preferences is labelled as needing an update; the
                    // label only feeds analytics, and the send below runs in every case.
                    String tokenOfOnBackEnd = preferences.getString(PROPERTY_REG_ID, "");
                    if (!token.equals(tokenOfOnBackEnd)) {
                        MyLogger.w(TAG, "new FCM Token differs from stored FCM Token. An update is really necessary");
                        tokenState = "Existing with update required";
                    } else {
                        tokenState = "Existing no Update required";
                    }
                } else {
                    tokenState = "New device";
                }

                AnalyticsWrapper.logFcmRegistration(context, tokenState);

                MyLogger.d(TAG, "FCM token: " + token);

                // send push id and email to back-end
                SendPushTokenAndEmailToBackend sendPushTokenAndEmailToBackend = new SendPushTokenAndEmailToBackend(context, isExistingDevice);
                // If this throws, storeRegistrationId is skipped, so the stored token keeps its
                // old value and the next existing-device run again sees a difference.
                sendPushTokenAndEmailToBackend.doSendPushTokenAndEmailToServer(email, token);

                storeRegistrationId(context, email, token);
            } catch (Exception ex) {
                String msg = "error while trying to register device for gcm: " + ex.getMessage();
                MyLogger.e(TAG, msg, ex);
                Intent intent = new Intent("org.lorrefen.apager.android2.registration.error");
                // ex.getMessage() can be null for exceptions created without a message, and the
                // extra is then null.
                intent.putExtra("error_detail_message", ex.getMessage());
                context.sendBroadcast(intent);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean registrationSuccess) {
            // Only success broadcasts here, because every failure already broadcast its error from
            // doInBackground.
            if (registrationSuccess) {
                MyLogger.i(TAG, "Sending broadcast about successful registration");
                Intent intent = new Intent("org.lorrefen.apager.android2.registration.success");
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // Flag 0 requests no extra package details, since only versionCode is read.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the FCM token, the app versionCode and the email in the application's
     * {@code SharedPreferences}.
     *
     * @param email    email / phone to be persisted.
     * @param fcmToken FCM token to be persisted.
     */
    private static void storeRegistrationId(Context context, String email, String fcmToken) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // If the package lookup fails this throws a RuntimeException before anything is written,
        // and the task's catch reports a registration error even though the back-end send has
        // already succeeded.
        int appVersion = getAppVersion(context);

        MyLogger.i(TAG, "Saving fcmToken on app version " + appVersion);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FCMRegistrationHelper.PROPERTY_REG_ID, fcmToken);
        editor.putInt(FCMRegistrationHelper.PROPERTY_APP_VERSION, appVersion);
        editor.putString(FCMRegistrationHelper.PROPERTY_USER_EMAIL, email);
        // commit writes synchronously, which is acceptable because this runs on the task's
        // background thread; the token, version and email are applied together in this one edit.
        editor.commit();

        MyLogger.d(TAG, String.format(Locale.US, "Wrote email / phone '%s' to shared preferences", email));
    }
}
