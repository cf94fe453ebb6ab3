/*
 * Runs a full-screen alarm popup that wakes the screen and shows the alarm at the head of a queue
 * held by ApagerApp. If that queue is empty, it shows the most recently stored alarm instead. It
 * starts sound and vibration through NotificationHelper, and matches the alarm's group against
 * stored filter rows to pick a ringtone and a profile and to fire webhooks. Two java.util.Timer
 * instances drive what follows: a one-second timeout timer and a five-second update timer that
 * trims the queue, speaks the alarm or refreshes it. Confirmation, timeout and a restart after the
 * alert was already seen all go through cleanUp and then startAlertDetailIntent, which finishes
 * the activity. A static flag guarded by a lock records whether a popup is showing; onResume sets
 * it and onPause, onStop and onDestroy clear it.
 */
package org.lorrefen.apager.android2.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.helper.WebhookHelper;
import org.lorrefen.apager.android2.logging.CrashlyticsWrapper;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.model.GroupProfile;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.provider.FilterProvider;
import org.lorrefen.apager.android2.provider.ProfileProvider;
import org.lorrefen.apager.android2.services.helper.FeedbackBroadcastReceiver;
import org.lorrefen.apager.android2.services.helper.NightModeHelper;
import org.lorrefen.apager.android2.ui.helper.FeedbackHelperReceivedAndRead;
import org.lorrefen.apager.android2.ui.helper.FontColorUtils;
import org.lorrefen.apager.android2.ui.helper.NotificationHelper;
import org.lorrefen.apager.android2.ui.helper.PrefKey;
import org.lorrefen.apager.android2.util.AlarmAlertWakeLock;

public class AlertPopupActivity extends ApagerActivity {

	private static final String TAG = AlertPopupActivity.class.getName();

	private TextView alertTextView, alertGroupView, alertColoredTitleView, additionalMessagesInQueue;
	/**
	 * Set by the update timer when the queue holds more than one id; it stays true after cleanUp
	 * empties the queue, so startAlertDetailIntent can still add the "additional" extra.
	 */
	private boolean additionalMsgsReceived = false;

	// needed variables
	private boolean secureConfirm, confirmCheckBoxState = false, userLeavesViaHome = true;
	/**
	 * currentAlarm is the internal database id of the shown alarm; profileNumber is reset to -1 by
	 * findRingtone and set only on a filter match; userLeaveHintTS stays 0 until onUserLeaveHint
	 * runs.
	 */
	private long currentAlarm, profileNumber = -1, onCreateTimestamp, userLeaveHintTS = 0;

	// timer
	private Timer updateTimer, timeoutTimer;
	/**
	 * Both values are in milliseconds; a timeout of -1 from the preferences becomes ten minutes in
	 * createTimeoutTimer, and loadPreferences overwrites the 5000 default delay.
	 */
	private int timeout, firstLookUpDelay = 5000;

	// other objects
	private Intent alertDetailIntent;
	private SharedPreferences prefs;
	private AlarmData message;
	private ProgressBar progressBarButtonNo, progressBarButtonYes;

	private Button confirmButton, buttonFeedbackYes, buttonFeedbackNo;
	private TextView delayWarning;
	/**
	 * The same queue object ApagerApp hands out; this class peeks at its head, removes the shown
	 * id on update ticks and clears the whole queue in cleanUp.
	 */
	private Queue<Long> alarmQueue;

	/**
	 * Static, so it is shared by every instance of the popup; all writes and the read-then-set
	 * happen under lock so two callers cannot both see false.
	 */
	private static volatile boolean dialogIsShowing;
	private static final Object lock = new Object();
	/**
	 * Set in onStop only when the screen is on and more than 1.5 s have passed since onCreate;
	 * onRestart uses it to skip the popup and go straight to the detail view.
	 */
	private boolean wasAlreadyShown = false;
	/**
	 * False here, so logLifecycle writes nothing unless this is changed.
	 */
	private boolean lifecycleLogging = false;

	private BroadcastReceiver receiver;
	private boolean isAtLeastSDK27 = false;

	/**
	 * Flag set for devices below API 27: keeps the screen on, turns it on, shows over the lock
	 * screen and dismisses the keyguard.
	 */
	private final int windowFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |

	WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

	/**
	 * On API 27 and later only keep-screen-on and dismiss-keyguard are set through window flags;
	 * the turn-on and show-when-locked flags are left out of this set.
	 */
	private final int windowFlagsSDK27Plus = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateTimestamp = System.currentTimeMillis();
		logLifecycle("onCreate()");

