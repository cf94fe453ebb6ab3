package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.lorrefen.apager.android2.AlarmTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.helper.WebhookHelper;
import org.lorrefen.apager.android2.provider.FilterProvider;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProviderKotlin;
import org.lorrefen.apager.android2.ui.AlertPopupActivity;
import org.lorrefen.apager.android2.ui.ConfigureWebhookActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A generic webhook configured on its screen, its test call at the stand-in, its results; the alarm gate. */
@RunWith(RobolectricTestRunner.class)
public class WebhooksTest {
	private static final String URL = "https://" + BackendStandIn.WEBHOOK_HOST + "/hook/{unit}";

	private BackendStandIn standIn;
	private Application app;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		// Resetting before registration means find() and feedback() later see only requests made
		// during this test.
		standIn.reset();
		app = AlarmTestSupport.registeredDevice(standIn);
	}

	/** The screen as the settings' webhooks list opens it for webhook 1. */
	private ConfigureWebhookActivity openScreen() {
		// webhook_nr 1 is the same number stored() filters on through webhook_number.
		Intent intent = new Intent(app, ConfigureWebhookActivity.class).putExtra("webhook_nr", 1);
		return Robolectric.buildActivity(ConfigureWebhookActivity.class, intent).setup().get();
	}

	/** Fills in webhook 1 as the user does, both values transferred under the default names, and saves it. */
	private ConfigureWebhookActivity configure(boolean post) {
		ConfigureWebhookActivity screen = openScreen();
		((EditText) screen.findViewById(R.id.editTextWebhookURL)).setText(URL);
		((SwitchCompat) screen.findViewById(R.id.switchWebhookGetPost)).setChecked(post);
		((CheckBox) screen.findViewById(R.id.checkBoxTransferUnitCode)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkBoxTransferKeyword)).setChecked(true);
		shadowOf(screen).clickMenuItem(R.id.action_save_group_rule);
		assertEquals(app.getString(R.string.webhook_saved), ShadowToast.getTextOfLatestToast());
		// The toast appears at once, but the row is written later. Waiting for the expected mode,
		// not just any row, keeps the second configure(true) from passing on the GET row stored
		// before it.
		waitFor("webhook stored", () -> (post ? "POST" : "GET").equals(stored("httpMode")));
		return screen;
	}

	/** A column stored for webhook 1, read off the main thread as Room demands. */
	private String stored(String column) {
		// The query runs on the common pool, and join waits for it. A missing row yields null, so
		// a waitFor condition simply polls again.
		return CompletableFuture.supplyAsync(() -> {
			try (Cursor c = RoomDataBaseProviderKotlin.INSTANCE.getWebhookDataDatabase(app).getOpenHelper().getReadableDatabase()
					.query("SELECT " + column + " FROM webhook_data WHERE webhook_number = ?", new Object[]{1})) {
				return c.moveToFirst() ? c.getString(0) : null;
			}
		}).join();
	}

	@Test
	public void webhookConfiguredOnItsScreenIsStoredTestedAndItsResultsListed() {
		ConfigureWebhookActivity screen = configure(false);
		assertEquals("1 - HTTP GET", ((TextView) screen.findViewById(R.id.textViewWebhookHeading)).getText().toString());
		screen.findViewById(R.id.buttonTestWebhook).performClick();
		TextView result = screen.findViewById(R.id.textViewWebhookTestResult);
		// The test call finishes off the main thread, so the result text stays empty until waitFor
		// has idled the looper after it arrives.
		waitFor("test result", () -> result.getText().length() > 0);
		assertEquals(app.getString(R.string.webhook_test_result, app.getString(R.string.successful), 200), result.getText().toString());
		BackendStandIn.Received call = standIn.find("GET", "/hook/unit1").get(0);
		assertEquals(BackendStandIn.WEBHOOK_HOST, call.host);
		// Both ticked fields go into the query under their default names "unit" and "keyword", and
		// the unit code also replaces the placeholder in the path.
		assertEquals("unit=unit1&keyword=B3", call.query);

		// the helper the alarm calls: POST with JSON, the execution stored and listed on the screen
		configure(true);
		WebhookHelper.callGenericWebhook(app, 1, "Engine 1", "B3 Fire");
		waitFor("webhook call", () -> !standIn.find("POST", "/hook/Engine 1").isEmpty());
		JsonObject body = JsonParser.parseString(standIn.find("POST", "/hook/Engine 1").get(0).body).getAsJsonObject();
		assertEquals("Engine 1", body.get("unit").getAsString());
		assertEquals("B3 Fire", body.get("keyword").getAsString());
		// Each poll opens a new screen and keeps its TextView in this one-element array, which the
		// lambda may assign.
		TextView[] lastExecution = new TextView[1];
		waitFor("execution listed", () -> {
			lastExecution[0] = openScreen().findViewById(R.id.textViewLastExecution1);
			return lastExecution[0].getText().length() > 0;
		});
		// The listing's last lines are the result line, a period, a line break, then the "executed
		// for" line naming the unit.
		assertTrue(lastExecution[0].getText().toString(), lastExecution[0].getText().toString()
				.endsWith(app.getString(R.string.webhook_test_result, app.getString(R.string.successful), 200) + ".\n"
						+ app.getString(R.string.webhook_executed_for, "Engine 1")));
		assertEquals(URL, ((EditText) openScreen().findViewById(R.id.editTextWebhookURL)).getText().toString());

		// a unit code that can't stand in the URL's host: the failed call is listed too
		ConfigureWebhookActivity hostScreen = openScreen();
		((EditText) hostScreen.findViewById(R.id.editTextWebhookURL)).setText("https://{unit}.example/hook");
		shadowOf(hostScreen).clickMenuItem(R.id.action_save_group_rule);
		waitFor("url stored", () -> "https://{unit}.example/hook".equals(stored("webhookUrl")));
		WebhookHelper.callGenericWebhook(app, 1, "Engine 1", "B3 Fire");
		// A call that never reaches a server is listed as not successful with status -1.
		String failed = app.getString(R.string.webhook_test_result, app.getString(R.string.not_successful), -1) + ".\n";
		waitFor("failure listed", () -> ((TextView) openScreen().findViewById(R.id.textViewLastExecution1)).getText().toString().contains(failed));
	}

	@Test
	public void alarmDoesNotCallWebhooksWhileTheExtensionIsUnpaid() throws Exception {
		configure(false);
		// the group of the alarm uses webhook 1 and a maker event; the maker key was set earlier
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_maker_webhooks_secret", "maker-key").commit();
		// The group's pattern "Station 1" equals the alarm's group, so this row applies to the
		// posted alarm and asks for maker event "alarm" and generic webhook 1.
		ContentValues group = new ContentValues();
		group.put(FilterProvider.KEY_SEARCH_PATTERN, "Station 1");
		group.put(FilterProvider.KEY_SEARCH_TYPE, 0);
		group.put(FilterProvider.KEY_RINGTONE_URI, "content://settings/system/notification_sound");
		group.put(FilterProvider.KEY_RINGTONE_STRING, "Default");
		group.put(FilterProvider.KEY_STATE, FilterProvider.STATE_USER_CREATED_V2);
		group.put(FilterProvider.KEY_USE_MAKER_WEBHOOKS, 1);
		group.put(FilterProvider.KEY_WEBHOOK_EVENT, "alarm");
		group.put(FilterProvider.KEY_USE_GENERIC_WEBHOOKS, 1);
		group.put(FilterProvider.KEY_GENERIC_WEBHOOK_NUMBER, 1);
		app.getContentResolver().insert(FilterProvider.CONTENT_URI, group);

		AlarmTestSupport.post(AlarmTestSupport.alarm("Station 1", "Fire in the barn", true, 93));
		AlarmTestSupport.deliverPushes(standIn);
		waitFor("popup", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertPopupActivity.class.getName(), popup.getComponent().getClassName());
		Robolectric.buildActivity(AlertPopupActivity.class, popup).setup();
		waitFor("received feedback", () -> !standIn.feedback("93").isEmpty());
		// The extra half second gives any webhook request time to arrive before the assertions
		// check that none came.
		Thread.sleep(500);
		// A null method matches requests of any method under the path.
		assertTrue(standIn.find(null, "/hook/").isEmpty());
		assertTrue(standIn.find(null, "/trigger/").isEmpty());
	}
}
