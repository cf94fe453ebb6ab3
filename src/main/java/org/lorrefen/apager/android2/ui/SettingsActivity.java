/*
 * Builds the app's settings screen on the framework PreferenceActivity. It loads one of two
 * preference XML layouts, depending on whether supervised mode is stored as on, then wires each
 * entry to click handlers, summaries and enabled states read from the default SharedPreferences
 * and from a second file named "additional". onCreate loads and wires everything once, and
 * onResume refreshes state that can change while the user is in other screens. onStart and onStop
 * pair the registration of a preference change listener and two registration broadcast receivers,
 * and onDestroy clears pending RxJava work. The public key constants and static emoji fields let
 * other classes read and write the same stored settings.
 */
package org.lorrefen.apager.android2.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.billing.BillingActivity;
import org.lorrefen.apager.android2.billing.ExtensionsPurchaseActivity;
import org.lorrefen.apager.android2.logging.LoggerConfig;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.EEmojiProcessingMode;
import org.lorrefen.apager.android2.model.TestAlertFromApp;
import org.lorrefen.apager.android2.model.provisioning.ProvisioningMultiProfileGetResponseWrapper;
import org.lorrefen.apager.android2.provider.room.ProvisioningDataBase;
import org.lorrefen.apager.android2.provider.room.ProvisioningMultiProfileDataBase;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider;
import org.lorrefen.apager.android2.services.TestAlertSender;
import org.lorrefen.apager.android2.services.helper.AvailabilityNotificationHelper;
import org.lorrefen.apager.android2.services.helper.BackendMigrationHelper;
import org.lorrefen.apager.android2.services.helper.EmojiHelper;
import org.lorrefen.apager.android2.services.locationtracking.LocationTrackingActivity;
import org.lorrefen.apager.android2.services.reactive.RxMethodHelper;
import org.lorrefen.apager.android2.services.workmanager.worker.TestAlertSenderWorker;
import org.lorrefen.apager.android2.ui.helper.BatteryOptimizationHelper;
import org.lorrefen.apager.android2.ui.helper.ErrorReportDialogHelper;
import org.lorrefen.apager.android2.ui.helper.FCMRegistrationHelper;
import org.lorrefen.apager.android2.ui.helper.LocaleChanger;
import org.lorrefen.apager.android2.ui.helper.LocationSettingsOptimizationActivity;
import org.lorrefen.apager.android2.ui.helper.NotificationHelper;
import org.lorrefen.apager.android2.ui.helper.TokenHelper;
import org.lorrefen.apager.android2.ui.wizard.DokiStarter;
import org.lorrefen.apager.android2.util.DateTimeFormatter;

public class SettingsActivity extends PreferenceActivity {
    /**
     * The public key strings name entries in the default SharedPreferences, except that
     * PW_KEY_SYMM is written to the "additional" file. Their values are the stored keys
     * themselves, so changing one leaves data saved under the old string unreachable. Many also
     * have to match keys in the loaded preference XML, because findPreference looks entries up by
     * these same strings.
     */
    public static final String PREF_KEY_PUBLIC_KEY_READONLY = "pref_key_public_key_readonly";
    public static final String PREF_KEY_CHOOSE_RINGTONE = "pref_key_choose_ringtone";

    public static final String PREF_KEY_SHARE_ALERT_ALLOWED = "pref_key_share_alert_allowed";
    public static final String PREF_KEY_CAMERALIGHT_BLINK = "pref_key_cameraLight_blink";
    public static final String PREF_KEY_TEST_CAMERA_LIGHT = "pref_key_cameraLight_test";
    public static final String PREF_KEY_SAMSUNG_MAP_FIX_ACTIVE = "pref_key_samsung_map_fix_active";
    public static final String PREF_KEY_RINGTONE = "pref_key_ringtone";
    public static final String PREF_KEY_RINGTONE_FRIENDLY_NAME = "pref_key_ringtone_friendly_name";
    public static final String PREF_KEY_RINGTONE_INFOALARM = "pref_key_ringtone_infoalarm";
    public static final String PREF_KEY_RETRIEVE_ALARMS_ON_NETWORK_CHANGE = "key_retrieve_alarms_on_network_change";
    public static final String PREF_KEY_STOP_MUSIC_WHEN_ALARM = "pref_key_stop_music_when_alarm";
    public static final String PREF_KEY_LOCALE = "pref_key_locale";
    public static final String PREF_KEY_EMOJI_BEHAVIOR = "pref_key_emoji_behavior";
    public static final String PREF_KEY_EMOJI_BEHAVIOR_CLEAN_KEYWORD = "pref_key_emoji_behavior_clean_keyword";
    /**
     * Process-wide mutable state: EMOJI_PROCESSING_MODE starts as KEEP and
     * EMOJI_KEYWORD_PROCESSING as false. The change listener overwrites them when the matching
     * preference is edited on this screen. Nothing in this class reloads them from storage, so
     * until such an edit happens they hold these defaults.
     */
    public static EEmojiProcessingMode EMOJI_PROCESSING_MODE = EEmojiProcessingMode.KEEP;
    public static boolean EMOJI_KEYWORD_PROCESSING = false;
    public static final String PROVISIONED_DEVICE_STATUS = "provisioned_device_status";
    public static final String PROVISIONED_DEVICE_SUPERVISED_MODE_MENU = "provisioned_device_supervised_mode";
    public static final String PREF_SEND_TEST_MESSAGE = "sendTestMessage";
    public static final String SEND_TEST_MESSAGE_LATER = "sendTestMessageLater";
    public static final String TEST_MESSAGE_MODE_INFO = "testMessageModeInfo";
    public static final String PREF_KEY_INSTALL_SMS_APP = "pref_key_install_sms_app";
    public static final String PREF_CURRENTLY_REGISTERED_EMAIL = "currently_registered_email";
    public static final String PREF_LAST_SUCCESSFUL_FCM_TOKEN_UPDATE = "pref_last_successful_fcm_token_update";
    public static final String PREF_KEY_DEV_CALENDAR_STAGING_ENVIRONMENT = "key_dev_calendar_staging_environment";
    public static final String PREF_KEY_DEV_SETTINGS_ON = "key_dev_settings_on";
    public static final String PREF_KEY_DEV_AVAILABILITY_GAE_VERSION = "pref_key_dev_availability_gae_version";
    public static final String PREF_KEY_DEV_AVAILABILITY_PROD_FRONTEND = "key_dev_availability_prod_frontend";
    public static final String PREF_KEY_WASSERKARTE_TOKEN = "pref_key_wasserkarte_token";
    public static final String PREF_KEY_WASSERKARTE_RANGE = "pref_key_wasserkarte_range";
    public static final String PREF_KEY_IS_FIRST_START = "pref_key_is_first_start";
    public static final String PREF_KEY_CURRENT_FE_MODE = "currently_chosen_fe_mode";
    public static final String PREF_KEY_MANAGE_EXTENSION_PURCHASE = "pref_key_manage_extension_purchase";
    public static final String PREF_KEY_EXTENSION_SMARTHOME_PURCHASED = "pref_key_extension_smarthome_purchased";
    public static final String PREF_KEY_EXTENSION_SMARTHOME_PURCHASE_TRANSFERRED = "pref_key_extension_smarthome_purchase_transferred";
    public static final String PREF_KEY_SMARTHOME_SUBSCRIPTION_NEVER_EXPIRE = "pref_key_vFkowERKmSnRVhJvxHzCzE";
    public static final String PREF_REREGISTER_FCM_PUSH_TOKEN = "reregisterFCMToken";
    public static final String PREF_KEY_DEV_OLD_GAE_VERSION = "key_appengine_version_code";
    public static final String KEY_DEV_SETTINGS_RESET_FIRST_START_FLAG = "key_dev_settings_reset_first_start_flag";
    public static final String KEY_DEV_SETTINGS_RESET_BACKEND_OVERWRITE = "key_dev_settings_reset_backend_overwrite";
    public static final String KEY_HELP_VERSION_SHOWN = "KEY_HELP_VERSION_SHOWN";
    public static final String KEY_SERVER_PRODUCT_TYPE = "KEY_SERVER_PRODUCT_TYPE";
    /**
     * Codes stored as an int under KEY_SERVER_PRODUCT_TYPE. getVersionNameFromCode turns each one
     * into a display string, and any other stored value yields an empty string. setFEMode falls
     * back to PRODUCT_TYPE_FE1 when nothing is stored.
     */
    public static final int PRODUCT_TYPE_FE1 = 0;
    public static final int PRODUCT_TYPE_FE2 = 1;
    public static final int PRODUCT_TYPE_FE2_CLIENT = 2;
    public static final String KEY_USER_USES_AVAIL_WIDGET = "key_user_uses_avail_widget";
    public static final String KEY_OS_UPDATE_DETECTED = "key_os_update_detected";
    public static final String PREF_KEY_USES_ALARM_CHANNEL_WEATHER = "pref_key_uses_alarm_channel_weather";
    /**
     * Bounds of a numeric range which, counted inclusively from 99950 to 99999, holds 50 values.
     * PREF_KEY_NEXT_INFO_ALARM_NOTIFICATION_ID names the stored key declared next to them.
     */
    public static final int INFO_ALARM_MINIMUM_ID = 99950;
    public static final int INFO_ALARM_MAXIMUM_ID = 99999;
    public static final String PREF_KEY_NEXT_INFO_ALARM_NOTIFICATION_ID = "key_next_info_alarm_id";

