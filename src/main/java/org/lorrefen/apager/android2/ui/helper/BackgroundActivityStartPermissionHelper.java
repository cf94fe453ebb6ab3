/*
 * Checks and requests the permission to draw over other apps, but only on Android Q and later; on
 * older versions the check reports no need and the request does nothing.
 */
package org.lorrefen.apager.android2.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.lorrefen.apager.android2.logging.MyLogger;

public class BackgroundActivityStartPermissionHelper {

    private static final String TAG = BackgroundActivityStartPermissionHelper.class.getName();

    public static boolean checkNeedsPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Permission is needed exactly when the app may not yet draw overlays.
            return !Settings.canDrawOverlays(context);
        }
        MyLogger.d(TAG, "App is not running on Android Q+ Device. No need to request system alert window permission");
        return false;
    }

    public static void askUserToSetPermission(Context context) {
        // Below Q nothing opens and nothing is logged, so callers see no feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // opens the system settings page where the user can grant this app the overlay permission
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }
}
