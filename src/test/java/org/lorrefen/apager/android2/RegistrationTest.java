/*
 * Drives the registration screens through Robolectric against BackendStandIn, which setUp starts
 * and resets before each test. openRegistration walks from StartActivity through WelcomeActivity
 * to RegistrationActivity, building each activity from the intent the previous one started. Two
 * tests begin there; the email validation test instead registers directly through
 * SendPushTokenAndEmailToBackend. Each outcome is checked in two places: the requests and devices
 * standIn recorded, and the default shared preferences the app writes.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.PushDeviceData;
import org.lorrefen.apager.android2.services.SendPushTokenAndEmailToBackend;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.android2.ui.RegistrationActivity;
import org.lorrefen.apager.android2.ui.RegistrationEmailValidationActivity;
import org.lorrefen.apager.android2.ui.StartActivity;
import org.lorrefen.apager.android2.ui.WelcomeActivity;
import org.lorrefen.apager.android2.ui.wizard.IntroActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A new user registers an account from the welcome screen and ends on the alarm list. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * The one account added to the AccountManager shadow; later assertions expect this address in
	 * prefs and as the key of the device standIn stores.
	 */
	private static final String EMAIL = "new.user@example.org";

	private BackendStandIn standIn;
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		// Reset straight after start so state recorded by an earlier test cannot leak into this
		// one.
		standIn.reset();
		app = AlarmTestSupport.newProcess();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Granted before any activity is built, so the registration screen's account lookup
		// already has the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
	}

	/** From the launcher through the welcome screen to the registration screen with its account list. */
	private RegistrationActivity openRegistration() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Each screen is built from the intent its predecessor started, so a wrong route fails
		// here rather than later.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		welcome.findViewById(R.id.buttonRegister).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// the device owner has added a Google account to the device
		ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class, next).create();
		// The account is added after create() but before start and resume, so it is already
		// present when the rest of the lifecycle runs.
		shadowOf(AccountManager.get(controller.get())).addAccount(new Account(EMAIL, "com.google"));
		RegistrationActivity registration = controller.start().postCreate(null).resume().visible().get();
		RadioGroup accounts = registration.findViewById(R.id.radioGroupAccounts);
		// Polls until exactly one radio button exists, the one for EMAIL, before the screen is
		// handed to a test.
		AlarmTestSupport.waitFor("account list", () -> accounts.getChildCount() == 1);
		return registration;
	}

	@Test
	public void newAccountRegistersAndEndsOnAlarmListWithWizard() {
		RegistrationActivity registration = openRegistration();
		RadioGroup accounts = registration.findViewById(R.id.radioGroupAccounts);
		assertEquals(EMAIL, ((TextView) accounts.getChildAt(0)).getText().toString());
		accounts.getChildAt(0).performClick();
		((Spinner) registration.findViewById(R.id.spinnerPayment)).setSelection(2); // FE2
		registration.findViewById(R.id.button_registration_next).performClick();

		// peek leaves the intent queued, so the next line can still consume it with
		// getNextStartedActivity.
		AlarmTestSupport.waitFor("registration done", () -> shadowOf(registration).peekNextStartedActivity() != null);
		Intent start = shadowOf(registration).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		// The device standIn stored under EMAIL supplies the token and auth id the app must have
		// copied into prefs.
		PushDeviceData device = standIn.device(EMAIL);
		assertEquals(EMAIL, prefs.getString("user_email", ""));
		assertEquals(device.getFcmToken(), prefs.getString("registration_id", ""));
		assertEquals(device.getAuthentificationId(), prefs.getString("sensitive_pref_key_user_provided_authID", ""));
		assertEquals("SERVER", standIn.find("POST", "/pushDeviceRegistration").get(0).json().get("licenseType").getAsString());

		// Following the returned intent shows where a newly registered user lands: StartActivity
		// routes to the alert list, which opens the intro wizard.
		StartActivity routed = Robolectric.buildActivity(StartActivity.class, start).setup().get();
		Intent list = shadowOf(routed).getNextStartedActivity();
		assertEquals(AlertListActivity.class.getName(), list.getComponent().getClassName());
		AlertListActivity alertList = Robolectric.buildActivity(AlertListActivity.class, list).setup().get();
		Intent wizard = shadowOf(alertList).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), wizard.getComponent().getClassName());
		// setup() runs the wizard's whole lifecycle; it passes if nothing throws.
		Robolectric.buildActivity(IntroActivity.class, wizard).setup();
	}

	@Test
	public void emptyChoicesAndAFailedUploadAreRefused() {
		RegistrationActivity registration = openRegistration();
		View next = registration.findViewById(R.id.button_registration_next);
		// With no account chosen the click only toasts; the second click, with an account but no
		// payment choice, toasts again, and neither sends a request.
		next.performClick();
		assertEquals(app.getString(R.string.toast_please_choose_a_google_account), ShadowToast.getTextOfLatestToast());
		((RadioGroup) registration.findViewById(R.id.radioGroupAccounts)).getChildAt(0).performClick();
		next.performClick();
		assertEquals(app.getString(R.string.registration_activity_hint_user_must_select_fe_version), ShadowToast.getTextOfLatestToast());
		assertTrue(standIn.received().isEmpty());

		// With three registrations set to fail, exactly three POSTs are recorded, no device or
		// token is stored and no next screen starts; only the error toast remains.
		standIn.failRegistrations(3);
		((Spinner) registration.findViewById(R.id.spinnerPayment)).setSelection(1); // FE1
		next.performClick();
		// registration_error is a format string, filled here with the upload failure text.
		String failed = String.format(app.getString(R.string.registration_error), app.getString(R.string.registration_failed_upload_to_gae));
		AlarmTestSupport.waitFor("error shown", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, standIn.find("POST", "/pushDeviceRegistration").size());
		assertNull(standIn.device(EMAIL));
		assertEquals("", prefs.getString("registration_id", ""));
		assertNull(shadowOf(registration).getNextStartedActivity());
	}

	@Test
	public void emailValidationFetchesDeviceAndShowsLicenceInfo() {
		// The email must be in prefs before the direct registration runs.
		prefs.edit().putString("user_email", EMAIL).commit();
		// Registers without the UI; the auth id this leaves in prefs serves as the code a user
		// would type.
		new SendPushTokenAndEmailToBackend(app, false).doSendPushTokenAndEmailToServer(EMAIL, "token");
		String authId = prefs.getString("sensitive_pref_key_user_provided_authID", "");
		RegistrationEmailValidationActivity validation = Robolectric.buildActivity(RegistrationEmailValidationActivity.class).setup().get();
		EditText code = validation.findViewById(R.id.editText_authId);
		Button confirm = validation.findViewById(R.id.buttonConfirmReg);
		Button startApp = validation.findViewById(R.id.button_startApp);

		code.setText("x");
		confirm.performClick();
		assertEquals(app.getString(R.string.toast_email_validation_activity_auth_code_wrong), ShadowToast.getTextOfLatestToast());
		// A wrong code is refused locally: no GET /pushDevice reaches standIn.
		assertTrue(standIn.find("GET", "/pushDevice").isEmpty());

		// A lower-cased three-character prefix of the auth id is enough to pass the check.
		code.setText(authId.substring(0, 3).toLowerCase());
		confirm.performClick();
		// The start button only becomes enabled once the device info has been fetched.
		AlarmTestSupport.waitFor("device info", startApp::isEnabled);
		TextView licence = validation.findViewById(R.id.textViewLicenseInfo);
		assertEquals(View.VISIBLE, licence.getVisibility());
		assertEquals(app.getString(R.string.textview_licenseinfo_no_license_yet), licence.getText().toString());
		assertEquals(String.valueOf(standIn.device(EMAIL).getId()), prefs.getString("gae_db_device_id", ""));
		// The default passed is true, so reading false proves the app wrote false.
		assertFalse(prefs.getBoolean("sensitive_lic_may_proceed", true));
		assertFalse(confirm.isEnabled());

		startApp.performClick();
		Intent start = shadowOf(validation).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		// The extra tells StartActivity to ask about admin information next.
		assertTrue(start.getBooleanExtra(RegistrationEmailValidationActivity.ASK_ABOUT_ADMIN_INFORMATION, false));
	}
}
