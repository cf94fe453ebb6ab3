package org.lorrefen.apager.android2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.billing.BillingActivity;
import org.lorrefen.apager.android2.logging.AnalyticsWrapper;
import org.lorrefen.apager.android2.logging.LoggerConfig;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.model.EAvailabilityState;
import org.lorrefen.apager.android2.model.LicenseValidity;
import org.lorrefen.apager.android2.model.provisioning.ProvisioningMultiProfileGetResponseWrapper;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider;
import org.lorrefen.apager.android2.services.helper.AvailabilityNotificationHelper;
import org.lorrefen.apager.android2.services.helper.BackendMigrationHelper;
import org.lorrefen.apager.android2.services.helper.EmojiHelper;
import org.lorrefen.apager.android2.services.helper.FeedbackBroadcastReceiver;
import org.lorrefen.apager.android2.services.helper.GetDeviceInformationAsyncTask;
import org.lorrefen.apager.android2.services.workmanager.worker.GetDeviceInformationWorker;
import org.lorrefen.apager.android2.ui.AlertDetailActivity;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.android2.ui.AlertPopupActivity;
import org.lorrefen.apager.android2.ui.AvailabilityManageviewActivity;
import org.lorrefen.apager.android2.ui.SettingsActivity;
import org.lorrefen.apager.android2.ui.StartActivity;
import org.lorrefen.apager.android2.ui.helper.FCMRegistrationHelper;
import org.lorrefen.apager.android2.ui.helper.LocaleChanger;
import org.lorrefen.apager.android2.ui.helper.LocationSettingsOptimizationActivity;
import org.lorrefen.apager.android2.ui.helper.NotificationHelper;
import org.lorrefen.apager.android2.ui.helper.NotificationService;
import org.lorrefen.apager.android2.util.TrueTimeHelper;

public class ApagerApp extends MultiDexApplication implements OnMapsSdkInitializedCallback, Configuration.Provider {
	/**
	 * Logger tag name
	 */
	private static final String TAG = ApagerApp.class.getSimpleName();
	public static final String PREF_UNCAUGHT_ERROR_ON_LAST_RUN = "uncaught_error_on_last_run";

	/**
	 * These are fixed notification ids. Posting again with the same id replaces what is shown, so
	 * each kind needs its own value, which must also differ from the id 3 used for missed alarms.
	 */
	public static final int ID_GEOFENCE_ERROR_NOTIFICATION = 117;
	public static final int ID_INFO_ALERT_SUMMARY = 118;
	public static final int ID_OS_UPDATE = 119;
	public static final int ID_ALL_ALARMS_DELETED_BY_ADMIN_REQUEST = 120;
	private static final int ID_LICENSE_ERROR_NOTIFICATION = 112;
	public static final int ID_LICENSE_EXPIRING_SOON_OR_EXPIRED_NOTIFICATION = 113;
	public static final int ID_ONGOING_ALERT_NOTIFICATION = 114;
	public static final int ID_NOTIFICATION_ALERT_SUMMARY = 115;
	public static final int ID_NOTIFICATION_AVAILABILITY_SUMMARY = 116;
	
	/**
	 * This is null until onCreate assigns it. Static helpers that read it fail if called earlier.
	 */
	private static Context appContext;

	/** app engine version prefix for the backend host */
	public static String appEngineVersionCode = "";

	private static final String OS_VERSION_CODE_SETTING = "OS_VERSION_CODE_SETTING";

	/**
	 * Flag if in dev mode / debug mode.
	 */
	public static boolean devMode;

	/**
	 * A cache for received Alarms (ID and notify property)
	 */
	private static LruCache<String, Boolean> receivedMessageIDsCache = new LruCache<>(1048576);

	/**
	 * Queue for alarm ids, created lazily.
	 */
	private static Queue<Long> alarmQueue = null;

