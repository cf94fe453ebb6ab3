/*
 * Sets availability by hand through the FAB menu of AlertListActivity, the permanent availability
 * notification and AvailabilityActivity. Each result is checked both at BackendStandIn and in the
 * UI. Devices come from AvailabilityTestSupport.registeredDevice with product type 0, 1 or 2. One
 * test breaks the shared secret to provoke a 403. Another shows that the manage view is sent to
 * billing under type 2 and opens once the server product type is 1. Requests finish
 * asynchronously, so most checks poll with waitFor rather than assert at once.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.lorrefen.apager.android2.AlarmTestSupport.EMAIL;
import static org.lorrefen.apager.android2.AlarmTestSupport.PERSON_ID;
import static org.lorrefen.apager.android2.AlarmTestSupport.SECRET;
import static org.lorrefen.apager.android2.AlarmTestSupport.waitFor;
import static org.lorrefen.apager.android2.AvailabilityTestSupport.registeredDevice;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.github.clans.fab.FloatingActionMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.billing.BillingActivity;
import org.lorrefen.apager.android2.model.EAvailabilityState;
import org.lorrefen.apager.android2.services.helper.AvailabilityNotificationHelper;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.android2.ui.AvailabilityActivity;
import org.lorrefen.apager.android2.ui.AvailabilityManageviewActivity;
import org.lorrefen.apager.android2.ui.AvailabilityOverviewActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Availability set by hand (FAB, notification actions, availability screen) and its licence gate. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {

	/**
	 * This is started and reset in setUp before every test, and the tests read the person's state
	 * from it rather than from the app.
	 */
	private BackendStandIn standIn;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
	}

	private EAvailabilityState state() {
		return standIn.availability(PERSON_ID).getCurrentState();
	}

	@Test
	public void fabStatesReachTheStandInAndColourTheButton() {
		Context app = registeredDevice(standIn, 1);
		AlertListActivity activity = Robolectric.buildActivity(AlertListActivity.class).setup().get();
		FloatingActionMenu menu = activity.findViewById(R.id.fabmenu);
		// The three arrays are parallel: the i-th button must lead to the i-th state and the i-th
		// colour. For example, index 1 is the partly button, TEMP_NOT_AVAILABLE and orange.
		int[] buttons = {R.id.fabmenu_item_avail_yes, R.id.fabmenu_item_avail_partly, R.id.fabmenu_item_avail_no};
		EAvailabilityState[] states = {EAvailabilityState.AVAILABLE, EAvailabilityState.TEMP_NOT_AVAILABLE, EAvailabilityState.NOT_AVAILABLE};
		int[] colours = {R.color.feedback_button_green, R.color.feedback_button_orange, R.color.feedback_button_red};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// expected and colour are copied into effectively final locals so the lambda can
			// capture them, which the loop variable i cannot be.
			EAvailabilityState expected = states[i];
			int colour = ContextCompat.getColor(app, colours[i]);
			// The state and the colour are polled together because both change asynchronously.
			// Each one is reached before the next click, so an earlier state cannot satisfy a
			// later wait.
			waitFor(expected + " shown", () -> state() == expected && menu.getMenuButtonColorNormal() == colour);
		}
	}

	@Test
	public void failedTransferIsStoredAsErrorAndLeavesTheButtonGrey() throws Exception {
		Context app = registeredDevice(standIn, 1);
		app.getSharedPreferences("additional", Context.MODE_PRIVATE).edit().putString("PREF_PERSON_ID_SHAREDSEC", "wrong").commit();
		AlertListActivity activity = Robolectric.buildActivity(AlertListActivity.class).setup().get();
		FloatingActionMenu menu = activity.findViewById(R.id.fabmenu);
		activity.findViewById(R.id.fabmenu_item_avail_yes).performClick();
		// The stored last status is JSON text, and only its isError flag is looked for.
		waitFor("error stored", () -> AvailabilityNotificationHelper.getLastAvailabilityStatus(app).contains("\"isError\":true"));
		assertEquals(403, standIn.await("PUT", "/fe2/availability", 5000).status);
		assertEquals(EAvailabilityState.NONE, state());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.availability_transfer_status_failed)));
		assertEquals(ContextCompat.getColor(app, R.color.grey), menu.getMenuButtonColorNormal());
	}

	@Test
	public void notificationActionsReachTheStandIn() throws Exception {
		Context app = registeredDevice(standIn, 1);
		// This switches on the permanent notification. The helper below then builds it, and the
		// test reads it back under id 9999.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_use_availibility_perm_notification", true).commit();
		// what the availability login (GeofenceAvailabilityGetWorker) leaves behind
		standIn.linkPerson(EMAIL, PERSON_ID);
		long availabilityId = standIn.availability(PERSON_ID).getPersonDataBaseId();
		app.getSharedPreferences("additional", Context.MODE_PRIVATE).edit().putString("personIdAvailability20", String.valueOf(availabilityId)).commit();
		AvailabilityNotificationHelper.createAvailabilityNotification(app);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);

		// actions[1] is the action that leads to NOT_AVAILABLE, as the wait below shows. Sending
		// its PendingIntent does what a tap on the action does.
		shadowOf(notifications).getNotification(9999).actions[1].actionIntent.send();
		waitFor("NOT_AVAILABLE", () -> state() == EAvailabilityState.NOT_AVAILABLE);
		// The notification is fetched again rather than reused, because the app posts a new one
		// under the same id with the new text.
		waitFor("notification updated", () -> app.getString(R.string.activity_availability_button_not_available)
				.equals(shadowOf(notifications).getNotification(9999).extras.getString(Notification.EXTRA_TEXT)));

		// actions[3] switches to auto mode, which the app does with a GET on the person's automode
		// path, answered with 200.
		shadowOf(notifications).getNotification(9999).actions[3].actionIntent.send();
		waitFor("auto mode", () -> app.getString(R.string.availability_changed_to_auto_mode).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(200, standIn.await("GET", "/rest/person/" + availabilityId + "/automode", 5000).status);
	}

	@Test
	public void fe1NotificationActionPostsFeedbackAvailability() throws Exception {
		// Product type 0 takes the FE1 path, which posts to /feedbackAvailability with the display
		// name set below as the user.
		Context app = registeredDevice(standIn, 0);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_use_availibility_perm_notification", true)
				.putString("pref_key_feedback_display_name", "Max").putString("pref_key_availibility_api", "api-key").commit();
		AvailabilityNotificationHelper.createAvailabilityNotification(app);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// actions[0] sends AVAILABLE, as the status field checked below shows.
		shadowOf(notifications).getNotification(9999).actions[0].actionIntent.send();
		waitFor("sent", () -> app.getString(R.string.availability_state_successfully_sent).equals(ShadowToast.getTextOfLatestToast()));
		// If no such POST was recorded, get(0) throws, so the test also fails when the request
		// never arrived.
		BackendStandIn.Received post = standIn.find("POST", "/feedbackAvailability").get(0);
		assertEquals("AVAILABLE", post.json().get("status").getAsString());
		assertEquals("Max", post.json().get("user").getAsString());
	}

	@Test
	public void manageViewIsGatedByLicenceOutsideServerLicensing() {
		// FE2 with client licence: the stand-in refuses the licence, so the user is sent to billing
		registeredDevice(standIn, 2);
		AlertListActivity activity = Robolectric.buildActivity(AlertListActivity.class).setup().get();
		activity.findViewById(R.id.fabmenu_item_avail_manage).performClick();
		// The refusal comes back asynchronously as a snackbar, and its action view exists only
		// once the snackbar is shown.
		waitFor("snackbar", () -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
		activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		assertEquals(BillingActivity.class.getName(), lastStarted(activity).getComponent().getClassName());

		// FE2 with server licence needs no local licence: the manage view opens with the signed-in query
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("KEY_SERVER_PRODUCT_TYPE", 1).commit();
		activity.findViewById(R.id.fabmenu_item_avail_manage).performClick();
		Intent manage = lastStarted(activity);
		assertEquals(AvailabilityManageviewActivity.class.getName(), manage.getComponent().getClassName());
		AvailabilityManageviewActivity view = Robolectric.buildActivity(AvailabilityManageviewActivity.class, manage).setup().get();
		// The manage page is loaded into a WebView, and parsing the last loaded URL lets each
		// query parameter be checked on its own.
		Uri url = Uri.parse(shadowOf((WebView) view.findViewById(R.id.WebView_fb_manageview)).getLastLoadedUrl());
		assertEquals("frontend-app.firebaseapp.example", url.getHost());
		assertEquals(EMAIL, url.getQueryParameter("aPagerPro"));
		assertEquals(String.valueOf(PERSON_ID), url.getQueryParameter("personId"));
		assertEquals(SECRET, url.getQueryParameter("sharedSecret"));
	}

	/**
	 * Drains the queue of activities started from the given activity and returns the last one,
	 * failing when none was started. Earlier starts, such as BillingActivity from the first click,
	 * are skipped this way.
	 */
	private static Intent lastStarted(AlertListActivity activity) {
		Intent last = null;
		for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
			last = next;
		}
		assertNotNull(last);
		return last;
	}

	@Test
	public void availabilityScreenShowsTheStandInStateAndPostsTheChosenOne() {
		Context app = registeredDevice(standIn, 1);
		// This read-only key reaches the overview page as apiKeyReadOnly in its URL, as the last
		// assertion shows.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_os_api_key", "read-only-key").commit();
		// The state is set before the screen is built, so the screen loads TEMP_NOT_AVAILABLE on
		// start and shows it with the partly-available label.
		standIn.setAvailability(PERSON_ID, "TEMP_NOT_AVAILABLE");
		AvailabilityActivity activity = Robolectric.buildActivity(AvailabilityActivity.class).setup().get();
		TextView text = activity.findViewById(R.id.textViewAvailibilty);
		waitFor("state shown", () -> activity.getString(R.string.activity_availability_button_partly_available).equals(text.getText().toString()));

		activity.findViewById(R.id.buttonAvailable).performClick();
		waitFor("posted", () -> state() == EAvailabilityState.AVAILABLE
				&& activity.getString(R.string.activity_availability_button_available).equals(text.getText().toString())
				&& activity.findViewById(R.id.progressBarAvail).getVisibility() == View.INVISIBLE);

		// The overview is opened from the options menu. Its page URL carries the read-only key as
		// a fragment query under fosReadOnly.
		shadowOf(activity).clickMenuItem(R.id.action_open_availability_overview);
		Intent overview = shadowOf(activity).getNextStartedActivity();
		AvailabilityOverviewActivity page = Robolectric.buildActivity(AvailabilityOverviewActivity.class, overview).setup().get();
		assertEquals("file:///android_asset/html_availability_overview/index.html#/main/fosReadOnly?apiKeyReadOnly=read-only-key",
				shadowOf((WebView) page.findViewById(R.id.webview_fb_overview)).getLastLoadedUrl());
	}
}
