/*
 * Checks that Robolectric builds ApagerApp from the manifest, that its ongoing notification
 * channel and English strings are in place, and that StartActivity routes by the stored
 * registration. With empty preferences it routes to WelcomeActivity, and once user_email and
 * registration_id are both set it routes to AlertListActivity.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.android2.ui.StartActivity;
import org.lorrefen.apager.android2.ui.WelcomeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app object is set up from the manifest, and the launcher routes by registration state. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startRoutesNewUserToWelcomeAndRegisteredUserToAlertList() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(ApagerApp.class, app.getClass());
		// The channel is present before any activity has run, so it is created while the
		// application object starts.
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ID_CHANNEL_IMPORTANT_ONGOING"));
		assertEquals("Welcome", app.getString(R.string.Welcome));

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("user_email", "user@example.org").putString("registration_id", "token").commit();
		// A new StartActivity is built because the routing happens during setup. The test reads
		// the started intent right after each build.
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		next = shadowOf(start).getNextStartedActivity();
		assertEquals(AlertListActivity.class.getName(), next.getComponent().getClassName());
	}
}
