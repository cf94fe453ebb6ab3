/*
 * Reports whether the app is exempt from battery optimization and opens the system prompt asking
 * the user to grant that exemption. Versions before Android M count as already exempt in both
 * methods.
 */
package org.lorrefen.apager.android2.ui.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import org.lorrefen.apager.android2.logging.MyLogger;

public class BatteryOptimizationHelper {

    private static final String TAG = BatteryOptimizationHelper.class.getName();

    public static boolean isIgnoringBatteryOptimization(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true; // Before M there is no battery optimization
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations("org.lorrefen.apager.android2");
            MyLogger.d(TAG,"isIgnoringOptimizations: "+isIgnoringBatteryOptimizations);
            return isIgnoringBatteryOptimizations;
        } else {
            MyLogger.e(TAG,"Power Manager is null. That should never happen!");
            // A missing power service is treated as exempt, so callers will not prompt the user.
            return true;
        }
    }

    /**
     * Returns true on every path, including when no settings activity can handle the request, so
     * the result does not show whether the prompt appeared.
     */
    public static boolean askUserToIgnoreOptimization(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true; // Before M there is no battery optimization

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            MyLogger.e(TAG, "Activity to ignore battery optimization not found");
        }
        return true;
    }
}
