package org.lorrefen.apager.android2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.GroupProfile;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.provider.FilterProvider;
import org.lorrefen.apager.android2.provider.ProfileProvider;
import org.lorrefen.apager.android2.ui.AlertDetailActivity;
import org.lorrefen.apager.android2.ui.AlertPopupActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The popup signals an alarm with its group's profile, sends yes and marks the alarm read on confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTestSupport.HostJobScheduler.class)
public class AlertPopupTest {

	private BackendStandIn standIn;
	private Application app;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
		app = AlarmTestSupport.registeredDevice(standIn);
	}

	/** Group "Station 1" with a profile that overrides mute at 80 % volume with vibration pattern 3, as GroupsEdit and ProfileEditActivity store them. */
	private static ContentValues loudGroup() {
		// The profile row is inserted first because the group stores only the id it returns. That
		// id goes into both profile_nr and profile_nr_night, so the same profile applies whichever
		// of the two the app picks.
		long profile = ProfileProvider.insertEntry(new GroupProfile("Loud", 1, 80, false, 3, false, false, false));
		ContentValues group = new ContentValues();
		group.put("pattern", "Station 1");
		group.put("type", 0);
		group.put("ringtone_uri", "android.resource://org.lorrefen.apager.android2/raw/alarm");
		group.put("ringtone_string", "Alarm");
		group.put("profile_nr", profile);
		group.put("profile_nr_night", profile);
		return group;
	}

	@Test
	public void popupSignalsWithGroupProfileSendsYesAndConfirmMarksRead() throws Exception {
		// the loud group also calls a maker webhook
		ContentValues group = loudGroup();
		// With webhooks switched on, an event name and the secret stored below, the group and the
		// preferences ask for a webhook call, so the final check is not passed merely because a
		// setting was absent.
		group.put("use_webhooks", true);
		group.put("webhook_event", "alarm");
		app.getContentResolver().insert(FilterProvider.CONTENT_URI, group);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_maker_webhooks_secret", "maker-key").commit();
		AudioManager audio = app.getSystemService(AudioManager.class);
		// This is read before any alarm, so the confirm step can be checked for putting the user's
		// own volume back.
		int volumeBefore = audio.getStreamVolume(AudioManager.STREAM_ALARM);

		AlarmTestSupport.post(AlarmTestSupport.alarm("Station 1", "Fire in the barn", true, 90));
		AlarmTestSupport.deliverPushes(standIn);
		// The push is handled asynchronously, so the test polls. peekNextStartedActivity leaves
		// the intent queued for getNextStartedActivity on the next line to take.
		AlarmTestSupport.waitFor("popup", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent start = shadowOf(app).getNextStartedActivity();
		// setup() runs the popup through create, start and resume, so the vibration and volume
		// checked next must already be active once it returns.
		AlertPopupActivity popup = Robolectric.buildActivity(AlertPopupActivity.class, start).setup().get();

		assertEquals("Fire in the barn", ((TextView) popup.findViewById(R.id.alertPopupAlertText)).getText().toString());
		assertEquals("Station 1", ((TextView) popup.findViewById(R.id.alertPopupAlertGroup)).getText().toString());
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertArrayEquals(new long[]{0, 1500, 1000}, shadowOf(vibrator).getPattern());
		// The volume is 80 percent of the stream maximum, rounded. With a maximum of 7 that gives
		// round(5.6) = 6.
		assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.8f), audio.getStreamVolume(AudioManager.STREAM_ALARM));

		popup.findViewById(R.id.buttonFeedbackYes).performClick();
		AlarmTestSupport.waitFor("yes", () -> standIn.feedback("90").stream().anyMatch(f -> f.get("state").getAsString().equals("YES")));
		// Once the yes answer has gone out, the no button is disabled, so a second answer cannot
		// be given.
		AlarmTestSupport.waitFor("buttons disabled", () -> !popup.findViewById(R.id.buttonFeedbackNo).isEnabled());

		((ToggleButton) popup.findViewById(R.id.confirmCheckbox)).setChecked(true);
		// With the toggle checked, this click must send READ, clear the unread count, open the
		// detail screen, finish the popup, stop the vibration and restore the volume, all of which
		// is checked below.
		popup.findViewById(R.id.button_confirm).performClick();
		AlarmTestSupport.waitFor("read", () -> standIn.feedback("90").stream().anyMatch(f -> f.get("state").getAsString().equals("READ")));
		// Type 0 is the same value the group's type column was stored with.
		assertEquals(0, (int) AlarmProvider.getInstance(app).getUnreadCountForAlarmTypes(Collections.singletonList(0)).get(0));
		assertEquals(AlertDetailActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(popup.isFinishing());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(volumeBefore, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		// the smart-home extension is not purchased: no webhook was called
		assertTrue(standIn.received().stream().noneMatch(r -> r.host.equals("maker.ifttt.com")));
	}

	@Test
	public void popupForANewAlarmWhileTheLastStillRingsRestoresTheUsersVolumeAtTheEnd() throws Exception {
		// No webhook settings are used here, because only the profile's volume matters for this
		// test.
		app.getContentResolver().insert(FilterProvider.CONTENT_URI, loudGroup());
		AudioManager audio = app.getSystemService(AudioManager.class);
		// This is saved before the first alarm, because by the time the second popup opens the
		// stream already holds the profile's level.
		int volumeBefore = audio.getStreamVolume(AudioManager.STREAM_ALARM);

		// the first popup goes away without a confirm, so its alarm keeps ringing at the profile's volume
		AlarmTestSupport.post(AlarmTestSupport.alarm("Station 1", "Fire in the barn", true, 91));
		AlarmTestSupport.deliverPushes(standIn);
		AlarmTestSupport.waitFor("first popup", () -> shadowOf(app).peekNextStartedActivity() != null);
		// The popup is torn down without a confirm. The assertion after it shows the profile's
		// volume stays set, so the alarm keeps ringing after the activity is gone.
		Robolectric.buildActivity(AlertPopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().pause().stop().destroy();
		assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.8f), audio.getStreamVolume(AudioManager.STREAM_ALARM));

		AlarmTestSupport.post(AlarmTestSupport.alarm("Station 1", "Flooded cellar", true, 92));
		AlarmTestSupport.deliverPushes(standIn);
		AlarmTestSupport.waitFor("second popup", () -> shadowOf(app).peekNextStartedActivity() != null);
		AlertPopupActivity popup = Robolectric.buildActivity(AlertPopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		((ToggleButton) popup.findViewById(R.id.confirmCheckbox)).setChecked(true);
		popup.findViewById(R.id.button_confirm).performClick();
		// Confirming the second popup must return volumeBefore, the level from before the first
		// alarm, not the 80 percent that was current when this popup started.
		assertEquals(volumeBefore, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}
}
