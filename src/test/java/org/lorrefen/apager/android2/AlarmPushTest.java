/*
 * Runs under Robolectric with the host job scheduler shadowed. Before each test the backend is
 * started and reset, and a device is registered through AlarmTestSupport. Alarms are posted to the
 * backend and their pushes delivered to the app; the test then waits with waitFor and runs the
 * scheduled jobs or work. The test then checks popups, notifications, stored alarms and the
 * backend's feedback. receive and popupAlarm wrap the waits that the asynchronous fetch needs.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.services.ManualRetryTriggerReceiver;
import org.lorrefen.apager.android2.services.helper.EncryptionHelper;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.android2.ui.AlertPopupActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An alarm push from the host is fetched, decrypted, stored, deleted on the backend, answered and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTestSupport.HostJobScheduler.class)
public class AlarmPushTest {

	private BackendStandIn standIn;
	private Application app;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
		app = AlarmTestSupport.registeredDevice(standIn);
	}

	/**
	 * Waits until some activity start is recorded, then takes it and requires it to be the popup.
	 * The alarm is read by the id at the head of ApagerApp's alarm queue; peek leaves that id in
	 * the queue.
	 */
	private AlarmData popupAlarm() {
		AlarmTestSupport.waitFor("popup", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertPopupActivity.class.getName(), popup.getComponent().getClassName());
		return AlarmProvider.getInstance(app).getAlarmByInternalDbId(ApagerApp.getAlarmQueue().peek(), false);
	}

	/** Posts the alarm, hands its push to the app and waits until the fetch has stored it. */
	private AlarmData receive(AlarmData alarm) throws Exception {
		AlarmProvider alarms = AlarmProvider.getInstance(app);
		// The last received id from before the post is the baseline; the fetch counts as done only
		// once that id has changed, and the scheduled jobs run before the stored alarm is read.
		long before = alarms.getLastReceivedAlarm();
		AlarmTestSupport.post(alarm);
		AlarmTestSupport.deliverPushes(standIn);
		AlarmTestSupport.waitFor("fetch", () -> alarms.getLastReceivedAlarm() != before);
		AlarmTestSupport.runJobs();
		return alarms.getAlarmByInternalDbId(alarms.getLastReceivedAlarm(), false);
	}

	/** Encrypts the alarm's data map with the password, as the organisation's server sends it: only the ciphertext. */
	private static void encrypt(AlarmData alarm, String password) throws Exception {
		// The data map is turned into JSON, encrypted into msg, then cleared with enc set, so the
		// push carries the ciphertext only.
		alarm.setMsg(EncryptionHelper.encrypt(new Gson().toJson(alarm.getData()), password));
		alarm.getData().clear();
		alarm.setEnc(true);
	}

	@Test
	public void fe2AlarmEncryptedForTheDeviceKeyArrivesAndOpensPopup() throws Exception {
		// the alarm list sends the device's public key when it resumes
		Robolectric.buildActivity(AlertListActivity.class).setup();
		// The alarm is posted only after the backend holds this device's public key.
		AlarmTestSupport.waitFor("public key", () -> standIn.publicKey(AlarmTestSupport.EMAIL) != null);

		AlarmTestSupport.post(AlarmTestSupport.alarm("Station 1", "Fire in the barn", true, 77));
		AlarmTestSupport.deliverPushes(standIn);
		assertEquals("Fire in the barn", popupAlarm().getMsg());
		AlarmTestSupport.runJobs();
		// After the jobs ran, the backend holds no waiting alarm for the device, and the first
		// feedback for alarm 77 must be RECEIVED.
		assertEquals(0, standIn.waitingAlarms(AlarmTestSupport.EMAIL));
		AlarmTestSupport.waitFor("received", () -> !standIn.feedback("77").isEmpty());
		assertEquals("RECEIVED", standIn.feedback("77").get(0).get("state").getAsString());
	}

	@Test
	public void symmetricInfoAlarmIsDecryptedWithStoredPasswordAndOnlyNotifies() throws Exception {
		// commit writes synchronously, so the password under "pw" is stored before the push
		// arrives.
		app.getSharedPreferences("additional", Context.MODE_PRIVATE).edit().putString("pw", "organisation-pw").commit();
		AlarmData alarm = AlarmTestSupport.alarm("Station 1", "Exercise on Monday", true, 78);
		encrypt(alarm, "organisation-pw");
		alarm.setIsInfoAlarm(true);

		AlarmData stored = receive(alarm);
		assertEquals("Exercise on Monday", stored.getMsg());
		AlarmTestSupport.waitFor("received feedback", () -> !standIn.feedback("78").isEmpty());
		// The notification is found by its big text; no started activity means the info alarm only
		// notified and opened no popup.
		AlarmTestSupport.waitFor("notification", () -> shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
				.anyMatch(n -> "Exercise on Monday".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)))));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unlicensedDeviceHoldsBackNonFe2AlarmButShowsErrorAlarm() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The false flag builds a non-FE2 alarm. It is still stored, but the missing licence flag
		// is set and no popup starts.
		AlarmData stored = receive(AlarmTestSupport.alarm("Station 1", "Fire in the barn", false, 0));
		assertEquals("Fire in the barn", stored.getMsg());
		AlarmTestSupport.waitFor("licence flag", () -> prefs.getBoolean("pref_alarms_blocked_due_to_missing_license", false));
		assertNull(shadowOf(app).getNextStartedActivity());

		// encrypted with a password this device does not hold: an error alarm, which is shown
		AlarmData wrong = AlarmTestSupport.alarm("Station 1", "Fire in the barn", false, 0);
		// Decryption with the stored password fails here, so the popup shows the
		// bad-or-no-password hint instead of the message.
		encrypt(wrong, "another-pw");
		AlarmTestSupport.post(wrong);
		AlarmTestSupport.deliverPushes(standIn);
		assertEquals(app.getString(R.string.alarm_bad_or_no_password_user_hint), popupAlarm().getMsg());
	}

	@Test
	public void notificationPushesShowAvailabilityAndDeleteAlarms() throws Exception {
		Map<String, String> push = new HashMap<>();
		push.put("notificationAlarm", "1");
		push.put("notificationType", "AVAILABILITY");
		push.put("notificationTitle", "Availability changed");
		push.put("notificationBody", "You are now available");
		push.put("notificationAvailabilityState", "AVAILABLE");
		// The first push is detected at 2000 and the second at 1000, so only one notification with
		// this title may remain.
		push.put("notificationDetectionTimeNanos", "2000");
		AlarmTestSupport.deliver(app, push);
		// a push detected before the one already shown is dropped
		push.put("notificationDetectionTimeNanos", "1000");
		AlarmTestSupport.deliver(app, push);
		assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
				.filter(n -> "Availability changed".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).count());

		AlarmData first = AlarmTestSupport.alarm("Station 1", "Fire in the barn", true, 79);
		// The uuid is what the DELETE_ALARM push names in notificationId.
		first.setUuid("uuid-1");
		long firstId = receive(first).getId();
		push.clear();
		push.put("notificationAlarm", "1");
		push.put("notificationType", "DELETE_ALARM");
		push.put("notificationId", "uuid-1");
		AlarmTestSupport.deliver(app, push);
		assertNull(AlarmProvider.getInstance(app).getAlarmByInternalDbId(firstId, false));

		long secondId = receive(AlarmTestSupport.alarm("Station 2", "Flooded cellar", true, 80)).getId();
		// The map still holds notificationAlarm and notificationId from the previous push. The
		// alarm is gone only after ExpeditedCleanupWorker has run.
		push.put("notificationType", "DELETE_ALL_ALARM");
		push.put("notificationFe2UserId", "fe2-user");
		push.put("notificationFe2UserName", "Control room");
		push.put("notificationDeletionReason", "left the unit");
		AlarmTestSupport.deliver(app, push);
		AlarmTestSupport.runWork(app, "org.lorrefen.apager.android2.services.workmanager.worker.ExpeditedCleanupWorker");
		assertNull(AlarmProvider.getInstance(app).getAlarmByInternalDbId(secondId, false));
	}

	@Test
	public void manualRetryFetchesWaitingAlarm() throws Exception {
		// Only posted, with no push delivered, so only the manual retry can fetch it.
		AlarmTestSupport.post(AlarmTestSupport.alarm("Station 1", "Fire in the barn", true, 81));
		// Index 0 records that the callback ran and index 1 its success flag; an array lets the
		// lambda write to them.
		boolean[] done = new boolean[2];
		ManualRetryTriggerReceiver.doManualRetry(app, (success, message) -> {
			done[0] = true;
			done[1] = success;
		});
		AlarmTestSupport.waitFor("manual retry", () -> done[0]);
		assertTrue(done[1]);
		assertEquals("Fire in the barn", popupAlarm().getMsg());
	}
}
