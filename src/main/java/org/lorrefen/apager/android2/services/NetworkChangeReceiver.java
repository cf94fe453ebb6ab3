/*
 * Tracks whether the device was offline, keeping that flag in default shared preferences across
 * broadcasts. On reconnection it starts a GetMessageFromServer alarm fetch when all of these hold:
 * the device was offline before, retrieval on network change is enabled, the screen-off profile
 * setting is false, and at least five minutes have passed since the last fetch. onReceive reloads
 * every field from preferences on each broadcast, so the fields hold state for one call only. Each
 * branch ends by writing the offline flag that the next broadcast reads.
 */
package org.lorrefen.apager.android2.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.util.AlarmAlertWakeLock;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangeReceiver.class.getName();

    /**
     * NETWORK_CHANGE_OR_MANUAL_RETRY is not a preference key; it is the argument passed to
     * GetMessageFromServer.execute.
     */
    public static final String WAS_OFFLINE_BEFORE = "was_offline_before";
    public static final String NETWORK_CHANGE_OR_MANUAL_RETRY = "network_change";
    public static final String TIME_OF_LAST_ALARM_GET_CALL = "time_of_last_alarm_get_call";
    
    /**
     * These defaults are overwritten by loadPrefs before onReceive uses them.
     */
    private boolean wasOfflineBefore = false;
    SharedPreferences prefs;
    private boolean retrieveOnChangeActivated = false;
    private long timeOfLastAlarmGetCall = 0;
    private boolean isApagerOn = true;

    private void loadPrefs(Context c) {
        prefs = PreferenceManager
                .getDefaultSharedPreferences(c);
        this.wasOfflineBefore = prefs.getBoolean(WAS_OFFLINE_BEFORE, false);
        this.retrieveOnChangeActivated = prefs.getBoolean(
                "key_retrieve_alarms_on_network_change", false);
        this.timeOfLastAlarmGetCall = prefs.getLong(TIME_OF_LAST_ALARM_GET_CALL, 0);
        // aPager counts as on when the stored setting is false or missing.
        this.isApagerOn = !prefs.getBoolean(c.getString(R.string.settings_category_profiles_screen_off_settings_setting), false);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        loadPrefs(context);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            String typename = activeNetInfo.getTypeName();
            MyLogger.i(TAG, "internet connection state change connected, type: " + typename);

            // Whole minutes since the last fetch; integer division truncates, so 299 seconds gives
            // 4 and the fetch is skipped. A stored 0 on first use yields a huge difference, so the
            // first reconnection always passes the check.
            long timeDiff = (System.currentTimeMillis() - timeOfLastAlarmGetCall) / 1000 / 60;
            MyLogger.d(TAG, "timeDiff for last check: " + timeDiff);

            boolean checkTimeExceeded = timeDiff >= 5;

            // All three conditions must hold before the five-minute check is even considered.
            if(wasOfflineBefore && retrieveOnChangeActivated && isApagerOn) {
                if (checkTimeExceeded) {
                    MyLogger.i(TAG,
                            "phone was offline before, try to get alarms now due to network mode change");

                    // update time of last alarm get call
                    prefs.edit().putLong(TIME_OF_LAST_ALARM_GET_CALL, System.currentTimeMillis()).apply();

                    // The timestamp is written just above before the fetch starts, so broadcasts
                    // within the next five minutes are skipped even while this fetch runs. The CPU
                    // wake lock keeps the device awake for the background task.
                    AlarmAlertWakeLock.acquireCpuWakeLock(context);
                    new GetMessageFromServer(context, false)
                            .execute(NETWORK_CHANGE_OR_MANUAL_RETRY);
                } else {
                    MyLogger.i(TAG,
                            "phone was offline before, but last get alarm call was less than 5 minutes before. skipping...");
                }
            }
            else if (wasOfflineBefore && retrieveOnChangeActivated) {
                // Reached only when a fetch would have been due apart from the on/off setting.
                MyLogger.d(TAG, "not performing alarm polling because aPager is turned **OFF**");
            }

            // remember we are not offline anymore
            prefs.edit().putBoolean(WAS_OFFLINE_BEFORE, false).apply();

        } else if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
            // typically State CONNECTING
            MyLogger.d(TAG, "internet connection state: connecting");

            // A connecting state counts as offline, so the later connected broadcast can trigger a
            // fetch.
            prefs.edit().putBoolean(WAS_OFFLINE_BEFORE, true).apply();
        } else {
            MyLogger.i(TAG, "internet connection state change: NOT connected");
            
            // Covers both no active network (null) and a network that is neither connected nor
            // connecting.
            prefs.edit().putBoolean(WAS_OFFLINE_BEFORE, true).apply();
        }
    }
}
