/*
 * Holds two static partial wake locks that keep the CPU running. One has no time limit; because
 * acquisition is skipped while it is held, a single release frees it. The other is acquired with a
 * timeout on every call. Each lock is created lazily from the first Context passed in, so the
 * acquire methods must run before their release methods do anything.
 */
package org.lorrefen.apager.android2.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.Locale;

import org.lorrefen.apager.android2.logging.MyLogger;

public class AlarmAlertWakeLock
{
	private static final String TAG = AlarmAlertWakeLock.class.getName();

	private static PowerManager.WakeLock timeLimitedCpuWakeLock = null;
	private static PowerManager.WakeLock unlimitedCpuWakeLock = null;

	public static void acquireCpuWakeLock( Context context )
	{
		MyLogger.i( TAG, "Acquiring cpu wake lock..." );
		if( unlimitedCpuWakeLock == null )
		{
			PowerManager powerManager = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
			unlimitedCpuWakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, TAG );
		}

		// Only one hold is ever taken, so releaseCpuLock does not have to balance repeated calls.
		if( unlimitedCpuWakeLock.isHeld() )
		{
			return;
		}

		unlimitedCpuWakeLock.acquire();
		MyLogger.i( TAG, "CPU wake lock acquired" );
	}

	public static void releaseCpuLock()
	{
		MyLogger.i( TAG, "Releasing CPU wake lock..." );
		if( unlimitedCpuWakeLock != null && unlimitedCpuWakeLock.isHeld() )
		{
			unlimitedCpuWakeLock.release();
			MyLogger.i( TAG, "CPU wake lock released" );
		}
	}


	public static void acquireLimitedCpuWakeLock( Context context, long timeToKeepCpuAlive )
	{
		MyLogger.i( TAG, "Acquiring time limited cpu wake lock..." );
		if( timeLimitedCpuWakeLock == null )
		{
			PowerManager powerManager = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
			timeLimitedCpuWakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, TAG );
		}

		// There is no isHeld guard here, so every call adds another timed hold that ends after
		// timeToKeepCpuAlive.
		timeLimitedCpuWakeLock.acquire( timeToKeepCpuAlive );
		MyLogger.i( TAG, String.format( Locale.US,
								   "CPU wake lock acquired for limited time (%d)", timeToKeepCpuAlive ) );
	}

	public static void releaseLimitedCpuLock()
	{
		MyLogger.i( TAG, "Releasing time limited CPU wake lock..." );
		if( timeLimitedCpuWakeLock != null && timeLimitedCpuWakeLock.isHeld() )
		{
			timeLimitedCpuWakeLock.release();
			// The log shows whether the lock is still held after one release, which can happen
			// when it was acquired more than once.
			MyLogger.i( TAG, "Time limited CPU wake lock released (Still held: "
					+ timeLimitedCpuWakeLock.isHeld() + " )" );
		}
	}
}
