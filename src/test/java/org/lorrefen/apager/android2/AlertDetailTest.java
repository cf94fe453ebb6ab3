/*
 * Drives the alarm detail screen through the same path a real alarm takes: each alarm is posted to
 * the BackendStandIn, its push is handed to the app as a broadcast, and the test waits until
 * AlarmProvider reports a new last received alarm, whose id then opens AlertDetailActivity. The
 * first test sends an alarm and an update that share externalId "op-1" and walks all five tabs,
 * the map markers and the jump from the update back to the original. The second test checks that
 * an FE2 alarm without coordinates, details or images gets only three tabs and is marked read on
 * back. setUp must run first, because registeredDevice resets the app's statics and stores the
 * person the FE2 alarms need.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.ui.AlertDetailActivity;
import org.lorrefen.apager.android2.ui.fragments.AlarmDetailMapFragment;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An alarm opens the detail view with its text, details, feedback overview, map and image tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTestSupport.HostJobScheduler.class)
public class AlertDetailTest {

	/** A 1x1 PNG, as a camera still arrives: Base64. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	private BackendStandIn standIn;
	private Context app;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
		// Comes after start() because registration calls the backend and adds the person to it;
		// the returned app is used by every later call in the test.
		app = AlarmTestSupport.registeredDevice(standIn);
	}

	/** Posts the alarm, hands its push to the app and waits until the fetch has stored it. */
	private long receive(AlarmData alarm) throws Exception {
		AlarmProvider alarms = AlarmProvider.getInstance(app);
		// Read before posting so the wait can tell the newly stored alarm from one left by an
		// earlier receive; if the fetch never stores anything, waitFor fails after 20 seconds.
		long before = alarms.getLastReceivedAlarm();
		AlarmTestSupport.post(alarm);
		AlarmTestSupport.deliverPushes(standIn);
		AlarmTestSupport.waitFor("fetch", () -> alarms.getLastReceivedAlarm() != before);
		// The new last received id is the internal id that AlertDetailActivity expects in its
		// "alarmId" extra.
		return alarms.getLastReceivedAlarm();
	}

	private static View tab(AlertDetailActivity activity, int position) {
		ViewPager pager = activity.findViewById(R.id.viewPagerAlertDetailView);
		// false switches the page without animation, so there is no scroll to wait for.
		pager.setCurrentItem(position, false);
		// The condition holds at once, so this only idles the main looper once, which lets the
		// pager's fragment transactions run before the fragments are searched.
		AlarmTestSupport.waitFor("tab " + position, () -> true);
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// ViewPager also keeps neighbouring pages with views, so a view alone is not enough;
			// the pager's adapter gives a visible menu to the current page's fragment only.
			if (f.isMenuVisible() && f.getView() != null) {
				return f.getView();
			}
		}
		throw new AssertionError("no tab shown at " + position);
	}

	private static String item(RecyclerView list, int position, int textId) {
		RecyclerView.Adapter adapter = list.getAdapter();
		// Creates and binds a holder straight from the adapter, so the row text can be read
		// whether or not the RecyclerView has laid that row out.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
		adapter.bindViewHolder(holder, position);
		return ((TextView) holder.itemView.findViewById(textId)).getText().toString();
	}

	@Test
	public void alarmWithUpdateDetailAndStillOpensEveryTab() throws Exception {
		// Feedback overview adds the feedback tab, and the water map token lets the map query
		// water points under "water-key".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_feedback_overview", true)
				.putString("pref_key_wasserkarte_token", "water-key").commit();
		standIn.addWaterPointKey("water-key");
		// This point lies next to the alarm place (48.137, 11.575), while the pond at 49.0, 12.0
		// is far from it; only the near one becomes the third map marker.
		standIn.addWaterPoint("Hydrant Mill Lane", 48.1375, 11.5755, "");
		standIn.addWaterPoint("Pond far away", 49.0, 12.0, "");

		AlarmData alarm = AlarmTestSupport.alarm("Station 1", "Fire in the barn", true, 90);
		alarm.getData().put("lat", "48.137");
		alarm.getData().put("lng", "11.575");
		// The update below carries the same externalId, which ties it to this alarm as its update.
		alarm.getData().put("externalId", "op-1");
		alarm.getData().put("alarmState", "NEW");
		alarm.getData().put("dbId_shared_secret", "page-secret");
		// Shown in the generic details with the key "Vehicles", without the "_det_" prefix.
		alarm.getData().put("_det_Vehicles", "HLF 20, DLK 23");
		alarm.getData().put("staticImages", "[{\"img\":\"" + PNG + "\",\"name\":\"Gate camera\",\"timestamp\":\"1700000000000\"}]");
		// The original's id, kept so the update's jump button can be checked against it.
		long id = receive(alarm);
		AlarmData update = AlarmTestSupport.alarm("Station 1", "Fire in the barn, moved", true, 91);
		update.getData().put("lat", "48.139");
		update.getData().put("lng", "11.58");
		update.getData().put("externalId", "op-1");
		update.getData().put("alarmState", "UPDATE");
		update.getData().put("changeReason", "Fire spread to the mill");
		// Received after the original, so its id is the newer last received alarm.
		long updateId = receive(update);

		Intent open = new Intent(app, AlertDetailActivity.class).putExtra("alarmId", id).putExtra("startedfromalarmlist", true);
		AlertDetailActivity activity = Robolectric.buildActivity(AlertDetailActivity.class, open).setup().get();
		TabLayout tabs = activity.findViewById(R.id.tabLayoutAlertDetailView);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.add(tabs.getTabAt(i).getText().toString());
		}
		// Five tabs in this order: text, details, feedback, map and video (the still images).
		assertEquals(List.of(app.getString(R.string.alertText), app.getString(R.string.alarm_detail), app.getString(R.string.feedback),
				app.getString(R.string.map), app.getString(R.string.video)), titles);

		// text: the alarm text, its update and the generic detail
		View text = tab(activity, 0);
		// The text tab keeps the original's text; the update's text does not replace it.
		assertEquals("Fire in the barn", ((TextView) text.findViewById(R.id.alert_detail_alarm_text)).getText().toString());
		RecyclerView updates = text.findViewById(R.id.alarmUpdatesRecyclerView);
		RecyclerView details = text.findViewById(R.id.genericAlarmDetailsRecyclerView);
		// The update list and the generic details become visible only after they are loaded, hence
		// the wait.
		AlarmTestSupport.waitFor("update and detail", () -> updates.getVisibility() == View.VISIBLE
				&& text.findViewById(R.id.cardViewGenericDetails).getVisibility() == View.VISIBLE);
		// The first update row shows the update's changeReason.
		assertEquals("Fire spread to the mill", item(updates, 0, R.id.textViewChangeReasonValue));
		assertEquals("Vehicles", item(details, 0, R.id.textViewGenericDetailKey));
		assertEquals("HLF 20, DLK 23", item(details, 0, R.id.textViewGenericDetailValue));
		assertEquals(View.VISIBLE, text.findViewById(R.id.linearLayoutFeedbackButtons).getVisibility());

		// details
		View detailsTab = tab(activity, 1);
		assertEquals("Push", ((TextView) detailsTab.findViewById(R.id.alert_detail_alert_source)).getText().toString());

		// feedback overview: the frontend's page of this alarm
		WebView web = tab(activity, 2).findViewById(R.id.webview_fb_overview);
		String page = shadowOf(web).getLastLoadedUrl();
		// dbId=90 is the number from the alarm's feedbackId "fe2;90", and sharedSecret is its
		// dbId_shared_secret value.
		assertTrue(page, page.startsWith("https://frontend-app.firebaseapp.example/feedback?dbId=90&sharedSecret=page-secret"));

		// map: place, update marker and line, and the water point near the place
		tab(activity, 3);
		AlarmDetailMapFragment mapTab = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof AlarmDetailMapFragment) {
				mapTab = (AlarmDetailMapFragment) f;
			}
		}
		// A one-element array lets the getMapAsync callback hand the map out of the lambda.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) mapTab.getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
		// Three markers: the old place, the updated place and the one water point near the place.
		AlarmTestSupport.waitFor("markers", () -> map[0] != null && map[0].getMarkers().size() == 3);
		Function<Integer, String> title = i -> map[0].getMarkers().get(i).getTitle();
		assertEquals(app.getString(R.string.map_place_of_event_old), title.apply(0));
		assertEquals(app.getString(R.string.map_place_of_event), title.apply(1));
		assertEquals("Hydrant Mill Lane", title.apply(2));
		// One line joins the old and the updated place.
		assertEquals(1, map[0].getPolylines().size());
		Marker updated = map[0].getMarkers().get(1);
		// Marker 1 has moved to the update's latitude 48.139, not the original 48.137.
		assertEquals(48.139, updated.getPosition().latitude, 1e-9);

		// images: the still at alarm time
		View still = tab(activity, 4);
		// The Base64 still is decoded and set later, so the wait covers both the view and its
		// drawable.
		AlarmTestSupport.waitFor("still", () -> still.findViewById(R.id.imageViewStaticImage) != null
				&& ((ImageView) still.findViewById(R.id.imageViewStaticImage)).getDrawable() != null);
		assertEquals("Gate camera", ((TextView) still.findViewById(R.id.textViewCameraName)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) still.findViewById(R.id.imageViewStaticImage)).getDrawable()).getBitmap());

		// the update's own detail view leads back to the original alarm
		Intent openUpdate = new Intent(app, AlertDetailActivity.class).putExtra("alarmId", updateId).putExtra("startedfromalarmlist", true);
		AlertDetailActivity updateView = Robolectric.buildActivity(AlertDetailActivity.class, openUpdate).setup().get();
		View jump = updateView.findViewById(R.id.buttonJumpToOriginalAlarm);
		assertEquals(View.VISIBLE, jump.getVisibility());
		// Clears earlier started activities so the peek below can only see the one started by the
		// jump.
		shadowOf((Application) app).clearNextStartedActivities();
		jump.performClick();
		AlarmTestSupport.waitFor("original opened", () -> shadowOf(updateView).peekNextStartedActivity() != null);
		// The jump carries the original alarm's id, not the update's.
		assertEquals(id, shadowOf(updateView).getNextStartedActivity().getLongExtra("alarmId", -1));
	}

	@Test
	public void plainAlarmOpensOnlyItsTabsAndMarksReadOnBack() throws Exception {
		// Only the feedback overview is enabled; the alarm has no coordinates, details or images,
		// so no map, details or image tab is added.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_feedback_overview", true).commit();
		long id = receive(AlarmTestSupport.alarm("Station 2", "Flooded cellar", true, 95));
		// Without "startedfromalarmlist" the screen behaves as if opened from a notification.
		Intent open = new Intent(app, AlertDetailActivity.class).putExtra("alarmId", id);
		AlertDetailActivity activity = Robolectric.buildActivity(AlertDetailActivity.class, open).setup().get();
		TabLayout tabs = activity.findViewById(R.id.tabLayoutAlertDetailView);
		assertEquals(3, tabs.getTabCount());
		assertEquals(app.getString(R.string.feedback), tabs.getTabAt(2).getText().toString());
		String page = shadowOf((WebView) tab(activity, 2).findViewById(R.id.webview_fb_overview)).getLastLoadedUrl();
		// dbId=95 comes from the feedbackId "fe2;95"; no shared secret was sent, so only the
		// prefix is checked.
		assertTrue(page, page.startsWith("https://frontend-app.firebaseapp.example/feedback?dbId=95"));

		// opened from a notification: back marks it read and leads to the list
		activity.onBackPressed();
		// Back marks the alarm read, so the unread count for alarm type 0 drops to zero.
		assertEquals(0, AlarmProvider.getInstance(app).getUnreadCountForAlarmTypes(List.of(0)).get(0).intValue());
		assertEquals(org.lorrefen.apager.android2.ui.StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
