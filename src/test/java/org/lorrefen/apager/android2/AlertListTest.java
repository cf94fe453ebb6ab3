/*
 * Tests the alarm list screen with alarms received the way the detail tests receive them; here
 * receive also runs the JobIntentService work that HostJobScheduler kept. The first test walks the
 * tabs and unread badges, the search dialog, favourite and delete from the contextual action mode,
 * mark all read, pull to refresh, delete all and the status tab that appears after a status alarm.
 * The other tests cover the first start wizard and the licence banner, the drawer's targets and
 * the order in which the warning panel picks a warning. Helpers read rows and badges from the
 * adapters and tab views, and pause and resume the activity to make it re-evaluate what it shows.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.billing.BillingActivity;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.ui.AlertDetailActivity;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.android2.ui.AvailabilityManageviewActivity;
import org.lorrefen.apager.android2.ui.FeedbackCustomTextActivity;
import org.lorrefen.apager.android2.ui.GroupsList;
import org.lorrefen.apager.android2.ui.HelpActivity;
import org.lorrefen.apager.android2.ui.PrivacyPolicyActivity;
import org.lorrefen.apager.android2.ui.SettingsActivity;
import org.lorrefen.apager.android2.ui.fragments.AlertImportanceReducedFragment;
import org.lorrefen.apager.android2.ui.fragments.AlertListFragment;
import org.lorrefen.apager.android2.ui.fragments.NotificationPermissionNeededWarningFragment;
import org.lorrefen.apager.android2.ui.fragments.PaymentReminderEscalationFragment;
import org.lorrefen.apager.android2.ui.fragments.SystemAlertWindowPermissionNeededWarningFragment;
import org.lorrefen.apager.android2.ui.wizard.IntroActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The alarm list with its tabs, search, favourite, delete, mark all read, pull to refresh, banner and drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTestSupport.HostJobScheduler.class)
public class AlertListTest {

	private BackendStandIn standIn;
	private Context app;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
		// registeredDevice resets the app's statics and registers EMAIL, so every test starts with
		// one registered device and no alarms.
		app = AlarmTestSupport.registeredDevice(standIn);
	}

	/** Posts the alarm, hands its push to the app and waits until the fetch has stored it. */
	private void receive(String group, String text, boolean info, long feedbackId) throws Exception {
		AlarmProvider alarms = AlarmProvider.getInstance(app);
		long before = alarms.getLastReceivedAlarm();
		AlarmData alarm = AlarmTestSupport.alarm(group, text, true, feedbackId);
		// An info alarm is listed in the second tab and not in the first.
		alarm.setIsInfoAlarm(info);
		AlarmTestSupport.post(alarm);
		AlarmTestSupport.deliverPushes(standIn);
		AlarmTestSupport.waitFor("fetch", () -> alarms.getLastReceivedAlarm() != before);
		// Runs the work the app handed to a JobIntentService while it took in this push, so that
		// work is done before the next alarm is posted.
		AlarmTestSupport.runJobs();
	}

	private static String unread(TabLayout tabs, int i) {
		TextView badge = tabs.getTabAt(i).getCustomView().findViewById(R.id.textViewTabUnreadCount);
		// An empty string stands for no badge shown, which is what mark all read leads to.
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	private static String row(ListView list, int i) {
		// A null convertView makes the adapter inflate a fresh row, so each call reads row i
		// independently of the list's layout.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.textViewAlarmListMessage)).getText().toString();
	}

	/** The list of the tab on screen (the fragment whose menu is visible). */
	private static AlertListFragment shownTab(AlertListActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// The ViewPager gives a visible menu to the current page's fragment only, which picks
			// the tab on screen.
			if (f instanceof AlertListFragment && f.isMenuVisible()) {
				return (AlertListFragment) f;
			}
		}
		throw new AssertionError("no alert list tab shown");
	}

	private static void contextual(ListView list, int position, int itemId) {
		// Checking an item in multi-choice mode starts the contextual action mode.
		list.setItemChecked(position, true);
		// No menu is drawn, so the mode and its callback are read from the ListView's private
		// fields and the item click is sent to the callback directly.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		callback.onActionItemClicked(mode, new RoboMenuItem(itemId));
	}

	/** Fills in the search dialog: text, group (0 is, 1 contains), date (0 before, 1 after the day before today). */
	private static void search(AlertListActivity activity, String text, String group, int groupMode, boolean byDate, int dateMode) {
		// The search menu item opens the dialog, and the latest alert dialog is that one.
		shadowOf(activity).clickMenuItem(R.id.action_search_alarm_list);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.checkBoxText)).setChecked(text != null);
		((EditText) dialog.findViewById(R.id.editTextAlarmText)).setText(text);
		((CheckBox) dialog.findViewById(R.id.checkBoxGroup)).setChecked(group != null);
		((Spinner) dialog.findViewById(R.id.spinnerGroup)).setSelection(groupMode);
		((EditText) dialog.findViewById(R.id.editTextGroup)).setText(group);
		((CheckBox) dialog.findViewById(R.id.checkBoxDate)).setChecked(byDate);
		((Spinner) dialog.findViewById(R.id.spinnerDate)).setSelection(dateMode);
		Calendar yesterday = Calendar.getInstance();
		// The date picker is set to yesterday, so every alarm received today falls after it and
		// none before it.
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		((DatePicker) dialog.findViewById(R.id.datePickerSearch)).updateDate(yesterday.get(Calendar.YEAR),
				yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		dialog.findViewById(R.id.buttonSearch).performClick();
	}

	@Test
	public void listTabsSearchFavouriteDeleteMarkReadAndPullToRefresh() throws Exception {
		// Two ordinary alarms go to the first tab and one info alarm to the second.
		receive("Station 1", "Fire in the barn", false, 71);
		receive("Station 2", "Flooded cellar", false, 72);
		receive("Info", "Exercise on Monday", true, 73);

		ActivityController<AlertListActivity> controller = Robolectric.buildActivity(AlertListActivity.class).setup();
		AlertListActivity activity = controller.get();
		ShadowLooper.idleMainLooper();
		TabLayout tabs = activity.findViewById(R.id.tabLayoutAlertList);
		// Two tabs: the alarm list and the info list.
		assertEquals(2, tabs.getTabCount());
		assertEquals("2", unread(tabs, 0));
		assertEquals("1", unread(tabs, 1));
		AlertListFragment tab = shownTab(activity);
		ListView list = tab.getView().findViewById(R.id.listView_alarms);
		assertEquals(2, list.getAdapter().getCount());
		// Newest first: "Flooded cellar" was received after "Fire in the barn".
		assertEquals("Flooded cellar", row(list, 0));
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlertDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(list.getAdapter().getItemId(0), detail.getLongExtra("alarmId", -1));

		// search by text, group (is / contains) and date (before / after yesterday; unchecked: none);
		// each row: {text, group, group contains, by date, after}; the search button again leaves search mode
		int[][] searches = {{1, 0, 0, 0, 0}, {0, 1, 0, 0, 0}, {0, 1, 1, 0, 0}, {0, 0, 0, 1, 0}, {0, 0, 0, 1, 1}, {0, 0, 0, 0, 1}};
		// Traced: "barn" matches 1; group is "Station" matches 0; group contains "Station" matches
		// 2; before yesterday 0; after yesterday 2; with the date box unchecked the after mode is
		// ignored, so 2.
		int[] found = {1, 0, 2, 0, 2, 2};
		for (int i = 0; i < searches.length; i++) {
			int[] q = searches[i];
			search(activity, q[0] == 1 ? "barn" : null, q[1] == 1 ? "Station" : null, q[2], q[3] == 1, q[4]);
			assertEquals("search " + i, found[i], list.getAdapter().getCount());
			// The search item pressed again leaves search mode, so the tab lists both alarms once
			// more.
			shadowOf(activity).clickMenuItem(R.id.action_search_alarm_list);
			assertEquals(2, list.getAdapter().getCount());
		}

		// favourite the newest row, delete the other one
		long favourite = list.getAdapter().getItemId(0);
		// Row 0 is "Flooded cellar", the favourite that the later delete all must keep.
		contextual(list, 0, R.id.mark_favorite);
		assertTrue(AlarmProvider.getInstance(app).getAlarmByInternalDbId(favourite, false).isFavorite());
		// Deleting row 1 removes "Fire in the barn", leaving the favourite alone.
		contextual(list, 1, R.id.delete_items);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Flooded cellar", row(list, 0));

		// mark all read clears this tab's badge only
		shadowOf(activity).clickMenuItem(R.id.mark_history_read_contextual);
		// Mark all read applies to the tab on screen, so the info tab keeps its "1".
		AlarmTestSupport.waitFor("badge cleared", () -> unread(tabs, 0).isEmpty());
		assertEquals("1", unread(tabs, 1));

		// pull to refresh fetches the alarm waiting at the backend
		AlarmTestSupport.post(AlarmTestSupport.alarm("Station 3", "Tree on the road", true, 77));
		tab.onRefresh();
		// The refreshed alarm joins the favourite, and as the newest it takes row 0.
		AlarmTestSupport.waitFor("new alarm listed", () -> list.getAdapter().getCount() == 2);
		assertEquals("Tree on the road", row(list, 0));
		AlarmTestSupport.waitFor("badge of the new alarm", () -> unread(tabs, 0).equals("1"));

		// delete all of the tab keeps the favourite
		RoboMenu menu = new RoboMenu(activity);
		// The options menu is built into a RoboMenu so its delete item can be found and selected.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem delete = menu.findItem(R.id.delete_history_contextual);
		assertEquals(app.getString(R.string.delete_contextual_alerts), delete.getTitle().toString());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, delete);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// "Tree on the road" is deleted while the favourite "Flooded cellar" stays.
		AlarmTestSupport.waitFor("tab emptied but favourite", () -> list.getAdapter().getCount() == 1);
		assertEquals("Flooded cellar", row(list, 0));

		// a status alarm opens the status tab when the list comes back to the front
		AlarmData status = AlarmTestSupport.alarm("Station 1", "Vehicle 1 on the way", true, 78);
		// The STATUS type puts the alarm in the status channel rather than in either of the
		// existing tabs.
		status.getData().put("alarmType", "STATUS");
		AlarmTestSupport.post(status);
		AlarmTestSupport.deliverPushes(standIn);
		// The preference flag is the sign that the app took in the status alarm.
		AlarmTestSupport.waitFor("status alarm", () -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_uses_alarm_channel_status", false));
		// Pausing and resuming makes the list rebuild its tabs, which adds the status tab.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(3, tabs.getTabCount());
		assertEquals(app.getString(R.string.alert_status), tabs.getTabAt(2).getText().toString());
		assertEquals("1", unread(tabs, 2));
	}

	@Test
	public void firstStartOpensWizardThenRefusedLicenceShowsBanner() {
		// Without the first start flag the list treats this as the app's first start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_key_is_first_start")
				.putInt("KEY_SERVER_PRODUCT_TYPE", 2).commit();
		AlertListActivity first = Robolectric.buildActivity(AlertListActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(IntroActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		// On first start no licence check (GET /pushDevice) is made before the wizard.
		assertTrue(standIn.find("GET", "/pushDevice").isEmpty());

		// the wizard clears the flag; the next start checks the licence, which the backend refuses
		Robolectric.buildActivity(IntroActivity.class).setup();
		AlertListActivity activity = Robolectric.buildActivity(AlertListActivity.class).setup().get();
		View banner = activity.findViewById(R.id.layoutNoValidLicense);
		AlarmTestSupport.waitFor("licence banner", () -> banner.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.alertListTextViewNoValidLicenseHeading),
				((TextView) activity.findViewById(R.id.textViewNoValidLicense)).getText().toString());
		// The second start makes exactly one licence check.
		assertEquals(1, standIn.find("GET", "/pushDevice").size());
		// The refused licence is stored as false, though the default read here is true.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sensitive_lic_may_proceed", true));
		banner.performClick();
		assertEquals(BillingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void drawerItemsOpenTheirScreens() {
		// LinkedHashMap keeps the insertion order of the drawer items; settings and webhooks both
		// lead to SettingsActivity.
		Map<Integer, Class<?>> targets = new LinkedHashMap<>();
		targets.put(R.id.nav_open_settings, SettingsActivity.class);
		targets.put(R.id.nav_open_webhooks, SettingsActivity.class);
		targets.put(R.id.nav_open_help, HelpActivity.class);
		targets.put(R.id.nav_open_wizard, IntroActivity.class);
		targets.put(R.id.nav_open_unit_assignment, GroupsList.class);
		targets.put(R.id.nav_open_privacy_policy, PrivacyPolicyActivity.class);
		targets.put(R.id.nav_open_calendar_view, AvailabilityManageviewActivity.class);
		targets.put(R.id.nav_open_feedback_templates, FeedbackCustomTextActivity.class);

		AlertListActivity activity = Robolectric.buildActivity(AlertListActivity.class).setup().get();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		NavigationView nav = activity.findViewById(R.id.nav_view);
		for (Map.Entry<Integer, Class<?>> target : targets.entrySet()) {
			// Opening without animation lets the item act at once after one idle.
			drawer.openDrawer(GravityCompat.START, false);
			ShadowLooper.idleMainLooper();
			nav.getMenu().performIdentifierAction(target.getKey(), 0);
			// nothing draws here, so the closing animation is finished at once
			drawer.closeDrawer(GravityCompat.START, false);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(target.getValue().getName(), started.getComponent().getClassName());
			// Each target is built with the intent the drawer sent, to check that it starts with
			// it.
			Robolectric.buildActivity(target.getValue().asSubclass(android.app.Activity.class), started).setup();
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void warningPanelShowsTheMostUrgentWarning() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ActivityController<AlertListActivity> controller = Robolectric.buildActivity(AlertListActivity.class).setup();
		AlertListActivity activity = controller.get();
		// overlay permission missing: its dialogs lead to the system's overlay settings
		assertEquals(SystemAlertWindowPermissionNeededWarningFragment.class, panel(controller));
		activity.findViewById(R.id.fragmentPlaceHolder).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		// With the overlay permission still missing, notifications switched off take the panel
		// over.
		assertEquals(NotificationPermissionNeededWarningFragment.class, panel(controller));
		// a payment reminder of level 1 shows only while it is due in the future; level 2 always
		prefs.edit().putInt("pref_key_payment_reminder_level", 1).putLong("pref_key_payment_reminder_level_due_ts", System.currentTimeMillis() - 60000).commit();
		// Level 1 due a minute ago is not shown, so the notification warning stays.
		assertEquals(NotificationPermissionNeededWarningFragment.class, panel(controller));
		prefs.edit().putLong("pref_key_payment_reminder_level_due_ts", System.currentTimeMillis() + 3600000).commit();
		// Due in an hour, the level 1 reminder outranks the notification warning.
		assertEquals(PaymentReminderEscalationFragment.class, panel(controller));
		prefs.edit().putInt("pref_key_payment_reminder_level", 2).putLong("pref_key_payment_reminder_level_due_ts", 0).commit();
		// Level 2 shows with a due time of zero, so for it the due time does not matter.
		assertEquals(PaymentReminderEscalationFragment.class, panel(controller));

		prefs.edit().putInt("pref_key_payment_reminder_level", 0).commit();
		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
		ShadowSettings.setCanDrawOverlays(true);
		prefs.edit().putString("ealarm_mode_preference", "TO_INFO").putString("last_availability_status_plain", "NOT_AVAILABLE").commit();
		// With every earlier warning cleared, the TO_INFO mode while not available shows the
		// reduced importance warning.
		assertEquals(AlertImportanceReducedFragment.class, panel(controller));
		prefs.edit().putString("last_availability_status_plain", "AVAILABLE").commit();
		// Available again, no warning is left and the panel is hidden.
		assertNull(panel(controller));
	}

	/** The warning shown after the list comes back to the front, or null when the panel is hidden. */
	private static Class<?> panel(ActivityController<AlertListActivity> controller) {
		// Pausing and resuming makes the list choose its warning anew from the current settings.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		AlertListActivity activity = controller.get();
		// A hidden placeholder stands for no warning, reported as null.
		if (activity.findViewById(R.id.fragmentPlaceHolder).getVisibility() != View.VISIBLE) {
			return null;
		}
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceHolder).getClass();
	}
}
