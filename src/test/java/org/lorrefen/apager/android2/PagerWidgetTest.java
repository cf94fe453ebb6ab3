/*
 * Places the pager widget on a Robolectric app-widget host and checks that its label and ongoing
 * notifications follow two preference flags, one for off and one for silent. First, an explicit
 * APPWIDGET_UPDATE broadcast shows that a mode set in the preferences is drawn. Then three clicks
 * cycle the mode from On through Off and Silent back to On. Each step checks the label, both
 * flags, and which of the notifications 100 and 100100 exist.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.ui.Widget;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** ui.Widget: placing the pager widget and clicking it cycles the pager mode with its ongoing notifications. */
@RunWith(RobolectricTestRunner.class)
public class PagerWidgetTest {

	/**
	 * Preference keys of the two flags; with neither set, the widget reads On.
	 */
	private static final String OFF = "settings_category_profiles_screen_off_settings_setting";
	private static final String SILENT = "pref_key_global_silent";

	@Test
	public void widgetClicksCycleOffSilentNormal() {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

		// the host places the widget: APPWIDGET_UPDATE draws the current mode
		int id = widgets.createWidget(Widget.class, R.layout.widget);
		// With default preferences, the first draw reads On.
		assertEquals("On", state(widgets, id));

		// the mode set in the settings is drawn on the host's next APPWIDGET_UPDATE
		prefs.edit().putBoolean(SILENT, true).commit();
		// The broadcast is limited to this package and names the widget id; idling the main looper
		// delivers it to the widget's update handling.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		ShadowLooper.idleMainLooper();
		assertEquals("Silent", state(widgets, id));
		// Silent mode keeps notification 100100 posted with FLAG_ONGOING_EVENT set.
		assertTrue((notifications.getNotification(100100).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Clearing SILENT without another update puts the flags back to On, so the click cycle
		// starts from On and expects Off first.
		prefs.edit().putBoolean(SILENT, false).commit();

		String[] expected = {"Off", "Silent", "On"};
		// Each round checks that exactly the current mode's flag and notification are present: Off
		// has OFF and 100, Silent has SILENT and 100100, and On has neither.
		for (String mode : expected) {
			widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(mode, state(widgets, id));
			assertEquals(mode.equals("Off"), prefs.getBoolean(OFF, false));
			assertEquals(mode.equals("Silent"), prefs.getBoolean(SILENT, false));
			assertEquals(mode.equals("Off"), notifications.getNotification(100) != null);
			assertEquals(mode.equals("Silent"), notifications.getNotification(100100) != null);
		}
	}

	/**
	 * Reads the label text from the view that the host inflated for the given widget id.
	 */
	private static String state(ShadowAppWidgetManager widgets, int id) {
		View view = widgets.getViewFor(id);
		return ((TextView) view.findViewById(R.id.widget_state)).getText().toString();
	}
}
