// Stand-in for Firebase JobDispatcher (not served anywhere; it ran jobs through the Play services app):
// jobs are kept by tag in this process and their JobService is started through a main-thread
// Handler when the window opens. Constraints and lifetime are not applied; retries back off as the
// job's RetryStrategy says.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseJobDispatcher {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final Map<String, Job> SCHEDULED = new HashMap<>();

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        if (!job.replaceCurrent && SCHEDULED.containsKey(job.tag)) {
            return;
        }
        post(context, job, job.trigger.windowStart);
    }

    static void post(Context context, Job job, long delaySeconds) {
        SCHEDULED.put(job.tag, job);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // A job that was replaced meanwhile is not started.
            if (SCHEDULED.get(job.tag) == job) {
                context.startService(new Intent(context, job.service).putExtra(EXTRA_TAG, job.tag));
            }
        }, delaySeconds * 1000);
    }
}
