/*
 * Does the same work as the Firebase JobDispatcher variant, but as a platform JobScheduler service
 * for API 21 and later. It reads the registration id and e-mail from default preferences and hands
 * them, with this service and the job parameters, to SendPushTokenAndEmailToBackend.
 */
package org.lorrefen.apager.android2.services.firebase;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.SendPushTokenAndEmailToBackend;

public class FCMTokenUpdateJobServiceNative extends JobService {

    private static final String TAG = FCMTokenUpdateJobServiceNative.class.getName();

    @Override
    public boolean onStartJob(JobParameters params) {
        MyLogger.d(TAG, "onStartJob()");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing keys become empty strings and are sent as such.
        String registrationID = sharedPref.getString("registration_id", "");
        String userEMail = sharedPref.getString("user_email", "");

        new SendPushTokenAndEmailToBackend(getApplicationContext(), true, this, params).execute(userEMail, registrationID);
        // True keeps the job active after this method returns, while the background task does the
        // work.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        MyLogger.d(TAG, "onStopJob()");
        // True asks JobScheduler to reschedule the job if the system stops it early.
        return true;
    }
}
