package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.lorrefen.apager.android2.AlarmTestSupport.EMAIL;
import static org.lorrefen.apager.android2.AlarmTestSupport.PERSON_ID;
import static org.lorrefen.apager.android2.AlarmTestSupport.deliverPushes;
import static org.lorrefen.apager.android2.AlarmTestSupport.waitFor;
import static org.lorrefen.apager.android2.AvailabilityTestSupport.registeredDevice;
import static org.lorrefen.apager.android2.AvailabilityTestSupport.startWorkManager;
import static org.lorrefen.apager.android2.AvailabilityTestSupport.stopWorkManager;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProviderKotlin;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The availability widget, configured for a profile, shows the state the stand-in holds and follows it. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityWidgetTest {

	private BackendStandIn standIn;
	private Application app;
	private AppWidgetManager manager;
	/**
	 * This holds the id the shadow hands out in setUp. configure() passes it to the configure
	 * screen, and text() and image() use it to find the drawn view.
	 */
	private int widgetId;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
		app = registeredDevice(standIn, 1);
		// The widget is updated through a worker, so WorkManager is set up to run enqueued work in
		// this process.
		startWorkManager(app);
		// A second person, 4343, is linked to the same email, so the configure list holds two
		// profiles and the test has to pick one by name.
		standIn.addPerson(4343, "other-secret", "Erika Muster");
		standIn.linkPerson(EMAIL, 4343);
		standIn.linkPerson(EMAIL, PERSON_ID);
		standIn.setAvailability(PERSON_ID, "AVAILABLE");
		standIn.takePushes(EMAIL);
		// the host places the widget
		manager = AppWidgetManager.getInstance(app);
		widgetId = shadowOf(manager).createWidget(AvailabilityProfileWidget.class, R.layout.availability_profile_widget);
		// The enabled broadcast is sent by hand with an explicit class, as a host would on placing
		// the widget.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, AvailabilityProfileWidget.class));
	}

	@After
	public void tearDown() {
		// This runs after every test, failed ones included, so work queued by this test cannot
		// reach the next one.
		stopWorkManager(app);
	}

	/** The configure screen the host opens for the new widget, once the profiles have arrived. */
	private AvailabilityProfileWidgetConfigureActivity configure() {
		AvailabilityProfileWidgetConfigureActivity configure = Robolectric.buildActivity(AvailabilityProfileWidgetConfigureActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		ListView profiles = configure.findViewById(R.id.list_view_select_avail_profile);
		// The adapter is null until the profiles have loaded, and a count of 2 matches the two
		// persons linked in setUp.
		waitFor("profiles", () -> profiles.getAdapter() != null && profiles.getAdapter().getCount() == 2);
		return configure;
	}

	// Robolectric also hands the worker's explicit update broadcast to the pager widget (ui.Widget),
	// which draws its own layout for the id until this widget draws again: null then.
	private String text(int id) {
		TextView text = shadowOf(manager).getViewFor(widgetId).findViewById(id);
		return text == null ? null : text.getText().toString();
	}

	private int image() {
		ImageView image = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.imageViewAvailabilityWidget);
		// Returns 0 when the image view is absent, and otherwise the resource id the drawable was
		// created from, for comparison with R.drawable constants.
		return image == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetShowsTheChosenProfileAndFollowsItsState() {
		AvailabilityProfileWidgetConfigureActivity configure = configure();
		ListView profiles = configure.findViewById(R.id.list_view_select_avail_profile);
		// The list order is not fixed, so Max Muster's position is found by name. performItemClick
		// then receives that index as both the position and the id.
		int max = "Max Muster".equals(profiles.getItemAtPosition(0)) ? 0 : 1;
		profiles.performItemClick(null, max, max);
		configure.findViewById(R.id.add_button).performClick();
		// Finishing happens after the profile lookup, so it is polled for rather than asserted at
		// once.
		waitFor("configured", configure::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		waitFor("profile shown", () -> "Max Muster".equals(text(R.id.appwidget_profile_name)));
		assertEquals(R.drawable.avail_widget_available, image());
		assertEquals(app.getString(R.string.availability_state_manual), text(R.id.appwidget_profile_source));

		// the state changes at the stand-in; its push makes the app fetch the states again
		standIn.setAvailability(PERSON_ID, "NOT_AVAILABLE");
		deliverPushes(standIn);
		// The wait also rides over moments when the pager widget has drawn its own layout and
		// image() returns 0.
		waitFor("state followed", () -> image() == R.drawable.avail_widget_not_available);

		// a click tells when the widget was updated last
		shadowOf(manager).getViewFor(widgetId).performClick();
		// String.valueOf turns a missing toast into "null", so startsWith does not throw before
		// the toast appears.
		waitFor("toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.availability_widget_last_update)));
	}

	@Test
	public void unknownProfileNameStoresNothing() {
		AvailabilityProfileWidgetConfigureActivity configure = configure();
		((EditText) configure.findViewById(R.id.appwidget_profile_name)).setText("Nobody");
		configure.findViewById(R.id.add_button).performClick();
		waitFor("finished", configure::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
		waitFor("toast", () -> app.getString(R.string.profile_not_found).equals(ShadowToast.getTextOfLatestToast()));
		// The lookup runs off the test thread with supplyAsync and is joined. A null result means
		// no widget state row was stored for this id.
		assertNull(CompletableFuture.supplyAsync(() -> RoomDataBaseProviderKotlin.INSTANCE.getAppWidgetAvailStateDatabase(app).dao().loadByWidgetId(widgetId)).join());
		// "" rather than null means the widget's own layout is drawn, but without a profile name.
		assertEquals("", text(R.id.appwidget_profile_name));
	}
}
