/*
 * Checks that an alarm for a group switched off in the filter table is blocked. It goes to the
 * blocked-messages store instead of the alarm list and starts no screen. It then appears on the
 * blocked list, reached from the alert list's menu, with its group, message, reason and formatted
 * expiry. An older blocked entry whose expiry has passed is inserted first, so the list must show
 * only the new one. Finally the delete menu item empties the list.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.provider.BlockedMessagesProvider;
import org.lorrefen.apager.android2.provider.FilterProvider;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.android2.ui.BlockedAlertListActivity;
import org.lorrefen.apager.android2.util.DateTimeFormatter;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An alarm of a disabled group is blocked, listed with its reason and expiry, and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTestSupport.HostJobScheduler.class)
public class BlockedAlarmsTest {

	private BackendStandIn standIn;
	private Application app;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
		app = AlarmTestSupport.registeredDevice(standIn);
	}

	/**
	 * Reads a row's text view and treats a hidden or gone view as the empty string, so the
	 * assertions compare only what the user can see.
	 */
	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void alarmOfDisabledGroupIsListedWithReasonAndExpiryAndDeleted() throws Exception {
		// the group switched off in the group list
		ContentValues group = new ContentValues();
		group.put("pattern", "Station 9");
		group.put("type", 0);
		group.put("on_off", 0);
		group.put("ringtone_uri", "android.resource://org.lorrefen.apager.android2/raw/alarm");
		group.put("ringtone_string", "Alarm");
		app.getContentResolver().insert(FilterProvider.CONTENT_URI, group);
		// blocked earlier, expired since
		AlarmData old = AlarmTestSupport.alarm("Station 9", "Old exercise", true, 0);
		// One second in the past: getAllAlarms still counts this entry (two in total), but the
		// list must not show it, which is why only one row is expected below.
		old.setExpiryDate(System.currentTimeMillis() - 1000);
		BlockedMessagesProvider.insertEntry(old, BlockedMessagesProvider.BLOCK_REASON_GROUP_SETTING);

		// One day ahead (86400000 ms), so the new block is still valid when the list is opened.
		long expiry = System.currentTimeMillis() + 86400000L;
		AlarmData alarm = AlarmTestSupport.alarm("Station 9", "Fire in the barn", true, 95);
		alarm.setExpiryDate(expiry);
		AlarmTestSupport.post(alarm);
		AlarmTestSupport.deliverPushes(standIn);
		// Delivery runs asynchronously, so the blocked store is polled until it holds both the
		// expired entry and the new one.
		AlarmTestSupport.waitFor("blocked", () -> {
			try (Cursor all = BlockedMessagesProvider.getAllAlarms()) {
				return all.getCount() == 2;
			}
		});
		// A result of -1 means no alarm was recorded as received, so the blocked alarm never
		// reached the normal alarm list, and no alarm screen was started either.
		assertEquals(-1, AlarmProvider.getInstance(app).getLastReceivedAlarm());
		assertNull(shadowOf(app).getNextStartedActivity());

		AlertListActivity list = Robolectric.buildActivity(AlertListActivity.class).setup().get();
		// The blocked list is opened through the alert list's menu; the intent it starts is then
		// built into the activity by hand.
		shadowOf(list).clickMenuItem(R.id.blocked_alarms);
		Intent next = shadowOf(list).getNextStartedActivity();
		BlockedAlertListActivity blocked = Robolectric.buildActivity(BlockedAlertListActivity.class, next).setup().get();
		ListView rows = blocked.findViewById(R.id.listViewBlockedAlerts);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Station 9", text(row, R.id.textViewBlockedAlarmGroup));
		assertEquals("Fire in the barn", text(row, R.id.textViewBlockedAlarmMessage));
		assertEquals(app.getString(R.string.blocked_reason_group_setting), text(row, R.id.textViewBlockedAlarmReason));
		assertEquals(app.getString(R.string.blocked_alarm_expiry, DateTimeFormatter.INSTANCE.formatTimestamp(expiry)),
				text(row, R.id.textViewBlockedAlarmExpiry));

		// Deleting the history empties the adapter at once and makes the empty view visible.
		shadowOf(blocked).clickMenuItem(R.id.delete_history);
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(View.VISIBLE, blocked.findViewById(R.id.empty).getVisibility());
	}
}
