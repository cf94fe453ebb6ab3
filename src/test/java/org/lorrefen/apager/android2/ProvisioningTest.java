/*
 * Opens provisioning profiles through dynamic-link intents and checks what ProvisioningActivity
 * stores, applies and sends to BackendStandIn. It also checks how PersonIDActivity takes a person
 * id from a link or a QR scan. Each test starts from a reset backend and a fresh process,
 * registers profiles under tokens with an expiry time, and drives the activity with open or
 * provision, answering its dialogs with press. Stored profiles are read from the Room database off
 * the main thread, and backend requests are inspected through find. The cases are a fresh install,
 * taking over an existing registration, an expired link, later links judged against the installed
 * profile, and the person-id checks.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lorrefen.apager.android2.AlarmTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.provisioning.ProvisioningMultiProfileGetResponseWrapper;
import org.lorrefen.apager.android2.provider.FilterProvider;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider;
import org.lorrefen.apager.android2.services.workmanager.worker.ProvisioningVersionTransmissionWorker;
import org.lorrefen.apager.android2.ui.PersonIDActivity;
import org.lorrefen.apager.android2.ui.StartActivity;
import org.lorrefen.apager.android2.ui.provisioning.ProvisioningActivity;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Provisioning profiles opened by their dynamic link, and the person id from a link or a scan. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
	/**
	 * The registration address that the profiles carry, and the token under which the backend
	 * keeps a profile; later tests form further tokens by appending suffixes.
	 */
	private static final String APAGER = "prov@example.org";
	private static final String TOKEN = "token-0123456789-abcdefghij-klmnopqrst";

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

	/** A v2 profile as the FE2 server issues it. */
	private static JsonObject profile(String apager, long version, long personId, long osId, boolean supervised) {
		// The personId also feeds the secret, the sender, the sound name and provisioningDbId, so
		// each value tells which profile was applied; for example, 4711 gives the sender ending in
		// 4711 and the id prov-4711.
		JsonObject data = new JsonObject();
		data.addProperty("personId", personId);
		data.addProperty("personSharedSecret", "secret-" + personId);
		data.addProperty("osId", osId);
		data.addProperty("fe2Mode", "SERVER");
		data.addProperty("useFeedback", true);
		data.addProperty("useAvailability", true);
		data.addProperty("useSupervisedMode", supervised);
		// An alarmTimeout of 30 is what the first test finds stored as pref_key_timeout "30000".
		data.addProperty("alarmTimeout", 30);
		JsonArray senders = new JsonArray();
		senders.add("FE2-Station-" + personId);
		data.add("validFE2Senders", senders);
		JsonObject sound = new JsonObject();
		sound.addProperty("name", "Engine " + personId);
		// The file gong.caf becomes the filter ringtone "gong" in the first test.
		sound.addProperty("file", "gong.caf");
		sound.addProperty("matching", true);
		JsonArray sounds = new JsonArray();
		sounds.add(sound);
		data.add("sounds", sounds);
		JsonObject response = new JsonObject();
		response.addProperty("version", version);
		response.addProperty("v2", true);
		response.addProperty("provisioningDbId", "prov-" + personId);
		response.addProperty("fe2UserId", "fe2-user");
		response.addProperty("issuer", "Fire Brigade " + personId);
		response.addProperty("apager", apager);
		response.add("data", data);
		return response;
	}

	/** Opens the link as the Play services app hands a dynamic link: the deep link in the intent's extra. */
	private ProvisioningActivity open(String token) {
		// The deep link carries the address and token as query parameters, while the intent's own
		// data is the short link.
		Uri link = Uri.parse("https://service-host.example/provisioning?apager=" + APAGER + "&token=" + token);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apager.page.example/x1")).setClass(app, ProvisioningActivity.class);
		// DynamicLinkData holding the deep link is serialized into the extra that the
		// dynamic-links library reads, so the activity resolves the link as if Play services had
		// delivered it.
		SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, link.toString(), 0, 0L, null, null),
				intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
		return Robolectric.buildActivity(ProvisioningActivity.class, intent).setup().get();
	}

	/**
	 * Same helper as in the billing test: the newest dialog's message, or an empty string when no
	 * dialog exists.
	 */
	private static String latestDialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Opens the link, waits until the profile is shown and presses start. */
	private ProvisioningActivity provision(String token) {
		ProvisioningActivity activity = open(token);
		TextView issuer = activity.findViewById(R.id.textViewIssuer);
		// The test waits for a non-empty issuer before pressing start, so that start acts on the
		// fetched profile.
		waitFor("profile", () -> issuer.getText().length() > 0);
		activity.findViewById(R.id.buttonStartProvisioning).performClick();
		return activity;
	}

	/** The stored profiles, read off the main thread as Room demands. */
	private List<ProvisioningMultiProfileGetResponseWrapper> stored() {
		// supplyAsync moves the DAO query to the common fork-join pool and join waits for its
		// result; each call reads afresh, so waits can poll it.
		return CompletableFuture.supplyAsync(() -> RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(app).dao().getAll()).join();
	}

	/**
	 * Presses a button of the newest dialog, then idles the main looper so the work the click
	 * posted runs before the next check.
	 */
	private static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void profileFromLinkIsStoredAppliedReRegisteredAndReported() throws Exception {
		// The profile expires one day, 86,400,000 ms, from now.
		standIn.addProvisioningProfile(TOKEN, profile(APAGER, 3, 4711, 12, false), System.currentTimeMillis() + 86400000L);

		ProvisioningActivity activity = provision(TOKEN);
		// peek waits without consuming the started activity; getNext then takes it, and it must be
		// the start screen.
		waitFor("start screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		BackendStandIn.Received get = standIn.find("GET", "/fe2/provisioning/apager").get(0);
		// The GET must carry a secToken built from characters 17, 5 and 11 of the token, here 'a',
		// '-' and '5', giving secToken=a-5; the query doubles as the failure message.
		assertTrue(get.query, get.query.contains("secToken=" + TOKEN.charAt(17) + TOKEN.charAt(5) + TOKEN.charAt(11)));
		// The User-Agent ends with the platform release.
		assertEquals("aPagerPro/5.8.0.429_Android" + Build.VERSION.RELEASE, get.header("User-Agent"));
		JsonObject put = standIn.find("PUT", "/fe2/provisioning/apager").get(0).json();
		// A first install reports role PRIMARY and brandnew true.
		assertEquals("PRIMARY", put.get("role").getAsString());
		assertTrue(put.get("brandnew").getAsBoolean());
		// await blocks up to 10,000 ms for the re-registration under the profile's address.
		assertEquals(APAGER, standIn.await("PUT", "/pushDeviceRegistration", 10000).json().get("email").getAsString());
		assertEquals(APAGER, prefs.getString("user_email", ""));
		// The auth id must match the backend's device record, and the person id goes into the
		// separate "additional" preferences.
		assertEquals(standIn.device(APAGER).getAuthentificationId(), prefs.getString("sensitive_pref_key_user_provided_authID", ""));
		assertEquals(1, prefs.getInt("KEY_SERVER_PRODUCT_TYPE", -1));
		assertEquals("30000", prefs.getString("pref_key_timeout", ""));
		assertTrue(prefs.getStringSet("pref_key_allowed_fe2_senders", null).contains("FE2-Station-4711"));
		assertEquals("4711", app.getSharedPreferences("additional", Context.MODE_PRIVATE).getString("PREF_PERSON_ID", ""));
		// The display name arrives later than the other settings, hence the wait.
		waitFor("display name", () -> prefs.getString("pref_key_feedback_display_name", "").equals("Person 4711"));
		// The profile's sound becomes a filter row keyed by prov_db_id: the sound name as search
		// pattern and gong.caf as ringtone "gong"; try-with-resources closes the cursor.
		try (Cursor filter = app.getContentResolver().query(FilterProvider.CONTENT_URI, null, "prov_db_id=?", new String[]{"prov-4711"}, null)) {
			assertTrue(filter.moveToFirst());
			assertEquals("Engine 4711", filter.getString(FilterProvider.SEARCH_PATTERN_COLUMN));
			assertEquals("gong", filter.getString(FilterProvider.RINGTONE_STRING_COLUMN));
		}
		// The stored profile must be installed and of type primary, and the migration flag must be
		// set.
		waitFor("profile installed", () -> stored().size() == 1 && stored().get(0).isInstalled());
		assertEquals("primary", stored().get(0).getType());
		assertTrue(prefs.getBoolean("pref_key_provisioning_profiles_migrated", false));

		// the version report that the stored v2 profile scheduled
		AlarmTestSupport.runWork(app, ProvisioningVersionTransmissionWorker.class.getName());
		BackendStandIn.Received report = standIn.find("POST", "/fe2/provisioning2/apager/version").get(0);
		assertEquals(200, report.status);
		assertEquals("prov-4711", report.json().get("fe2ProvisioningDbId").getAsString());
		assertEquals(3, report.json().get("installedVersion").getAsInt());
	}

	@Test
	public void registeredDeviceAgreesAndMovesItsRegistrationToTheProfileAddress() {
		AlarmTestSupport.registeredDevice(standIn);
		// The backend id of the already registered device is kept, to show that the same device
		// record moves to the new address.
		Long deviceId = standIn.device(AlarmTestSupport.EMAIL).getId();
		standIn.addProvisioningProfile(TOKEN, profile(APAGER, 3, 4711, 12, false), System.currentTimeMillis() + 86400000L);

		ProvisioningActivity activity = provision(TOKEN);
		// An existing configuration brings the overwrite warning, and the positive button accepts
		// it.
		waitFor("warning", () -> latestDialogMessage().equals(app.getString(R.string.already_configured_settings_will_be_overwritten_message)));
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor("start screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		JsonObject put = standIn.find("PUT", "/fe2/provisioning/apager").get(0).json();
		// The PUT names the old address as oldApager; afterwards the old address has no device,
		// the profile address holds the same id, and the app's e-mail is switched.
		assertEquals(AlarmTestSupport.EMAIL, put.get("oldApager").getAsString());
		assertNull(standIn.device(AlarmTestSupport.EMAIL));
		assertEquals(deviceId, standIn.device(APAGER).getId());
		assertEquals(APAGER, prefs.getString("user_email", ""));
	}

	@Test
	public void expiredLinkIsRefusedWithItsMessage() {
		// The expiry lies one second in the past.
		standIn.addProvisioningProfile(TOKEN, profile(APAGER, 3, 4711, 12, false), System.currentTimeMillis() - 1000);

		ProvisioningActivity activity = open(TOKEN);
		waitFor("refusal", () -> latestDialogMessage().equals(app.getString(R.string.provisioning_activity_expired_text)));
		// The backend answers the GET with 410, which the activity shows as the expired message.
		assertEquals(410, standIn.find("GET", "/fe2/provisioning/apager").get(0).status);
		// Confirming finishes the activity without storing a profile or marking the device
		// provisioned.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertTrue(stored().isEmpty());
		assertFalse(prefs.getBoolean("pref_key_provisioned_device", false));
	}

	@Test
	public void laterLinksAreJudgedAgainstTheStoredProfile() {
		// day is one expiry timestamp, a day ahead, shared by all four profiles.
		long day = System.currentTimeMillis() + 86400000L;
		standIn.addProvisioningProfile(TOKEN, profile(APAGER, 3, 4711, 12, true), day);
		ProvisioningActivity first = provision(TOKEN);
		// The first profile, version 3 in supervised mode, is installed and becomes the reference
		// for the later links.
		waitFor("first profile", () -> shadowOf(first).peekNextStartedActivity() != null && stored().size() == 1 && stored().get(0).isInstalled());

		// same person, lower version: the downgrade is not recommended; cancel keeps the stored profile
		standIn.addProvisioningProfile(TOKEN + "-older", profile(APAGER, 2, 4711, 12, true), day);
		ProvisioningActivity older = provision(TOKEN + "-older");
		// Version 2 against the stored version 3 brings the downgrade hint.
		waitFor("downgrade hint", () -> latestDialogMessage().equals(app.getString(R.string.provisioning_downgrade_not_recommended)));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(older.isFinishing());

		// another person of another system: primary or secondary? added as secondary
		standIn.addProvisioningProfile(TOKEN + "-second", profile(APAGER, 1, 815, 13, true), day);
		ProvisioningActivity second = provision(TOKEN + "-second");
		waitFor("question", () -> latestDialogMessage().equals(app.getString(R.string.already_provisioned_ask_user_what_to_do_with_second_profile_message)));
		// The neutral button picks secondary: a second PUT with role SECONDARY, two stored
		// profiles, and the first one still at version 3.
		press(AlertDialog.BUTTON_NEUTRAL);
		waitFor("secondary stored", () -> stored().size() == 2 && standIn.find("PUT", "/fe2/provisioning/apager").size() == 2);
		assertEquals("SECONDARY", standIn.find("PUT", "/fe2/provisioning/apager").get(1).json().get("role").getAsString());
		waitFor("start screen", () -> shadowOf(second).peekNextStartedActivity() != null);
		assertEquals(3, stored().get(0).getProvisioningGetResponse().getVersion());
		assertEquals("secondary", stored().get(1).getType());

		// another registration address while in supervised mode: refused
		standIn.addProvisioningProfile(TOKEN + "-other", profile("other@example.org", 5, 4711, 12, true), day);
		provision(TOKEN + "-other");
		// Version 5 is higher, yet the new address is refused: the e-mail stays and no third PUT
		// is sent.
		waitFor("refusal", () -> latestDialogMessage().equals(app.getString(R.string.new_reg_address_not_allowed_in_supervised_mode)));
		assertEquals(APAGER, prefs.getString("user_email", ""));
		assertEquals(2, standIn.find("PUT", "/fe2/provisioning/apager").size());
	}

	@Test
	public void personIdFromLinkAndScanIsCheckedAndStoredWrongSecretRefused() {
		// The backend knows person 77 with its secret and a name.
		standIn.addPerson(77, "s3cret", "Erika Muster");
		SharedPreferences additional = app.getSharedPreferences("additional", Context.MODE_PRIVATE);

		// from the e-mail link: checked, then stored when the user applies it
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-host.example/personid?id=77&sharedSecret=s3cret"))
				.setClass(app, PersonIDActivity.class);
		PersonIDActivity activity = Robolectric.buildActivity(PersonIDActivity.class, link).setup().get();
		View fromEmail = activity.findViewById(R.id.relLayout_email);
		// The e-mail section appears once the backend check has run, which is a GET
		// /fe2/availability with idPerson=77.
		waitFor("checked link", () -> fromEmail.getVisibility() == View.VISIBLE);
		assertTrue(standIn.find("GET", "/fe2/availability").get(0).query.contains("idPerson=77"));
		activity.findViewById(R.id.buttonApplyPersonIdFromEmail).performClick();
		// Applying stores both the id and the secret in the additional preferences.
		assertEquals("77", additional.getString("PREF_PERSON_ID", ""));
		assertEquals("s3cret", additional.getString("PREF_PERSON_ID_SHAREDSEC", ""));

		// from a QR scan "id;secret": a wrong secret is refused, the right one stored with the name
		additional.edit().clear().commit();
		scan(activity, "77;wrong");
		// A wrong secret brings the invalid-person toast and stores nothing.
		waitFor("refusal", () -> app.getString(R.string.person_id_invalid_please_contact_admin).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", additional.getString("PREF_PERSON_ID", ""));
		// The surrounding spaces in the scanned text are tolerated; the id, the secret and the
		// name shown all come from this scan.
		scan(activity, " 77;s3cret ");
		waitFor("stored", () -> "77".equals(additional.getString("PREF_PERSON_ID", "")));
		assertEquals("s3cret", additional.getString("PREF_PERSON_ID_SHAREDSEC", ""));
		assertEquals("Erika Muster", ((TextView) activity.findViewById(R.id.textView_personID)).getText().toString());
	}

	/** Presses scan and hands back what the scanner read, as the scanner activity answers. */
	private static void scan(PersonIDActivity activity, String contents) {
		activity.findViewById(R.id.button_scan_person_id).performClick();
		// The click starts the scanner for a result, and that captured request is answered with
		// RESULT_OK plus the SCAN_RESULT and SCAN_RESULT_FORMAT extras.
		Intent scanRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(scanRequest, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
	}
}