		// O_MR1 is API 27; this choice decides which flag set is added here, re-added in
		// onAttachedToWindow and cleared in cleanUp.
		isAtLeastSDK27 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1);
		MyLogger.d(TAG, "SDK27+ device: " + isAtLeastSDK27);

		wasAlreadyShown = false;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (isAtLeastSDK27) {
			getWindow().addFlags(windowFlagsSDK27Plus);
		} else {
			getWindow().addFlags(windowFlags);
		}

		// When sharing alerts is not allowed, FLAG_SECURE keeps the window out of screenshots and
		// shows it blank in the recent-apps list.
		if (!prefs.getBoolean("pref_key_share_alert_allowed", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		// Locks the activity to the orientation it started in, so the alarm screen does not rotate
		// while it is shown.
		int orientation = getResources().getConfiguration().orientation;
		MyLogger.v(TAG, "orientation: " + orientation);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.alert_popup_dialog);
		getSupportActionBar().setTitle(getString(R.string.alarm_received));
		View decorView = getWindow().getDecorView();
		// Low-profile mode dims the system bars without hiding them.
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);

		// Must run before setUpView, which reads secureConfirm, and before updateUI, whose timers
		// read timeout and firstLookUpDelay.
		loadPreferences();
		// Assigned before updateUI, because updateUI reads the queue to choose which alarm to
		// show.
		alarmQueue = ApagerApp.getAlarmQueue();

		MyLogger.v(TAG, "onCreate");
		setUpView();
		// true marks the first start: it builds the detail intent, starts the alert and both
		// timers, and fills the text views.
		updateUI(true);
		// Registered after setUpView, because the receiver touches the feedback buttons it
		// assigns; onDestroy unregisters it.
		doRegisterReceiver();
	}

	private void logLifecycle(String s) {
		if (lifecycleLogging) {
			MyLogger.d(TAG, "Lifecycle: " + s);
		}
	}

	private void doRegisterReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("apager.android.ACTION_FEEDBACK_SUCCESSFULLY_SENT".equals(intent.getAction())) {
					MyLogger.d(TAG, "Broadcast successful feedback received");

					boolean isAutomaticFeedback = intent.getBooleanExtra("is_auto_feedback", false);

					// Automatic feedback only adds an icon to the Yes button and leaves both
					// buttons usable; manual feedback disables both, so the user cannot answer
					// twice.
					if (isAutomaticFeedback) {
						buttonFeedbackYes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_flash_auto_white_18,
								0, 0, 0);
					} else {
						buttonFeedbackNo.setEnabled(false);
						buttonFeedbackYes.setEnabled(false);
						buttonFeedbackYes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					// Both outcomes hide the spinners that the feedback button click listeners in
					// setUpView showed.
					toggleProgressBarVisibility(false, false);

				} else if ("apager.android.ACTION_FEEDBACK__NOT__SUCCESSFULLY_SENT".equals(intent.getAction())) {
					MyLogger.w(TAG, "Broadcast UNSUCCESSFUL feedback received");
					toggleProgressBarVisibility(false, false);
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter("apager.android.ACTION_FEEDBACK_SUCCESSFULLY_SENT");
		intentFilter.addAction("apager.android.ACTION_FEEDBACK__NOT__SUCCESSFULLY_SENT");
		registerReceiver(receiver, intentFilter);
		MyLogger.d(TAG, "broadcast receiver registered successfully");
	}

	/**
	 * The title stays visible even when the colour fails to parse; only background and text colour
	 * are skipped. For example, "#FF0000" gives a red background with a text colour chosen by
	 * FontColorUtils for contrast.
	 */
	private void setTitle(String coloredTitleValue, String coloredTitleColor) {
		alertColoredTitleView.setVisibility(View.VISIBLE);
		alertColoredTitleView.setText(coloredTitleValue);

		if (StringUtils.isNotBlank(coloredTitleColor)) {
			int myColor;
			try {
				myColor = Color.parseColor(coloredTitleColor);
			} catch (Exception ex) {
				// could potentially throw "IllegalArgumentException"
				MyLogger.w(TAG, String.format("Input '%s' could not be parsed as a color", coloredTitleColor));
				return;
			}
			alertColoredTitleView.setBackgroundColor(myColor);
			alertColoredTitleView.setTextColor(FontColorUtils.getContrastColor(myColor));
		}
	}

	private void setTitle(String coloredTitleValue) {
		// A null colour fails the isNotBlank check, so the title keeps its layout colours.
		setTitle(coloredTitleValue, null);
	}

	private void toggleProgressBarVisibility(boolean yes, boolean no) {
		// Guards calls made before setUpView has assigned the progress bars, which it does last.
		if (progressBarButtonNo != null && progressBarButtonYes != null) {
			progressBarButtonYes.setVisibility(yes ? View.VISIBLE : View.GONE);
			progressBarButtonNo.setVisibility(no ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Built only on the first start; startAlertDetailIntent reuses this object and relies on it
	 * existing. CLEAR_TOP brings an existing detail activity forward and drops activities above
	 * it.
	 */
	private void createIntent(final long ID) {
		MyLogger.d(TAG, "Intent wird erstellt.");
		alertDetailIntent = new Intent(this, AlertDetailActivity.class);
		alertDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		alertDetailIntent.putExtra("alarmId", ID);
	}

	@Override
	protected void onStart() {
		super.onStart();
		logLifecycle("onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		logLifecycle("onStop()");

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		boolean screenOn = false;
		// API 20 added Display.getState and isInteractive; the popup counts as seen only if at
		// least one display is ON and the device is interactive.
		if (Build.VERSION.SDK_INT >= 20) {
			for (Display display : ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
				MyLogger.i(TAG,
						"Display state: " + (display.getState() == Display.STATE_ON ? "ON" : display.getState()));
				if (display.getState() == Display.STATE_ON) {
					screenOn = true;
				}
			}
			MyLogger.i(TAG, "***SCREEN IS: " + (screenOn ? "ON" : "OFF"));
			boolean isInteractive = powerManager.isInteractive();
			MyLogger.i(TAG, "***IS_INTERACTIVE: " + isInteractive);

			// A stop caused by the screen going off returns here, so the flag stays set and
			// wasAlreadyShown stays false; the popup shows again when the user wakes the device.
			if (!screenOn || !isInteractive) {
				// Screen is turned off
				return;
			}
		} else {
			if (powerManager != null) {
				// noinspection deprecation (isScreenOn)
				screenOn = powerManager.isScreenOn();
				MyLogger.i(TAG, "***SCREEN IS: " + (screenOn ? "ON" : "OFF"));

				if (!screenOn) {
					// Screen is turned off
					return;
				}
			}
		}

		unsetDialogShowing("AlertPopup OnStop()");

		// Logging only. userLeavesViaHome is cleared by the confirm, timeout and restart paths,
		// and a leave hint within 1.5 s before the stop is read as the Home button.
		if (userLeavesViaHome) {
			if (userLeaveHintTS != 0 && System.currentTimeMillis() - userLeaveHintTS < 1500) {
				MyLogger.i(TAG, "Benutzer verlässt App über Home Button");
			} else {
				MyLogger.w(TAG, "Benutzer verlässt App über fremde Activity");
			}
		} else {
			MyLogger.i(TAG, "Benutzer verlässt App über Confirm Button oder Alarm Timeout");
			MyLogger.d(TAG, "WasAlreadyShown: " + wasAlreadyShown);
		}

		// A stop within 1.5 s of onCreate does not mark the alert as shown. For example, created
		// at 0 ms and stopped at 800 ms leaves wasAlreadyShown false, so onRestart shows the popup
		// again.
		boolean tripleIntentBugOccurred = (System.currentTimeMillis() - onCreateTimestamp) < 1500;
		if (!tripleIntentBugOccurred) {
			wasAlreadyShown = true;
			MyLogger.d(TAG, "Was already shown set to TRUE");
		}
	}

	/**
	 * Only the CPU lock from AlarmAlertWakeLock is released here.
	 */
	protected void releaseAllWakelocks() {
		AlarmAlertWakeLock.releaseCpuLock();
	}

	private void createTimeoutTimer() {
		if (timeout == -1) {
			// default value set to ten minutes
			timeout = (10 * 60 * 1000);
			MyLogger.i(TAG, "Timeout set to ten minutes");
		}

		// Cancelling any earlier timer keeps two countdowns from running at once.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		timeoutTimer = new Timer();
		TimerTask tt = new TimerTask() {
			int count = 0;

			@Override
			public void run() {

				// The task runs once per second from time 0, and count is compared before it
				// increments. With 600000 ms the match comes on the 601st run, 600 s after start;
				// integer division makes 1500 ms fire after 1 s.
				if (count++ == timeout / 1000) {
					// Timer tasks run on a background thread, and cleanUp and startActivity work
					// on the window, so they are posted to the UI thread; cleanUp also cancels
					// this timer.
					runOnUiThread(() -> {
						MyLogger.d(TAG, "Timeout Timer ended.. cleaning up");
						cleanUp(true);

						// Cleared so onDestroy does not repeat the timer and wake-lock cleanup
						// that cleanUp has just done.
						userLeavesViaHome = false;
						startAlertDetailIntent(false);
					});
				} else {
					MyLogger.v(TAG, "timeout: " + (timeout / 1000 - count));
				}
			}
		};
		timeoutTimer.schedule(tt, 0, 1000);
	}

	private void createUpdateTimer() {
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		updateTimer = new Timer();

		TimerTask tt = new TimerTask() {
			// timer runs for max. 12 times (every 5s) ==> 1 minute
			int count = 0;

			@Override
			public void run() {
				// Runs 12 update ticks and cancels itself on the 13th. With a 5 s first delay,
				// updates come at 5, 10 … 60 s and the cancel comes at 65 s.
				if (count++ == 60 / 5) {
					MyLogger.v(TAG, "Update timer finished");
					this.cancel();
				} else {
					MyLogger.v(TAG, "update: " + (60 - count * 5));

					int alarmQueueSize = alarmQueue.size();
					MyLogger.d(TAG, "alarm queue size: " + alarmQueueSize);

					// More than one id means at least one alarm arrived besides the head that is
					// shown.
					if (alarmQueueSize > 1) {
						additionalMsgsReceived = true;
						runOnUiThread(() -> {
							additionalMessagesInQueue.setVisibility(View.VISIBLE);
							additionalMessagesInQueue.setText(R.string.additional_alarms_received);
						});
					}

					// Removing the shown id leaves only newer alarms, so a non-empty queue in the
					// branches below means a new alarm is waiting.
					if (!alarmQueue.isEmpty()) {
						MyLogger.v(TAG, "Update timer ticked - removed old alarm");
						if (alarmQueue.contains(currentAlarm)) {
							alarmQueue.remove(currentAlarm);
						}
					}

					if (NotificationHelper.getInstance().isTts_enabled()) {
						MyLogger.v(TAG, "TTS is on");
						// count has already been incremented, so 1 is the first tick; the text is
						// spoken once, from the subject or else a sentence built from the group.
						if (this.count == 1) {
							String toSpeak;
							if (StringUtils.isNotBlank(message.getSubject())) {
								MyLogger.d(TAG, "Subject found for tts, is: " + message.getSubject());
								toSpeak = message.getSubject();
							} else {
								MyLogger.w(TAG,
										"subject not found, using group information for TTS: " + message.getGroup());
								toSpeak = String.format(getString(R.string.textToSpeak_Text_NoSubjectAvailable), message.getGroup());
							}
							NotificationHelper.getInstance().speakOut(toSpeak);
						}
					} else {
						// With TTS off, a waiting alarm triggers updateUI(false), which peeks at
						// the new head and updates the running alert to it.
						if (!alarmQueue.isEmpty()) {
							MyLogger.v(TAG, "Update timer ticked - new alarm in queue");

							runOnUiThread(() -> {
								// cleanUp may have cancelled and nulled the timers between posting
								// and running, and then no refresh is done.
								if (updateTimer != null) {
									MyLogger.v(TAG, "Update timer ticked - updateUI");
									updateUI(false);
								} else {
									MyLogger.w(TAG, "updateTimer already null / cancelled");
								}
							});
						}
					}
				}
			}
		};
		// The first update must come before the timeout. For example, a 3000 ms timeout with a
		// 5000 ms delay gives 2000 ms.
		if (firstLookUpDelay >= timeout) {
			firstLookUpDelay = timeout - 1000;
		}

		// A timeout under 1000 ms would give a negative delay, which Timer.schedule rejects with
		// IllegalArgumentException; 500 ms gives -500 and then 0.
		firstLookUpDelay = Math.max(firstLookUpDelay, 0);
		MyLogger.d(TAG, "Alarm-Verzögerungszeit nach Anpassung: " + firstLookUpDelay);

		updateTimer.schedule(tt, firstLookUpDelay, 5 * 1000);
	}

	/**
	 * Two stages: an exact "is" match (type 0) on the pattern column, then a scan of every
	 * "contains" row (type 1) in cursor order. The first match wins and returns the ringtone URI
	 * in column 3; no match returns null.
	 */
	private Uri findRingtone(final String group) {
		MyLogger.i(TAG, String.format("Trying to find group setting corresponding to passed group: '%s'", group));
		// Reset so a profile from an earlier alarm cannot carry over when nothing matches.
		profileNumber = -1;

		Uri ringtoneForGroup;
		ContentResolver contentResolver = getContentResolver();
		String selection = "pattern = '" + group + "' AND type = 0";
		Cursor cursor = contentResolver.query(FilterProvider.CONTENT_URI, null, selection, null, null);
		// startManagingCursor hands the cursor's lifecycle to the activity.
		startManagingCursor(cursor);
		if (cursor != null && cursor.moveToFirst()) {
			String storedRingtone = cursor.getString(3);
			profileNumber = loadProfileNumber(cursor);
			ringtoneForGroup = Uri.parse(storedRingtone);
			MyLogger.v(TAG, String.format("Matched IS: Group '%s' - Profile Number '%s'", group, profileNumber));
			checkAndTriggerWebhook(cursor, group);
			return ringtoneForGroup;
		}

		selection = "type = 1";
		Cursor cursor2 = contentResolver.query(FilterProvider.CONTENT_URI, null, selection, null, null);
		startManagingCursor(cursor2);
		if (cursor2 != null && cursor2.moveToFirst()) {
			do {
				String storedFilter = cursor2.getString(2);
				// Column 2 holds the filter text. Matching ignores case and surrounding spaces in
				// the filter; for example, filter " north " matches group "Station 12 North".
				if (StringUtils.isNotBlank(storedFilter) && StringUtils.containsIgnoreCase(group, storedFilter.trim())) {
					ringtoneForGroup = Uri.parse(cursor2.getString(3));

					profileNumber = loadProfileNumber(cursor2);
					MyLogger.v(TAG, String.format("Matched CONTAINS: Filter '%s' - Profile Number '%s'", storedFilter,
							profileNumber));
					// Webhooks fire only for the first matching row, in the same step as the
					// ringtone choice.
					checkAndTriggerWebhook(cursor2, group);
					return ringtoneForGroup;
				}
			} while (cursor2.moveToNext());
		}

		try {
			// Dump all group settings stored in DB, if group is not matched
			if (prefs.getBoolean("key_file_logging", false)) {
				Cursor cursor3 = contentResolver.query(FilterProvider.CONTENT_URI, null, null, null, null);
				startManagingCursor(cursor3);
				if (cursor3 != null) {
					if (cursor3.moveToFirst()) {
						MyLogger.i(TAG, "No matching group found - listing all group settings stored in DB");
						do {
							String filter = cursor3.getString(2);
							String ringtone = cursor3.getString(3);
							// Column 1 is the match type: 0 is logged as "is" and any other value
							// as "contains".
							int matchType = cursor3.getInt(1);
							MyLogger.d(TAG,
									String.format("Filter: '%s' Mode: '%s' URI: '%s'", filter,
											matchType == 0 ? "is" : "contains",
											ringtone));
						} while (cursor3.moveToNext());
					} else {
						MyLogger.d(TAG, "No group settings stored in DB");
					}
				}
			}
		} catch (Exception e) {
			MyLogger.e(TAG, "error while trying to dump all group settings stored in db", e);
		}
		return null;
	}

	private int loadProfileNumber(Cursor cursor) {
		// The result goes into profileNumber; updateUI looks up a GroupProfile only when it is
		// above 1.
		return NightModeHelper.INSTANCE.loadProfile(getApplicationContext(), cursor);
	}

	private void checkAndTriggerWebhook(Cursor cursor, String group) {
		// Both webhook kinds need the smart-home purchase flag. Either or both can fire for one
		// alarm: the maker webhook first, then the generic one.
		if (!prefs.getBoolean("pref_key_extension_smarthome_purchased", false)) {
			MyLogger.d(TAG, "Smart home subscription not active. Not triggering webhook");
			return;
		}

		String ifttt_secret = prefs.getString("pref_key_maker_webhooks_secret", "");
		if (StringUtils.isNotBlank(ifttt_secret)) {
			// Reads message, which updateUI loads before it calls findRingtone.
			handleMakerWebhooks(cursor, group, ifttt_secret, message.getGroup(), message.getTitleHandleEmojis());
		} else {
			MyLogger.d(TAG, "User is not using IFTTT webhooks (no secret configured)");
		}

		// generic webhooks
		int generic_webhook_nr = cursor.getInt(13);
		// Column 12 set to 1 turns on the generic webhook, and column 13 chooses its number; -1 in
		// column 13 means none is chosen.
		boolean useGenericWebhook = (cursor.getInt(12) == 1) && (generic_webhook_nr != -1);

		if (!useGenericWebhook || message == null) {
			MyLogger.d(TAG, "User is not using generic webhooks for unit: " + group);
			return;
		}

		MyLogger.d(TAG, "User is using generic webhooks. Triggering webhook nr: " + generic_webhook_nr
				+ " for unit: " + group);

		WebhookHelper.callGenericWebhook(this, generic_webhook_nr, message.getGroup(),
				message.getTitleHandleEmojis());
	}

	private void handleMakerWebhooks(Cursor cursor, String group, String ifttt_secret,
			String unit_code, String titleHandleEmojis) {
		MyLogger.d(TAG, "IFTTT Webhook Secret found");
		// Column 8 turns this unit's maker webhook on, and column 9 holds its event name; a blank
		// name sends nothing.
		boolean useMakerWebhooks = cursor.getInt(8) == 1;
		if (useMakerWebhooks) {
			String ifttt_webhook_event_name = cursor.getString(9);
			if (StringUtils.isNotBlank(ifttt_webhook_event_name)) {
				MyLogger.i(TAG, "User is using IFTTT webhooks for this unit. Triggering event: "
						+ ifttt_webhook_event_name);

				String value1 = null, value2 = null;
				// The unit code and the keyword are sent only when their preferences opt in;
				// otherwise they go out as null.
				boolean value1Contained = prefs.getBoolean("pref_key_maker_webhooks_transfer_unit_code", false);
				boolean value2Contained = prefs.getBoolean("pref_key_maker_webhooks_transfer_keyword", false);
				if (value1Contained) {
					value1 = unit_code;
				}
				if (value2Contained) {
					value2 = titleHandleEmojis;
				}
				WebhookHelper.callMakerWebhook(this, ifttt_webhook_event_name, ifttt_secret, value1, value2);
			} else {
				MyLogger.w(TAG, "User did not specify an event name");
			}
		} else {
			MyLogger.d(TAG, "IFTTT Webhook not configured for group: " + group);
		}
	}

	@Override
	protected void onPause() {
		logLifecycle("onPause()");
		super.onPause();
		// Cleared on every pause so another alarm can raise a popup while this one is in the
		// background; onResume sets the flag again.
		unsetDialogShowing("AlertPopup OnPause()");
	}

	protected void cleanUp(boolean calledFromTimeoutTimer) {
		MyLogger.i(TAG, "cleanUp() called with: calledFromTimeoutTimer = [" + calledFromTimeoutTimer + "]");

		// Order matters: the queue is emptied, the alert stopped with the alarm's feedback id, the
		// timers cancelled, the screen-on flags cleared so the display may sleep, and the CPU lock
		// released last. It expects message to have been loaded by updateUI.
		ApagerApp.clearAlarmQueue();
		NotificationHelper.getInstance().stop("AlertActivity - cleanup", calledFromTimeoutTimer, message.getFeedbackID());
		cancelAllTimers();
		getWindow().clearFlags(isAtLeastSDK27 ? windowFlagsSDK27Plus : windowFlags);
		releaseAllWakelocks();
	}

	private void loadPreferences() {
		PrefKey key = new PrefKey(this);
		String timeoutString = key.getString(R.string.pref_key_timeout, "-1");
		// The preference holds milliseconds; the default "-1" becomes ten minutes in
		// createTimeoutTimer.
		timeout = Integer.parseInt(timeoutString);

		secureConfirm = key.getBoolean(R.string.pref_key_secure_confirm, true);

		String alarmDelay = key.getString(R.string.pref_key_alarm_delay, "5");
		try {
			// The preference holds seconds: "5" gives 5000 ms, and text that does not parse falls
			// back to 5000 ms.
			firstLookUpDelay = Integer.parseInt(alarmDelay) * 1000;
			MyLogger.i(TAG, "Alarm-Verzögerungszeit [ms]: " + firstLookUpDelay);
		} catch (NumberFormatException e) {
			// wenn Parsing fehlschlägt, setze Defaultwert
			firstLookUpDelay = 5 * 1000;
			MyLogger.e(TAG, "Fehler beim Auslesen der Alarm-Verzögerungszeit", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume-down only silences sound and vibration with an empty feedback id; the popup and
		// its timers keep running.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			MyLogger.d(TAG, "Volume Down key pressed");

			Toast.makeText(this, getString(R.string.stop_sound_vibration), Toast.LENGTH_SHORT).show();
			NotificationHelper.getInstance().stop("'Volume down key pressed'", false, "");
		}

		// Returning true consumes every key press, volume-up included, so none reach the default
		// handling.
		return true;
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back never closes the popup; the user must confirm or wait for
		// the timeout.
		Toast.makeText(this, R.string.back_button_not_allowed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onAttachedToWindow() {
		logLifecycle("onAttachedToWindow()");
		// Re-adds the same flag set chosen in onCreate once the window is attached.
		getWindow().addFlags(isAtLeastSDK27 ? windowFlagsSDK27Plus : windowFlags);
		super.onAttachedToWindow();
	}

	// called after "onCreate()" or "onRestart()", before user can
	// interact with the Activity
	@Override
	protected void onResume() {
		super.onResume();
		logLifecycle("onResume()");
		// The returned value is not used here; the call only marks a popup as showing.
		getAndSetDialogShowing(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unsetDialogShowing("AlertPopup OnDestroy()");
		logLifecycle("onDestroy()");
		doUnregisterReceiver();

		// True unless confirm, timeout or restart already ran cleanUp, so timers and the wake lock
		// are released here only when cleanUp has not done it.
		if (userLeavesViaHome) {
			cancelAllTimers();
			releaseAllWakelocks();
		}

		NotificationHelper.getInstance().cleanupTTS();
	}

	private void doUnregisterReceiver() {
		// The catch covers unregisterReceiver throwing, for example when the receiver is not
		// registered.
		try {
			if (receiver != null) {
				MyLogger.d(TAG, "unregistering broadcast receiver");
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			MyLogger.w(TAG, "error while trying to unregister broadcast receiver", e);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		logLifecycle("onRestart()");

		// Set by an earlier onStop with the screen on, so a popup brought back from the background
		// goes straight to the detail view.
		if (wasAlreadyShown) {
			MyLogger.i(TAG, "Alert was already shown to the user. No need to show again");

			userLeavesViaHome = false;
			cleanUp(false);
			startAlertDetailIntent(true);
		}
	}

	private void setUpView() {
		buttonFeedbackYes = findViewById(R.id.buttonFeedbackYes);
		// Each feedback button shows the spinner on its own side until the receiver in
		// doRegisterReceiver hears back.
		buttonFeedbackYes.setOnClickListener(v -> {
			toggleProgressBarVisibility(true, false);
			sendFeedbackBroadcast("apager.android.ACTION_USER_FEEDBACK_YES");
		});
		buttonFeedbackNo = findViewById(R.id.buttonFeedbackNo);
		buttonFeedbackNo.setOnClickListener(v -> {
			toggleProgressBarVisibility(false, true);
			sendFeedbackBroadcast("apager.android.ACTION_USER_FEEDBACK_NO");
		});

		confirmButton = findViewById(R.id.button_confirm);
		ToggleButton confirmCheckBox = findViewById(R.id.confirmCheckbox);
		alertTextView = findViewById(R.id.alertPopupAlertText);
		alertGroupView = findViewById(R.id.alertPopupAlertGroup);
		delayWarning = findViewById(R.id.alertPopupDelayWarning);
		delayWarning.setVisibility(View.GONE);
		alertColoredTitleView = findViewById(R.id.popup_text_view_colored_title);
		additionalMessagesInQueue = findViewById(R.id.countAdditionalMessages);
		additionalMessagesInQueue.setVisibility(View.GONE);
		// confirmCheckBoxState starts false, so with secure confirm the button stays disabled
		// until the box is checked.
		confirmCheckBox.setChecked(confirmCheckBoxState);
		confirmButton.setEnabled(confirmCheckBoxState);

		if (secureConfirm) {
			confirmCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

				confirmCheckBoxState = isChecked;
				if (isChecked) {
					confirmButton.setEnabled(true);
				} else {
					confirmButton.setEnabled(false);
				}
			});
		} else {
			// Without secure confirm the checkbox is hidden and one tap confirms.
			confirmCheckBox.setVisibility(View.GONE);
			confirmButton.setEnabled(true);
		}

		confirmButton.setOnClickListener(v -> {
			MyLogger.v(TAG, "Clicked confirm alarm");

			// Marks the alarm read on the server only when it has a feedback id, feedback is on
			// and the read-state preference is on; the local read flag below is set in every case.
			if (message != null && StringUtils.isNotBlank(message.getFeedbackID())
					&& prefs.getBoolean("pref_key_feedback", false)
					&& prefs.getBoolean("pref_key_fe2_use_read_state", true)) {
				FeedbackHelperReceivedAndRead.setAlarmRead(AlertPopupActivity.this, message.getFeedbackID(), message.getOsId());
			}

			AlarmProvider.getInstance(AlertPopupActivity.this).setReadStatusForAlarm(message.getId(), true);

			// Cleared before cleanUp so onDestroy skips its own cleanup, and onStop logs this exit
			// as a confirmation.
			userLeavesViaHome = false;
			cleanUp(false);

			startAlertDetailIntent(true);
		});

		progressBarButtonNo = findViewById(R.id.progressButtonNo);
		progressBarButtonYes = findViewById(R.id.progressButtonYes);
	}

	private void sendFeedbackBroadcast(String action) {
		try {
			// An explicit broadcast to FeedbackBroadcastReceiver. is_auto_feedback false marks it
			// as a manual answer, which the receiver above uses to disable both buttons.
			Intent feedbackSuccessIntent = new Intent(AlertPopupActivity.this, FeedbackBroadcastReceiver.class);
			feedbackSuccessIntent.putExtra("feedback_id", message.getFeedbackID());
			feedbackSuccessIntent.putExtra("internal_alarm_id", message.getId());
			feedbackSuccessIntent.putExtra("os_id", message.getOsId());
			feedbackSuccessIntent.putExtra("is_auto_feedback", false);
			feedbackSuccessIntent.setAction(action);
			sendBroadcast(feedbackSuccessIntent);
		} catch (Exception e) {
			MyLogger.e(TAG, "Alert message null. This should not happen!");
			CrashlyticsWrapper.logException(e);
		}
	}

	// Start the detail view Intent
	protected void startAlertDetailIntent(boolean removeStatusBar) {
		// Needs alertDetailIntent from createIntent, which only the first-start path of updateUI
		// calls. "additional" is added when another alarm waits or arrived earlier; the popup
		// finishes once the detail view starts.
		alertDetailIntent.putExtra("removeStatusBar", removeStatusBar);
		if (alarmQueue != null && (alarmQueue.size() > 1 || additionalMsgsReceived)) {
			alertDetailIntent.putExtra("additional", true);
			MyLogger.d(TAG, "flag additional messages added to detail intent");
		}
		alertDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(alertDetailIntent);
		finish();
	}

	private void cancelAllTimers() {
		// The fields are set to null so the posted UI check in the update task can see the cancel,
		// and so later calls do nothing.
		if (updateTimer != null) {
			MyLogger.d(TAG, "cancel updateTimer");
			updateTimer.cancel();
			updateTimer = null;
		}

		if (timeoutTimer != null) {
			MyLogger.d(TAG, "cancel timeoutTimer");
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * gets the long id of the alarm that should be displayed and passes the work on
	 * to an overloaded method
	 */
	private void updateUI(boolean firstStart) {
		MyLogger.d(TAG, "updateUI() called with: firstStart = [" + firstStart + "]");

		if (alarmQueue != null && !alarmQueue.isEmpty()) {
			MyLogger.d(TAG, "Alarm Queue is not empty");
			// peek leaves the id in the queue; the update timer removes it on its next tick.
			currentAlarm = alarmQueue.peek();
		} else {
			MyLogger.d(TAG, "Alarm Queue is empty. Take last alert received");
			MyLogger.e(TAG, "***Invalid alarm received. trying to get last alarm from database***");

			// this method returns "-1" if no entry was found
			currentAlarm = AlarmProvider.getInstance(this).getLastReceivedAlarm();
			if (currentAlarm == -1) {
				finishActivity();
				return;
			}
		}

		updateUI(currentAlarm, firstStart);
	}

	/**
	 * Shows a message and sets the text of the TextViews
	 */
	private void updateUI(final long id, boolean firstStart) {
		AlarmProvider provider = AlarmProvider.getInstance(this);
		MyLogger.v(TAG, "Retrieved alarm id: " + id);

		// Reloaded on each call, so a refresh replaces message with the new queue head; the text
		// views keep the first alarm's text.
		message = provider.getAlarmByInternalDbId(id, false);

		try {
			// The feedback buttons are hidden when the alarm has no feedback id or the feedback
			// preference is off.
			if (message.getFeedbackID() == null || message.getFeedbackID().equals("")
					|| !prefs.getBoolean("pref_key_feedback", false)) {
				findViewById(R.id.linLayoutFeedbackButtonsPopupView).setVisibility(View.GONE);
			}

			if (message.hasTitle()) {
				final String coloredTitle = message.getTitleHandleEmojis();

				if (message.hasColor()) {
					setTitle(coloredTitle, message.getColor());
				} else {
					setTitle(coloredTitle);
				}
			}

			// Besides choosing the ringtone, this sets profileNumber and may fire webhooks, so
			// refreshes for new alarms fire them too.
			Uri ringtone = findRingtone(message.getGroupSQLEscaped());

			GroupProfile profile = null;
			if (profileNumber > 1) {
				profile = ProfileProvider.getGroupProfileById(profileNumber);
			}

			MyLogger.v(TAG, "Ringtone: " + ringtone);
			// Only the first start prepares the alert with the profile; later calls update the
			// running alert.
			if (firstStart) {
				NotificationHelper.getInstance().prepareAlert(profile);
			}

			// Start vibration and sound alarm
			if (!firstStart) {
				NotificationHelper.getInstance().update(ringtone, id, message.getGroup(), message.getMsgHandleEmojis());
			} else {
				createIntent(id);
				NotificationHelper.getInstance().start(ringtone, id, message);
				alertTextView.setText(message.getMsgHandleEmojis());
				alertGroupView.setText(message.getGroup());
				// Minutes are truncated and shown only above 3. For example, 250 s gives 4 and the
				// warning reads "… 4 min", while 239 s gives 3 and no warning.
				Long delay = calculateDelay(message.getTimeReceived());
				if (delay > 3) {
					delayWarning.setVisibility(View.VISIBLE);
					delayWarning.setText(String.format(Locale.getDefault(), "%s %d min", getString(R.string.alarm_delay),
							delay));
				}

				MyLogger.i(TAG, "***starting timers***");
				// The timers start only on the first start, after the alert has begun.
				createTimeoutTimer();
				createUpdateTimer();
			}

		} catch (Exception e) {
			MyLogger.e(TAG, "Alert processing exception. This should not happen!", e);
			CrashlyticsWrapper.logException(e);
			// Without its alarm row the popup has nothing to show or confirm.
			if (firstStart && message == null) {
				finishActivity();
			}
		}
	}

	private void finishActivity() {
		// Releases only the wake lock; the queue, timers and window flags are left as they are.
		MyLogger.i(TAG, "Finishing activity on error");
		releaseAllWakelocks();
		finish();
	}

	private Long calculateDelay(Long received) {
		// Integer division truncates: 179 s gives 2 minutes.
		final Long minutesDelay = ((System.currentTimeMillis() - received) / 1000) / 60;
		MyLogger.d(TAG, "Verzögerung der Nachricht: " + minutesDelay + " Minuten");
		return minutesDelay;
	}

	/**
	 * Returns false when the caller may show a popup and sets the flag, or true when one is
	 * already showing. When timestamp is more than 90 s old it also returns false, but leaves the
	 * flag set; a timestamp 100 s old gives false.
	 */
	public static boolean getAndSetDialogShowing(Long timestamp) {
		synchronized (lock) {
			if (!dialogIsShowing) {
				MyLogger.v(TAG, "Dialog not showing, now setting to true");
				dialogIsShowing = true;
				return false;
			} else {
				if (timestamp != null) {
					if (System.currentTimeMillis() - (timestamp) > (90 * 1000)) {
						MyLogger.d(TAG,
								"letzter Alarm vor mehr als 90 Sekunden, Dialog showing aber auf true. Darf nicht vorkommen");
						return false;
					}
				}
				MyLogger.v(TAG, "Dialog already showing");
				return true;
			}
		}
	}

	public static void unsetDialogShowing(String andWhy) {
		synchronized (lock) {
			MyLogger.d(TAG, "Setze dialogShowing auf false. Grund: " + andWhy);
			dialogIsShowing = false;
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		MyLogger.d(TAG, "*** onUserInteraction() ***");
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// onStop compares this time with its own to tell a Home press from another activity taking
		// over.
		userLeaveHintTS = System.currentTimeMillis();
		MyLogger.d(TAG, "*** onUserLeaveHint() ***");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logLifecycle("onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	//@formatter::off
	private class MyLifeCycleObserver implements LifecycleObserver {
		/**
		 * Stored but not read by the logging methods below.
		 */
		private Lifecycle lifecycle;

		private MyLifeCycleObserver(Lifecycle lifecycle) {
			this.lifecycle = lifecycle;
		}

		/**
		 * When registered on a Lifecycle, each annotated method logs its matching event at info
		 * level, separate from logLifecycle.
		 */
		@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
		void logCreate() {
			MyLogger.i(TAG, "Lifecycle: Event ON_CREATE");
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_START)
		void logStart() {
			MyLogger.i(TAG, "Lifecycle: Event ON_START");
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
		void logPause() {
			MyLogger.i(TAG, "Lifecycle: Event ON_PAUSE");
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
		void logResume() {
			MyLogger.i(TAG, "Lifecycle: Event ON_RESUME");
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
		void logStop() {
			MyLogger.i(TAG, "Lifecycle: Event ON_STOP");
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
		void logDestroy() {
			MyLogger.i(TAG, "Lifecycle: Event ON_DESTROY");
		}
	}
	//@formatter::on
}