    private static final String TAG = SettingsActivity.class.getName();
    public static final String PREF_KEY_MANUFACTURER_OPTIMIZATIONS = "pref_key_manufacturer_optimizations";
    public static final String PREF_KEY_GEOFENCE_LOGGING_ACTIVE = "pref_key_geofence_logging_active";
    public static final String PREF_KEY_MAKER_WEBHOOKS_TRANSFER_UNIT_CODE = "pref_key_maker_webhooks_transfer_unit_code";
    public static final String PREF_KEY_MAKER_WEBHOOKS_TRANSFER_KEYWORD = "pref_key_maker_webhooks_transfer_keyword";
    public static final String PREF_KEY_MAKER_WEBHOOKS_SECRET = "pref_key_maker_webhooks_secret";
    public static final String PREF_KEY_ALLOWED_FE2_SENDERS = "pref_key_allowed_fe2_senders";
    public static final String PREF_KEY_ALLOWED_SMS_SENDERS = "pref_key_allowed_sms_senders";
    public static final String PREF_KEY_AVAILABILITY = "pref_key_use_availibility";
    public static final String PREF_KEY_USE_AVAILABILITY_PERM_NOTIFICATION = "pref_key_use_availibility_perm_notification";
    public static final String PREF_KEY_OBEY_DND_MODE_FOR_VIBRATION = "pref_key_obey_dnd_mode_for_vibration";
    public static final String PREF_KEY_WEAR_SUPPORT = "pref_android_wear_support";
    public static final String PREF_KEY_WEAR_SUPPORT_VIBRATE_PHONE = "pref_android_wear_support_vibrate_phone";
    public static final String PREF_KEY_NIGHT_MODE_START_HOUR = "pref_key_night_mode_start_hour";
    public static final String PREF_KEY_NIGHT_MODE_END_HOUR = "pref_key_night_mode_end_hour";
    public static final String PREF_KEY_GEOFENCE_INSTANT_FOREGROUND_UPDATE = "pref_key_geofence_instant_foreground_update";
    public static final String PREF_KEY_APAGER_OFF_SETTING_BOOLEAN = "settings_category_profiles_screen_off_settings_setting";
    public static final String PREF_KEY_SUPERVISED_MODE = "pref_key_supervised_mode";
    public static final String PREF_KEY_SUPERVISED_PIN = "pref_key_supervised_pin";
    public static final String PREF_KEY_TIMEOUT = "pref_key_timeout";
    public static final String PREF_KEY_PAYMENT_REMINDER_LEVEL = "pref_key_payment_reminder_level";
    public static final String PREF_KEY_PAYMENT_REMINDER_LEVEL_DUE_TS = "pref_key_payment_reminder_level_due_ts";
    public static final String PREF_KEY_PROVISIONED_DEVICE = "pref_key_provisioned_device";
    public static final String PREF_KEY_PUBLIC_KEY_SUCCESSFULLY_TRANSFERRED = "pref_key_public_key_successfully_transferred";
    public static final String PREF_KEY_PUBLIC_KEY_SUCCESSFULLY_TRANSFERRED_FOR_SETTINGS = "pref_key_public_key_successfully_transferred_for_settings";
    public static final String PREF_KEY_PROVISIONING_PROFILES_MIGRATED = "pref_key_provisioning_profiles_migrated";
    public static final String PREF_KEY_STORED_PERSON_ID = "pref_key_stored_person_id";
    public static final String PREF_KEY_FILE_LOGGING = "key_file_logging";
    public static final String PREF_KEY_LOGGING_LOGLEVEL = "pref_key_logging_loglevel";
    /**
     * Key written into the "additional" preferences file, not the default one, by onActivityResult
     * when a ZXing scan returns contents.
     */
    public static final String PW_KEY_SYMM = "pw";
    public static final String PREF_KEY_INFOALARM_VIBRATION = "pref_key_infoalarm_vibration";
    public static final String PREF_KEY_GENERIC_WEBHOOK_1 = "pref_key_generic_webhook_1";
    public static final String PREF_KEY_GENERIC_WEBHOOK_2 = "pref_key_generic_webhook_2";
    public static final String PREF_KEY_GENERIC_WEBHOOK_3 = "pref_key_generic_webhook_3";
    public static final String PREF_KEY_GENERIC_WEBHOOK_4 = "pref_key_generic_webhook_4";
    public static final String PREF_KEY_GENERIC_WEBHOOK_5 = "pref_key_generic_webhook_5";
    public static final String PREF_KEY_GAE_URL_FROM_HEADER_NO_SCHEME = "PREF_KEY_GAE_URL_FROM_HEADER_NO_SCHEME";
    public static final String PREF_KEY_GAE_URL_FROM_HEADER_FULL = "PREF_KEY_GAE_URL_FROM_HEADER_FULL";
    public static final String PREF_KEY_TROUBLESHOOTING_BATTERY_OPTIMIZATION = "pref_key_troubleshooting_battery_optimization";
    public static final String PREF_KEY_TROUBLESHOOTING_CHECK_BACKEND_CONNECTION = "pref_key_troubleshooting_check_backend_connection";
    public static final String PREF_KEY_TROUBLESHOOTING_CHECK_BACKEND_CONNECTION_LAST_CHECK = "pref_key_troubleshooting_check_backend_connection_last_check";
    public static final String PREF_KEY_TROUBLESHOOTING_ENABLE_BACKGROUND_DATA = "pref_key_troubleshooting_enable_background_data";
    public static final String PREF_KEY_SHOW_SYSTEM_VOLUME = "pref_key_show_system_volume";
    public static final String PREF_KEY_SHOW_LOCATION_SETTINGS_ACTIVITY = "pref_key_show_location_settings_activity";
    public static final String PREF_KEY_DISPLAY_NAME = "pref_key_feedback_display_name";
    public static final String PREF_KEY_HIGHLIGHT_EMAIL_ADDRESS = "pref_key_highlight_email_address";
    public static final String PREF_KEY_HIGHLIGHT_WEB_ADDRESS = "pref_key_highlight_web_address";
    public static final String PREF_KEY_HIGHLIGHT_PHONE_NUMBER = "pref_key_highlight_phone_number";
    /**
     * Request code passed to startActivityForResult for PersonIDActivity. onActivityResult
     * compares against it to tell that result apart from every other result, which it hands to the
     * ZXing parser instead.
     */
    private static final int REQUEST_CODE_SCAN_PERSON_ID = 30000;
    public static final String PREF_KEY_FEEDBACK = "pref_key_feedback";
    public static final String PREF_KEY_FEEDBACK_OVERVIEW = "pref_key_feedback_overview";
    public static final String PREF_KEY_FE2_USE_READ_STATE = "pref_key_fe2_use_read_state";
    public static final String PREF_KEY_ALARM_UPDATE_BEHAVIOR_SET_ALARMS_READ = "pref_key_alarm_update_behavior_set_alarms_read";
    public static final String PREF_KEY_LOCAL_TIME_DIFF_FUNCTION_ON = "pref_key_local_time_diff_function_on";
    public static final String PREF_KEY_SMS_PERMISSION_HINT_SHOWN = "pref_key_sms_permission_hint_shown_new";

    public static final String PREF_KEY_LOCATION_TRACKING_STATUS = "pref_key_location_tracking_status";
    public static final String PREF_KEY_LOCATION_TRACKING_LAST_POSITION = "pref_key_location_tracking_last_position";
    public static final String PREF_KEY_LOCATION_TRACKING_LAST_POSITION_VALUE = "pref_key_location_tracking_last_position_value";
    public static final String PREF_KEY_LOCATION_TRACKING_LAST_POSITION_DETECTION_TS = "pref_key_location_tracking_last_position_detection_ts";
    public static final String PREF_KEY_LOCATION_TRACKING_LAST_POSITION_DETECTION_TS_VALUE = "pref_key_location_tracking_last_position_detection_ts_value";
    public static final String PREF_KEY_LOCATION_TRACKING_LAST_POSITION_TRANSMISSION_TS = "pref_key_location_tracking_last_position_transmission_ts";
    public static final String PREF_KEY_LOCATION_TRACKING_LAST_POSITION_TRANSMISSION_TS_VALUE = "pref_key_location_tracking_last_position_transmission_ts_value";
    public static final String PREF_KEY_TRACKING_FOREGROUND_LOCATION = "pref_key_tracking_foreground_location";
    public static final String PREF_KEY_TRACKING_FOREGROUND_LOCATION_FULL_ACCESS = "pref_key_tracking_foreground_location_full_access";
    public static final String PREF_KEY_TRACKING_FOREGROUND_LOCATION_MANAGE = "pref_key_tracking_foreground_location_manage";
    public static final String PREF_KEY_USES_ALARM_CHANNEL_STATUS = "pref_key_uses_alarm_channel_status";
    public static final String PREF_KEY_RINGTONE_INFOALARM_NOTIFICATION_CHANNEL = "pref_key_ringtone_infoalarm_notification_channel";
    public static final String PREF_ALARMS_BLOCKED_DUE_TO_MISSING_LICENSE = "pref_alarms_blocked_due_to_missing_license";
    public static final String PREF_KEY_CHANGE_LATE_ALARMS_TO_INFO = "pref_key_change_late_alarms_to_info";
    public static final String PREF_KEY_CHANGE_LATE_ALARMS_TO_INFO_MINIMUM_DELAY = "pref_key_change_late_alarms_to_info_minimum_delay";
    public static final String PREF_SCREEN_ROOT = "pref_screen_root";
    public static final String PREF_SCREEN_WEBHOOKS = "pref_screen_webhooks";
    public static final String PREF_KEY_OS_API_KEY = "pref_key_os_api_key";

