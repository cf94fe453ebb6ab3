/*
 * Exercises the settings screen and the tools reached from it. Each test starts from a device
 * AlarmTestSupport.registeredDevice registers against a freshly reset BackendStandIn. Preferences
 * are driven by setting their values or by calling their click listeners through click, and the
 * screens they open are followed with next, which consumes the started intent, checks its target
 * and builds that activity. Results are read from three places: requests standIn recorded, the
 * app's prefs and alarm queue, and Robolectric shadows for toasts, dialogs and started activities.
 * The delayed test alarm needs WorkManager started and stopped around it, and its clock moved by
 * twoMinutesPassed.
 */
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
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import dev.doubledot.doki.ui.DokiActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.ui.ActivityCheckBackendConnection;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.android2.ui.ManufacturerOptimizationsActivity;
import org.lorrefen.apager.android2.ui.PersonIDActivity;
import org.lorrefen.apager.android2.ui.SettingsActivity;
import org.lorrefen.apager.android2.ui.StartActivity;
import org.lorrefen.apager.android2.ui.helper.LocationSettingsOptimizationActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and its tools, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndToolsTest {

	private BackendStandIn standIn;
	private Application app;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
		// Every test here needs a registered device; the returned Application is what later calls
		// read prefs and files from.
		app = AlarmTestSupport.registeredDevice(standIn);
	}

	/**
	 * Invokes the preference's click listener directly rather than clicking a view, so the
	 * preference must have a listener set.
	 */
	private static void click(PreferenceActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/**
	 * Consumes the next started intent, fails unless it targets type, then builds and fully sets
	 * up that activity.
	 */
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
		// Choosing "de" finishes settings and restarts the app through StartActivity.
		Intent close = shadowOf(settings).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), close.getComponent().getClassName());

		// A fresh settings activity reports German, so the choice survived the restart.
		SettingsActivity german = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("de", german.getResources().getConfiguration().getLocales().get(0).getLanguage());
		click(german, "sendTestMessage");
		// Waits up to 20000 ms for the request; its body must carry the locale "de".
		BackendStandIn.Received sent = standIn.await("POST", "/testAlert", 20000);
		assertNotNull(sent);
		assertEquals(200, sent.status);
		assertEquals("de", sent.json().get("locale").getAsString());
		// The confirmation toast is in German too, matching the chosen locale.
		waitFor("toast in German", () -> ShadowToast.showedToast("Testalarm gesendet"));

		// The test alarm reaches the app only once queued pushes are delivered; its id then heads
		// the alarm queue and its stored row is loaded from there.
		AlarmTestSupport.deliverPushes(standIn);
		waitFor("test alarm", () -> ApagerApp.getAlarmQueue().peek() != null);
		AlarmData alarm = AlarmProvider.getInstance(app).getAlarmByInternalDbId(ApagerApp.getAlarmQueue().peek(), false);
		assertEquals("Dies ist ein Testalarm.", alarm.getMsg());
	}

	@Test
	public void errorReportRunsTheBackendCheckThenOffersTheZipToAMailApp() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((ListPreference) settings.findPreference("pref_key_logging_loglevel")).setValue("DEBUG");
		click(settings, "key_send_error_report");
		ActivityCheckBackendConnection check = next(settings, ActivityCheckBackendConnection.class);
		// the preference dump handed on leaves out the sensitive values
		String dump = check.getIntent().getStringExtra(ActivityCheckBackendConnection.EXTRA_ERROR_REPORT_PREFS);
		// The dump keeps user_email but drops every key containing "sensitive".
		assertTrue(dump.contains("user_email : " + AlarmTestSupport.EMAIL));
		assertFalse(dump.contains("sensitive"));
		check.findViewById(R.id.buttonCheckBackendConnection).performClick();
		TextView details = check.findViewById(R.id.textViewConnCheckResultDetails);
		// The result text ends with the all-successful message only after every host answered.
		waitFor("all hosts OK", () -> details.getText().toString().endsWith(check.getString(R.string.checkBackendConnectionAllSuccessful)));
		// Three /health requests, one per checked host; the help button stays hidden because none
		// failed.
		assertEquals(3, standIn.find("GET", "/health").size());
		assertEquals(View.GONE, check.findViewById(R.id.buttonCheckBackendConnectionHelp).getVisibility());

		// After a successful check the report dialog opens on its own.
		waitFor("report dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) report.findViewById(R.id.editTextErrInput)).setText(StringUtils.repeat("The alarm did not ring. ", 5));
		((CheckBox) report.findViewById(R.id.checkBoxFAQread)).setChecked(true);
		((TimePicker) report.findViewById(R.id.timePickerErrTime)).setHour(7);
		((EditText) report.findViewById(R.id.editTextErrorReportRecipient)).setText("admin@example.org");
		// With the four inputs filled (the text is 24 characters repeated 5 times, 120 in all),
		// the send button is enabled.
		assertTrue(report.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The chooser wraps an ACTION_SEND whose stream is a content Uri under the app's provider
		// authority.
		Intent chooser = shadowOf(check).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("org.lorrefen.apager.android2.provider", zip.getAuthority());
		List<String> entries = new ArrayList<>();
		// The zip is read straight from error_reports/errorlog.zip in the app's external files dir
		// to list its entries.
		for (Object header : new ZipFile(new File(new File(app.getExternalFilesDir(null), "error_reports"), "errorlog.zip")).getFileHeaders()) {
			entries.add(((FileHeader) header).getFileName());
		}
		// The message on failure is the full entry list, for diagnosis.
		assertTrue(entries.toString(), entries.containsAll(List.of("deviceInfo.txt", "preferenceValues.txt", MyLogger.getNameOfTodaysLogfile())));
		assertTrue(check.isFinishing());
	}

	@Test
	public void unknownBackendHostFromDeveloperSettingsIsReportedNotOk() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditTextPreference) settings.findPreference("key_appengine_version_code")).setText("v9");
		click(settings, "key_dev_settings_apply_now");
		// The version code becomes a host prefix: "v9" gives "v9-dot-" followed by BACKEND_HOST.
		assertEquals("v9-dot-" + BackendStandIn.BACKEND_HOST, ApagerApp.getAppEngineBaseURIWithoutSchemeHTTPS(app));

		click(settings, "pref_key_troubleshooting_check_backend_connection");
		ActivityCheckBackendConnection check = next(settings, ActivityCheckBackendConnection.class);
		check.findViewById(R.id.buttonCheckBackendConnection).performClick();
		View help = check.findViewById(R.id.buttonCheckBackendConnectionHelp);
		// A visible help button signals that at least one host check failed.
		waitFor("help offered", () -> help.getVisibility() == View.VISIBLE);
		String details = ((TextView) check.findViewById(R.id.textViewConnCheckResultDetails)).getText().toString();
		// The result names the alert backend but not the calendar backend.
		assertTrue(details, details.contains(check.getString(R.string.backendAlert) + ": "));
		assertFalse(details.contains(check.getString(R.string.backendCalendar) + ": "));
		// Only two /health requests are recorded here, against three when every host answers.
		assertEquals(2, standIn.find("GET", "/health").size());
		// A plain connection check, not started from the error report, opens no report dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void reRegistrationAndDelayedTestAlarmReachTheBackend() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, "reregisterFCMToken");
		waitFor("registered again", () -> ShadowToast.showedToast(settings.getString(R.string.registration_successful)));
		// Re-registration uses PUT and the recorded response is 200; the preference is enabled
		// again afterwards.
		assertEquals(200, standIn.find("PUT", "/pushDeviceRegistration").get(0).status);
		assertTrue(settings.findPreference("reregisterFCMToken").isEnabled());

		// WorkManager runs only inside this try; finally stops it even when an assertion fails.
		AvailabilityTestSupport.startWorkManager(app);
		try {
			click(settings, "sendTestMessageLater");
			// The unique work exists and is ENQUEUED right after the click.
			WorkInfo queued = WorkManager.getInstance(app).getWorkInfosForUniqueWork("unique_work_testalert_delayed").get().get(0);
			assertEquals(WorkInfo.State.ENQUEUED, queued.getState());
			// Moving Robolectric's main looper on a minute still sends nothing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			assertTrue(standIn.find("POST", "/testAlert").isEmpty());
			twoMinutesPassed(queued);
			waitFor("test alarm sent", () -> !standIn.find("POST", "/testAlert").isEmpty());
			assertEquals(200, standIn.await("POST", "/testAlert", 5000).status);
			// One alarm is now waiting at standIn for the registered account.
			assertEquals(1, standIn.waitingAlarms(AlarmTestSupport.EMAIL));
		} finally {
			AvailabilityTestSupport.stopWorkManager(app);
		}
	}

	/**
	 * The host's clock moves on past the work's initial delay (WorkManager reads the real clock, which
	 * Robolectric does not move), as work-testing's TestDriver.setInitialDelayMet does.
	 */
	private void twoMinutesPassed(WorkInfo work) throws Exception {
		WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
		// Moves the work's period start back 2 * 60 * 1000 = 120000 ms, then asks WorkManager to
		// reschedule what is now eligible; join makes the caller wait for both steps.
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
		// Supervised mode disables the timeout preference and removes the developer reset entry.
		assertFalse(settings.findPreference("pref_key_timeout").isEnabled());
		assertNull(settings.findPreference("key_dev_settings_reset_backend_overwrite"));

		click(settings, "provisioned_device_supervised_mode");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextPasswordSupervised)).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog's handlers so the toast and pref write are visible.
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

	@Test
	public void troubleshootingOpensTheMakerAndLocationPages() {
		// The faked manufacturer matches the vendor entry registered just below.
		ShadowBuild.setManufacturer("Acme");
		standIn.addVendor("Acme phones", "Acme", "<p>Acme stops apps</p>", "<p>Allow autostart</p>");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, "pref_key_manufacturer_optimizations");
		DokiActivity doki = next(settings, DokiActivity.class);
		// The entry is the first child of the first child of the content view.
		TextView entry = (TextView) ((ViewGroup) ((ViewGroup) doki.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// \s+ lets the name and the two HTML texts, rendered as plain text, be separated by line
		// breaks.
		waitFor("the maker's entry", () -> entry.getText().toString().matches("(?s)Acme phones\\s+Acme stops apps\\s+Allow autostart\\s*"));
		// the maker's page from the manufacturer list (nothing in the app calls this lookup)
		ManufacturerOptimizationsActivity.checkNeededOptimizations(settings);
		waitFor("maker page", () -> shadowOf(settings).peekNextStartedActivity() != null);
		ManufacturerOptimizationsActivity page = next(settings, ManufacturerOptimizationsActivity.class);
		WebView solution = page.findViewById(R.id.webview_manufacturer_optimization_user_solution);
		// The user-solution HTML is loaded into the WebView unchanged.
		assertEquals("<p>Allow autostart</p>", shadowOf(solution).getLastLoadDataWithBaseURL().data);

		click(settings, "pref_key_show_location_settings_activity");
		LocationSettingsOptimizationActivity location = next(settings, LocationSettingsOptimizationActivity.class);
		// No location permission is granted in this test, so the page reports it missing and
		// offers the grant button.
		assertEquals(location.getString(R.string.location_permission_missing),
				((TextView) location.findViewById(R.id.textViewLocationPermissionState)).getText().toString());
		assertEquals(View.VISIBLE, location.findViewById(R.id.buttonGrantLocationPermission).getVisibility());
	}

	@Test
	public void personIdFromItsScreenEnablesFeedbackAndAvailability() {
		// Removing the stored person id gives the no-id starting state.
		app.getSharedPreferences("additional", Context.MODE_PRIVATE).edit().remove("PREF_PERSON_ID").commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference personId = settings.findPreference("pref_key_stored_person_id");
		assertEquals(settings.getString(R.string.pref_personIdActivity_no_id_stored_yet), personId.getSummary());
		assertFalse(settings.findPreference("pref_key_feedback").isEnabled());

		click(settings, "pref_key_stored_person_id");
		// The person id screen is started for a result, not as a plain activity.
		ShadowActivity.IntentForResult screen = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(PersonIDActivity.class.getName(), screen.intent.getComponent().getClassName());
		// what the person id screen stores once the backend knows the person
		app.getSharedPreferences("additional", Context.MODE_PRIVATE).edit()
				.putString("PREF_PERSON_ID", String.valueOf(AlarmTestSupport.PERSON_ID)).commit();
		// The id is stored before the result arrives, so the result handler finds it and updates
		// the summary and dependent preferences.
		shadowOf(settings).receiveResult(screen.intent, Activity.RESULT_OK, null);
		assertEquals(String.valueOf(AlarmTestSupport.PERSON_ID), personId.getSummary());
		assertTrue(settings.findPreference("pref_key_feedback").isEnabled());
		assertTrue(settings.findPreference("pref_key_use_availibility").isEnabled());
	}
}
