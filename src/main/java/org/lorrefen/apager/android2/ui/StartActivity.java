/*
 * Entry screen that closes the app when asked to by the finish extra. Otherwise, on every resume,
 * it forwards to the welcome flow or to the alert list, depending on whether user_email and
 * registration_id are both stored. Before routing, a one-time device check records OpenGL ES 2
 * support.
 */
package org.lorrefen.apager.android2.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.logging.MyLogger;

// Routes either to the alert list or to the registration flow

public class StartActivity extends ApagerActivity {

    private final static String TAG = StartActivity.class.getName();

    /**
     * Preferences
     */
    private SharedPreferences prefs;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Other screens send the finish extra to exit; finishAndRemoveTask also drops the task
        // from recents and needs Lollipop or later.
        if (getIntent().getBooleanExtra("finish", false)) {
            MyLogger.d(TAG, "Received finish intent. closing app");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        performCompatCheck();

        Intent intent;

        // A missing key reads as empty, so lacking either value counts as unregistered;
        // WelcomeActivity gets NO_HISTORY so it is not kept on the back stack.
        if (prefs.getString("user_email", "").equals("") || prefs.getString("registration_id", "").equals("")) {
            MyLogger.e(TAG, "No device id or user email found.");
            MyLogger.e(TAG, "Start now registering process.");
            intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        } else {
            MyLogger.d(TAG, "Device id and email found.");
            MyLogger.d(TAG, "Changing the view to alertList");
            intent = new Intent(this, AlertListActivity.class);
        }

        // This runs on every resume, so coming back to this screen forwards again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * It's first start `check compatibility of device and app
     **/
    private void performCompatCheck() {
        // The persisted compatCheckPerformed flag makes the check run only until it has once
        // completed; the result is stored as openGL2Support.
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
        boolean compatCheckPerformed = sPref.getBoolean("compatCheckPerformed", false);
        MyLogger.d(TAG, "Compat check already conducted: " + compatCheckPerformed);
        // Compatibility check already conducted.
        if (compatCheckPerformed) {
            return;
        }

        SharedPreferences.Editor editor = sPref.edit();

        // Checking OpenGL version

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES 2.0 or
        // newer.
        boolean supportsEs2 = (configurationInfo.reqGlEsVersion >= 0x20000);

        if (supportsEs2) {
            editor.putBoolean("openGL2Support", true);
        } else {
            editor.putBoolean("openGL2Support", false);
        }
        MyLogger.i(TAG, "Open GL 2 unterstützt: " + supportsEs2);

        editor.putBoolean("compatCheckPerformed", true);
        MyLogger.i(TAG, "Kompatibilitätscheck 1. Start - abgeschlossen");

        //Apply changes
        editor.commit();
    }
}
