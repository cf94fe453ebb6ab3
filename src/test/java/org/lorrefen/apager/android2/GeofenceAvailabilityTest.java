/*
 * Exercises geofences against the BackendStandIn with WorkManager running. Fences defined for a
 * person are fetched when the alert list opens and are stored in the Room database. Location fixes
 * pushed through FusedLocationProviderClient.deliverLocation then trigger transitions. The app
 * reacts by starting an IntentService, which the test finds among the started services and runs
 * itself. The transition then reaches the backend as a PUT, and the test checks its body and the
 * person's availability.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.lorrefen.apager.android2.AlarmTestSupport.EMAIL;
import static org.lorrefen.apager.android2.AlarmTestSupport.PERSON_ID;
import static org.lorrefen.apager.android2.AlarmTestSupport.waitFor;
import static org.lorrefen.apager.android2.AvailabilityTestSupport.registeredDevice;
import static org.lorrefen.apager.android2.AvailabilityTestSupport.startWorkManager;
import static org.lorrefen.apager.android2.AvailabilityTestSupport.stopWorkManager;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.EAvailabilityState;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider;
import org.lorrefen.apager.android2.services.GeofenceReceiverService;
import org.lorrefen.apager.android2.services.GeofenceUpdateForegroundIntentService;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Fences the stand-in defines are fetched, stored and registered; their transitions reach the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceAvailabilityTest {

	/**
	 * Centre of the fences; the fixes below move away from it in latitude only.
	 */
	private static final double LAT = 49.4521, LNG = 11.0767;

	private BackendStandIn standIn;
	private Application app;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
		app = registeredDevice(standIn, 1);
		// WorkManager is started for each test and stopped again in tearDown.
		startWorkManager(app);
		// the user grants location access and keeps location on
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// the device starts far from every fence
		fix(0, 0);
		// Services started during setup are cleared, so runStartedService sees only those the test
		// itself causes.
		shadowOf(app).clearStartedServices();
	}

	@After
	public void tearDown() {
		stopWorkManager(app);
	}

	/**
	 * Delivers a fix stamped with the current time through FusedLocationProviderClient.
	 */
	private static void fix(double lat, double lng) {
		Location location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		FusedLocationProviderClient.deliverLocation(location);
	}

	/**
	 * The DAO query runs on another thread through supplyAsync, because Room refuses main-thread
	 * queries by default; join blocks until the ids are read.
	 */
	private Set<Long> storedFences() {
		return CompletableFuture.supplyAsync(() -> RoomDataBaseProvider.getGeofenceDataBaseInstance(app).geofenceDAO().getIdsFromStoredGeofences())
				.join().stream().collect(Collectors.toSet());
	}

	/**
	 * True only if the newest WorkInfo of that unique work has SUCCEEDED; failures of the future
	 * are rethrown unchecked, so the method can be used inside waitFor.
	 */
	private boolean succeeded(String uniqueWork) {
		try {
			List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get();
			return !infos.isEmpty() && infos.get(infos.size() - 1).getState() == WorkInfo.State.SUCCEEDED;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The host starts the service that the app started (e.g. by the fences' PendingIntent). */
	private <T extends IntentService> void runStartedService(Class<T> service) {
		Intent[] started = new Intent[1];
		waitFor(service.getSimpleName() + " started", () -> {
			// Pops started services until one of this class is found; any others popped along the
			// way are dropped, so services must be run in the order the app starts them.
			for (Intent i = shadowOf(app).getNextStartedService(); i != null && started[0] == null; i = shadowOf(app).getNextStartedService()) {
				started[0] = service.getName().equals(i.getComponent().getClassName()) ? i : null;
			}
			return started[0] != null;
		});
		// as on a device, onStartCommand hands the intent to the service's own worker thread
		Robolectric.buildIntentService(service, started[0]).create().get().onStartCommand(started[0], 0, 1);
	}

	private EAvailabilityState state(long personId) {
		return standIn.availability(personId).getCurrentState();
	}

	/**
	 * Body of the most recent PUT under /rest/person/, i.e. the last list of transitions sent.
	 */
	private String lastTransition() {
		List<BackendStandIn.Received> puts = standIn.find("PUT", "/rest/person/");
		return puts.get(puts.size() - 1).body;
	}

	@Test
	public void fencesAreStoredAndTransitionsReachTheStandIn() {
		// Fence 71 sits on LAT/LNG with a 200 m radius; fence 72 lies far away at 10,10.
		standIn.addGeofence(PERSON_ID, 71, "Station", LAT, LNG, 200, true);
		standIn.addGeofence(PERSON_ID, 72, "Holiday home", 10, 10, 200, false);
		// the first fetch finds fences while the location settings were never checked; back on the
		// alert list they are checked and the fences fetched again
		ActivityController<AlertListActivity> list = Robolectric.buildActivity(AlertListActivity.class).setup();
		// USER_USES_GEOFENCES turning true shows that the first fetch found fences.
		waitFor("first fetch", () -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("USER_USES_GEOFENCES", false));
		list.pause().resume();
		waitFor("fences stored", () -> storedFences().equals(Set.of(71L, 72L)));

		// 0.0005 degrees of latitude is about 55 m north of the centre, well inside the 200 m
		// radius, so fence 71 is entered and the person becomes available.
		fix(LAT + 0.0005, LNG);
		runStartedService(GeofenceReceiverService.class);
		waitFor("enter", () -> state(PERSON_ID) == EAvailabilityState.AVAILABLE);
		assertEquals("[{\"id\":71,\"direction\":\"ENTER\"}]", lastTransition());

		// 0.01 degrees of latitude is about 1.1 km away, outside the fence, which yields a LEAVE.
		fix(LAT + 0.01, LNG);
		runStartedService(GeofenceReceiverService.class);
		waitFor("leave", () -> state(PERSON_ID) == EAvailabilityState.NOT_AVAILABLE);
		assertEquals("[{\"id\":71,\"direction\":\"LEAVE\"}]", lastTransition());
	}

	@Test
	public void instantUpdateSplitsFencesOfTwoPersonsAndHostErrorsAreChecked() {
		standIn.addPerson(4343, "other-secret", "Erika Muster");
		standIn.linkPerson(EMAIL, 4343);
		standIn.addGeofence(PERSON_ID, 81, "Station", LAT, LNG, 200, true);
		standIn.addGeofence(4343, 82, "Depot", LAT, LNG, 300, true);
		// The settings check is marked as done and instant foreground update is switched on, so
		// one fetch on opening the list is enough, and the transition also starts the foreground
		// update service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("GEOFENCE_LOCATION_SETTINGS_CHECKED", true)
				.putBoolean("pref_key_geofence_instant_foreground_update", true).commit();
		Robolectric.buildActivity(AlertListActivity.class).setup();
		waitFor("fences stored", () -> storedFences().equals(Set.of(81L, 82L)));

		// A fix at the shared centre enters both fences: 81 of this person and 82 of the linked
		// person 4343.
		fix(LAT, LNG);
		runStartedService(GeofenceReceiverService.class);
		runStartedService(GeofenceUpdateForegroundIntentService.class);
		waitFor("both persons", () -> state(PERSON_ID) == EAvailabilityState.AVAILABLE && state(4343) == EAvailabilityState.AVAILABLE);
		// One PUT per person, since the transitions are split by owner.
		assertEquals(2, standIn.find("PUT", "/rest/person/").size());

		// the host reports geofencing unavailable: the user is told, and the settings are checked again
		GeofencingClient.deliverError(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
		runStartedService(GeofenceReceiverService.class);
		// Waits until the settings-check work has succeeded, then checks the title of the error
		// notification.
		waitFor("settings checked", () -> succeeded("GEOFENCE_SETTINGS_CHECK_UNIQUE_WORK"));
		assertEquals(app.getString(R.string.geofenceErrorTitle), shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(ApagerApp.ID_GEOFENCE_ERROR_NOTIFICATION).extras.getString(Notification.EXTRA_TITLE));
	}
}
