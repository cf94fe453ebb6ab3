/*
 * Walks through the group filter, profile and ringtone screens the way a user does. It checks what
 * each save writes to the FilterProvider and ProfileProvider tables and to the default
 * preferences. Screens are chained by taking the intent one activity started and building its
 * target with the next helpers, which also check the target's class. Each test begins with
 * AlarmTestSupport.newProcess. The media player is set to report any source as 1000 ms long with
 * no preparation delay.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.GroupProfile;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.provider.FilterProvider;
import org.lorrefen.apager.android2.provider.ProfileProvider;
import org.lorrefen.apager.android2.ui.AlertDetailActivity;
import org.lorrefen.apager.android2.ui.ChooseRingtoneActivity;
import org.lorrefen.apager.android2.ui.GroupsEdit;
import org.lorrefen.apager.android2.ui.GroupsList;
import org.lorrefen.apager.android2.ui.ProfileEditActivity;
import org.lorrefen.apager.android2.ui.ProfileListActivity;
import org.lorrefen.apager.android2.ui.SettingsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Group filters, profiles and ringtones, as the user sets them up from the group list. */
@RunWith(RobolectricTestRunner.class)
public class GroupsAndProfilesTest {

	@Before
	public void setUp() {
		AlarmTestSupport.newProcess();
		// the device plays every sound it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Builds the activity that from started, after checking that it is of the expected type.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		return next(shadowOf(from).getNextStartedActivity(), type);
	}

