package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.GroupProfile;
import org.lorrefen.apager.android2.provider.FilterProvider;
import org.lorrefen.apager.android2.provider.ProfileProvider;
import org.lorrefen.apager.android2.ui.GroupsEdit;
import org.lorrefen.apager.android2.ui.GroupsList;
import org.lorrefen.apager.android2.ui.ProfileEditActivity;
import org.lorrefen.apager.android2.ui.ProfileListActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J12: group filters, profiles and ringtones, as the user sets them up from the group list. */
@RunWith(RobolectricTestRunner.class)
public class GroupsAndProfilesTest {

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void groupFilterGetsRingtoneAndProfileAndIsSwitchedOff() {
		// the device plays the bundled sounds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		GroupsList groups = Robolectric.buildActivity(GroupsList.class).setup().get();

		// a profile, made from the group list's menu, then listed and edited
		shadowOf(groups).clickMenuItem(R.id.action_show_profiles);
		ProfileListActivity profiles = next(groups, ProfileListActivity.class);
		shadowOf(profiles).clickMenuItem(R.id.action_add_new_profile);
		ProfileEditActivity edit = next(profiles, ProfileEditActivity.class);
		((EditText) edit.findViewById(R.id.editTextProfileName)).setText("Night");
		((CheckBox) edit.findViewById(R.id.checkBoxSoundOverride)).setChecked(true);
		((Spinner) edit.findViewById(R.id.spinnerSoundOverride)).setSelection(4);
		shadowOf(edit).clickMenuItem(R.id.action_save_profile);
		assertTrue(edit.isFinishing());

		profiles = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
		ListView list = profiles.findViewById(R.id.listViewProfiles);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Night", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
		long profileId = list.getAdapter().getItemId(1);
		shadowOf(list).performItemClick(1);
		edit = next(profiles, ProfileEditActivity.class);
		assertEquals("Night", ((EditText) edit.findViewById(R.id.editTextProfileName)).getText().toString());
		assertTrue(((CheckBox) edit.findViewById(R.id.checkBoxSoundOverride)).isChecked());
		((Spinner) edit.findViewById(R.id.spinnerSoundOverride)).setSelection(2);
		((CheckBox) edit.findViewById(R.id.checkBoxFlashlight)).setChecked(true);
		shadowOf(edit).clickMenuItem(R.id.action_save_profile);
		GroupProfile stored = ProfileProvider.getGroupProfileById(profileId);
		assertEquals(1, stored.getSound_mode());
		assertEquals(50, stored.getVolume());
		assertTrue(stored.isCam_light());

		// a group filter with a bundled ringtone and that profile
		shadowOf(groups).clickMenuItem(R.id.action_add_new_group_rule);
		GroupsEdit groupEdit = next(groups, GroupsEdit.class);
		((EditText) groupEdit.findViewById(R.id.search_pattern)).setText("Unit 7");
		groupEdit.findViewById(R.id.choose_ringtone_int).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(0);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) groupEdit.findViewById(R.id.spinnerChooseProfile)).setSelection(1);
		shadowOf(groupEdit).clickMenuItem(R.id.action_save_group_rule);
		assertTrue(groupEdit.isFinishing());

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
		Switch onOff = groupList.getChildAt(0).findViewById(R.id.switchGroupOnOff);
		assertEquals("bell", ((TextView) groupList.getChildAt(0).findViewById(R.id.textViewGroupRingtone)).getText().toString());
		assertTrue(onOff.isChecked());
		onOff.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
				.query(FilterProvider.CONTENT_URI, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(0, row.getInt(FilterProvider.ON_OFF_INTEGER_COLUMN));
		}
		assertFalse(((Switch) groupList.getChildAt(0).findViewById(R.id.switchGroupOnOff)).isChecked());
	}
}
