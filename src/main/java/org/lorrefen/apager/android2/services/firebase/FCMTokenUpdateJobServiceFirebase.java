/*
 * Runs as a Firebase JobDispatcher job that sends the stored registration id and user e-mail to
 * the backend through SendPushTokenAndEmailToBackend, handing over this service and the job
 * parameters. The job is left running after onStartJob returns.
 */
package org.lorrefen.apager.android2.services.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.SendPushTokenAndEmailToBackend;

public class FCMTokenUpdateJobServiceFirebase extends JobService {

    private static final String TAG = FCMTokenUpdateJobServiceFirebase.class.getName();

    @Override
    public boolean onStartJob(JobParameters job) {
        MyLogger.d(TAG, "onStartJob()");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing preference keys yield empty strings, and these are passed on unchanged.
        String registrationID = sharedPref.getString("registration_id", "");
        String userEMail = sharedPref.getString("user_email", "");

        new SendPushTokenAndEmailToBackend(getApplicationContext(), true, this, job).execute(userEMail, registrationID);
        // Returning true tells the dispatcher that work continues in the background task, so the
        // job stays active after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        MyLogger.d(TAG, "onStopJob()");
        // Returning true asks the dispatcher to reschedule the job if it is stopped before
        // finishing.
        return true;
    }
}
