package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.lorrefen.apager.android2.helper.AndroidGeofenceManageHelper;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.model.EDeviceType;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.provider.BlockedMessagesProvider;
import org.lorrefen.apager.android2.provider.ProfileProvider;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProviderKotlin;
import org.lorrefen.apager.android2.services.GetMessageFromServer;
import org.lorrefen.apager.android2.services.SendPushTokenAndEmailToBackend;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

/** Alarms as the backend and the host deliver them: a registered device, an alarm posted, the push broadcast. */
final class AlarmTestSupport {
	static final String EMAIL = "alarm@example.org";
	static final long PERSON_ID = 5151;
	static final String SECRET = "person-secret";

	private AlarmTestSupport() {
	}

	/**
	 * The test's app as a new process has it. Robolectric makes a new application for each test, but statics
	 * live on in the one JVM: the app's databases and WorkManager would still work on the earlier test's files,
	 * JobIntentService would hand work to its job scheduler, the alarm queue and cache would be its, and the
	 * location stand-ins would still serve its requests and fences. Every test class calls this (or
	 * registeredDevice) first in @Before.
	 */
	static Application newProcess() {
		Application app = RuntimeEnvironment.getApplication();
		clearStatics(AlarmProvider.class, "instance", "dbHelper");
		clearStatics(ProfileProvider.class, "dbHelper", "context");
		clearStatics(BlockedMessagesProvider.class, "dbHelper", "context");
		clearStatics(RoomDataBaseProvider.class, "provisioningDataBase", "provisioningMultiProfileDataBase", "geofenceDataBase");
		clearStatics(RoomDataBaseProviderKotlin.class, "updateAlertEntityDatabase", "webhookResultDataDatabase", "webhookDataDatabase");
		clearStatics(AndroidGeofenceManageHelper.class, "androidGeofenceManageHelperInstance");
		clearStatics(GeofencingClient.class, "lastLocation");
		ReflectionHelpers.<List<?>>getStaticField(GeofencingClient.class, "FENCES").clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(FusedLocationProviderClient.class, "REQUESTS").clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
		ReflectionHelpers.setStaticField(GetMessageFromServer.class, "timestampOfLastAlarm", -1L);
		ApagerApp.clearAlarmQueue();
		ApagerApp.clearAlarmCache();
		HostJobScheduler.WORK.clear();
		newWorkManager(app);
		return app;
	}

	private static void clearStatics(Class<?> type, String... fields) {
		for (String field : fields) {
			ReflectionHelpers.setStaticField(type, field, null);
		}
	}

	/** A WorkManager of this app, configured by ApagerApp, in place of the one of an earlier test. */
	static void newWorkManager(Application app) {
		Configuration configuration = ((Configuration.Provider) app).getWorkManagerConfiguration();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
	}

	/** A device registered through the app's own registration, past the wizard, with its FE2 person stored. */
	static Application registeredDevice(BackendStandIn standIn) {
		Application app = newProcess();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("user_email", EMAIL).putString("registration_id", "token")
				.putBoolean("pref_key_is_first_start", false).putBoolean("pref_key_feedback", true).commit();
		new SendPushTokenAndEmailToBackend(app, false).doSendPushTokenAndEmailToServer(EMAIL, "token");
		standIn.addPerson(PERSON_ID, SECRET, "Max Muster");
		app.getSharedPreferences("additional", Context.MODE_PRIVATE).edit()
				.putString("PREF_PERSON_ID", String.valueOf(PERSON_ID))
				.putString("PREF_PERSON_ID_SHAREDSEC", SECRET).commit();
		return app;
	}

	/** An alarm for the registered device; an FE2 alarm carries an FE2 user and a feedback id. */
	static AlarmData alarm(String group, String text, boolean fe2, long feedbackId) {
		AlarmData alarm = new AlarmData();
		alarm.setGroup(group);
		alarm.setMsg(text);
		alarm.setTime(System.currentTimeMillis());
		alarm.getData().put("message", text);
		if (fe2) {
			alarm.getData().put("fe2UserId", "fe2-user");
			alarm.getData().put("feedbackId", "fe2;" + feedbackId);
		}
		return alarm;
	}

	/** Posts the alarm to the backend as C2DMSender does: POST /pushAlarm for EMAIL on Android devices. */
	static void post(AlarmData alarm) throws Exception {
		alarm.setEmailsToAlert(Collections.singletonList(EMAIL));
		alarm.setTypesToAlert(Collections.singletonList(EDeviceType.ANDROID));
		Context app = RuntimeEnvironment.getApplication();
		HttpURLConnection c = (HttpURLConnection) new URL(ApagerApp.getAppEngineBaseURI(app) + "/pushAlarm").openConnection();
		c.setDoOutput(true);
		try (OutputStreamWriter out = new OutputStreamWriter(c.getOutputStream())) {
			out.write(new Gson().toJson(alarm));
		}
		JsonObject result = new Gson().fromJson(new String(c.getInputStream().readAllBytes()), JsonObject.class);
		assertEquals(result.toString(), 200, result.get("status").getAsInt());
	}

	/** Hands every push the backend made for EMAIL to the app as the host's RECEIVE broadcast. */
	static void deliverPushes(BackendStandIn standIn) {
		Context app = RuntimeEnvironment.getApplication();
		for (Map<String, String> push : standIn.takePushes(EMAIL)) {
			deliver(app, push);
		}
	}

	static void deliver(Context app, Map<String, String> extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		extras.forEach(intent::putExtra);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Android's job scheduler as the host: Robolectric's keeps the job but drops the work of a
	 * JobIntentService (DeleteRetrievedAlarmsService); this one keeps it for runJobs().
	 */
	@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
	public static class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
		static final List<Intent> WORK = Collections.synchronizedList(new ArrayList<>());

		@Override
		@Implementation
		public int enqueue(JobInfo job, JobWorkItem item) {
			WORK.add(item.getIntent());
			return super.enqueue(job, item);
		}
	}

	/** Runs the enqueued work as the host does: the job's service is created and handles each intent. */
	static void runJobs() throws Exception {
		Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
		handle.setAccessible(true);
		List<Intent> work = new ArrayList<>(HostJobScheduler.WORK);
		HostJobScheduler.WORK.clear();
		for (Intent intent : work) {
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			handle.invoke(Robolectric.buildService(service, intent).create().get(), intent);
		}
	}

	/** Runs the enqueued work of this worker class, with its input, as WorkManager would (Robolectric's never starts work). */
	static void runWork(Context app, String workerClass) throws Exception {
		WorkSpecDao specs = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			List<String> ids = Collections.emptyList();
			for (long end = System.currentTimeMillis() + 10000; ids.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
				ids = executor.submit(() -> specs.getUnfinishedWorkWithTag(workerClass)).get();
			}
			assertFalse(workerClass + " enqueued", ids.isEmpty());
			for (String id : ids) {
				WorkerParameters params = new WorkerParameters(UUID.fromString(id), executor.submit(() -> specs.getWorkSpec(id).input).get(),
						Collections.singletonList(workerClass), new WorkerParameters.RuntimeExtras(), 0, executor,
						new WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), null, null);
				WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app, workerClass, params)
						.startWork().get(60, TimeUnit.SECONDS);
			}
		} finally {
			executor.shutdown();
		}
	}

	/** Runs the main looper until the condition holds (background threads finish meanwhile). */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