	public static boolean isAvailabilityUsageLicensed(Context context) {
		if (isServerLicensing(context)) {
			return true;
		}
		// ASYNC_VALIDATION counts as not licensed here, and this call can start the background
		// license check with no processor.
		LicenseValidity licValidity = checkLicense(context, null);
		MyLogger.i(TAG, "licValidity in isAvailUsageLicense: " + licValidity);
		return licValidity == LicenseValidity.VALID || licValidity == LicenseValidity.EXPIRING_SOON;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The libraries' manifests are not merged into this app's, so their start-up providers do not
		// run before this point: Firebase and WorkManager (with getWorkManagerConfiguration) are started here
		FirebaseApp.initializeApp(this);
		WorkManager.getInstance(this);

		MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

		AlertPopupActivity.unsetDialogShowing("aPager App OnCreate()");

		// The previous default handler is captured before it is replaced and called last, so the
		// platform's normal crash handling still runs after this app's own steps.
		final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread
				.getDefaultUncaughtExceptionHandler();

		// add uncaught error handler
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				MyLogger.e(TAG, "*** Uncaught exception ***", ex);

				MyLogger.logUncaughtException("Uncaught Exception", ex);

				SharedPreferences defaultSharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(ApagerApp.this);
				// commit() writes synchronously. apply() could still be pending when the process
				// dies right after this handler.
				defaultSharedPreferences.edit()
						.putBoolean(PREF_UNCAUGHT_ERROR_ON_LAST_RUN, true)
						.commit();

				AlertPopupActivity.unsetDialogShowing("aPager App Uncaught Exception Handler");

				defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		});

		MyLogger.i(TAG, "onCreate()");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String userid = sharedPref.getString("user_email", "");
		FirebaseCrashlytics.getInstance().setUserId(userid.replace("@", "-at-"));
		setCrashlyticsKeys(sharedPref);

		AnalyticsWrapper.logCustom(this, "FirebaseCrashlytics_Init");

		// initialize context
		ApagerApp.appContext = getApplicationContext();

		setDeveloperSettings();
		AvailabilityNotificationHelper.createAvailabilityNotification(ApagerApp.appContext);
		applyLogSettings();
		setRxJavaExceptionHandler();
		TrueTimeHelper.getInstance().init(getApplicationContext());
		NotificationHelper.getInstance().init(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationHelper.getInstance().initNotificationChannels();
		}
		// in Server Licensing, there is no need for device info processing
		if (!isServerLicensing(getApplicationContext())) {
			GetDeviceInformationWorker.scheduleRepeating(getApplicationContext());
		}
		checkOSUpdate();

		logInstalledProvisioningProfiles();

		setEmojiProcessingMode();
	}

    /**
     * Method to set the current Emoji processing mode. Will be readed from shared preferences.
     */
	private void setEmojiProcessingMode() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Defaults are "keep" and no keyword cleaning. The results go into static fields of
        // SettingsActivity.
        SettingsActivity.EMOJI_PROCESSING_MODE = EmojiHelper.INSTANCE.modeStringToEnum(sharedPref.getString("pref_key_emoji_behavior", "keep"));
		SettingsActivity.EMOJI_KEYWORD_PROCESSING = sharedPref.getBoolean(
        		"pref_key_emoji_behavior_clean_keyword", false);
        MyLogger.d(TAG, String.format("Set emoji processing mode: %s. Keyword processing: %b", SettingsActivity.EMOJI_PROCESSING_MODE, SettingsActivity.EMOJI_KEYWORD_PROCESSING));
    }

	private void logInstalledProvisioningProfiles() {
	}

	/**
	 * Logs all installed profiles
	 * @throws Exception
	 */
	private void logInstalledProfiles() throws Exception {
		List<ProvisioningMultiProfileGetResponseWrapper> profiles =
				RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(this)
						.dao().getAllInstalled();

		if(!profiles.isEmpty()) {
			MyLogger.i(TAG, "*** INSTALLED PROVISIONING PROFILES ***");
			profiles.stream()
					.forEach(profile -> {
						MyLogger.i(TAG, "Provisioning Profile: " + profile.toStringShort());
					});
			MyLogger.i(TAG, "*** INSTALLED PROVISIONING PROFILES ***");
		} else {
			MyLogger.i(TAG, "*** NO PROVISIONING PROFILES INSTALLED ON DEVICES ***");
		}
	}

	/**
	 * Adds declared keys to Firebase Crashlytics
	 * @param sharedPref
	 */
	private void setCrashlyticsKeys(SharedPreferences sharedPref) {
		FirebaseCrashlytics.getInstance().setCustomKey("supervised", sharedPref.getBoolean("pref_key_supervised_mode", false));
		// Only product type 2 is reported as "Client". 0, unset and all other values are reported
		// as "Server".
		String licMode = sharedPref.getInt("KEY_SERVER_PRODUCT_TYPE", 0) == 2 ? "Client" : "Server";
		FirebaseCrashlytics.getInstance().setCustomKey("license_mode", licMode);
	}

	/**
	 * Checks on App Start if OS update occured. If so, updates pref and reregisters FCM token
	 */
	private void checkOSUpdate() {
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// -1 means no version has been stored yet, so the first run only records the SDK level.
		// Only an increase counts as an update. For example, a stored 30 and a running 33 sets the
		// flag and re-registers FCM when an email is present.
		int os_version_code = defaultSharedPreferences.getInt(OS_VERSION_CODE_SETTING, -1);
		if (os_version_code != -1 && Build.VERSION.SDK_INT > os_version_code) {
			// OS has been updated -> update FCM token!
			defaultSharedPreferences.edit().putBoolean("key_os_update_detected", true).apply();
			String userEmail = defaultSharedPreferences.getString("user_email", null);

			if (StringUtils.isNotBlank(userEmail)) {
				MyLogger.w(TAG, "New OS version detected. Updating Push Registration Token");
				FCMRegistrationHelper.getInstance().registerFCM(this, userEmail, true);
                NotificationService.INSTANCE.showOsUpdateInfoNotification(this);
			}
		} else {
			MyLogger.d(TAG, "No OS update installed. No need to perform Push Registration Token update");
		}

		// The current level is stored on every start, so each update is detected only once.
		defaultSharedPreferences.edit().putInt(OS_VERSION_CODE_SETTING, Build.VERSION.SDK_INT).apply();
	}

	public static void logLifeCycle(boolean shouldLog, String tag, String action) {
		if (shouldLog) {
			MyLogger.w(tag, String.format("Lifecycle: %s()", action));
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The context returned by LocaleChanger is what the application's resources resolve
		// through.
		super.attachBaseContext(LocaleChanger.onAttach(base));
	}

	/**
	 * NullPointerException, IllegalArgumentException and IllegalStateException are rethrown to the
	 * current thread's uncaught handler, which leads to the crash handler set in onCreate.
	 * IOException and InterruptedException are dropped, and anything else is only logged.
	 */
	private void setRxJavaExceptionHandler() {
		// Set RxJava Error Handler; likely bugs are passed on to the current thread's uncaught exception handler
		RxJavaPlugins.setErrorHandler(e -> {
			if (e instanceof UndeliverableException) {
				// RxJava wraps errors it cannot deliver. The cause is the one worth classifying.
				e = e.getCause();
			}
			if ((e instanceof IOException)) {
				// fine, irrelevant network problem or API that throws on cancellation
				return;
			}
			if (e instanceof InterruptedException) {
				// fine, some blocking code was interrupted by a dispose call
				return;
			}
			if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
				// that's likely a bug in the application
				Thread.currentThread()
						.getUncaughtExceptionHandler()
						.uncaughtException(Thread.currentThread(), e);
				return;
			}
			if (e instanceof IllegalStateException) {
				// that's a bug in RxJava or in a custom operator
				Thread.currentThread()
						.getUncaughtExceptionHandler()
						.uncaughtException(Thread.currentThread(), e);
				return;
			}
			MyLogger.w(TAG, "Undeliverable exception received, not sure what to do", e);
		});
	}
	
	/**
	 * Applies configurable logging settings.
	 */
	private void applyLogSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// Defaults are file logging on at level WARNING, with geofence logging off.
		LoggerConfig.setLogToFile(prefs.getBoolean("key_file_logging", true),
				prefs.getString("pref_key_logging_loglevel", "WARNING"));

		LoggerConfig.setGeofenceLogging(prefs.getBoolean("pref_key_geofence_logging_active", false));
	}

	/**
	 * Returns the application context
	 *
	 * @return the application context @
	 */
	public static Context getApagerAppContext() {
		return ApagerApp.appContext;
	}

	/**
	 * Returns the current base URI for the app-engine server.
	 * 
	 * @return the base URI @
	 */
	public static String getAppEngineBaseURI(Context context) {
		String gaeBaseURI = String.format("https://%s", getAppEngineBaseURIWithoutSchemeHTTPS(context));
		
		MyLogger.d(TAG, "Returning GAE full base URI: " + gaeBaseURI);

		return gaeBaseURI;
	}
	
	/**
	 * Returns the base URI for the current app engine server without any URI schemes.
	 *
	 * @return the current configured base URI for the app engine server (without any urischemes)
	 */
	public static String getAppEngineBaseURIWithoutSchemeHTTPS(Context context) {

		String selectedHost = BackendMigrationHelper.INSTANCE.getBackendHost(context);

		MyLogger.v(TAG, "Backend Host: " + selectedHost);

		// For example, a prefix of "v2-dot-" and the host "host.example" give
		// "v2-dot-host.example". With no prefix, this is just the host.
		String baseUri = String.format("%s%s", appEngineVersionCode, selectedHost);
		
		MyLogger.d(TAG, "Returning GAE base URI without scheme: " + baseUri);
		
		return baseUri;
	}

	/**
	 * @return the Base URI formatted with the https URI scheme.
	 */
	public static String getAvailability20BaseURI() {
		String baseUri = String.format(Locale.US, "https://%s", getAvailability20BaseURIWithoutSchemeHTTPS());

		MyLogger.d(TAG, "Returning full availability 2.0 base URI with scheme: " + baseUri);

		return baseUri;
	}
	
	/**
	 * @return the Base URI for the Availability 2.0 REST Services, without any URI-Scheme
	 */
	public static String getAvailability20BaseURIWithoutSchemeHTTPS() {
		// With the host below, this gives "availability-service.backend.example/rest".
		String baseUri = String.format(Locale.US, "%s/rest", getAvailability20HostOnly());

		MyLogger.d(TAG, "Returning availability 2.0 base URI without scheme: " + baseUri);

		return baseUri;
	}

	/**
	 * @return the host used to access Availability 2.0 REST Services.
	 */
	public static String getAvailability20HostOnly() {
		String availabilityHost = "availability-service.backend.example";
		MyLogger.d(TAG, "Returning availability 2.0 Host: " + availabilityHost);
		return availabilityHost;
	}
	
	/**
	 * Apply developer mode settings. This is done upon initialization.
	 */
	public static void setDeveloperSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		devMode = prefs.getBoolean("key_dev_settings_on", false);
		// This turns a non-blank value into a host prefix. For example, "v2" becomes "v2-dot-",
		// and a blank or whitespace-only value becomes "".
		appEngineVersionCode = prefs.getString("key_appengine_version_code", "").trim();
		
		// evaluate app engine version string
		if (appEngineVersionCode != null && !appEngineVersionCode.equals("")) 
			appEngineVersionCode += "-dot-";
		else 
			appEngineVersionCode = ""; 
		
		if (devMode)
			MyLogger.w(TAG, "### Set Dev Settings: appEngineVersionCode: " + appEngineVersionCode + " ###");
		else {
			MyLogger.i(TAG, "Dev Settings OFF");
		}
	}

	public static int clearAlarmCache() {
		synchronized (receivedMessageIDsCache) {
			receivedMessageIDsCache.evictAll();

			// This is read under the same lock as the eviction, so it is normally 0.
			return receivedMessageIDsCache.size();
		}
	}

	public static int getAlarmCacheSize() {
		return receivedMessageIDsCache.size();
	}

	/**
	 * Create an alarm ID in cache for the first time (not acknowledged yet)
	 * ApagerApp.getAlarmIDFromCache().
	 *
	 * @param alarmID
	 *            the alarm ID to create in cache
	 */
	public static void createAlarmIdInCache(String alarmID) {
		if (alarmID == null) {
			MyLogger.e(TAG, "Attempt to create alarmID with null value in cache. Rejected");
			return;
		}

		// The check and put are done under one lock so that a concurrent create cannot reset an id
		// already set to true back to false.
		synchronized (receivedMessageIDsCache) {
			// only create if not exist jet
			if (receivedMessageIDsCache.get(alarmID) == null) {
				receivedMessageIDsCache.put(alarmID, false);
				MyLogger.d(TAG, String.format("Alarm with id '%s' created in cache", alarmID));
			}
		}
	}

	/**
	 * Updates an previous alarm ID in cache to true (acknowledged)
	 *
	 * @param alarmID
	 *            the alarm FCM ID to set in cache
	 */
	public static void updateAlarmIDinCache(String alarmID) {
		// alarmID must not be null, because LruCache rejects null keys with a
		// NullPointerException. An id not created before is simply added as true.
		Boolean wasSet = receivedMessageIDsCache.put(alarmID, true);

		MyLogger.d(TAG,
				String.format("Alarm with id '%s' updated to TRUE, was %s", alarmID,
						wasSet != null ? wasSet : false));
	}

	/**
	 * Checks if an alarm ID was ACK by FCM
	 *
	 * @param alarmID
	 *            the alarm FCM ID to looking up in cache
	 */
	public static boolean getAlarmIDFromCache(String alarmID) {
		// Blank ids and ids not in the cache, including evicted ones, both read as not
		// acknowledged.
		if (!StringUtils.isBlank(alarmID)) {
			Boolean alreadyReceived = receivedMessageIDsCache.get(alarmID);
			if (alreadyReceived == null) {
				MyLogger.w(TAG, String.format("Alarm with id '%s' not found in cache", alarmID));
				return false;
			} else {
				return alreadyReceived;
			}
		} else {
			return false; // not in cache
		}
	}

	/**
	 * Returns the queue of alarms, creating it if needed.
	 */
	public static synchronized Queue<Long> getAlarmQueue() {
		if (alarmQueue == null) {
			MyLogger.d(TAG, "Alarm queue was null, creating new one");
			// The queue itself is a concurrent queue, so adds and polls from several threads are
			// allowed once it exists.
			alarmQueue = new ConcurrentLinkedQueue<Long>();
		}
		return alarmQueue;
	}

	/** removes all through the queue */
	public static void clearAlarmQueue() {
		int size = getAlarmQueue().size();
		getAlarmQueue().clear();
		MyLogger.d(TAG, "Alarm queue cleared. Size was: " + size);
	}

	/**
	 * Creates notification for status change
	 *
	 * @param title
	 * @param body
	 * @param tmpState
	 * @param detectionTimeNanos
	 * @param hideNotification
	 * @param personId
	 */
	public static void showNotificationAvailability(Context context, String title, String body,
			String tmpState, String detectionTimeNanos, boolean hideNotification, String personId) {
		MyLogger.d(TAG, "showNotificationAvailability() called with: "
				+ "title = [" + title + "], "
				+ "body = [" + body + "], "
				+ "tmpState = [" + tmpState + "], "
				+ "detectionTimeNanos = [" + detectionTimeNanos + "], hideNotification = [" + hideNotification + "]");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// timestamp recent? otherwise, will NOT proceed!
		if (checkDetectionTime(detectionTimeNanos, prefs)
				&& StringUtils.isNotBlank(title)
				&& StringUtils.isNotBlank(body)
				&& StringUtils.isNotBlank(tmpState)) {
			int color = context.getResources().getColor(R.color.red_from_logo);

			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText(body);

			// show activity on click
			Intent resultIntent = new Intent(context, AvailabilityManageviewActivity.class);
			PendingIntent resultPendingIntent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				resultPendingIntent = PendingIntent.getActivity(
						context,
						0                    /* Request code */,
						resultIntent,
						PendingIntent.FLAG_IMMUTABLE
				);
			} else {
				resultPendingIntent = PendingIntent.getActivity(
						context,
						0                    /* Request code */,
						resultIntent,
						0
				);
			}

			// set desired icon
			EAvailabilityState eAvailState = EAvailabilityState.valueOf(tmpState);
			int iconId;
			switch (eAvailState) {
				case AVAILABLE:
					iconId = R.drawable.icon_available;
					color = context.getResources().getColor(R.color.feedback_button_green);
					break;
				case TEMP_NOT_AVAILABLE:
					iconId = R.drawable.icon_temp_not_available;
					color = context.getResources().getColor(R.color.feedback_button_orange);
					break;
				case NOT_AVAILABLE:
					iconId = R.drawable.icon_not_available;
					color = context.getResources().getColor(R.color.feedback_button_red);
					break;
				default:
					iconId = R.drawable.ic_stat_notification_info_alarm;
			}


			String availGroup = prefs.getString("pref_key_availibility_group", "");
			String availFunction = prefs.getString("pref_key_availibility_functions", "");

			// Update Notification under persistent availability notification
			AvailabilityNotificationHelper.storeLastAvailabilityStatusWithNotificationUpdate(
					context,
					eAvailState.name(),
					availGroup,
					availFunction,
					false,
					personId
			);

			if (hideNotification) {
				MyLogger.d(TAG, "Hide Flag is set. Will not show notification");
				return;
			}

			Notification notification = new NotificationCompat.Builder(context, "CHANNEL_AVAILABILITY")
					.setContentTitle(title)
					.setContentText(body)
					.setSmallIcon(iconId)
					.setAutoCancel(true)
					.setContentIntent(resultPendingIntent)
					.setColor(color)
					.setGroup("notification_availability")
					.setStyle(bigStyle)
					.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
					.setDefaults(Notification.DEFAULT_ALL)
					.build();

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

			// Truncating the current millis to int gives each push its own id, so notifications
			// stack instead of replacing each other. The group summary below uses a fixed id and
			// is replaced on each push.
			notificationManager.notify((int) System.currentTimeMillis(), notification);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// group summary notification
				Notification groupNotification = new NotificationCompat.Builder(context, "CHANNEL_AVAILABILITY")
						.setContentTitle(context.getString(R.string.unread_notification_alerts_title))
						.setContentText(context.getString(R.string.unread_notification_alerts_content))
						.setSmallIcon(iconId)
						.setAutoCancel(true)
						.setContentIntent(resultPendingIntent)
						.setColor(color)
						.setGroup("notification_availability")
						.setGroupSummary(true)
						.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
						.setDefaults(Notification.DEFAULT_ALL)
						.build();

				notificationManager.notify(
						ID_NOTIFICATION_AVAILABILITY_SUMMARY,
						groupNotification);
			}
		}
	}

	/**
	 * Accepts an availability push only if its detection time is newer than the last one stored.
	 * For example, with 500 stored, a push of 500 is rejected and 501 is accepted, and 501 is then
	 * stored. A stored 0 means nothing has been recorded yet, so any value is accepted. A blank
	 * value is let through without touching the stored time. A non-numeric value makes
	 * Long.parseLong throw NumberFormatException. The method is synchronized and uses commit() so
	 * that two pushes handled close together compare against an up-to-date stored value.
	 */
	private static synchronized boolean checkDetectionTime(String newDetectionTimeNanos, SharedPreferences prefs) {
		if (StringUtils.isBlank(newDetectionTimeNanos)) {
			MyLogger.w(TAG, "Availability Push did not contain detection time. Should not happen!");
			return true;
		}

		long existingDetectionTime = prefs.getLong("PREF_DETECTION_TIME_NANOS", 0);
		long newDetectionTime = Long.parseLong(newDetectionTimeNanos);

		if (existingDetectionTime != 0 && existingDetectionTime >= newDetectionTime) {
			MyLogger.w(TAG, "Stored Detection Timestamp is greater than the one about to process. Will NOT continue processing the availability change.");
			return false;
		} else {
			MyLogger.v(TAG, "Stored Detection Timestamp is smaller than the one about to process. Will process availability change.");
			prefs.edit().putLong("PREF_DETECTION_TIME_NANOS", newDetectionTime).commit();
			return true;
		}
	}

	/**
	 * shows the push notification, if a new alarm was pushed from the app engine server.
	 *
	 * @param title
	 * 		the title of the notification
	 * @param bodyOfAlertNormal
	 * 		an alarm describing text of the notification
	 * @param isAlamosNews
	 * 		flag to show if the message sent is a news item (true) or an Alert (false)
	 * @param urlToOpen
	 * 		the URL to open in the default(?) internet app
	 */
	public static void showNotificationAlarm(Context context, String title,
											 String bodyOfAlertNormal, boolean isAlamosNews,
											 String urlToOpen,
											 boolean isProvisioningNotification,
											 boolean isTokenHolder) {
        MyLogger.d(TAG, "showNotificationAlarm() called with: "
				+ "title = [" + title + "], "
				+ "body = [" + StringUtils.left(bodyOfAlertNormal, 10) + "], "
				+ "isAlamosNews = [" + isAlamosNews + "], "
				+ "urlToOpen = [" + urlToOpen + "]");

		if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(bodyOfAlertNormal)) {
			int color = context.getResources().getColor(R.color.red_from_logo);

			String notBlankPartOfAlert = bodyOfAlertNormal;

			// Provisioning pushes get a prefix unless the device is the token holder. For token
			// holders, the notification is made ongoing instead (see below).
			if((isProvisioningNotification) && (!isTokenHolder)) {
				notBlankPartOfAlert =
						String.format("%s\n\n%s",
								context.getString(R.string.provisioning_prov_from_new_system),
								notBlankPartOfAlert);
			}

			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText(notBlankPartOfAlert);

			// show list activity on click
			Intent resultIntent = new Intent(context, AlertListActivity.class);

			if (isAlamosNews && StringUtils.isNotBlank(urlToOpen)) {
				// we are launching a news item. open the url in intent
				try {
					// If parsing fails, resultIntent keeps the alert list intent, so a tap still
					// opens something.
					resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
				} catch (Exception e) {
					MyLogger.e(TAG, "Could not parse to URL: " + urlToOpen
							+ ". Falling back to default intent (alert list)");
				}
			}
			PendingIntent resultPendingIntent;
			// FLAG_IMMUTABLE exists from API 23 on and is required on recent platform levels.
			// Older levels get only the other flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				resultPendingIntent = PendingIntent.getActivity(
						context,
						0                    /* Request code */,
						resultIntent,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
				);
			} else {
				resultPendingIntent = PendingIntent.getActivity(
						context,
						0                    /* Request code */,
						resultIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
			}

			NotificationCompat.Builder notificationBuilder = new NotificationCompat
					.Builder(context, "CHANNEL_INFO_ALERT")
					.setContentTitle(title)
					.setContentText(notBlankPartOfAlert)
					.setSmallIcon(isAlamosNews ? R.drawable.ic_alamos_logo : R.drawable.ic_stat_notification)
					.setAutoCancel(true)
					.setOngoing(isProvisioningNotification && isTokenHolder)
					.setContentIntent(resultPendingIntent)
					.setColor(color)
					.setStyle(bigStyle)
					.setDefaults(Notification.DEFAULT_ALL);

			// Provisioning notifications stay out of the alert group and get no summary, so they
			// are not folded into it.
			if(!isProvisioningNotification) {
				notificationBuilder
						.setGroup("notification_alerts")
						.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL);
			}

			Notification notification = notificationBuilder.build();

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

			notificationManager.notify((int) System.currentTimeMillis(), notification);

			if (!isProvisioningNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// group summary notification
				Notification groupNotification = new NotificationCompat.Builder(context, "CHANNEL_INFO_ALERT")
						.setContentTitle(context.getString(R.string.unread_notification_alerts_title))
						.setContentText(context.getString(R.string.unread_notification_alerts_content))
						.setSmallIcon(isAlamosNews ? R.drawable.ic_alamos_logo : R.drawable.ic_stat_notification)
						.setAutoCancel(true)
						.setContentIntent(resultPendingIntent)
						.setColor(color)
						.setGroup("notification_alerts")
						.setGroupSummary(true)
						.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
						.setDefaults(Notification.DEFAULT_ALL)
						.build();

				notificationManager.notify(
						ID_NOTIFICATION_ALERT_SUMMARY,
						groupNotification);
			}

		}
	}

	/**
	 * Shows an important (but not ongoing) notification informing the user that the alarms
	 * cannot be shown due to invalid Licence
	 */
	public static void showBlockedAlarmsNotification(Context context) {
		int color = context.getResources().getColor(R.color.red_from_logo);

		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
		bigStyle.bigText(context.getString(R.string.licenceErrorNotificationContent));

		// show billing activity on click
		Intent resultIntent = new Intent(context, BillingActivity.class);
		PendingIntent resultPendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			resultPendingIntent = PendingIntent.getActivity(
					context,
					0                    /* Request code */,
					resultIntent,
					PendingIntent.FLAG_IMMUTABLE
			);
		} else {
			resultPendingIntent = PendingIntent.getActivity(
					context,
					0                    /* Request code */,
					resultIntent,
					0
			);
		}
		Notification notification = new NotificationCompat.Builder(context, "CHANNEL_INFO_ALERT")
				.setContentTitle(context.getString(R.string.licenceErrorNotification))
				.setContentText(context.getString(R.string.licenceErrorNotificationContent))
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setAutoCancel(true)
				.setContentIntent(resultPendingIntent)
				.setColor(color)
				.setStyle(bigStyle)
				.build();

		NotificationManagerCompat.from(context).notify(ID_LICENSE_ERROR_NOTIFICATION, notification);
	}

	/**
	 * Shows an important non-dismissable notification to notify the user about an expiring or
	 * expired license.
	 * @param isExpired if false indicates expiring soon, true indicates expired
	 * @param expirationDate
	 */
	public static void showLicenseExpiringOrExpiredNotification(Context context, boolean isExpired, long expirationDate) {
		// This does nothing under server licensing. The fixed id means the expired and
		// expiring-soon notices replace each other.
		if(isServerLicensing(context)) {
			return;
		}

		int color = context.getResources().getColor(R.color.orange);

		if(isExpired) {
			color = context.getResources().getColor(R.color.red_from_logo);
		}

		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();

		// expirationDate is epoch milliseconds. It is only shown in the expiring-soon text.
		String dateString = DateFormat.getDateInstance(
				DateFormat.SHORT, Locale.getDefault()).format(new Date(expirationDate));

		String contentText = String.format(context.getString(R.string.licenseExpiringSoon_NotificationText), dateString);
		String contentTitle = context.getString(R.string.licenseExpiringSoon_NotificationTitle);

		if(isExpired) {
			contentText = context.getString(R.string.licenseExpired_NotificationText);
			contentTitle = context.getString(R.string.licenseExpired_NotificationTitle);
		}

		bigStyle.bigText(contentText);

		// show billing activity on click
		Intent resultIntent = new Intent(context, BillingActivity.class);
		PendingIntent resultPendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			resultPendingIntent = PendingIntent.getActivity(
					context,
					0                    /* Request code */,
					resultIntent,
					PendingIntent.FLAG_IMMUTABLE
			);
		} else {
			resultPendingIntent = PendingIntent.getActivity(
					context,
					0                    /* Request code */,
					resultIntent,
					0
			);
		}
		Notification notification = new NotificationCompat.Builder(context, "ID_CHANNEL_IMPORTANT_ONGOING")
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSmallIcon(R.drawable.ic_notification_warning)
				.setAutoCancel(false)
				.setOngoing(true)
				.setContentIntent(resultPendingIntent)
				.setColor(color)
				.setStyle(bigStyle)
				.build();

		NotificationManagerCompat.from(context).notify(ID_LICENSE_EXPIRING_SOON_OR_EXPIRED_NOTIFICATION, notification);
	}

	/**
	 * Shows a persistent notification to dismiss alerts manually
	 *
	 * @param context App Context
	 */
	public static void showOngoingAlertNotification(Context context) {
		int color = context.getResources().getColor(R.color.red_from_logo);

		// This is an implicit broadcast identified only by its action. The same PendingIntent
		// serves both the tap and the action button.
		Intent cancelIntent = new Intent();
		cancelIntent.setAction("apager.android.ACTION_CANCEL_ALERT");

		PendingIntent resultPendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			resultPendingIntent = PendingIntent.getBroadcast(
					context,
					12348,
					cancelIntent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
			);
		} else {
			resultPendingIntent = PendingIntent.getBroadcast(
					context,
					12348,
					cancelIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
			);
		}

		Notification notification = new NotificationCompat.Builder(context, "ID_CHANNEL_IMPORTANT_ONGOING")
				.setContentTitle(context.getString(R.string.ongoingAlertTitle))
				.setContentText(context.getString(R.string.ongoingAlertTitleContent))
				.setSmallIcon(R.drawable.ic_ongoing_alert)
				.setOngoing(true)
				.setContentIntent(resultPendingIntent)
				.setColor(color)
				.addAction(R.drawable.ic_not_action_not_available, context.getString(R.string.dialog_cancel), resultPendingIntent)
				.build();

		NotificationManagerCompat.from(context).notify(ID_ONGOING_ALERT_NOTIFICATION, notification);
	}

	/**
	 * Cancels the ongoing alert notification. Has to be manually cancelled
	 * @param context current Context
	 */
	public static void cancelOngoingAlertNotification(Context context) {
		NotificationManagerCompat.from(context).cancel(ID_ONGOING_ALERT_NOTIFICATION);
	}

	/**
	 * Display ongoing notification to add/refresh geofence
	 * @param context Application Context
	 */
	public static void showGeofenceErrorNotification(Context context, int errorCode) {
		int color = context.getResources().getColor(R.color.red_from_logo);

		Intent refreshGeofence = new Intent(context, LocationSettingsOptimizationActivity.class);

		PendingIntent resultPendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			resultPendingIntent = PendingIntent.getActivity(
					context,
					0                    /* Request code */,
					refreshGeofence,
					PendingIntent.FLAG_IMMUTABLE
			);
		} else {
			resultPendingIntent = PendingIntent.getActivity(
					context,
					0                    /* Request code */,
					refreshGeofence,
					0
			);
		}

		String geofenceErrorContent = context.getString(R.string.geofenceErrorContent, errorCode);

		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
		bigStyle.bigText(geofenceErrorContent);

		// This is ongoing, so it cannot be swiped away, but auto-cancel still removes it on tap.
		// The fixed id replaces any earlier geofence error.
		Notification notification = new NotificationCompat.Builder(context, "ID_CHANNEL_IMPORTANT_ONGOING")
				.setContentTitle(context.getString(R.string.geofenceErrorTitle))
				.setContentText(geofenceErrorContent)
				.setStyle(bigStyle)
				.setSmallIcon(R.drawable.ic_warning)
				.setOngoing(true)
				.setContentIntent(resultPendingIntent)
				.setColor(color)
				.setAutoCancel(true)
				.build();

		NotificationManagerCompat.from(context).notify(ID_GEOFENCE_ERROR_NOTIFICATION, notification);
	}

	/**
	 * Displays important notification in notification bar (High Prio)
	 * @param context Application Context
	 * @param notificationBody Body of notification to show
	 * @param notificationId Id of notification
	 */
	public static void showImportantOngoingNotification(Context context, String notificationBody, int notificationId) {
		int color = context.getResources().getColor(R.color.red_from_logo);

		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
		bigStyle.bigText(notificationBody);

		// show alert list on click
		Intent resultIntent = new Intent(context, AlertListActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent resultPendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			resultPendingIntent = PendingIntent.getActivity(
					context,
					0                    /* Request code */,
					resultIntent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
			);
		} else {
			resultPendingIntent = PendingIntent.getActivity(
					context,
					0                    /* Request code */,
					resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
			);
		}

		Notification notification = new NotificationCompat.Builder(context, "ID_CHANNEL_IMPORTANT_ONGOING")
				.setContentTitle(context.getString(R.string.important_notice))
				.setContentText(notificationBody)
				.setStyle(bigStyle)
				.setSmallIcon(R.drawable.ic_warning)
				.setOngoing(true)
				.setContentIntent(resultPendingIntent)
				.setColor(color)
				.setAutoCancel(true)
				.build();

		// Reusing notificationId replaces the notification shown under that id.
		NotificationManagerCompat.from(context).notify(notificationId, notification);
	}

	/**
	 * Shows a notification in the screen bar to signal that an alert has been missed.
	 *
	 * @param context
	 * @param body
	 * @param alarmId
	 * @param group
	 * @param isWearNotification
	 * @param feedbackID
	 * @param osId
	 * @param retrieved
	 */
	public static void showMissedAlarmNotification(Context context, String body, long alarmId, String group, boolean isWearNotification,
			String feedbackID, long osId, AlarmData retrieved) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Feedback buttons need both a feedback id and the user's feedback pref.
		final boolean showFeedback = StringUtils.isNotBlank(feedbackID) && sp.getBoolean("pref_key_feedback", false);
		int color = context.getResources().getColor(R.color.red_from_logo);
		// A random request code in 0..64999 keeps PendingIntents for different alarms apart. The
		// intent uses FLAG_CANCEL_CURRENT, so if two codes collide, the older notification's tap
		// intent is cancelled.
		PendingIntent resultPendingIntent = getPendingIntentAlertDetailActivity(context, alarmId,
				new Random().nextInt(65000));

		// build the notification

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "ID_MISSED_ALERTS");

		// big style for showing multi lines
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(body);
        // When isWearNotification is true, retrieved must be non-null, because the title is read
        // from it here before the null check further down.
        String title = isWearNotification ? retrieved.getTitleHandleEmojis() : String.format(context.getString(R.string.alarm_missed_for_group), group);
		builder.setSmallIcon(R.drawable.ic_stat_notification)
				.setContentText(body)
		        .setContentTitle(title)
				.setAutoCancel(true)
				.setContentIntent(resultPendingIntent)
				.setColor(color)
				.setWhen(System.currentTimeMillis())
				.setStyle(bigStyle);

		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_led), false)) {
			MyLogger.d(TAG, "showMissedAlarmNotification() - Setting LED");
			builder.setLights(Color.RED, 50, 50);
		}

		if (showFeedback) {
			// +1 and -1 button

			Intent intentYes = new Intent(context, FeedbackBroadcastReceiver.class);
			intentYes.putExtra("feedback_id", feedbackID);
			intentYes.putExtra("internal_alarm_id", alarmId);
			intentYes.putExtra("os_id", osId);
			intentYes.putExtra("called_from_notification", true);
			intentYes.putExtra("is_auto_feedback", false);
			intentYes.setAction("apager.android.ACTION_USER_FEEDBACK_YES");

			PendingIntent actionYes;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				actionYes = PendingIntent.getBroadcast(
						context,
						12346,
						intentYes,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
				);
			} else {
				actionYes = PendingIntent.getBroadcast(
						context,
						12346,
						intentYes,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
			}

			Intent intentNo = new Intent(context, FeedbackBroadcastReceiver.class);
			intentNo.putExtra("feedback_id", feedbackID);
			intentNo.putExtra("internal_alarm_id", alarmId);
			intentNo.putExtra("os_id", osId);
			intentNo.putExtra("is_auto_feedback", false);
			intentNo.putExtra("called_from_notification", true);
			intentNo.setAction("apager.android.ACTION_USER_FEEDBACK_NO");

			PendingIntent actionNo;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The request code matches the "yes" intent, but the action differs. Intent
				// matching compares actions, so these stay two separate PendingIntents.
				actionNo = PendingIntent.getBroadcast(
						context,
						12346,
						intentNo,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
				);
			} else {
				actionNo = PendingIntent.getBroadcast(
						context,
						12346,
						intentNo,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
			}

			builder.addAction(
					R.drawable.ic_not_action_available,
					context.getString(R.string.feedback_button_yes),
					actionYes
			);
			builder.addAction(
					R.drawable.ic_not_action_not_available,
					context.getString(R.string.feedback_button_no),
					actionNo);
		}

		if (isWearNotification) {
			// vibration makes it "stronger" on watches...
			builder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000, 1000 });
			if (retrieved != null) {
				Intent navigationIntent = null;
				if (retrieved.getGeo() != null) {
					LatLng geo = retrieved.getGeo();
					navigationIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(String.format("google.navigation:q=%s,%s", geo.latitude, geo.longitude, 1)));
				} else if (retrieved.getLocation() != null) {
					navigationIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(String.format("google.navigation:q=%s", retrieved.getLocation())));
				}

				if (navigationIntent != null) {
					navigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent navigationAction = null;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						navigationAction = PendingIntent.getActivity(context, 12347, navigationIntent, PendingIntent.FLAG_IMMUTABLE);
					} else {
						navigationAction = PendingIntent.getActivity(context, 12347, navigationIntent, 0);
					}

					builder.addAction(R.drawable.ic_start_navigation, "Navigation", navigationAction);
				}
			}
		}

		Notification notification = builder.build();
		// show it
		NotificationManagerCompat.from(context).notify(3, notification);
	}

	/**
	 * The extras are not part of PendingIntent matching. Reusing a requestCode cancels the earlier
	 * PendingIntent and replaces it with one carrying the new alarmId.
	 */
	public static PendingIntent getPendingIntentAlertDetailActivity(Context context, long alarmId, int requestCode) {
		Intent resultIntent = new Intent(context, AlertDetailActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.putExtra("alarmId", alarmId);

		PendingIntent resultPendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			resultPendingIntent = PendingIntent.getActivity(
					context, requestCode, resultIntent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
			);
		} else {
			resultPendingIntent = PendingIntent.getActivity(
					context, requestCode, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT
			);
		}
		return resultPendingIntent;
	}

	/**
	 * Checks the remaining trial period for a trial APK.
	 *
	 * @param context
	 *            the current activity we are in..
	 */
	public static void checkTrialPeriod(final Activity context) {
		GregorianCalendar trialTime = new GregorianCalendar(2016, Calendar.MARCH, 20);
		long trialTimeMillis = trialTime.getTimeInMillis();
		long deltaTime = trialTimeMillis - System.currentTimeMillis();
		// Integer division truncates, so 1.5 days left shows "1" and anything under one day shows
		// the closing dialog.
		long remainingDays = deltaTime / (1000 * 60 * 60 * 24);
		if (remainingDays > 0) {
			Toast.makeText(context, String.format(
					context.getString(R.string.toast_remaining_days_demo_mode_formatted),
					Long.toString(remainingDays)), Toast.LENGTH_LONG)
					.show();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.dialog_demo_over_message));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.close,
					(dialog, which) -> context.finish());
			builder.show();
		}
	}

	/**
	 * Shows a dialog with a neutral OK button.
	 *
	 * @param context
	 *            the current context of the activity
	 * @param message
	 *            the message shown to the user
	 */
	public static void showDialogWithNeutralButton(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_with_neutral_button_title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNeutralButton("OK", null);
		builder.show();
	}

	/**
	 * Shows a dialog with OK button and NEUTRAL button. If OK is chosen, the given action is called
	 *
	 * @param context
	 *            the current context of the activity
	 * @param message
	 *            the message shown to the user
	 */
	public static <T> void showDialogWithOkAndNeutralButtonAndAction(Context context, String message, Callable<T> action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_with_neutral_button_title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", (dialog, which) -> {
			try {
				// Any exception from the action is discarded, and the dialog just closes.
				action.call();

			} catch (Exception e) {}
		});
		builder.setNeutralButton(context.getString(R.string.dialog_cancel), null);
		builder.show();
	}

	/**
	 * Shows a dialog with OK button and NEUTRAL button. If OK is chosen, the given runnable is run
	 *
	 * @param context
	 *            the current context of the activity
	 * @param message
	 *            the message shown to the user
	 */
	public static void showDialogWithOkAndNeutralButtonAndRunnable(Context context, String message, Runnable runnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_with_neutral_button_title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", (dialog, which) -> {
			try {
				runnable.run();
			} catch (Exception e) {
				MyLogger.e(TAG, "Dialog runnable failed", e);
			}
		});
		builder.setNeutralButton(context.getString(R.string.dialog_cancel), null);
		builder.show();
	}

	/**
	 * Shows a dialog with the given message, a neutral button and a "Do not show again" Button.
	 * If the user chooses "Do not show again", the pref with the given name is set to false.
	 * NOTE: Dialog is ONLY shown if the given pref is TRUE!!!
	 *
	 * @param context
	 * 		Current context
	 * @param message
	 * 		Message shown to user in dialog
	 * @param nameOfPref
	 * 		Name of the Pref that should be set to false. All pref SHOULD be starting with "show" (e.g. showDialogInfo)
	 */
	public static void showDialogWithNeutralAndDoNotShowAgainButton(Context context, String message, final String nameOfPref ) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A pref that was never written counts as true, so the dialog shows until the user opts
		// out.
		boolean showDialog = prefs.getBoolean(nameOfPref, true);

		if(! showDialog) {
			MyLogger.d(TAG, "not showing dialog for pref: " + nameOfPref + " as user does not want to see it again");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_with_neutral_button_title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNeutralButton("OK", null);
		builder.setNegativeButton(R.string.do_not_show_again_button_text, (dialog, which) -> prefs.edit().putBoolean(nameOfPref, false).apply() );
		builder.show();
	}

	/**
	 * Allows the user to share the text of an alert with other apps in the device.
	 *
	 * @param context
	 *            the context for creating intent data
	 * @param shareText
	 *            the text to share with other applications
	 */
	public static void showAlertTextShareIntent(Context context, String shareText) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		sendIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(sendIntent,
		context.getString(R.string.please_choose_app)));
	}

	/**
	 * Checks the lic of a user: If the last check was not so long ago, just use local values.
	 * Sets the pref lic_may_proceed if the lic value is ok.
	 * Otherwise the check is done asynchronously by {@link GetDeviceInformationAsyncTask}.
	 */
	public static LicenseValidity checkLicense(final Context context,
			GetDeviceInformationAsyncTask.IDeviceInformationProcessor deviceInfoProcessor) {

		// Under server licensing there is nothing to check locally, and the prefs are left
		// untouched.
		if(isServerLicensing(context)) {
			MyLogger.d(TAG, "FE2 - no license check necessary");
			return LicenseValidity.VALID;
		}

		LicenseValidity licValid = LicenseValidity.ASYNC_VALIDATION;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// check if we have a previous check
		long lastLicChk = prefs.getLong("lic_last_chk_long", -1);
		// The result is whole days, using integer division by the milliseconds in a day. For
		// example, 13.9 days gives 13, so the local values are still used. When nothing is stored
		// (-1), the result is meaningless, which is why -1 is tested separately.
		long daysSinceCheck = (System.currentTimeMillis() - lastLicChk) / 86400000L;
		MyLogger.d(TAG, "Last online check: " + daysSinceCheck + " days ago");

		// if no check ever or since last check 14 days+ => check
		// otherwise, boolean shouldProceed calculated from all local values
		if (lastLicChk == -1 || daysSinceCheck >= 14) {
			// The outcome arrives later through deviceInfoProcessor. This call returns
			// ASYNC_VALIDATION and does not change sensitive_lic_may_proceed.
			new GetDeviceInformationAsyncTask(context, deviceInfoProcessor).execute();

			// licValid = LicenseValidity.ASYNC_VALIDATION because of asynch task!
		} else {

			long licEndTimestamp = prefs.getLong("lic_end_ts", -1);
			// no key => no valid lic purchased yet

			if (licEndTimestamp == -1) {
				MyLogger.i(TAG, "no valid lic purchased yet");
				prefs.edit().putBoolean("sensitive_lic_may_proceed", false).commit();

				licValid = LicenseValidity.INVALID;
			} else {

				// lic expired?
				if (licEndTimestamp < System.currentTimeMillis()) {
					MyLogger.w(TAG, "lic expired.");
					prefs.edit().putBoolean("sensitive_lic_may_proceed", false).commit();

					licValid = LicenseValidity.INVALID;
				} else {
					// lic valid, proceed!

					prefs.edit().putBoolean("sensitive_lic_may_proceed", true).commit();

					// for user info: is lic expiring soon?
					long daysRemaining = (licEndTimestamp - System.currentTimeMillis()) / 86400000L;
					if (daysRemaining <= 30) {
						MyLogger.i(TAG, "lic valid for less than 30 days");

						licValid = LicenseValidity.EXPIRING_SOON;
					} else {
						MyLogger.d(TAG, "lic valid for more than 30 days");
						licValid = LicenseValidity.VALID;
					}
				}
			}
		}

		return licValid;
	}

	public static boolean isFE2(Context context) {
		// An unset type reads as 0 here, so an unconfigured device is not FE2, though
		// isServerLicensing treats the same state as server licensing.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("KEY_SERVER_PRODUCT_TYPE", 0) != 0;
	}

	/**
	 * Return true if Server Licensing is active. For any other licensing that relies Server Licensing (InApp), returns false!
	 *
	 * @param context Current Application Context
	 * @return true if Server side licensing is active
	 */
	public static boolean isServerLicensing(Context context) {
		// An unset type (-1) counts as server licensing. Only 0 and 2 count as non-server
		// licensing, and every other value counts as server licensing.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int licenseType = prefs.getInt("KEY_SERVER_PRODUCT_TYPE", -1);
		if(licenseType == -1) {
			MyLogger.w(TAG, "Licensing mode cannot be determined yet. Returning true (=Server licensing)");
		}

		return !(licenseType == 0 || licenseType == 2);

	}

	private static boolean exitOnNextPress = false;
	private static Runnable closeIntervalCountdown = () -> {
		exitOnNextPress = false;
		MyLogger.v(TAG, "closeIntervalCountdown TICK");
	};

	/**
	 * Closes the app correctly.
	 *
	 * @param withCheck
	 *            if true, then check for a second press of backbutton
	 */
	public static void closeApp(Activity context, boolean withCheck) {
		// The first press arms a 2 s window and shows a hint. A second press inside that window,
		// or a call without the check, closes the app.
		if (withCheck && !exitOnNextPress) {
			exitOnNextPress = true;

			Toast.makeText(context, context.getString(R.string.hint_press_back_again_to_exit), Toast.LENGTH_LONG)
					.show();

			// new Handler() binds to the calling thread's Looper, so this must be called on a
			// thread that has one, such as the main thread.
			new Handler().postDelayed(closeIntervalCountdown, 2000L);

		} else {
			Intent intent = new Intent(context, StartActivity.class);
			intent.putExtra("finish", true);
			// CLEAR_TOP removes the activities above StartActivity. The "finish" extra is read
			// there.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);

			// finishing the start activity
			context.finish();
		}
	}

	/**
	 * Checks if internet is available
	 *
	 * @param context
	 * @return
	 */
	public static boolean internetAvailable(Context context) {
		NetworkInfo activeNetwork = null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(cm != null) {
			activeNetwork = cm.getActiveNetworkInfo();
		}

		// A missing ConnectivityManager or no active network both count as offline.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		return isConnected;
	}

	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
		// LATEST was requested in onCreate. This reports which renderer was actually chosen.
		switch (renderer) {
			case LATEST:
				MyLogger.d(TAG, "MapsSDK The latest version of the renderer is used.");
				break;
			case LEGACY:
				MyLogger.d(TAG, "MapsSDK The legacy version of the renderer is used.");
				break;
		}
	}

	@NonNull
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}

	public static String getCalendarServiceBaseURIWithoutSchemeHTTPS() {
		return "calendar-event-service.backend.example";
	}
}
