/*
 * Turns stored SharedPreferences strings into alarm decisions. safeGetModeFromPreferences parses
 * the stored mode name and falls back to AS_ALARM. isReduceToInfoAlertModeActive combines that
 * mode with the last stored availability state, and isAutoFeedbackYesActive checks the same stored
 * state against a boolean preference. Parse failures are logged and turned into defaults, never
 * thrown, so each method always returns a value.
 */
package org.lorrefen.apager.android2.model;

import android.content.SharedPreferences;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.logging.MyLogger;

public enum EAlarmMode {


    TO_INFO, // If the user state is NOT_AVAILABLE, this mode reduces the alarm to an info - "toInfo"
    /**
     * NO_ALARM is only a possible stored value here; none of these methods treat it specially,
     * they compare only against TO_INFO.
     */
    NO_ALARM,
    /**
     * AS_ALARM is the fallback that safeGetModeFromPreferences returns whenever no valid mode is
     * stored.
     */
    AS_ALARM;


    private static final String TAG = EAlarmMode.class.getName();

    /**
     * The result starts as AS_ALARM and is replaced only by a successful valueOf. A missing key, a
     * blank value or an unknown name such as "to_info", which fails because valueOf is
     * case-sensitive, all return AS_ALARM.
     */
    public static EAlarmMode safeGetModeFromPreferences(final SharedPreferences preferences) {

        EAlarmMode modeToReturn = AS_ALARM;
        // The empty-string default makes a missing key take the same blank path as a stored blank
        // value.
        String modeString = preferences.getString(NewAvailabilityConstants.EALARM_MODE_PREFERENCE, "");

        if (StringUtils.isNotBlank(modeString)) {
            try {
                modeToReturn = EAlarmMode.valueOf(modeString);
                MyLogger.d(TAG, "Currently set alarm mode from shared preferences: " + modeToReturn);
            } catch (Exception e) {
                MyLogger.w(TAG, "Could not load enum EAlarmMode from string value: " + modeString);
            }
        } else {
            MyLogger.d(TAG, "No EAlarmMode setting in found in preferences");
        }

        return modeToReturn;

    }

    /**
     * Returns true only when the stored mode is TO_INFO and the stored state is exactly
     * NOT_AVAILABLE. For example, mode "TO_INFO" with state "TEMP_NOT_AVAILABLE" gives false, and
     * so does mode "TO_INFO" with an unparsable state.
     */
    public static boolean isReduceToInfoAlertModeActive(SharedPreferences preferences) {
        boolean isUserNotAvailable = false;

        String availabilityPlainString = preferences.getString(NewAvailabilityConstants.LAST_AVAILABILITY_STATUS_PLAIN, "");

        if (StringUtils.isNotBlank(availabilityPlainString)) {
            try {
                EAvailabilityState lastKnownUserState = EAvailabilityState.valueOf(availabilityPlainString);
                MyLogger.d(TAG, "Current availability state of user from shared preferences: " + lastKnownUserState);
                isUserNotAvailable = (lastKnownUserState == EAvailabilityState.NOT_AVAILABLE);
            } catch (Exception e) {
                MyLogger.w(TAG, "Could not load enum EAvailabilityState from string value: " + availabilityPlainString);
            }
        }

        MyLogger.d(TAG, "isUserNotAvailable: " + isUserNotAvailable);

        // Preferences are read a second time here through safeGetModeFromPreferences, so the mode
        // is checked after the state and with the same AS_ALARM fallback.
        return safeGetModeFromPreferences(preferences) == TO_INFO && isUserNotAvailable;
    }

    /**
     * Returns false early when the stored state is blank or unparsable. Otherwise the boolean
     * preference is consulted only when the state is exactly AVAILABLE, so TEMP_NOT_AVAILABLE,
     * NOT_AVAILABLE and NONE always give false.
     */
    public static boolean isAutoFeedbackYesActive(SharedPreferences preferences) {

        boolean autoFeedbackYesActive = false;
        // Stays null only on paths that return before it is used, so the comparison below always
        // sees a parsed state.
        EAvailabilityState userState = null;

        String availabilityPlainString = preferences.getString(NewAvailabilityConstants.LAST_AVAILABILITY_STATUS_PLAIN, "");

        if (StringUtils.isBlank(availabilityPlainString)) {
            MyLogger.d(TAG, "No current availability stored. Cannot process");
            return false;
        }

        try {
            userState = EAvailabilityState.valueOf(availabilityPlainString);
        } catch (Exception e) {
            MyLogger.w(TAG, "Could not load enum EAvailabilityState from string value: " + availabilityPlainString + ". Cannot proceed.");
            return false;
        }

        boolean inStateAvailable = (userState == EAvailabilityState.AVAILABLE);

        if (inStateAvailable) {
            /**
             * Current availability is exactly "AVAILABLE" --> Check auto-feedback-yes-preference
             */
            autoFeedbackYesActive = preferences.getBoolean(NewAvailabilityConstants.SEND_AUTO_FEEDBACK_IF_AVAILABLE, false);
            if (autoFeedbackYesActive) {
                MyLogger.i(TAG, "User is has state AVAILABLE and auto feedback yes is turned on. Using auto feedback yes");
            } else {
                MyLogger.d(TAG, "User is has state AVAILABLE but auto feedback yes is turned OFF. NOT using auto feedback yes");
            }
        } else {
            MyLogger.d(TAG, String.format(Locale.US, "User is not in State AVAILABLE (state is '%s'). Not using auto feedback yes.", userState));
        }

        return autoFeedbackYesActive;
    }


    /**
     * Reads a literal preference key rather than one from NewAvailabilityConstants and defaults to
     * false, so a missing key keeps alerts enabled.
     */
    public static boolean isDisableAlertsModeActive(final SharedPreferences preferences) {
        // true means the user has deactivated aPager PRO manually
        boolean disableAlerts = preferences.getBoolean("settings_category_profiles_screen_off_settings_setting", false);

        if (disableAlerts)
        {
            MyLogger.i(TAG, "*********************************************************************************");
            MyLogger.i(TAG, "*** aPager PRO deactivated manually. Returning true ***");
            MyLogger.i(TAG, "*********************************************************************************");
        }

        return disableAlerts;
    }

}
