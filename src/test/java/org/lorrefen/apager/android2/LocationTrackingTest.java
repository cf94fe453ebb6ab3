/*
 * Registers a device, binds LocationTrackingActivity to a ForegroundOnlyLocationService built by
 * hand, and pushes locations through FusedLocationProviderClient.deliverLocation. The test plays
 * the host's role: the service's binder is registered for the activity's bind call before the
 * activity is set up. Positions are checked both at the backend's list for the account and in the
 * activity's text. After tracking is switched off, one more location is delivered and must not
 * change the shown position.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.lorrefen.apager.android2.AlarmTestSupport.EMAIL;
import static org.lorrefen.apager.android2.AlarmTestSupport.waitFor;
import static org.lorrefen.apager.android2.AvailabilityTestSupport.registeredDevice;
import static org.lorrefen.apager.android2.AvailabilityTestSupport.startWorkManager;
import static org.lorrefen.apager.android2.AvailabilityTestSupport.stopWorkManager;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.services.locationtracking.ForegroundOnlyLocationService;
import org.lorrefen.apager.android2.services.locationtracking.LocationTrackingActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** With tracking switched on, the fixes the host hands over reach the position endpoint and the last one is shown. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

	/**
	 * Builds a location with accuracy 12.9 and the current time and passes it to
	 * FusedLocationProviderClient.deliverLocation.
	 */
	private static void fix(double lat, double lng) {
		Location location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(12.9f);
		location.setTime(System.currentTimeMillis());
		FusedLocationProviderClient.deliverLocation(location);
	}

	/**
	 * The application is kept in a field so that tearDown can stop the WorkManager the test
	 * started.
	 */
	private Application app;

	@After
	public void tearDown() {
		stopWorkManager(app);
	}

	@Test
	public void twoFixesReachThePositionEndpointAndTheLastIsShown() {
		BackendStandIn standIn = BackendStandIn.start();
		standIn.reset();
		app = registeredDevice(standIn, 1);
		startWorkManager(app);
		// Fine-location permission is granted before the tracking screen starts the service's
		// tracking.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// the host creates the service the tracking screen binds to
		ForegroundOnlyLocationService service = Robolectric.buildService(ForegroundOnlyLocationService.class).create().get();
		// Registering the binder under the service's component makes the activity's bindService
		// receive this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundOnlyLocationService.class), service.onBind(new Intent()));
		LocationTrackingActivity activity = Robolectric.buildActivity(LocationTrackingActivity.class).setup().get();
		// This click switches tracking on.
		activity.findViewById(R.id.buttonToggleLocationTracking).performClick();

		fix(49.4521, 11.0767);
		// Each wait blocks until the backend holds one more position for the account, so the
		// second location is delivered only after the first has been posted.
		waitFor("first position", () -> standIn.positions(EMAIL).size() == 1);
		fix(49.4621, 11.0767);
		waitFor("second position", () -> standIn.positions(EMAIL).size() == 2);
		JsonObject second = standIn.positions(EMAIL).get(1);
		// Latitude is compared within 1e-9.
		assertEquals(49.4621, second.get("lat").getAsDouble(), 1e-9);
		// getAsInt yields 12 from accuracy 12.9, whether the value arrives as 12 or as 12.9.
		assertEquals(12, second.get("accuracy").getAsInt());
		assertEquals("(49.4621, 11.0767)", ((TextView) activity.findViewById(R.id.textViewLocationTrackingLastPosition)).getText().toString());

		// switched off, the service leaves the fused location client
		Button toggle = activity.findViewById(R.id.buttonToggleLocationTracking);
		toggle.performClick();
		// The button label back on start confirms that tracking is off.
		assertEquals(activity.getString(R.string.start_location_tracking), toggle.getText().toString());
		fix(49.4721, 11.0767);
		// Idling the main looper runs anything the extra location might have posted, before the
		// shown text is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The text must still show the second position.
		assertEquals("(49.4621, 11.0767)", ((TextView) activity.findViewById(R.id.textViewLocationTrackingLastPosition)).getText().toString());
	}
}