    /**
     * Collects the database subscriptions started in setProvisioningMode and setVersionFromNewDb.
     * onDestroy clears it so that their callbacks stop updating preferences of a destroyed screen.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Default SharedPreferences, assigned first in onCreate. Nearly every method here reads
     * through this field, so none of them may run before that assignment.
     */
    private SharedPreferences prefs;
    /**
     * Audio-related entries looked up once in onCreate and toggled by checkDependencies. All five
     * must be assigned before checkDependencies first runs, because it dereferences them without
     * null checks.
     */
    private Preference ringtonePreference;
    private ListPreference volume;
    private ListPreference vibration;
    private CheckBoxPreference silent;
    private CheckBoxPreference override_silent;
    /**
     * Held in a field because onStop must unregister the same instance that onStart registered.
     * SharedPreferences keeps registered listeners only weakly, so without this strong reference
     * the lambda could be garbage collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Snapshot of the supervised mode flag taken in onCreate; it does not follow later changes in
     * storage. That is why switching supervised mode off restarts the main activity rather than
     * updating this screen in place.
     */
    private boolean isSupervised;

    /**
     * Registered in onStart for the registration success action. It shows a toast and calls
     * enablePrefReRegisterFCMToken(true), which re-enables the entry the click handler disabled
     * and refreshes its last-success timestamp.
     */
    BroadcastReceiver registrationSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.registration_successful, Toast.LENGTH_SHORT).show();
            enablePrefReRegisterFCMToken(true);
        }
    };

    /**
     * Restores the re-register entry after a registration attempt ends, whichever way it ended.
     * Only on success is the summary rebuilt from the stored timestamp; on failure the previous
     * summary text stays as it was.
     */
    private void enablePrefReRegisterFCMToken(boolean success) {
        Preference prefDontSendFCMToken = findPreference(PREF_REREGISTER_FCM_PUSH_TOKEN);
        prefDontSendFCMToken.setEnabled(true);

        if (success) {
            long lastSuccessfulRegistrationTimeStamp = prefs.getLong(PREF_LAST_SUCCESSFUL_FCM_TOKEN_UPDATE, 0);
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            String formattedLastRegistrationTimeStamp = df.format(lastSuccessfulRegistrationTimeStamp);
            prefDontSendFCMToken.setSummary(getString(R.string.pref_reregisterFCMToken_summary) + "\n" + getString(R.string.fcmToken_last_successful, formattedLastRegistrationTimeStamp));
        }
    }

    /**
     * Counterpart for the registration error action. The reason comes from the
     * error_detail_message extra and is formatted into the error string, then the entry is
     * re-enabled without touching its summary.
     */
    BroadcastReceiver registrationErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("error_detail_message");
            Toast.makeText(context, String.format(getString(R.string.registration_error), reason), Toast.LENGTH_LONG).show();
            enablePrefReRegisterFCMToken(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // to obtain shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Load the preferences from an XML resource
        if (prefs.getBoolean(PREF_KEY_SUPERVISED_MODE, false)) {
            // Supervised mode loads its own XML. Every findPreference call that follows resolves
            // against whichever tree was loaded here, and a key absent from that tree returns
            // null.
            addPreferencesFromResource(R.xml.settings_supervised_mode);
        } else {
            addPreferencesFromResource(R.xml.settings);
        }

        final Resources r = getResources();
        silent = (CheckBoxPreference) findPreference(r.getString(R.string.pref_key_silent));
        override_silent = (CheckBoxPreference) findPreference(r.getString(R.string.pref_key_override_silent));
        vibration = (ListPreference) findPreference(r.getString(R.string.pref_key_vibration));
        ringtonePreference = findPreference(PREF_KEY_CHOOSE_RINGTONE);
        volume = (ListPreference) findPreference(r.getString(R.string.pref_key_volume));
        // Read again here rather than taken from the check above. setProvisioningMode,
        // initFeedbackAvailability and initSupervisedMode all branch on this field, so it has to
        // be set before they run further down.
        isSupervised = prefs.getBoolean(PREF_KEY_SUPERVISED_MODE, false);

        // Needs the five audio fields assigned just above. It sets their initial enabled states,
        // and the change listener and onResume call it again later.
        checkDependencies();

        // attach setting listeners and load status
        setVersion();
        setAlertTimeoutValueInSummary();
        setCurrentlyRegisteredAddress();
        attachClickListenerSendTestMessage();
        attachInstallSMSAppListener();
        attachClickListenerReregisterFCMToken();
        attachErrorReportListener();
        attachDevSettingsApplyListener();
        attachManufacturerOptimizationsListener();
        attachFirstStartFlagListener();
        attachResetBackendPrefListener();
        attachOpenTrackingListener();
        attachOpenConnectionCheckListener();
        attachConfigureWebhooksListener();
        attachChooseRingtoneListener();
        prepareBillingActivityPreference();
        attachBatteryOptimizationAndBackgroundDataListener();
        attachCheckAndSetLocationSettingsListener();
        attachSystemVolumeDialog();
        attachTestCameraLightListener();
        attachWasserkarteDialog();
        // setPersonIDAndName and initFeedbackAvailability both read PREF_PERSON_ID from the
        // "additional" file. onActivityResult calls the same pair after PersonIDActivity returns,
        // so the summary and the enabled states stay in step.
        setPersonIDAndName();
        setPublicKeyTransferState();
        setFEMode();
        setProvisioningMode();
        initFeedbackAvailability();
        initRingtoneInfoAlarmPref();
        attachExtensionPurchaseListener();
        // Opens the app's store listing through the market scheme. When no activity handles that
        // scheme, the ActivityNotFoundException is caught and the same package id is opened as a
        // web page instead.
        Preference prefLastRecentChanges = findPreference("KEY_SHOW_RECENT_CHANGES");
        prefLastRecentChanges.setOnPreferenceClickListener(preference -> {
            String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            return true;
        });
        // The range entry is editable only while a token is stored, and attachWasserkarteDialog
        // keeps this in step on later edits. initSupervisedMode runs after this so that supervised
        // mode disables both entries whatever the token.
        boolean wasserkarteTokenPresent = StringUtils.isNotEmpty(prefs.getString(PREF_KEY_WASSERKARTE_TOKEN, ""));
        setWasserkartePrefsEnabled(wasserkarteTokenPresent);
        initSupervisedMode();

        // Check whether we got an intent with an explicit order to show certain things
        Intent intent = getIntent();
        // The pref_to_open extra lets a caller jump straight into a sub-screen, while a blank or
        // absent value leaves the root screen showing. This runs last, so every listener is
        // already attached when the sub-screen opens.
        if (intent != null) {
            String openRequest = intent.getStringExtra("pref_to_open");
            if (StringUtils.isNotBlank(openRequest)) {
                openSubScreen(openRequest);
            }
        }
    }

    /**
     * Supports only PREF_SCREEN_WEBHOOKS; any other name is logged and ignored. To open it, the
     * root adapter is scanned for the item equal to the target screen, and the root's onItemClick
     * is invoked at that position, the same path a user tap takes. If the screen is not a direct
     * item of the root adapter, the loop matches nothing and no screen opens.
     */
    private void openSubScreen(String screenToOpen) {
        MyLogger.d(TAG, "openSubScreen() called with: screenToOpen = [" + screenToOpen + "]");
        PreferenceScreen rootPrefScreen = (PreferenceScreen) findPreference(PREF_SCREEN_ROOT);
        PreferenceScreen subScreenToOpen;

        switch(screenToOpen) {
            case PREF_SCREEN_WEBHOOKS:
                subScreenToOpen = (PreferenceScreen) findPreference(screenToOpen);
                break;
            default:
                MyLogger.e(TAG, "Unsupported pref screen open action: " + screenToOpen);
                return;
        }

        if (subScreenToOpen == null || rootPrefScreen == null) {
            MyLogger.e(TAG, "PrefScreen not found. Cannot open.");
        } else {
            ListAdapter adapter = rootPrefScreen.getRootAdapter();
            final int size = adapter.getCount();
            for (int i = 0; i < size; i++) {
                if (adapter.getItem(i).equals(subScreenToOpen)) {
                    rootPrefScreen.onItemClick(null, null, i, 0);
                    break;
                }
            }
        }
    }

    /**
     * Each of the five entries opens the same ConfigureWebhookActivity and tells it which slot, 1
     * to 5, through the webhook_nr extra. setWebhookPrefEnabledState decides whether the entries
     * can be clicked at all.
     */
    private void attachConfigureWebhooksListener() {
        findPreference(PREF_KEY_GENERIC_WEBHOOK_1).setOnPreferenceClickListener(preference -> getAndStartConfigureWebhookIntent(1));
        findPreference(PREF_KEY_GENERIC_WEBHOOK_2).setOnPreferenceClickListener(preference -> getAndStartConfigureWebhookIntent(2));
        findPreference(PREF_KEY_GENERIC_WEBHOOK_3).setOnPreferenceClickListener(preference -> getAndStartConfigureWebhookIntent(3));
        findPreference(PREF_KEY_GENERIC_WEBHOOK_4).setOnPreferenceClickListener(preference -> getAndStartConfigureWebhookIntent(4));
        findPreference(PREF_KEY_GENERIC_WEBHOOK_5).setOnPreferenceClickListener(preference -> getAndStartConfigureWebhookIntent(5));
    }

    /**
     * Returns true so the preference click counts as handled.
     */
    private boolean getAndStartConfigureWebhookIntent(int number) {
        Intent myIntent = new Intent(SettingsActivity.this, ConfigureWebhookActivity.class);
        myIntent.putExtra("webhook_nr", number);
        SettingsActivity.this.startActivity(myIntent);

        return true;
    }

    /**
     * Called from onResume, so values stored while another screen was open appear when the user
     * returns. Each absent value shows N/A. The status title gets an active or inactive suffix and
     * a matching icon from the PREF_KEY_TRACKING_FOREGROUND_LOCATION flag, which reads as false
     * when unset.
     */
    private void updateLocationTrackingInformation() {
        Preference prefLocationTrackingLastUpdate = findPreference(PREF_KEY_LOCATION_TRACKING_LAST_POSITION);
        Preference prefLocationTrackingLastDetectionTs = findPreference(PREF_KEY_LOCATION_TRACKING_LAST_POSITION_DETECTION_TS);
        Preference prefLocationTrackingLastTransmissionTs = findPreference(PREF_KEY_LOCATION_TRACKING_LAST_POSITION_TRANSMISSION_TS);
        Preference prefLocationTrackingStatus = findPreference(PREF_KEY_LOCATION_TRACKING_STATUS);
        boolean locationTrackingActive = prefs.getBoolean(PREF_KEY_TRACKING_FOREGROUND_LOCATION, false);

        prefLocationTrackingLastUpdate.setSummary(prefs.getString(PREF_KEY_LOCATION_TRACKING_LAST_POSITION_VALUE, "N/A"));
        prefLocationTrackingLastDetectionTs.setSummary(prefs.getString(PREF_KEY_LOCATION_TRACKING_LAST_POSITION_DETECTION_TS_VALUE, "N/A"));
        prefLocationTrackingLastTransmissionTs.setSummary(prefs.getString(PREF_KEY_LOCATION_TRACKING_LAST_POSITION_TRANSMISSION_TS_VALUE, "N/A"));
        prefLocationTrackingStatus.setTitle(getString(R.string.pref_key_location_tracking_status_title) + ": " + getString(locationTrackingActive ? R.string.active : R.string.inactive));
        prefLocationTrackingStatus.setIcon(locationTrackingActive ? R.drawable.ic_check_circle_green : R.drawable.ic_turned_off);
    }

    /**
     * Opens ActivityCheckBackendConnection with no extras. The error report path opens the same
     * activity with extras that mark where it came from.
     */
    private void attachOpenConnectionCheckListener() {
        findPreference(PREF_KEY_TROUBLESHOOTING_CHECK_BACKEND_CONNECTION).setOnPreferenceClickListener(preference -> {
            MyLogger.i(TAG, "Connection check function clicked");
            startActivity(new Intent(SettingsActivity.this, ActivityCheckBackendConnection.class));
            return true;
        });
    }

    /**
     * LocationTrackingActivity is started only on Android 8.0 (API 26) and later; older versions
     * get a toast instead.
     */
    private void attachOpenTrackingListener() {
        findPreference(PREF_KEY_TRACKING_FOREGROUND_LOCATION_MANAGE).setOnPreferenceClickListener(preference -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startActivity(new Intent(SettingsActivity.this, LocationTrackingActivity.class));
            } else {
                Toast.makeText(SettingsActivity.this, R.string.android8_needed, Toast.LENGTH_SHORT).show();
            }
            return true;
        });
    }

    /**
     * Only sets the flag back to true; nothing in this handler starts the wizard itself.
     */
    private void attachFirstStartFlagListener() {
        findPreference(KEY_DEV_SETTINGS_RESET_FIRST_START_FLAG).setOnPreferenceClickListener(preference -> {
            prefs.edit().putBoolean(PREF_KEY_IS_FIRST_START, true).apply();
            MyLogger.i(TAG, "First start flag was reset to true to show first start wizard");
            return true;
        });
    }

    /**
     * Skipped when the entry is absent from the loaded XML. A click removes both stored backend
     * URL overrides, then logs, toasts and re-renders whatever BackendMigrationHelper reports as
     * the host afterwards.
     */
    private void attachResetBackendPrefListener() {
        Preference pref_backendOverwrite = findPreference(KEY_DEV_SETTINGS_RESET_BACKEND_OVERWRITE);
        if (pref_backendOverwrite != null) {
            setSummaryOnBackendPref(pref_backendOverwrite);

            // Set preference behavior
            pref_backendOverwrite.setOnPreferenceClickListener(preference -> {
                prefs.edit().remove(PREF_KEY_GAE_URL_FROM_HEADER_FULL).apply();
                prefs.edit().remove(PREF_KEY_GAE_URL_FROM_HEADER_NO_SCHEME).apply();

                MyLogger.i(TAG, "Backend Host was reset to default: " + BackendMigrationHelper.INSTANCE.getBackendHost(getApplicationContext()));
                Toast.makeText(SettingsActivity.this, "Reset to: " + BackendMigrationHelper.INSTANCE.getBackendHost(SettingsActivity.this), Toast.LENGTH_SHORT).show();
                setSummaryOnBackendPref(pref_backendOverwrite);
                return true;
            });
        }
    }

    private void setSummaryOnBackendPref(Preference pref_backendOverwrite) {
        pref_backendOverwrite.setSummary("Resets backend host to this app's default version.\nCurrent value: " + BackendMigrationHelper.INSTANCE.getBackendHost(getApplicationContext()));
    }

    /**
     * Runs on each onResume, so returning from ExtensionsPurchaseActivity reflects a newly stored
     * purchase flag. Access to the secret entry is wrapped in a catch that only logs, while the
     * other webhook entries go through setWebhookPrefEnabledState without one.
     */
    private void initWebhooksSetting() {
        boolean smartHomePurchasedLocally = prefs.getBoolean(PREF_KEY_EXTENSION_SMARTHOME_PURCHASED, false);
        if (smartHomePurchasedLocally)
            MyLogger.d(TAG, "Smart home package purchased");

        try {
            findPreference(PREF_KEY_MAKER_WEBHOOKS_SECRET).setEnabled(smartHomePurchasedLocally);
        } catch (Exception e) {
            MyLogger.e(TAG, "Error while accessing preference", e);
        }

        setWebhookPrefEnabledState(smartHomePurchasedLocally);
    }

    /**
     * The five generic slots and the two transfer entries share one enabled state.
     */
    private void setWebhookPrefEnabledState(boolean webHooksPurchased) {
        findPreference(PREF_KEY_GENERIC_WEBHOOK_1).setEnabled(webHooksPurchased);
        findPreference(PREF_KEY_GENERIC_WEBHOOK_2).setEnabled(webHooksPurchased);
        findPreference(PREF_KEY_GENERIC_WEBHOOK_3).setEnabled(webHooksPurchased);
        findPreference(PREF_KEY_GENERIC_WEBHOOK_4).setEnabled(webHooksPurchased);
        findPreference(PREF_KEY_GENERIC_WEBHOOK_5).setEnabled(webHooksPurchased);
        findPreference(PREF_KEY_MAKER_WEBHOOKS_TRANSFER_UNIT_CODE).setEnabled(webHooksPurchased);
        findPreference(PREF_KEY_MAKER_WEBHOOKS_TRANSFER_KEYWORD).setEnabled(webHooksPurchased);
    }

    /**
     * The click hands control to DokiStarter with this activity as the context.
     */
    private void attachManufacturerOptimizationsListener() {
        findPreference(PREF_KEY_MANUFACTURER_OPTIMIZATIONS).setOnPreferenceClickListener(preference -> {
            DokiStarter.INSTANCE.startDoki(SettingsActivity.this);
            return true;
        });
    }

    /**
     * Returning from ExtensionsPurchaseActivity triggers onResume, which re-reads the stored
     * purchase flag through initWebhooksSetting.
     */
    private void attachExtensionPurchaseListener() {
        findPreference(PREF_KEY_MANAGE_EXTENSION_PURCHASE).setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(SettingsActivity.this, ExtensionsPurchaseActivity.class));
            return true;
        });
    }

    /**
     * The ringtone is chosen in ChooseRingtoneActivity, not inline. If a friendly name is stored,
     * it is appended to the XML summary: for a summary S and the name Bell, the result is S, a
     * newline, the current-selection label, then 'Bell' in quotes.
     */
    private void attachChooseRingtoneListener() {
        ringtonePreference.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(SettingsActivity.this, ChooseRingtoneActivity.class));
            return true;
        });

        String friendlyName = prefs.getString(PREF_KEY_RINGTONE_FRIENDLY_NAME, "");
        if (StringUtils.isNotBlank(friendlyName)) {
            ringtonePreference.setSummary(String.format(Locale.getDefault(), "%s\n%s '%s'", ringtonePreference.getSummary(), getString(R.string.currentSelection), friendlyName));
        }
    }

    /**
     * The battery entry's enabled state and summary come from setBatteryOptimizationPrefInternal,
     * which returns the entry so the click handler can be attached in one statement. Background
     * data settings are reachable only on Android 7.0 (API 24) and later, and the intent targets
     * this package through a package: URI.
     */
    private void attachBatteryOptimizationAndBackgroundDataListener() {
        setBatteryOptimizationPrefInternal().setOnPreferenceClickListener(preference -> BatteryOptimizationHelper.askUserToIgnoreOptimization(SettingsActivity.this));

        Preference prefEnableBackgroundData = findPreference(PREF_KEY_TROUBLESHOOTING_ENABLE_BACKGROUND_DATA);
        prefEnableBackgroundData.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
        prefEnableBackgroundData.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
            Uri uri = Uri.parse("package:" + SettingsActivity.this.getPackageName());
            intent.setData(uri);
            startActivity(intent);
            return true;
        });
    }

    /**
     * On Android 6.0 (API 23) and later, the entry is enabled only while the app is still subject
     * to battery optimization; below that it is always disabled. Whenever it ends up disabled, the
     * summary switches to the all-set text. onResume calls this again, so the state updates after
     * the user returns from the system prompt.
     */
    private Preference setBatteryOptimizationPrefInternal() {
        Preference prefBattery = findPreference(PREF_KEY_TROUBLESHOOTING_BATTERY_OPTIMIZATION);
        boolean batteryOptimizationAvailable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            batteryOptimizationAvailable = !BatteryOptimizationHelper.isIgnoringBatteryOptimization(SettingsActivity.this);
            prefBattery.setEnabled(batteryOptimizationAvailable);
        } else {
            batteryOptimizationAvailable = false;
            prefBattery.setEnabled(batteryOptimizationAvailable);
        }

        if (!batteryOptimizationAvailable)
            prefBattery.setSummary(R.string.pref_key_troubleshooting_battery_optimization_all_set);

        return prefBattery;
    }

    private void attachCheckAndSetLocationSettingsListener() {
        findPreference(PREF_KEY_SHOW_LOCATION_SETTINGS_ACTIVITY).setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(SettingsActivity.this, LocationSettingsOptimizationActivity.class));
            return true;
        });
    }

    /**
     * Keeps exactly one of two entries in pref_screen_notification. From Android 8.0 (API 26) the
     * old ringtone entry is removed, and the channel entry opens the system settings of the
     * CHANNEL_INFO_ALERT channel for this package. On older versions the channel entry is removed
     * instead. Both removals expect the entry to sit directly in that screen.
     */
    private void initRingtoneInfoAlarmPref() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PreferenceScreen prefNotificationCategory = (PreferenceScreen) findPreference("pref_screen_notification");
            prefNotificationCategory.removePreference(findPreference(PREF_KEY_RINGTONE_INFOALARM)); // we need to remove the ringtone pref

            Intent intent;
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "CHANNEL_INFO_ALERT");
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

            findPreference(PREF_KEY_RINGTONE_INFOALARM_NOTIFICATION_CHANNEL).setOnPreferenceClickListener(preference -> {
                startActivity(intent);
                return true;
            });
        } else {
            PreferenceScreen prefNotificationCategory = (PreferenceScreen) findPreference("pref_screen_notification");
            prefNotificationCategory.removePreference(findPreference(PREF_KEY_RINGTONE_INFOALARM_NOTIFICATION_CHANNEL));
        }
    }

    /**
     * Only shows a toast and asks NotificationHelper to run its camera light test; the toast text
     * is what tells the user how long the test lasts.
     */
    private void attachTestCameraLightListener() {
        Preference test = findPreference(PREF_KEY_TEST_CAMERA_LIGHT);
        test.setOnPreferenceClickListener(preference -> {
            Toast.makeText(SettingsActivity.this, R.string.test_camera_light_for_five_seconds_toast, Toast.LENGTH_LONG).show();
            NotificationHelper.getInstance().testCameraLight();
            return true;
        });
    }

    /**
     * Wraps the base context through LocaleChanger before anything else uses it, so resources
     * resolved later in onCreate come from the context it returns.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleChanger.onAttach(newBase));
    }

    /**
     * Summary and icon follow one stored boolean that reads as false when unset, so a device that
     * never recorded a transfer shows the not-transferred state.
     */
    private void setPublicKeyTransferState() {
        Preference prefPublicKey = findPreference(PREF_KEY_PUBLIC_KEY_SUCCESSFULLY_TRANSFERRED_FOR_SETTINGS);
        boolean isPublicKeySuccessfullyTransferred = prefs.getBoolean(PREF_KEY_PUBLIC_KEY_SUCCESSFULLY_TRANSFERRED, false);
        prefPublicKey.setSummary(isPublicKeySuccessfullyTransferred ? R.string.rsa_key_transferred_successfully : R.string.rsa_key_transferred_not_successfully);
        if(isPublicKeySuccessfullyTransferred) {
            prefPublicKey.setIcon(R.drawable.ic_enhanced_encryption_green);
        } else {
            prefPublicKey.setIcon(R.drawable.ic_no_encryption_red);
        }
    }

    /**
     * Fills the provisioning status entry and decides whether the supervised mode entry stays. For
     * a provisioned device, the version summary is loaded off the main thread: from the
     * multi-profile database once PREF_KEY_PROVISIONING_PROFILES_MIGRATED is true, otherwise as
     * the older database's highest version. That summary therefore appears after the screen is
     * shown. The supervised entry survives only when the device is both provisioned and
     * supervised.
     */
    private void setProvisioningMode() {
        Preference provisioningStatus = findPreference(PROVISIONED_DEVICE_STATUS);
        Preference supervisedModeSettings = findPreference(PROVISIONED_DEVICE_SUPERVISED_MODE_MENU);

        boolean provisioned = prefs.getBoolean(PREF_KEY_PROVISIONED_DEVICE, false);

        if (provisioned) {
            provisioningStatus.setIcon(R.drawable.ic_business);

            // Get version
            if (prefs.getBoolean(PREF_KEY_PROVISIONING_PROFILES_MIGRATED, false)) {
                setVersionFromNewDb(provisioningStatus);
            } else {
                ProvisioningDataBase provisioningDataBaseInstance = RoomDataBaseProvider.getProvisioningDataBaseInstance(this);

                // The query runs on a background thread via RxMethodHelper, and the result is
                // posted to the main thread before the preference is touched. Errors are only
                // logged, which leaves the summary as the XML defined it.
                compositeDisposable.add(RxMethodHelper.runMethodOnBackgroundThreadAsObservable(() -> provisioningDataBaseInstance.provisioningGetResponseDAO().getHighestVersion())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(integer -> provisioningStatus.setSummary(getString(R.string.provisioned_device_version_info_summary, integer)),
                                e -> MyLogger.e(TAG, "Error while trying to access database", e)));
            }

            if (isSupervised) {
                supervisedModeSettings.setSummary(getString(R.string.provisioned_supervised_summary));
                supervisedModeSettings.setOnPreferenceClickListener(preference -> showSupervisedModeToggleDialog());
                supervisedModeSettings.setIcon(R.drawable.ic_lock_white);
            } else {
                PreferenceScreen prefInformation = (PreferenceScreen) findPreference("pref_screen_information");
                prefInformation.removePreference(supervisedModeSettings);
            }
        } else {
            provisioningStatus.setIcon(R.drawable.ic_home);
            provisioningStatus.setSummary(R.string.provisioned_device_status_summary_state_false);
            PreferenceScreen prefInformation = (PreferenceScreen) findPreference("pref_screen_information");
            prefInformation.removePreference(supervisedModeSettings);
        }
    }

    /**
     * Reads every primary installed profile on the io scheduler and shows the largest version
     * among them. For versions 3, 7 and 5, the first value 3 is the start, 7 replaces it and 5
     * does not, so 7 is shown. A null or empty list leaves the summary untouched.
     */
    private void setVersionFromNewDb(Preference prefProvisioningStatus) {
        ProvisioningMultiProfileDataBase db = RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(this);

        compositeDisposable.add(db.dao().getAllPrimaryInstalledRx()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                            if (list != null && !list.isEmpty()) {
                                List<ProvisioningMultiProfileGetResponseWrapper> profileResponses = list;
                                long highestVersion = profileResponses.get(0).getProvisioningGetResponse().getVersion();

                                for (ProvisioningMultiProfileGetResponseWrapper current : profileResponses) {
                                    if (current.getProvisioningGetResponse().getVersion() > highestVersion)
                                        highestVersion = current.getProvisioningGetResponse().getVersion();
                                }

                                prefProvisioningStatus.setSummary(getString(R.string.provisioned_device_version_info_summary, highestVersion));
                            }
                        },
                        e -> MyLogger.e(TAG, "Error while trying to access database", e)
                ));
    }

    /**
     * Lets a supervised user switch supervised mode off with the PIN. The checkbox swaps the field
     * to a visible-password input type and back to the type the layout defined. The entry is
     * compared case-insensitively with the stored PIN, and a blank stored PIN never matches, so an
     * empty entry cannot pass. Returns true so the click counts as handled.
     */
    private boolean showSupervisedModeToggleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        LayoutInflater inflater = SettingsActivity.this.getLayoutInflater();
        View view = inflater.inflate(R.layout.supvervised_mode_toggle_dialog, null);

        EditText editTextPw = view.findViewById(R.id.editTextPasswordSupervised);
        int originalInputType = editTextPw.getInputType();
        CheckBox checkBoxUnmaskPw = view.findViewById(R.id.checkBoxUnmaskPasswordSupervised);
        checkBoxUnmaskPw.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                editTextPw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            } else {
                editTextPw.setInputType(originalInputType);
            }
        });

        // Read once when the dialog is built, so a PIN stored while the dialog is open is not
        // seen.
        String pin = prefs.getString(PREF_KEY_SUPERVISED_PIN, "");

        builder.setView(view);
        builder.setNeutralButton(R.string.close, null);
        builder.setPositiveButton(R.string.deactivate, (dialog, id) -> {
            if (StringUtils.isNotBlank(pin) && editTextPw.getText().toString().equalsIgnoreCase(pin)) {
                // deactivate supervised mode
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(PREF_KEY_SUPERVISED_MODE, false);
                // commit writes synchronously, so the flag is already stored when
                // AlertListActivity starts below. This activity keeps its loaded layout and its
                // isSupervised value.
                editor.commit();

                MyLogger.i(TAG, "Supervised mode deactivated by user by PIN");
                Toast.makeText(SettingsActivity.this, R.string.correct_supervised_mode_pin, Toast.LENGTH_LONG).show();

                // Restart the main Activity so the prefs are reloaded
                Intent intent = new Intent(SettingsActivity.this, AlertListActivity.class);
                // If AlertListActivity is already in the task, CLEAR_TOP closes the activities
                // above it, this one included, so settings reopen later with the layout chosen
                // from the new flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else {
                Toast.makeText(SettingsActivity.this, R.string.wrong_supervised_mode_pin, Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();

        return true;
    }

    /**
     * Feedback counts as available when a non-blank PREF_PERSON_ID is stored in the "additional"
     * file.
     */
    private void initFeedbackAvailability() {
        // Do we have set a person ID?
        SharedPreferences prefsPersonID = getSharedPreferences("additional", Context.MODE_PRIVATE);
        String personID = prefsPersonID.getString("PREF_PERSON_ID", "");
        boolean useFeedback = StringUtils.isNotBlank(personID);
        initFeedbackAvailability(useFeedback);
    }

    /**
     * Outside supervised mode, the feedback, read-state and availability entries simply follow
     * availability. In supervised mode nothing is enabled here: the read-state and person ID
     * entries are disabled when no person ID is stored, and are otherwise left as they are.
     */
    private void initFeedbackAvailability(boolean isUsingFeedbackFromFE2) {
        // Available? Enable
        if (!isSupervised) {
            findPreference(PREF_KEY_FEEDBACK).setEnabled(isUsingFeedbackFromFE2);
            findPreference(PREF_KEY_FE2_USE_READ_STATE).setEnabled(isUsingFeedbackFromFE2);
            findPreference(PREF_KEY_AVAILABILITY).setEnabled(isUsingFeedbackFromFE2);
        } else {
            // If in supervised mode, override preference and disable if not using feedback from FE2
            if (!isUsingFeedbackFromFE2) {
                findPreference(PREF_KEY_FE2_USE_READ_STATE).setEnabled(false);
                findPreference(PREF_KEY_STORED_PERSON_ID).setEnabled(false);
            }
        }

    }

    /**
     * Does not change the volume: ADJUST_SAME with FLAG_SHOW_UI only brings up the system slider
     * for the alarm stream so the user can set it.
     */
    private void attachSystemVolumeDialog() {
        Preference prefShowSystemVolume = findPreference(PREF_KEY_SHOW_SYSTEM_VOLUME);
        prefShowSystemVolume.setOnPreferenceClickListener(preference -> {
            AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (amanager != null)
                amanager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

            return true;
        });
    }

    private void setWasserkartePrefsEnabled(boolean isWasserkarteActive) {
        // Range
        Preference prefWasserkarteRange = findPreference(PREF_KEY_WASSERKARTE_RANGE);
        prefWasserkarteRange.setEnabled(isWasserkarteActive);
    }

    /**
     * Supervised mode locks the token, range and timeout entries. It leaves the permanent
     * availability notification entry editable only when availability is stored as on. Only
     * outside supervised mode does a click on the person ID entry open PersonIDActivity.
     */
    private void initSupervisedMode() {
        if (isSupervised) {
            findPreference(PREF_KEY_WASSERKARTE_RANGE).setEnabled(false);
            findPreference(PREF_KEY_WASSERKARTE_TOKEN).setEnabled(false);

            // Timeout
            Preference prefTimeout = findPreference(PREF_KEY_TIMEOUT);
            prefTimeout.setEnabled(false);

            // Enable availability pref only if availability is enabled
            findPreference(PREF_KEY_USE_AVAILABILITY_PERM_NOTIFICATION).setEnabled(prefs.getBoolean(PREF_KEY_AVAILABILITY, false));
        } else {
            // The person id click listener is only attached outside supervised mode.
            attachManagePersonIDListener();
        }
    }

    /**
     * Runs before the new value is stored. Returning true lets the change through, and the range
     * entry follows whether the new token is empty.
     */
    private void attachWasserkarteDialog() {
        findPreference(PREF_KEY_WASSERKARTE_TOKEN).setOnPreferenceChangeListener((preference, o) -> {
            String name = (String) o;
            setWasserkartePrefsEnabled(StringUtils.isNotEmpty(name));

            return true;
        });
    }

    /**
     * A stored product type that is absent reads as PRODUCT_TYPE_FE1.
     */
    private void setFEMode() {
        Preference prefFEMode = findPreference(PREF_KEY_CURRENT_FE_MODE);
        int productTypeCode = prefs.getInt(KEY_SERVER_PRODUCT_TYPE, PRODUCT_TYPE_FE1);
        String versionName = getVersionNameFromCode(productTypeCode);
        prefFEMode.setSummary(versionName);
    }

    /**
     * Maps a product code to its localized name. An unknown code gives an empty string, which
     * getAllPrefsAsString prints after its label as is.
     */
    private String getVersionNameFromCode(int productTypeCode) {
        String versionName = "";
        switch (productTypeCode) {
            case PRODUCT_TYPE_FE1:
                versionName = getString(R.string.product_type_fe1);
                break;
            case PRODUCT_TYPE_FE2:
                versionName = getString(R.string.product_type_fe2);
                break;
            case PRODUCT_TYPE_FE2_CLIENT:
                versionName = getString(R.string.product_type_fe2_client);
                break;
        }

        return versionName;
    }

    /**
     * With no stored ID, the entry shows the no-ID hint and an add icon. With an ID, it shows the
     * display name if one is set, otherwise the raw ID, together with a green check icon.
     */
    private void setPersonIDAndName() {
        Preference prefPersonID = findPreference(PREF_KEY_STORED_PERSON_ID);
        SharedPreferences prefsPersonID = getSharedPreferences("additional", Context.MODE_PRIVATE);
        String personID = prefsPersonID.getString("PREF_PERSON_ID", "");

        if (StringUtils.isBlank(personID)) {
            prefPersonID.setSummary(R.string.pref_personIdActivity_no_id_stored_yet);
            prefPersonID.setIcon(R.drawable.ic_add_circle);
        } else {
            String displayName = prefs.getString(PREF_KEY_DISPLAY_NAME, "");
            if (StringUtils.isNotEmpty(displayName)) {
                prefPersonID.setSummary(displayName);
            } else {
                prefPersonID.setSummary(personID);
            }
            prefPersonID.setIcon(R.drawable.ic_check_circle_green);
        }
    }

    /**
     * Static check that needs no instance of this activity. It is true only when the availability
     * flag is on and either a person ID or the pref_key_availibility_api endpoint is non-blank.
     * For example, flag on, no person ID and an endpoint set gives true, while flag off gives
     * false whatever else is stored.
     */
    public static boolean isAvailabilityConfigured(final Context context) {
        final SharedPreferences prefsFE2Endpoint = context.getSharedPreferences("additional", Context.MODE_PRIVATE);
        String personID = prefsFE2Endpoint.getString("PREF_PERSON_ID", "");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String alternativeEndpoint = prefs.getString("pref_key_availibility_api", "");
        final boolean useAvailability = prefs.getBoolean(SettingsActivity.PREF_KEY_AVAILABILITY, false);

        return useAvailability && (StringUtils.isNotBlank(personID) || StringUtils.isNotBlank(alternativeEndpoint));
    }

    /**
     * Started for a result under REQUEST_CODE_SCAN_PERSON_ID, so that onActivityResult can refresh
     * the person ID summary and feedback entries when PersonIDActivity closes.
     */
    private void attachManagePersonIDListener() {
        findPreference(PREF_KEY_STORED_PERSON_ID).setOnPreferenceClickListener(preference -> {
            startActivityForResult(new Intent(SettingsActivity.this, PersonIDActivity.class), REQUEST_CODE_SCAN_PERSON_ID);
            return true;
        });
    }

    private void prepareBillingActivityPreference() {
        Preference prefBilling = findPreference("pref_key_purchasestatus");

        prefBilling.setOnPreferenceClickListener(preference -> {
            SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, BillingActivity.class));
            return true;
        });
    }

    /**
     * Opens a fixed store page for a separate app through ACTION_VIEW.
     */
    private void attachInstallSMSAppListener() {
        Preference buttonUmlautInstall = findPreference(PREF_KEY_INSTALL_SMS_APP);

        buttonUmlautInstall.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.smsrelay")));
            return true;
        });
    }

    /**
     * Calls ApagerApp.setDeveloperSettings, so developer settings are applied when this entry is
     * clicked, not when they are edited.
     */
    private void attachDevSettingsApplyListener() {
        Preference buttonDevSettingsApply = findPreference("key_dev_settings_apply_now");

        buttonDevSettingsApply.setOnPreferenceClickListener(preference -> {
            ApagerApp.setDeveloperSettings();

            return true;
        });
    }

    /**
     * Gatekeeper for the error report, which builds the preferences dump first. If the log level
     * is not debug or verbose, only a hint dialog appears, and its action opens the help page.
     * Otherwise the report dialog opens only when a backend connection check finished within the
     * last five minutes. If not, the user is sent to ActivityCheckBackendConnection with the dump
     * and a flag saying the error report started it.
     */
    private void attachErrorReportListener() {
        // Report error
        Preference prefErrorReport = findPreference("key_send_error_report");

        prefErrorReport.setOnPreferenceClickListener(preference -> {
            String prefsString = getAllPrefsAsString();

            // Before showing the error report screen, check if the log level is debug or verbose. Otherwise the logs will be empty.
            if (requiredLogLevelSet()) {
                // Only show the report dialog if a connection check was done within the last five minutes
                long lastConnectionCheckTs = prefs.getLong(PREF_KEY_TROUBLESHOOTING_CHECK_BACKEND_CONNECTION_LAST_CHECK, 0);
                MyLogger.d(TAG, "Last connection check done at: " + DateTimeFormatter.INSTANCE.formatTimestamp(lastConnectionCheckTs));
                // The window is 5 * 60 * 1000 = 300000 ms. A check stored 240000 ms ago passes.
                // One stored 400000 ms ago, or a stored 0 meaning no check was recorded, redirects
                // to the check screen.
                if (lastConnectionCheckTs != 0 && System.currentTimeMillis() - lastConnectionCheckTs <= 5 * 60 * 1000) {
                    new ErrorReportDialogHelper(SettingsActivity.this, prefsString, null).showReportDialog();
                } else {
                    Toast.makeText(SettingsActivity.this, R.string.please_conduct_connection_check_first, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(SettingsActivity.this, ActivityCheckBackendConnection.class);
                    intent.putExtra("EXTRA_STARTED_FROM_ERROR_REPORT", true);
                    intent.putExtra("EXTRA_ERROR_REPORT_PREFS", prefsString);
                    startActivity(intent);
                }
            } else {
                ApagerApp.showDialogWithOkAndNeutralButtonAndAction(SettingsActivity.this, getString(R.string.dialog_how_to_report_an_error), this::showHowToReportErrorHintInBrowser);
            }

            return true;
        });
    }

    /**
     * Returns Void so it fits the callback that showDialogWithOkAndNeutralButtonAndAction takes
     * through this::showHowToReportErrorHintInBrowser; the null return carries no meaning.
     */
    private Void showHowToReportErrorHintInBrowser() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://support.example/wiki/spaces/documentation/pages/611123209/Korrektes+Melden+eines+Fehlers+Fehlerbericht"));
        startActivity(browserIntent);

        return null;
    }

    /**
     * The level is stored as a string and compared case-insensitively. An unset value reads as
     * WARNING, which fails the check.
     */
    private boolean requiredLogLevelSet() {
        String loglevel = prefs.getString(PREF_KEY_LOGGING_LOGLEVEL, "WARNING");
        return loglevel.equalsIgnoreCase("debug") || loglevel.equalsIgnoreCase("verbose");
    }

    /**
     * Dumps every default preference as key : value lines for the error report, in whatever order
     * getAll's map iterates. lic_end_ts is read as epoch milliseconds and printed as dd-MM-yyyy
     * HH:mm plus the default locale in parentheses. KEY_SERVER_PRODUCT_TYPE is printed through
     * getVersionNameFromCode. Keys starting with sensitive, such as the
     * sensitive_pref_key_user_provided_authID read for test messages, are left out, and a null
     * value prints a fixed marker.
     */
    protected String getAllPrefsAsString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Preferences:\n------------\n");
        Map<String, ?> keys = prefs.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().equals("lic_end_ts")) {
                sb.append("Lizenz: ");
                String language = Locale.getDefault().toString();
                String dateFormat;

                dateFormat = "dd-MM-yyyy HH:mm";
                SimpleDateFormat dateFormatLocalized = new SimpleDateFormat(dateFormat);
                // Parsed via toString, so the stored value must be a whole number, whether saved
                // as a long or as a digit string. Other content makes Long.parseLong throw
                // NumberFormatException.
                String dateLocalized = dateFormatLocalized.format(Long.parseLong(entry.getValue().toString()));
                sb.append(String.format("%s (%s)", dateLocalized, language));

                sb.append("\n");
            } else if (entry.getKey().equals(KEY_SERVER_PRODUCT_TYPE)) { // Get the readable name
                sb.append("FE-Modus: ");
                sb.append(getVersionNameFromCode(Integer.parseInt(entry.getValue().toString())));
                sb.append("\n");
            } else if (!entry.getKey().startsWith("sensitive")) { // Exclude sensitive data
                sb.append(entry.getKey());
                sb.append(" : ");
                sb.append(entry.getValue() != null ? entry.getValue().toString() : "UNEXPECTED NULL VALUE");
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Two entries share the same inputs: user email, the sensitive auth id, gae_db_device_id and
     * the info-mode flag. The first sends through TestAlertSender and reports the HTTP result as a
     * toast. The second hands the payload to TestAlertSenderWorker with a delay argument of 2 and
     * only confirms the enqueue.
     */
    private void attachClickListenerSendTestMessage() {
        Preference buttonTestMessage = findPreference(PREF_SEND_TEST_MESSAGE);

        buttonTestMessage.setOnPreferenceClickListener(preference -> {
            // prepare data
            String userEmail = prefs.getString("user_email", null);
            String sensitivePrefKeyUserProvidedAuthID = prefs.getString("sensitive_pref_key_user_provided_authID", "");
            String testUid = prefs.getString("gae_db_device_id", "");
            boolean testMessageModeInfo = prefs.getBoolean(TEST_MESSAGE_MODE_INFO, false);

            // send test message
            TestAlertSender.sendTestAlert(getApplicationContext(), createTestAlertPayload(userEmail, sensitivePrefKeyUserProvidedAuthID, testUid, testMessageModeInfo))
                    .observeOn(AndroidSchedulers.mainThread())
                    .delaySubscription(5, TimeUnit.SECONDS)
                    .subscribe(response -> {
                                MyLogger.i(TAG, "Response: " + response);

                                // The chain defers its subscription by five seconds and delivers
                                // on the main thread. isFinishing guards each toast because the
                                // result can arrive after the user has left this screen.
                                if (!isFinishing()) {
                                    if (response != null && response.isSuccessful()) {
                                        // Success
                                        Toast.makeText(SettingsActivity.this, R.string.testAlertSent, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The failure reason prefers the response body text, then
                                        // the HTTP code, and stays Unknown when the response
                                        // itself is null. For a 500 with no body, the toast reads
                                        // the not-sent text followed by ": Code: 500".
                                        String reason = "Unknown";

                                        if (response != null) {
                                            if (response.body() != null)
                                                reason = response.body().string();
                                            else
                                                reason = "Code: " + response.code();
                                        }

                                        Toast.makeText(SettingsActivity.this, getString(R.string.testAlertNotSent) + ": " + reason, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },

                            e -> {
                                if (!isFinishing()) {
                                    Toast.makeText(SettingsActivity.this, getString(R.string.testAlertNotSent) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });

            return false;
        });

        // Handle click on 'test later' preference
        Preference testMessageLater = findPreference(SEND_TEST_MESSAGE_LATER);

        // Returns true and only confirms the enqueue; whether the worker later succeeds is not
        // reported on this screen.
        testMessageLater.setOnPreferenceClickListener(preference -> {
            // prepare data
            String userEmail = prefs.getString("user_email", null);
            String sensitivePrefKeyUserProvidedAuthID = prefs.getString("sensitive_pref_key_user_provided_authID", "");
            String testUid = prefs.getString("gae_db_device_id", "");
            boolean testMessageModeInfo = prefs.getBoolean(TEST_MESSAGE_MODE_INFO, false);

            // send test message
            TestAlertSenderWorker.scheduleDelayed(createTestAlertPayload(userEmail, sensitivePrefKeyUserProvidedAuthID, testUid, testMessageModeInfo), 2);
            Toast.makeText(SettingsActivity.this, R.string.message_enqueued, Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    /**
     * Fills a TestAlertFromApp with the given ids, the default locale as text and the current time
     * in milliseconds as the creation timestamp.
     */
    private TestAlertFromApp createTestAlertPayload(String userEmail, String authId, String deviceDbId, boolean isInfoAlertMode) {
        TestAlertFromApp testAlert = new TestAlertFromApp();
        testAlert.setAuthenticationId(authId);
        testAlert.setRecipientAddress(userEmail);
        testAlert.setDeviceDbId(deviceDbId);
        testAlert.setInfo(isInfoAlertMode);
        testAlert.setLocale(String.valueOf(Locale.getDefault()));
        testAlert.setTimestampCreated(System.currentTimeMillis());

        TestAlertSender.sendTestAlert(getApplicationContext(), testAlert);

        return testAlert;
    }

    /**
     * The summary shows the last success time only when one is stored; 0 means none, and the XML
     * summary stays. A click needs connectivity and a non-blank user_email. The entry is then
     * disabled before registerFCM runs, and one of the two registration receivers re-enables it
     * when the result is broadcast.
     */
    private void attachClickListenerReregisterFCMToken() {
        Preference reregisterFCMToken = findPreference(PREF_REREGISTER_FCM_PUSH_TOKEN);

        long lastSuccessfulRegistrationTimeStamp = prefs.getLong(PREF_LAST_SUCCESSFUL_FCM_TOKEN_UPDATE, 0);

        if (lastSuccessfulRegistrationTimeStamp != 0) {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            String formattedLastRegistrationTimeStamp = df.format(lastSuccessfulRegistrationTimeStamp);
            reregisterFCMToken.setSummary(getString(R.string.pref_reregisterFCMToken_summary) + "\n" + getString(R.string.fcmToken_last_successful, formattedLastRegistrationTimeStamp));
        }

        reregisterFCMToken.setOnPreferenceClickListener(preference -> {
            if (!ApagerApp.internetAvailable(SettingsActivity.this)) {
                Toast.makeText(SettingsActivity.this, R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
            } else {
                String apagerEmail = prefs.getString("user_email", null);

                if (StringUtils.isNotBlank(apagerEmail)) {
                    reregisterFCMToken.setEnabled(false);
                    FCMRegistrationHelper.getInstance().registerFCM(SettingsActivity.this, apagerEmail, true);
                } else {
                    Toast.makeText(SettingsActivity.this, R.string.preference_currentlyRegisteredAddress_summary_notYetRegistered, Toast.LENGTH_LONG).show();
                }
            }

            return true;
        });
    }

    /**
     * Builds a new listener each time onStart runs, and the field holds it for onStop. Each key is
     * matched by equality to at most one branch; unmatched keys get only the debug log.
     */
    private void createOnChangeListener() {

        // First, define a listener for notifications that any change has occurred
        // to any of the prefs.
        listener = (prefs, key) -> {
            MyLogger.d(TAG, key);

            // When "override_silent" or "silent" change, the linked audio
            // preferences are greyed out or enabled again.
            if (getResources().getString(R.string.pref_key_silent).equals(key) ||
                    getResources().getString(R.string.pref_key_override_silent).equals(key) ||
                    PREF_KEY_APAGER_OFF_SETTING_BOOLEAN.equals(key)) {
                checkDependencies();
                // Only the on/off switch also calls Widget.refresh; silent and override need only
                // the audio entries re-enabled or disabled.
                if (PREF_KEY_APAGER_OFF_SETTING_BOOLEAN.equals(key)) {
                    Widget.refresh(SettingsActivity.this);
                }
            } else if (getString(R.string.pref_key_cameraLight).equals(key)) {
                // Warns only when the camera light is switched on; switching it off shows nothing.
                if (prefs.getBoolean(getString(R.string.pref_key_cameraLight), false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(R.string.pref_CameraLight_activation_warning);
                    builder.setNeutralButton("OK", null);
                    builder.show();
                }
            } else if (PREF_KEY_FILE_LOGGING.equals(key) || PREF_KEY_LOGGING_LOGLEVEL.equals(key)) {
                // File logging reads as on when unset, and the level as WARNING. Both keys feed
                // one LoggerConfig call, so a level change alone also re-applies the file switch
                // and shows the toast.
                boolean fileLoggingActivated = prefs.getBoolean(PREF_KEY_FILE_LOGGING, true);
                LoggerConfig.setLogToFile(fileLoggingActivated, prefs.getString(PREF_KEY_LOGGING_LOGLEVEL, "WARNING"));
                Toast.makeText(SettingsActivity.this, "Logging " + (fileLoggingActivated ? getString(R.string.activated) : getString(R.string.deactivated)), Toast.LENGTH_SHORT).show();
            } else if (PREF_KEY_GEOFENCE_LOGGING_ACTIVE.equals(key)) {
                boolean geofenceLoggingActive = prefs.getBoolean(SettingsActivity.PREF_KEY_GEOFENCE_LOGGING_ACTIVE, false);
                LoggerConfig.setGeofenceLogging(geofenceLoggingActive);
                Toast.makeText(SettingsActivity.this, "Logging " + (geofenceLoggingActive ? getString(R.string.activated) : getString(R.string.deactivated)), Toast.LENGTH_SHORT).show();
            } else if (PREF_KEY_USE_AVAILABILITY_PERM_NOTIFICATION.equals(key)) {
                // Switching the permanent notification on while availability is off is undone at
                // once: the value is written back as false with commit and a not-allowed toast
                // appears. Otherwise the notification is created or removed to match the new
                // value.
                if (!prefs.getBoolean(PREF_KEY_AVAILABILITY, false)) {
                    Toast.makeText(SettingsActivity.this, R.string.feature_not_allowed, Toast.LENGTH_SHORT).show();
                    prefs.edit().putBoolean(PREF_KEY_USE_AVAILABILITY_PERM_NOTIFICATION, false).commit();
                } else {
                    boolean useAvailabilityPermanentNotification = prefs.getBoolean(PREF_KEY_USE_AVAILABILITY_PERM_NOTIFICATION, false);
                    MyLogger.d(TAG, "Permanent availability status notification changed to: " + useAvailabilityPermanentNotification);

                    if (useAvailabilityPermanentNotification) {
                        AvailabilityNotificationHelper.createAvailabilityNotification(SettingsActivity.this);
                    } else {
                        AvailabilityNotificationHelper.removeAvailabilityNotification(SettingsActivity.this);
                    }
                }
            } else if (PREF_KEY_TIMEOUT.equals(key)) {
                setAlertTimeoutValueInSummary();
            } else if (PREF_KEY_LOCALE.equals(key)) {
                // A language change closes the app via ApagerApp.closeApp after the toast, so the
                // new locale is picked up on the next start through attachBaseContext.
                Toast.makeText(SettingsActivity.this, getString(R.string.language_change_toast), Toast.LENGTH_LONG).show();
                ApagerApp.closeApp(SettingsActivity.this, false);
            } else if (PREF_KEY_EMOJI_BEHAVIOR.equals(key)) {
                // Updates the static emoji field so the new mode holds for the rest of the
                // process; the mode string reads as keep when unset.
                EMOJI_PROCESSING_MODE = EmojiHelper.INSTANCE.modeStringToEnum(prefs.getString(key, "keep"));
                MyLogger.i(TAG, "Emoji processing mode set to: " + EMOJI_PROCESSING_MODE);
            } else if (PREF_KEY_EMOJI_BEHAVIOR_CLEAN_KEYWORD.equals(key)) {
                EMOJI_KEYWORD_PROCESSING = prefs.getBoolean(key, false);
                MyLogger.i(TAG, "Emoji keyword processing set to: " + EMOJI_KEYWORD_PROCESSING);
            }
        };
    }

    // Greys out the audio preferences that don't apply to the current silent settings
    protected void checkDependencies() {
        // Silent wins over override. With silent on, ringtone, volume and override are disabled
        // while silent stays enabled. With only override on, silent is disabled instead. With
        // neither, everything is enabled, including vibration. Vibration is set only in that last
        // branch, so the first two leave it as it was.
        if (prefs.getBoolean(getResources().getString(R.string.pref_key_silent), false)) {
            // Disable the sound selections, since we have muted the volume
            ringtonePreference.setEnabled(false);
            volume.setEnabled(false);
            override_silent.setEnabled(false);
            silent.setEnabled(true);

        } else if (prefs.getBoolean(getResources().getString(R.string.pref_key_override_silent), false)) {
            // Silent is not set, but if the phone is silenced, we will play
            // the selected audio and adjust the volume

            ringtonePreference.setEnabled(true);
            volume.setEnabled(true);
            override_silent.setEnabled(true);
            silent.setEnabled(false);
        } else {
            // If the phone is in loud mode, then the user gets to decide

            ringtonePreference.setEnabled(true);
            volume.setEnabled(true);
            vibration.setEnabled(true);
            override_silent.setEnabled(true);
            silent.setEnabled(true);
        }
    }

    /**
     * The summary shows versionName, a slash, then versionCode. If the package manager cannot find
     * this package, it reads Unknown Version instead.
     */
    private void setVersion() {
        Preference versionPref = findPreference("version");
        PackageManager pkgManager = getPackageManager();

        try {
            PackageInfo packageInfo = pkgManager.getPackageInfo(getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            versionPref.setSummary(packageInfo.versionName + " / " + versionCode);
        } catch (PackageManager.NameNotFoundException nnfe) {
            versionPref.setSummary("Unknown Version");
        }
    }

    /**
     * The timeout is stored as a millisecond string, and both an unset value and -1 are shown as
     * 600000 ms. Integer division by 60000 gives whole minutes, so 600000 shows 10 and 90000 shows
     * 1. A non-numeric string makes Integer.parseInt throw NumberFormatException.
     */
    private void setAlertTimeoutValueInSummary() {
        String val = prefs.getString(PREF_KEY_TIMEOUT, "600000");
        if (val.equals("-1")) val = "600000";
        int minutes = (Integer.parseInt(val)) / 60000;

        findPreference(PREF_KEY_TIMEOUT).setSummary(getString(R.string.alarm_timeout_summary, minutes));
    }

    /**
     * Shows the stored user_email, or a not-registered hint when it is blank. If TokenHelper
     * recognises the value as a registration token, it is upper-cased and passed to
     * enrichTokenSummary, and that result is shown instead.
     */
    private void setCurrentlyRegisteredAddress() {
        Preference regEmail = findPreference(PREF_CURRENTLY_REGISTERED_EMAIL);
        String apager_email = prefs.getString("user_email", "");

        if (StringUtils.isBlank(apager_email)) {
            regEmail.setSummary(R.string.preference_currentlyRegisteredAddress_summary_notYetRegistered);
        } else {
            if (TokenHelper.isApagerRegToken(apager_email)) {
                String apager_email_uppercase = apager_email.toUpperCase();
                MyLogger.d(TAG, "Registered address is aPager PRO token: " + apager_email_uppercase);
                apager_email = TokenHelper.enrichTokenSummary(apager_email_uppercase, SettingsActivity.this);
            }

            regEmail.setSummary(apager_email);
        }
    }

    @Override
    protected void onResume() {
        // Refreshes what can change in other screens or system dialogs while this one is hidden:
        // the audio dependencies, battery optimization state, tracking values and webhook
        // availability after a purchase.
        super.onResume();

        checkDependencies();
        setBatteryOptimizationPrefInternal();
        updateLocationTrackingInformation();
        initWebhooksSetting();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new listener is created and registered on each start, paired with the unregistration
        // in onStop. The two receivers are registered for the registration success and error
        // actions, so they fire only between onStart and onStop.
        createOnChangeListener();
        prefs.registerOnSharedPreferenceChangeListener(listener);

        registerReceiver(registrationSuccessReceiver,
                new IntentFilter("org.lorrefen.apager.android2.registration.success"));

        registerReceiver(registrationErrorReceiver,
                new IntentFilter("org.lorrefen.apager.android2.registration.error"));

    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters the same listener instance that onStart registered. unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered, and the catch
        // below swallows it.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        try {
            if (registrationSuccessReceiver != null)
                unregisterReceiver(registrationSuccessReceiver);

            if (registrationErrorReceiver != null)
                unregisterReceiver(registrationErrorReceiver);
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results under REQUEST_CODE_SCAN_PERSON_ID refresh the person ID summary and the feedback
        // entries whatever the resultCode. Every other result goes to the ZXing parser, which
        // returns null for results it does not own. A scan with null contents shows a no-password
        // toast and stores nothing; otherwise the text is stored under PW_KEY_SYMM in the
        // "additional" file.
        if (requestCode == REQUEST_CODE_SCAN_PERSON_ID) {
            setPersonIDAndName();
            initFeedbackAvailability();
        } else {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                String pw = scanResult.getContents();
                if (pw == null) {
                    Toast.makeText(SettingsActivity.this, getString(R.string.no_password_scanned), Toast.LENGTH_LONG).show();
                    return;
                }
                getSharedPreferences("additional", Context.MODE_PRIVATE).edit().putString(PW_KEY_SYMM, pw).apply();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears pending database subscriptions so their main-thread callbacks do not run after
        // destruction; clear leaves the container reusable, unlike dispose.
        if (compositeDisposable != null)
            compositeDisposable.clear();
    }
}
