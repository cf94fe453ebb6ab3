/*
 * Clears the stored account and device identity from the default shared preferences, so the app
 * has to register again.
 */
package org.lorrefen.apager.android2.services.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.lorrefen.apager.android2.logging.MyLogger;

public class ReRegistrationHelper {

    private static final String TAG = ReRegistrationHelper.class.getName();

    public static void prepareAppForReRegistration(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("gae_db_device_id");
        editor.remove("sensitive_pref_key_user_provided_authID");
        editor.remove("user_email");
        editor.remove("registration_id");
        // Removing this flag makes PublicKeyTransfer.handleKeyTransfer send the public key again;
        // the key pair and pref_keystore_broken are kept.
        editor.remove("pref_key_public_key_successfully_transferred");

        editor.remove("lic_last_chk_long");
        // commit applies the removals before this method returns. After that,
        // GetDeviceInformationAsyncTask returns null, because email and auth id are blank.
        editor.commit();

        MyLogger.w(TAG, "*******************************************************************");
        MyLogger.w(TAG, "*** Basic settings removed. App is prepared for re-registration ***");
        MyLogger.w(TAG, "*******************************************************************");
    }
}
