// Stand-in for Firebase JobDispatcher (not served anywhere; it ran jobs through the Play services app):
// a plain started Service that hands its job to onStartJob and, when the job asks for it, schedules
// it again after the retry back-off. The app's manifest declares the subclass as a service.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Job job = FirebaseJobDispatcher.SCHEDULED.remove(intent.getStringExtra(FirebaseJobDispatcher.EXTRA_TAG));
        if (job == null || !onStartJob(job)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (needsReschedule) {
            Job retry = (Job) job;
            FirebaseJobDispatcher.post(getApplicationContext(), retry, retry.retryStrategy.backoffSeconds(retry.attempts++));
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
