/*
 * Feeds SMS alarms to the app by broadcasting the processSMS action, limited to the app's package,
 * with a sender and a body of the "apgr" keyword followed by JSON. setUp registers the device and
 * allows one sender number. sms waits until the provider's last received alarm id changes and then
 * loads that alarm, so each call must store a new alarm or its wait fails.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.ui.AlertPopupActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.RobolectricTestRunner;

/** An SMS alarm handed on by the SMS relay is stored and, from an allowed sender, opens the popup. */
@RunWith(RobolectricTestRunner.class)
public class SmsAlarmTest {

	private Application app;

	@Before
	public void setUp() {
		BackendStandIn standIn = BackendStandIn.start();
		standIn.reset();
		app = AlarmTestSupport.registeredDevice(standIn);
		// Only this one number is allowed to open the popup.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putStringSet("pref_key_allowed_sms_senders", Collections.singleton("00491711234567")).commit();
	}

	private AlarmData sms(String sender, String text) {
		long before = AlarmProvider.getInstance(app).getLastReceivedAlarm();
		// The id comes from the text length, so "Fire in the barn" gives "sms-16" and "Flooded
		// cellar" "sms-14", keeping the two alarms distinct; the group is URL-encoded and read
		// back as "Station 1".
		app.sendBroadcast(new Intent("org.lorrefen.apager.android2.processSMS").setPackage(app.getPackageName())
				.putExtra("sender", sender)
				.putExtra("body", "apgr{\"id\":\"sms-" + text.length() + "\",\"g\":\"Station%201\",\"m\":\"" + text + "\",\"t\":"
						+ System.currentTimeMillis() + ",\"l\":\"Main street 1\"}"));
		AlarmTestSupport.waitFor("stored", () -> AlarmProvider.getInstance(app).getLastReceivedAlarm() != before);
		return AlarmProvider.getInstance(app).getAlarmByInternalDbId(AlarmProvider.getInstance(app).getLastReceivedAlarm(), false);
	}

	@Test
	public void smsFromAllowedSenderOpensPopupAndOtherSenderIsOnlyStored() {
		// Sent as 01711234567, yet matched to the allowed 00491711234567, so the app treats these
		// as the same number.
		AlarmData alarm = sms("01711234567", "Fire in the barn");
		assertEquals("Station 1", alarm.getGroup());
		assertEquals("Main street 1", alarm.getLocation());
		assertTrue(alarm.isValidSMSSender());
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertPopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(alarm.getId(), ApagerApp.getAlarmQueue().peek());

		// Popup state and queue are cleared so the second alarm's effect is seen on its own.
		AlertPopupActivity.unsetDialogShowing("popup closed");
		ApagerApp.clearAlarmQueue();
		AlarmData other = sms("+49300000000", "Flooded cellar");
		assertFalse(other.isValidSMSSender());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(ApagerApp.getAlarmQueue().isEmpty());

		// a broken payload after the keyword is dropped without bringing the receiver down
		long last = AlarmProvider.getInstance(app).getLastReceivedAlarm();
		// The payload stops right after the first key.
		app.sendBroadcast(new Intent("org.lorrefen.apager.android2.processSMS").setPackage(app.getPackageName())
				.putExtra("sender", "01711234567").putExtra("body", "apgr{\"id\":"));
		shadowOf(Looper.getMainLooper()).idle();
		// Idling runs the receiver; an unchanged last alarm id shows nothing was stored.
		assertEquals(last, AlarmProvider.getInstance(app).getLastReceivedAlarm());
	}
}
