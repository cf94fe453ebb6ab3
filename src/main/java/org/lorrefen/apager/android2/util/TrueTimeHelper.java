/*
 * Keeps a lazily created single instance that starts the TrueTime NTP sync, against the public NTP
 * pool, when the local-time-difference preference is on. The preference is on by default. The sync
 * runs on the io scheduler and reports on the main thread. On success it sets a flag and publishes
 * a single true on publishSubject, then completes it. The helper counts as ready only when both
 * that flag and the library report success, and init must run before getPublishSubject returns
 * anything but null.
 */
package org.lorrefen.apager.android2.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.instacart.library.truetime.TrueTimeRx;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import org.lorrefen.apager.android2.logging.MyLogger;

public class TrueTimeHelper
{
	private static final String TAG = TrueTimeHelper.class.getName();

	private static TrueTimeHelper instance;

	public static TrueTimeHelper getInstance()
	{
		// Created on first call, not at class load.
		if( instance == null )
		{
			instance = new TrueTimeHelper();
		}

		return instance;
	}

	private TrueTimeHelper()
	{}

	private PublishSubject<Boolean> publishSubject = null;

	private boolean loggingEnabled = false;
	private boolean successfullyReceivedDate = false;

    public void init (Context context)
    {
        // When the preference is off nothing starts, publishSubject stays null and
        // initializationCompleted stays false.
        if( PreferenceManager.getDefaultSharedPreferences (context).getBoolean ("pref_key_local_time_diff_function_on", true))
        {
	        // A fresh subject on each init, so listeners must subscribe after init and before the
	        // sync finishes; a completed PublishSubject only passes onComplete to late
	        // subscribers.
	        publishSubject = PublishSubject.create();

	        try
            {
	        	TrueTimeRx.build()
				        .withSharedPreferencesCache (context)
				        .withLoggingEnabled( loggingEnabled )
				        .withRootDelayMax( 150 )
				        .initializeRx( "de.pool.ntp.org" )
				        .subscribeOn(Schedulers.io() )
				        .observeOn(AndroidSchedulers.mainThread() )
				        .subscribe ( date ->
				        {
                            MyLogger.i (TAG, "True time date is available");

                            // The flag and the subject change on the main thread because of
                            // observeOn.
                            successfullyReceivedDate = true;
	                        publishSubject.onNext( true );
	                        publishSubject.onComplete();
				        },error ->

                            // ERROR!
                            MyLogger.e (TAG, "Error while trying to get NTP time", error )
                );
            }
            catch (Exception e)
            {
            	// Only errors thrown while building the chain land here; sync failures reach the
            	// error lambda above, and neither path emits on the subject.
            	MyLogger.e( TAG, "Error while trying to initialize True Time library", e );
            }
        }
    }

    public boolean initializationCompleted()
    {
		return successfullyReceivedDate && TrueTimeRx.isInitialized();
    }

	public PublishSubject<Boolean> getPublishSubject()
	{
		return publishSubject;
	}
}