	private static <T extends Activity> T next(Intent intent, Class<T> type) {
		// Fails with a class-name mismatch instead of building the wrong screen.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void groupFilterGetsRingtoneAndProfileAndIsSwitchedOff() {
		GroupsList groups = Robolectric.buildActivity(GroupsList.class).setup().get();

		// a profile, made from the group list's menu, then listed and edited
		shadowOf(groups).clickMenuItem(R.id.action_show_profiles);
		ProfileListActivity profiles = next(groups, ProfileListActivity.class);
		shadowOf(profiles).clickMenuItem(R.id.action_add_new_profile);
		ProfileEditActivity edit = next(profiles, ProfileEditActivity.class);
		((EditText) edit.findViewById(R.id.editTextProfileName)).setText("Night");
		((CheckBox) edit.findViewById(R.id.checkBoxSoundOverride)).setChecked(true);
		((Spinner) edit.findViewById(R.id.spinnerSoundOverride)).setSelection(4);
		// Saving finishes the edit screen; the profile list is then built anew so it reads the
		// stored profiles.
		shadowOf(edit).clickMenuItem(R.id.action_save_profile);
		assertTrue(edit.isFinishing());

		profiles = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
		ListView list = profiles.findViewById(R.id.listViewProfiles);
		// populateItems lays out the rows so getChildAt works; row 0 holds a profile that already
		// existed, and the new one is row 1.
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Night", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
		// The row's id is the profile's id, used below to read the stored profile directly.
		long profileId = list.getAdapter().getItemId(1);
		shadowOf(list).performItemClick(1);
		edit = next(profiles, ProfileEditActivity.class);
		assertEquals("Night", ((EditText) edit.findViewById(R.id.editTextProfileName)).getText().toString());
		assertTrue(((CheckBox) edit.findViewById(R.id.checkBoxSoundOverride)).isChecked());
		((Spinner) edit.findViewById(R.id.spinnerSoundOverride)).setSelection(2);
		((CheckBox) edit.findViewById(R.id.checkBoxFlashlight)).setChecked(true);
		// Saved again after the sound spinner moved to index 2 and the flashlight was turned on;
		// the test expects this to store sound mode 1 at volume 50.
		shadowOf(edit).clickMenuItem(R.id.action_save_profile);
		GroupProfile stored = ProfileProvider.getGroupProfileById(profileId);
		assertEquals(1, stored.getSound_mode());
		assertEquals(50, stored.getVolume());
		assertTrue(stored.isCam_light());

		// a group filter with a bundled ringtone and that profile
		shadowOf(groups).clickMenuItem(R.id.action_add_new_group_rule);
		GroupsEdit groupEdit = next(groups, GroupsEdit.class);
		((EditText) groupEdit.findViewById(R.id.search_pattern)).setText("Unit 7");
		// The internal ringtone button opens a dialog of bundled sounds; item 0 is expected to be
		// bell.mp3 from the assets.
		groupEdit.findViewById(R.id.choose_ringtone_int).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(0);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the dialog posted before the profile spinner is set
		// and the group saved.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) groupEdit.findViewById(R.id.spinnerChooseProfile)).setSelection(1);
		shadowOf(groupEdit).clickMenuItem(R.id.action_save_group_rule);
		assertTrue(groupEdit.isFinishing());

		// The new group is the only filter row, so the first row is checked; it is saved switched
		// on.
		try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
				.query(FilterProvider.CONTENT_URI, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Unit 7", row.getString(FilterProvider.SEARCH_PATTERN_COLUMN));
			assertEquals("file:///android_asset/sounds/bell.mp3", row.getString(FilterProvider.RINGTONE_URI_COLUMN));
			assertEquals(profileId, row.getLong(FilterProvider.PROFILE_NUMBER_COLUMN));
			assertEquals(1, row.getInt(FilterProvider.ON_OFF_INTEGER_COLUMN));
		}

		// switched off in the list
		groups = Robolectric.buildActivity(GroupsList.class).setup().get();
		ListView groupList = groups.findViewById(R.id.listView_groups);
		shadowOf(groupList).populateItems();
		// The only row's switch starts on, and its ringtone label shows the friendly name bell.
		Switch onOff = groupList.getChildAt(0).findViewById(R.id.switchGroupOnOff);
		assertEquals("bell", ((TextView) groupList.getChildAt(0).findViewById(R.id.textViewGroupRingtone)).getText().toString());
		assertTrue(onOff.isChecked());
		// Switching the group off updates the stored row at once and shows a warning dialog; a
		// snackbar then offers undo.
		onOff.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, onOff(groups));
		assertEquals(groups.getString(R.string.dialog_group_disabled_warning_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// the snackbar's undo switches it on again
		groups.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		assertEquals(1, onOff(groups));
	}

	/**
	 * Reads on_off of the first filter row; callers rely on there being only one group.
	 */
	private static int onOff(Activity activity) {
		try (Cursor row = activity.getContentResolver().query(FilterProvider.CONTENT_URI, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			return row.getInt(FilterProvider.ON_OFF_INTEGER_COLUMN);
		}
	}

	/** "Configure tone" in the detail view of an alarm of this unit. */
	private static Intent configureToneOfAlarm(Application app, String unit) {
		long alarm = AlarmProvider.getInstance(app).insertEntry(AlarmTestSupport.alarm(unit, "Exercise", false, 0));
		AlertDetailActivity detail = Robolectric.buildActivity(AlertDetailActivity.class,
				new Intent(app, AlertDetailActivity.class).putExtra("alarmId", alarm)).setup().get();
		shadowOf(detail).clickMenuItem(R.id.create_ringtone_assignment);
		return shadowOf(detail).getNextStartedActivity();
	}

	@Test
	public void alarmUnitOpensItsGroupAndChangingAProvisionedRingtoneMarksTheGroupChanged() {
		Application app = RuntimeEnvironment.getApplication();
		// a unit without a group: a new group for exactly that unit
		GroupsEdit edit = next(configureToneOfAlarm(app, "Engine 8"), GroupsEdit.class);
		EditText pattern = edit.findViewById(R.id.search_pattern);
		assertEquals("Engine 8", pattern.getText().toString());
		// The pattern is prefilled with the unit and locked.
		assertFalse(pattern.isEnabled());
		// expert settings (webhooks, night profile) stay hidden while the extension is not purchased
		assertEquals(View.GONE, edit.findViewById(R.id.linearLayoutExpertSettings).getVisibility());

		// a unit with a provisioned group: that group opens, its pattern and mode fixed
		ContentValues provisioned = new ContentValues();
		provisioned.put(FilterProvider.KEY_SEARCH_PATTERN, "Engine 7");
		provisioned.put(FilterProvider.KEY_SEARCH_TYPE, 0);
		provisioned.put(FilterProvider.KEY_RINGTONE_URI, "file:///android_asset/sounds/bell.mp3");
		provisioned.put(FilterProvider.KEY_RINGTONE_STRING, "bell");
		provisioned.put(FilterProvider.KEY_STATE, FilterProvider.STATE_PROVISIONED_UNCHANGED);
		// Inserted as provisioned and unchanged; the save below must move it to
		// STATE_PROVISIONED_CHANGED.
		Uri row = app.getContentResolver().insert(FilterProvider.CONTENT_URI, provisioned);
		Intent open = configureToneOfAlarm(app, "Engine 7");
		// The tone action finds the group matching the unit and passes its row id as the _ID
		// extra.
		assertEquals(ContentUris.parseId(row), open.getLongExtra(BaseColumns._ID, -1));
		edit = next(open, GroupsEdit.class);
		assertEquals("Engine 7", ((EditText) edit.findViewById(R.id.search_pattern)).getText().toString());
		assertFalse(edit.findViewById(R.id.search_pattern).isEnabled());
		assertFalse(edit.findViewById(R.id.switchGroupFilter).isEnabled());
		((CheckBox) edit.findViewById(R.id.checkBoxSilent)).setChecked(true);
		// Checking silent replaces the ringtone with lautlos.mp3, and editing a provisioned group
		// marks it as changed in the state column.
		shadowOf(edit).clickMenuItem(R.id.action_save_group_rule);
		try (Cursor stored = app.getContentResolver().query(row, null, null, null, null)) {
			assertTrue(stored.moveToFirst());
			assertEquals("file:///android_asset/sounds/lautlos.mp3", stored.getString(FilterProvider.RINGTONE_URI_COLUMN));
			assertEquals(FilterProvider.STATE_PROVISIONED_CHANGED, stored.getInt(FilterProvider.PROFILE_STATE_COLUMN));
		}
	}

	@Test
	public void defaultRingtoneFromTheSystemPickerIsStoredOnceReadingIsAllowed() {
		Application app = RuntimeEnvironment.getApplication();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference ringtone = settings.findPreference(SettingsActivity.PREF_KEY_CHOOSE_RINGTONE);
		// The preference's click listener is called directly; it starts ChooseRingtoneActivity.
		ringtone.getOnPreferenceClickListener().onPreferenceClick(ringtone);
		ChooseRingtoneActivity choose = next(shadowOf(settings).getNextStartedActivity(), ChooseRingtoneActivity.class);
		choose.findViewById(R.id.choose_ringtone_ext).performClick();
		// The external button wraps the system ringtone picker in EXTRA_INTENT, so the action is
		// read from the inner intent.
		ShadowActivity.IntentForResult picker = shadowOf(choose).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// a sound on external storage needs the read permission first
		Uri picked = Uri.parse("content://media/external/audio/media/12");
		Intent result = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked);
		// A picked sound on external storage is not stored yet; first the screen requests
		// READ_MEDIA_AUDIO.
		shadowOf(choose).receiveResult(picker.intent, Activity.RESULT_OK, result);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("", prefs.getString(SettingsActivity.PREF_KEY_RINGTONE, ""));
		ShadowActivity.PermissionsRequest request = shadowOf(choose).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		// The grant is fed back by hand, and only then is the picked URI saved as the ringtone.
		choose.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(picked.toString(), prefs.getString(SettingsActivity.PREF_KEY_RINGTONE, ""));

		// A new settings screen ends the chooser's summary with the stored friendly name in single
		// quotes.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		String name = prefs.getString(SettingsActivity.PREF_KEY_RINGTONE_FRIENDLY_NAME, "");
		assertTrue(settings.findPreference(SettingsActivity.PREF_KEY_CHOOSE_RINGTONE).getSummary().toString().endsWith("'" + name + "'"));
	}
}
