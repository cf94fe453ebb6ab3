/*
 * Schedules a one-off job that runs one of the two token-update job services once any network is
 * available and at least a minute has passed. The API level decides which one: the platform
 * JobScheduler with FCMTokenUpdateJobServiceNative, or Firebase JobDispatcher through the Google
 * Play driver with FCMTokenUpdateJobServiceFirebase. Calling it again replaces a pending job
 * rather than adding a second one: the platform path reuses job id 0, and the dispatcher path uses
 * a fixed tag with setReplaceCurrent.
 */
package org.lorrefen.apager.android2.services.firebase;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import org.lorrefen.apager.android2.logging.MyLogger;

public class FCMTokenUpdateScheduleHelper {

    private static final String TAG = FCMTokenUpdateScheduleHelper.class.getName();

    public static void scheduleUpdateTokenJob(Context context) {

        // JobScheduler exists from API 21 (LOLLIPOP), and older devices fall back to the
        // dispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ComponentName componentName = new ComponentName(context, FCMTokenUpdateJobServiceNative.class);
            // A fixed job id of 0 means each new schedule call replaces the previously pending job
            // with that id.
            JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
            builder.setMinimumLatency(60 * 1000); // Execution in 60 seconds
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // Persisting keeps the job scheduled across device reboots.
            builder.setPersisted(true);

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());

            MyLogger.d(TAG, "Scheduled FCM token update job (earliest execution in 60 seconds)");
        } else {
            // Uses Google Play services as the backend for scheduling.
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            int oneMinute = 60;
            // The execution window is in seconds, so the job runs between 60 and 180 seconds after
            // scheduling.
            int threeMinutes = 60 * 3;
            Job myJob = dispatcher.newJobBuilder()
                    .setService(FCMTokenUpdateJobServiceFirebase.class) // the JobService that will be called
                    .setTag("tag-fcm-token-update")        // uniquely identifies the job
                    .setRecurring(false)
                    .setLifetime(Lifetime.FOREVER)
                    .setTrigger(Trigger.executionWindow(oneMinute, threeMinutes))
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(Constraint.ON_ANY_NETWORK)
                    .build();

            // mustSchedule throws instead of returning a result code when scheduling fails.
            dispatcher.mustSchedule(myJob);
        }
    }

}
