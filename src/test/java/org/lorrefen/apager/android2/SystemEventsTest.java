/*
 * Sends the app the broadcasts for boot, package replacement and connectivity change, and calls
 * the messaging service's onNewToken, then checks what each leaves behind: unique WorkManager
 * work, notifications, started services, backend requests and prefs. broadcast limits each intent
 * to the app's package and idles the main looper, so receivers have run before the assertions.
 * Every test starts from AlarmTestSupport.newProcess with a reset BackendStandIn; the network and
 * token tests register the device first.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.services.BootCompletedActions;
import org.lorrefen.apager.android2.services.firebase.FCMTokenUpdateJobServiceNative;
import org.lorrefen.apager.android2.services.locationtracking.ForegroundOnlyLocationService;
import org.lorrefen.apager.android2.ui.helper.firebase.FirebaseRegistrationService;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app does on boot, on its update, on coming back online and on a new push token. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

	private BackendStandIn standIn;
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
		app = AlarmTestSupport.newProcess();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
		// Idling the main looper lets the receivers run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootReschedulesWorkNotificationAndTracking() throws Exception {
		prefs.edit().putInt("KEY_SERVER_PRODUCT_TYPE", 2).putBoolean("pref_key_use_availibility_perm_notification", true)
				.putBoolean("pref_key_tracking_foreground_location", true).commit();
		WorkManager work = WorkManager.getInstance(app);
		// No device-information work exists before boot, so finding it afterwards proves boot
		// scheduled it.
		assertTrue(work.getWorkInfosForUniqueWork("get_device_information_unique_work").get().isEmpty());

		broadcast(Intent.ACTION_BOOT_COMPLETED);

		assertFalse(work.getWorkInfosForUniqueWork("get_device_information_unique_work").get().isEmpty());
		assertFalse(work.getWorkInfosForUniqueWork("GeofencesGetUniqueWork").get().isEmpty());
		// The boot handling posts a notification under id 9999.
		assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9999));
		Intent tracking = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ForegroundOnlyLocationService.class.getName(), tracking.getComponent().getClassName());
		// The started service is told it was started from boot.
		assertTrue(tracking.getBooleanExtra(BootCompletedActions.EXTRA_STARTED_FROM_BOOT, false));
	}

	@Test
	public void appUpdatePostsInfoNotification() {
		broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);

		// The update handling posts a notification under id 119 with these title and text strings.
		Notification info = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(119);
		assertEquals(app.getString(R.string.snackbar_app_was_updated_info), info.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.apager_updated_notification_content), info.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void comingBackOnlineFetchesWaitingAlarm() throws Exception {
		AlarmTestSupport.registeredDevice(standIn);
		prefs.edit().putBoolean("key_retrieve_alarms_on_network_change", true).commit();
		AlarmTestSupport.post(AlarmTestSupport.alarm("Station 1", "Missed while offline", true, 88));
		// The alarm is posted and its push then taken away, so only a fetch can bring it to the
		// device.
		standIn.takePushes(AlarmTestSupport.EMAIL); // the push never reached the offline device

		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the broadcast triggers no /pushAlarm request.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(standIn.find("GET", "/pushAlarm").isEmpty());

		// Restoring the network makes the next broadcast fetch the waiting alarm.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		AlarmTestSupport.waitFor("alarm fetched and stored", () -> {
			// try-with-resources closes each cursor opened by the poll.
			try (Cursor alarms = AlarmProvider.getInstance(app).getAllAlarms(0)) {
				return alarms.moveToFirst() && "Missed while offline".equals(alarms.getString(alarms.getColumnIndex(AlarmProvider.KEY_MESSAGE)));
			}
		});
	}

	@Test
	public void newTokenIsSentAndAFailedUpdateIsScheduledAndSentLater() {
		AlarmTestSupport.registeredDevice(standIn);
		FirebaseRegistrationService messaging = Robolectric.setupService(FirebaseRegistrationService.class);
		messaging.onNewToken("token-2");
		// A new token is sent at once: both the stored device and prefs hold "token-2".
		assertEquals("token-2", standIn.device(AlarmTestSupport.EMAIL).getFcmToken());
		assertEquals("token-2", prefs.getString("registration_id", ""));

		standIn.failRegistrations(3);
		messaging.onNewToken("token-3");
		// Four PUTs: one for "token-2", then three failing attempts for "token-3", leaving
		// "token-2" stored.
		assertEquals(4, standIn.find("PUT", "/pushDeviceRegistration").size());
		assertEquals("token-2", standIn.device(AlarmTestSupport.EMAIL).getFcmToken());
		// The failed update is flagged pending and scheduled as job 0.
		assertTrue(prefs.getBoolean("property_reg_id_update_pending", false));
		JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(0);
		assertEquals(FCMTokenUpdateJobServiceNative.class.getName(), job.getService().getClassName());

		// the host runs the job once the network is there
		FCMTokenUpdateJobServiceNative jobService = Robolectric.setupService(FCMTokenUpdateJobServiceNative.class);
		// JobParameters are built by hand with the scheduled job's id and extras.
		JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), new Bundle(), null, 0,
				false, false, false, null, null, null);
		// true means the job goes on after onStartJob returns, so the test waits for it to report
		// finished.
		assertTrue(jobService.onStartJob(params));
		AlarmTestSupport.waitFor("job finished", () -> shadowOf(jobService).getIsJobFinished());
		// No reschedule is asked; the new token arrived and the pending flag was cleared (its
		// default here is true).
		assertFalse(shadowOf(jobService).getIsRescheduleNeeded());
		assertEquals("token-3", standIn.device(AlarmTestSupport.EMAIL).getFcmToken());
		assertFalse(prefs.getBoolean("property_reg_id_update_pending", true));
	}
}
