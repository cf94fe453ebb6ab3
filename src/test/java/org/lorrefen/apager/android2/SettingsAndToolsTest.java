package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lorrefen.apager.android2.AlarmTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.ui.ActivityCheckBackendConnection;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.android2.ui.SettingsActivity;
import org.lorrefen.apager.android2.ui.StartActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J14: the settings screen and its tools, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndToolsTest {

	private BackendStandIn standIn;
	private Application app;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
		app = AlarmTestSupport.registeredDevice(standIn);
	}

	private static void click(PreferenceActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void chosenLanguageAppliesAndTestAlarmArrivesByPush() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((ListPreference) settings.findPreference("pref_key_locale")).setValue("de");
		// the app closes to apply the language
		assertTrue(settings.isFinishing());
		Intent close = shadowOf(settings).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), close.getComponent().getClassName());

		SettingsActivity german = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("de", german.getResources().getConfiguration().getLocales().get(0).getLanguage());
		click(german, "sendTestMessage");
		BackendStandIn.Received sent = standIn.await("POST", "/testAlert", 20000);
		assertNotNull(sent);
		assertEquals(200, sent.status);
		assertEquals("de", sent.json().get("locale").getAsString());
		waitFor("toast", () -> ShadowToast.showedToast(german.getString(R.string.testAlertSent)));

		AlarmTestSupport.deliverPushes(standIn);
		waitFor("test alarm", () -> ApagerApp.getAlarmQueue().peek() != null);
		AlarmData alarm = AlarmProvider.getInstance(app).getAlarmByInternalDbId(ApagerApp.getAlarmQueue().peek(), false);
		assertEquals("Dies ist ein Testalarm.", alarm.getMsg());
	}

	@Test
	public void errorReportRunsTheBackendCheckThenOffersTheZipToAMailApp() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((ListPreference) settings.findPreference("pref_key_logging_loglevel")).setValue("DEBUG");
		click(settings, "key_send_error_report");
		ActivityCheckBackendConnection check = next(settings, ActivityCheckBackendConnection.class);
		// the preference dump handed on leaves out the sensitive values
		String dump = check.getIntent().getStringExtra(ActivityCheckBackendConnection.EXTRA_ERROR_REPORT_PREFS);
		assertTrue(dump.contains("user_email : " + AlarmTestSupport.EMAIL));
		assertFalse(dump.contains("sensitive"));
		check.findViewById(R.id.buttonCheckBackendConnection).performClick();
		TextView details = check.findViewById(R.id.textViewConnCheckResultDetails);
		waitFor("all hosts OK", () -> details.getText().toString().endsWith(check.getString(R.string.checkBackendConnectionAllSuccessful)));
		assertEquals(3, standIn.find("GET", "/health").size());
		assertEquals(View.GONE, check.findViewById(R.id.buttonCheckBackendConnectionHelp).getVisibility());

		waitFor("report dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) report.findViewById(R.id.editTextErrInput)).setText(StringUtils.repeat("The alarm did not ring. ", 5));
		((CheckBox) report.findViewById(R.id.checkBoxFAQread)).setChecked(true);
		((TimePicker) report.findViewById(R.id.timePickerErrTime)).setHour(7);
		((EditText) report.findViewById(R.id.editTextErrorReportRecipient)).setText("admin@example.org");
		assertTrue(report.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent chooser = shadowOf(check).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("org.lorrefen.apager.android2.provider", zip.getAuthority());
		File zipFile = new File(new File(app.getExternalFilesDir(null), "error_reports"), "errorlog.zip");
		assertTrue(zipFile.length() > 0);
		assertTrue(check.isFinishing());
	}

	@Test
	public void unknownBackendHostFromDeveloperSettingsIsReportedNotOk() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditTextPreference) settings.findPreference("key_appengine_version_code")).setText("v9");
		click(settings, "key_dev_settings_apply_now");
		assertEquals("v9-dot-" + BackendStandIn.BACKEND_HOST, ApagerApp.getAppEngineBaseURIWithoutSchemeHTTPS(app));

		click(settings, "pref_key_troubleshooting_check_backend_connection");
		ActivityCheckBackendConnection check = next(settings, ActivityCheckBackendConnection.class);
		check.findViewById(R.id.buttonCheckBackendConnection).performClick();
		View help = check.findViewById(R.id.buttonCheckBackendConnectionHelp);
		waitFor("help offered", () -> help.getVisibility() == View.VISIBLE);
		String details = ((TextView) check.findViewById(R.id.textViewConnCheckResultDetails)).getText().toString();
		assertTrue(details, details.contains(check.getString(R.string.backendAlert) + ": "));
		assertFalse(details.contains(check.getString(R.string.backendCalendar) + ": "));
		assertEquals(2, standIn.find("GET", "/health").size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void reRegistrationAndDelayedTestAlarmReachTheBackend() throws Exception {
		AvailabilityTestSupport.startWorkManager(app);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, "reregisterFCMToken");
		waitFor("registered again", () -> ShadowToast.showedToast(settings.getString(R.string.registration_successful)));
		BackendStandIn.Received update = standIn.find("PUT", "/pushDeviceRegistration").get(0);
		assertEquals(200, update.status);
		assertTrue(settings.findPreference("reregisterFCMToken").isEnabled());

		org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
		androidx.work.Logger.setLogger(new androidx.work.Logger.LogcatLogger(android.util.Log.VERBOSE)); // DEBUG
		click(settings, "sendTestMessageLater");
		WorkInfo queued = WorkManager.getInstance(app).getWorkInfosForUniqueWork("unique_work_testalert_delayed").get().get(0);
		assertEquals(WorkInfo.State.ENQUEUED, queued.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(standIn.find("POST", "/testAlert").isEmpty());
		twoMinutesPassed(queued);
		waitFor("test alarm sent", () -> !standIn.find("POST", "/testAlert").isEmpty());
		assertEquals(200, standIn.await("POST", "/testAlert", 5000).status);
		assertEquals(1, standIn.waitingAlarms(AlarmTestSupport.EMAIL));
		AvailabilityTestSupport.stopWorkManager(app);
	}

	/**
	 * The host's clock moves on past the work's initial delay (WorkManager reads the real clock, which
	 * Robolectric does not move), as work-testing's TestDriver.setInitialDelayMet does.
	 */
	private void twoMinutesPassed(WorkInfo work) throws Exception {
		WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
		Thread clock = new Thread(() -> {
			workManager.getWorkDatabase().workSpecDao().setPeriodStartTime(work.getId().toString(), System.currentTimeMillis() - 2 * 60 * 1000);
			workManager.rescheduleEligibleWork();
		});
		clock.start();
		clock.join();
	}

	@Test
	public void supervisedModeIsLiftedOnlyByItsPin() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_provisioned_device", true)
				.putBoolean("pref_key_supervised_mode", true).putString("pref_key_supervised_pin", "ab12").commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertFalse(settings.findPreference("pref_key_timeout").isEnabled());
		assertNull(settings.findPreference("key_dev_settings_reset_backend_overwrite"));

		click(settings, "provisioned_device_supervised_mode");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextPasswordSupervised)).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(settings.getString(R.string.wrong_supervised_mode_pin)));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_supervised_mode", false));

		click(settings, "provisioned_device_supervised_mode");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextPasswordSupervised)).setText("AB12");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_supervised_mode", true));
		assertEquals(AlertListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
