package org.lorrefen.apager.android2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Set-up shared by the availability, geofence and tracking tests. */
final class AvailabilityTestSupport {

	private AvailabilityTestSupport() {
	}

	/**
	 * AlarmTestSupport's registered device with its FE2 person, in the given product type (0 FE1,
	 * 1 FE2, 2 FE2 with client licence), with availability switched on in the settings.
	 */
	static Application registeredDevice(BackendStandIn standIn, int productType) {
		Application app = AlarmTestSupport.registeredDevice(standIn);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("KEY_SERVER_PRODUCT_TYPE", productType)
				.putBoolean("pref_key_use_availibility", true).commit();
		return app;
	}

	/**
	 * WorkManager as it runs in the app's own process, configured by ApagerApp, on a device with a
	 * validated internet connection: it runs the work the app enqueues. Robolectric gives the
	 * process no name, so WorkManager would take it for a secondary process and run nothing; its
	 * network is not validated, so no work that needs a connection would run; and the WorkManager
	 * made before this has taken the process for a secondary one once it scheduled work.
	 */
	static void startWorkManager(Application app) {
		ShadowApplication.setProcessName(app.getApplicationInfo().processName);
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
		AlarmTestSupport.newWorkManager(app);
	}

	/** Ends this test's WorkManager, so no work of it runs on in later tests. */
	static void stopWorkManager(Application app) {
		WorkManager.getInstance(app).cancelAllWork();
	}
}
