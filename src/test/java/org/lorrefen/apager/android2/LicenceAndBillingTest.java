/*
 * Drives the licence and billing screens against a BackendStandIn backend that refuses the licence
 * and the store verification, and checks that the device ends up warned, sent to billing and still
 * locked. Each test starts from setUp, so the requests that standIn.find counts come only from
 * that test. The first test follows the device-information worker through the expired notification
 * and the alert-list banner into BillingActivity. The second hands a store purchase straight to
 * BillingImpl and counts the verify attempts. The third covers the extension screen and the
 * subscription worker, and the last reads the payment-reminder level carried in alarm data.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lorrefen.apager.android2.AlarmTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.billing.BillingActivity;
import org.lorrefen.apager.android2.billing.BillingImpl;
import org.lorrefen.apager.android2.billing.ExtensionsPurchaseActivity;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.services.workmanager.worker.GetDeviceInformationWorker;
import org.lorrefen.apager.android2.services.workmanager.worker.GetSubscriptionStateWorker;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The stand-in, as licence server, refuses the device's licence; the billing library finds no
 * store here and answers unpaid. Nothing here may unlock anything.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceAndBillingTest {

	private BackendStandIn standIn;
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The reset runs before the device is registered, so counts asserted later, such as the
		// two GET /pushDevice, include only this test's requests.
		standIn = BackendStandIn.start();
		standIn.reset();
		// registered with the client licence (FE2 client mode), so the device needs its own licence
		app = AvailabilityTestSupport.registeredDevice(standIn, 2);
		// The default preferences hold the licence, purchase and reminder values that the tests
		// read back.
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Returns the message of the most recently shown AlertDialog, or an empty string when none has
	 * been shown, so waitFor conditions can call equals on it without a null check.
	 */
	private static String latestDialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Opens billing and waits until it has the device information from the backend. */
	private BillingActivity openBilling() {
		// setup() takes the activity through create, start and resume.
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
		// The buy button's enabled state is the signal that device information has arrived, so
		// later clicks act on a loaded screen.
		waitFor("device information", () -> billing.findViewById(R.id.buttonBuy).isEnabled());
		return billing;
	}

	@Test
	public void unlicensedDeviceIsWarnedAndSentToBillingWhichShowsUnpaid() throws Exception {
		// the licence check that ApagerApp schedules outside server licensing, run as WorkManager would
		GetDeviceInformationWorker.scheduleRepeating(app);
		AlarmTestSupport.runWork(app, GetDeviceInformationWorker.class.getName());
		// The refused licence is stored as end timestamp 0; reading with default -1 tells a stored
		// zero apart from a missing key.
		assertEquals(0L, prefs.getLong("lic_end_ts", -1));
		// The expired-licence notification is looked up by id 113, and its content intent must
		// name BillingActivity.
		Notification expired = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(113);
		assertEquals(app.getString(R.string.licenseExpired_NotificationTitle), expired.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(BillingActivity.class.getName(), shadowOf(expired.contentIntent).getSavedIntent().getComponent().getClassName());

		AlertListActivity list = Robolectric.buildActivity(AlertListActivity.class).setup().get();
		View banner = list.findViewById(R.id.layoutNoValidLicense);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The click is checked through the shadow's queue of started activities, so
		// BillingActivity is not actually launched here.
		banner.performClick();
		assertEquals(BillingActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// BillingActivity is built separately, as it would be after the banner click.
		BillingActivity billing = openBilling();
		// Exactly two GET /pushDevice requests are counted since the reset in setUp.
		assertEquals(2, standIn.find("GET", "/pushDevice").size());
		assertEquals(app.getString(R.string.no_license_bought_or_expired),
				((TextView) billing.findViewById(R.id.textViewValidTill)).getText().toString());
		billing.findViewById(R.id.buttonBuy).performClick();
		// No purchase is made: pressing buy must end in the purchase-flow error dialog.
		waitFor("refusal", () -> latestDialogMessage().equals(app.getString(R.string.billing_activity_error_starting_purchase_flow)));
		// Neither the licence flag in the preferences nor ApagerApp's availability check may
		// report the device as licensed.
		assertFalse(prefs.getBoolean("sensitive_lic_may_proceed", false));
		assertFalse(ApagerApp.isAvailabilityUsageLicensed(app));
	}

	@Test
	public void purchaseTheStoreCallsPaidIsRefusedBySubscriptionServiceAndUnlocksNothing() throws Exception {
		BillingActivity billing = openBilling();
		// the store's answer "paid": the billing client hands the purchase to the listener the app registered
		Purchase paid = new Purchase("{\"orderId\":\"GPA.1234\",\"packageName\":\"" + app.getPackageName()
				+ "\",\"productId\":\"de.jaldavo.apager2.oneyear\",\"purchaseTime\":" + System.currentTimeMillis()
				+ ",\"purchaseState\":0,\"purchaseToken\":\"purchase-token-1\",\"acknowledged\":false}", "signature");
		// billingImpl is a private field of BillingActivity, so ReflectionHelpers reads it to call
		// the purchase listener directly, as the billing client would.
		BillingImpl billingImpl = ReflectionHelpers.getField(billing, "billingImpl");
		billingImpl.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
				Collections.singletonList(paid));

		// five attempts with growing pauses; the main looper's clock is moved on meanwhile
		long end = System.currentTimeMillis() + 60000;
		while (!latestDialogMessage().equals(app.getString(R.string.billingActivity_toast_purchaseError))
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		// Asserting again after the loop turns a timeout into a failure instead of a silent pass.
		assertEquals(app.getString(R.string.billingActivity_toast_purchaseError), latestDialogMessage());
		List<BackendStandIn.Received> verify = standIn.find("POST", "/rest/public/androidPurchase/verify");
		// Exactly five verify posts are expected; the first must carry the token from the purchase
		// JSON and the registered e-mail.
		assertEquals(5, verify.size());
		JsonObject receipt = verify.get(0).json();
		assertEquals("purchase-token-1", receipt.get("purchaseToken").getAsString());
		assertEquals(AlarmTestSupport.EMAIL, receipt.get("registeredUserEmail").getAsString());
		// The refused verification leaves the licence flag false and the validity text on the
		// unpaid message.
		assertFalse(prefs.getBoolean("sensitive_lic_may_proceed", false));
		assertEquals(app.getString(R.string.no_license_bought_or_expired),
				((TextView) billing.findViewById(R.id.textViewValidTill)).getText().toString());
	}

	@Test
	public void extensionScreenShowsUnpaidAndCannotStartPurchase() throws Exception {
		ExtensionsPurchaseActivity extensions = Robolectric.buildActivity(ExtensionsPurchaseActivity.class).setup().get();
		// The invalid smart-home state is shown right after setup, before any purchase attempt.
		assertEquals(app.getString(R.string.subscription_smarthome_license_state_invalid),
				((TextView) extensions.findViewById(R.id.textViewSubscriptionPurchaseState)).getText().toString());
		// The click is repeated inside the wait because billing may not yet be set up at the first
		// click; the wait ends once a click yields the purchase-flow error dialog.
		waitFor("billing set up", () -> {
			extensions.findViewById(R.id.buttonPurchaseExtension).performClick();
			return latestDialogMessage().equals(app.getString(R.string.billing_activity_error_starting_purchase_flow));
		});
		// the subscription check a purchase schedules finds no subscription either
		GetSubscriptionStateWorker.scheduleRepeating(app, 24, TimeUnit.HOURS, true);
		// runWork executes the worker that scheduleRepeating queued.
		AlarmTestSupport.runWork(app, GetSubscriptionStateWorker.class.getName());
		// With no subscription found, the smart-home purchase flag stays false and nothing reaches
		// PUT /smartHomeLicenseState.
		assertFalse(prefs.getBoolean("pref_key_extension_smarthome_purchased", false));
		assertTrue(standIn.find("PUT", "/smartHomeLicenseState").isEmpty());
	}

	@Test
	public void paymentReminderLevelFromAlarmsShowsAndClearsTheEscalationPanel() throws Exception {
		AlarmData reminder = AlarmTestSupport.alarm("Station 1", "Fire", true, 91);
		// The level is put into the alarm's data map as the string "2" and read back from the
		// preferences as the int 2.
		reminder.getData().put("paymentReminderLevel", "2");
		AlarmTestSupport.post(reminder);
		AlarmTestSupport.deliverPushes(standIn);
		// level 2 with a due date a week ahead
		waitFor("level stored", () -> prefs.getInt("pref_key_payment_reminder_level", 0) == 2
				&& prefs.getLong("pref_key_payment_reminder_level_due_ts", 0) > System.currentTimeMillis() + 6 * 86400000L);

		// A freshly built alert list reads the stored level and shows the level-2 escalation text.
		AlertListActivity list = Robolectric.buildActivity(AlertListActivity.class).setup().get();
		TextView panel = list.findViewById(R.id.textViewPaymentReminderEscalation);
		assertEquals(app.getString(R.string.payment_reminder_escalation_level_2), panel.getText().toString());

		// The following alarm carries no paymentReminderLevel, and it must reset both the level
		// and the due time.
		AlarmTestSupport.post(AlarmTestSupport.alarm("Station 1", "Fire out", true, 92));
		AlarmTestSupport.deliverPushes(standIn);
		// Reading with default -1 proves that zeros were stored rather than the keys being
		// missing.
		waitFor("level cleared", () -> prefs.getInt("pref_key_payment_reminder_level", -1) == 0
				&& prefs.getLong("pref_key_payment_reminder_level_due_ts", -1) == 0L);
		// A new activity is built because the old one drew its panel at setup; with level 0 the
		// panel view is absent, so findViewById returns null.
		list = Robolectric.buildActivity(AlertListActivity.class).setup().get();
		assertNull(list.findViewById(R.id.textViewPaymentReminderEscalation));
	}
}
