/*
 * Applies a fetched provisioning profile to the device in two phases. apply() does the local part:
 * for the three primary modes it overwrites settings in the default and "additional" shared
 * preferences, and it may start an asynchronous availability GET. For every mode it merges the
 * allowed senders and syncs alert sound filters through the FilterProvider content provider, then
 * sends a PUT to the backend. The PUT's answer arrives on the main thread; it stores device ids
 * and registers push, or broadcasts completion, and marks the profile installed in the Room
 * database. Failures appear as alert dialogs on the given context, and only the PUT dialog offers
 * a retry.
 */
package org.lorrefen.apager.android2.services.helper.provisioning;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityPersonMetaRole;
import de.jaldavo.firemergency.fe2.data.ProvisioningData;
import de.jaldavo.firemergency.fe2.data.ProvisioningSound;
import de.jaldavo.firemergency.fe2.requests.provisioning.ProvisioningPutRequest;
import de.jaldavo.firemergency.fe2.responses.ProvisioningPutResponse;
import org.lorrefen.apager.android2.model.ELicenseType;
import de.jaldavo.http.ApiResponse;
import de.jaldavo.http.errors.ApiError;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AvailabilityDataFE2;
import org.lorrefen.apager.android2.model.EDeviceType;
import org.lorrefen.apager.android2.model.provisioning.EChosenProvisioningMode;
import org.lorrefen.apager.android2.model.provisioning.ProvisioningMultiProfileGetResponseWrapper;
import org.lorrefen.apager.android2.provider.FilterProvider;
import org.lorrefen.apager.android2.provider.room.ProvisioningMultiProfileDataBase;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider;
import org.lorrefen.apager.android2.services.helper.AvailabilityNotificationHelper;
import org.lorrefen.apager.android2.services.helper.ReRegistrationHelper;
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper;
import org.lorrefen.apager.android2.services.reactive.RxMethodHelper;
import org.lorrefen.apager.android2.ui.helper.FCMRegistrationHelper;

public class ProvisioningDataApplicationHelper {

    private final static String TAG = ProvisioningDataApplicationHelper.class.getCanonicalName();
    /**
     * The enum's name, "ANDROID", is what the PUT body carries as the device type.
     */
    private final EDeviceType deviceType = EDeviceType.ANDROID;
    /**
     * Supplies both the profile data and the GET response (apager, issuer, provisioning db id). It
     * is also the object that gets marked installed and written back to Room.
     */
    private final ProvisioningMultiProfileGetResponseWrapper provisioningGetResponseWrapper;
    /**
     * Holds the availability GET, the PUT and the Room update, so every asynchronous step started
     * by this instance is tracked in one place.
     */
    private final CompositeDisposable compositeDisposable;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Separate preferences file named "additional"; here it only receives the person id and its
     * shared secret.
     */
    private final SharedPreferences prefsAdditional;
    private final String token;
    /**
     * Decides which settings apply() overwrites, which flags the PUT sets and how its answer is
     * handled; modes outside the three primary ones change no settings preferences.
     */
    private final EChosenProvisioningMode chosenProvisioningMode;
    private final boolean acceptGeofenceUsage;
    // read before apply() prepares re-registration, which removes "user_email"
    private final String registeredApager;

    public ProvisioningDataApplicationHelper(
            final Context context, final ProvisioningMultiProfileGetResponseWrapper provisioningGetResponseWrapper, final String token,
            final EChosenProvisioningMode chosenProvisioningMode, final boolean acceptGeofenceUsage) {

        this.compositeDisposable = new CompositeDisposable();
        this.context = context;
        this.provisioningGetResponseWrapper = provisioningGetResponseWrapper;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsAdditional = context.getSharedPreferences("additional", Context.MODE_PRIVATE);
        this.token = token;
        this.chosenProvisioningMode = chosenProvisioningMode;
        this.acceptGeofenceUsage = acceptGeofenceUsage;
        this.registeredApager = prefs.getString("user_email", StringUtils.EMPTY);
    }

    /**
     * Call once after construction; it does not block. Sender merging, sound sync and the PUT run
     * for every mode, while settings are overwritten only for BRANDNEW, UPDATE_EXISTING_PRIMARY
     * and REGISTRATION_CHANGE_OF_REG_ADDRESS.
     */
    public void apply() {
        final ProvisioningData provisioningData = this.provisioningGetResponseWrapper.getData();
        final SharedPreferences.Editor editor = this.prefs.edit();
        final SharedPreferences.Editor additionalEditor = this.prefsAdditional.edit();
        switch (this.chosenProvisioningMode) {
            case BRANDNEW, UPDATE_EXISTING_PRIMARY,
                    REGISTRATION_CHANGE_OF_REG_ADDRESS -> {

                // Prepare for re-registration
                ReRegistrationHelper.prepareAppForReRegistration(context);

                // Put data from the GET request into the datastore
                editor.putBoolean("pref_key_feedback", provisioningData.isUseFeedback());
                editor.putBoolean("pref_key_feedback_overview", provisioningData.isUseFeedbackOverview());
                editor.putBoolean("pref_key_use_availibility", provisioningData.isUseAvailability());
                editor.putString("pref_key_wasserkarte_token", provisioningData.getWasserkarte());
                editor.putBoolean("pref_key_share_alert_allowed", provisioningData.isUseShareAlert());
                editor.putString("pref_key_os_api_key", provisioningData.getOsApiKey());

                // A person id of 0 means none was provisioned. In that case the id and secret are
                // set to empty strings instead of keeping values from an earlier profile, and no
                // availability request is made.
                if (provisioningData.getPersonId() != 0) {
                    additionalEditor.putString("PREF_PERSON_ID", Long.toString(provisioningData.getPersonId()));
                    additionalEditor.putString("PREF_PERSON_ID_SHAREDSEC", provisioningData.getPersonSharedSecret());

                    // Including availability request
                    updateAvailability(Long.toString(provisioningData.getPersonId()), provisioningData.getPersonSharedSecret());
                }
                else {
                    additionalEditor.putString("PREF_PERSON_ID", "");
                    additionalEditor.putString("PREF_PERSON_ID_SHAREDSEC", "");
                }

                // Stored as 2 only for a CLIENT license; any other value, including null, yields
                // 1.
                editor.putInt("KEY_SERVER_PRODUCT_TYPE", provisioningData.getFe2Mode() == ELicenseType.CLIENT //
                        ? 2 //
                        : 1);
                editor.putBoolean("pref_key_supervised_mode", provisioningData.isUseSupervisedMode());
                editor.putString("pref_key_supervised_pin", provisioningData.getSupervisedPin());
                // The timeout is multiplied by 1000 and stored as a string, e.g. 30 becomes
                // "30000".
                editor.putString("pref_key_timeout", Integer.toString(provisioningData.getAlarmTimeout() * 1000));
            }
        }

        // These two steps run for every mode, so a secondary profile still adds senders and sound
        // filters.
        this.mergeValidSenders(provisioningData, editor, prefs);
        this.processAlertSounds(context, provisioningData.getSounds(), this.provisioningGetResponseWrapper.getProvisioningGetResponse().getProvisioningDbId());

        // Both editors are applied before the PUT is sent, so the PUT handler and any later reads
        // see the new values in memory.
        editor.apply();
        additionalEditor.apply();

        this.getRemainingDataWithPutRequest();
    }

    /**
     * Builds the union of provisioned and already stored senders, so a sender once allowed is
     * never removed here. A null list leaves that preference untouched. The stored set is copied
     * into a new HashSet rather than modified.
     */
    private void mergeValidSenders(final ProvisioningData provisioningData, final SharedPreferences.Editor editor, final SharedPreferences prefs) {

        if (provisioningData.getValidFE2Senders() != null) {
            final Set<String> senders = new HashSet<>(provisioningData.getValidFE2Senders());
            senders.addAll(prefs.getStringSet("pref_key_allowed_fe2_senders", new HashSet<>()));
            editor.putStringSet("pref_key_allowed_fe2_senders", senders);
        }
        if (provisioningData.getValidSMSSenders() != null) {
            final Set<String> senders = new HashSet<>(provisioningData.getValidSMSSenders());
            senders.addAll(prefs.getStringSet("pref_key_allowed_sms_senders", new HashSet<>()));
            editor.putStringSet("pref_key_allowed_sms_senders", senders);
        }
    }

    /**
     * Fires an asynchronous GET to fe2/availability with the person id and shared secret as query
     * parameters. The JSON is parsed into AvailabilityDataFE2 and the result or error is delivered
     * on the main thread.
     */
    private void updateAvailability(final String personID, final String sharedSecret) {
        MyLogger.d(TAG, "updateAvailability() called with: personID = [" + personID + "]");
        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(ApagerApp.getAppEngineBaseURIWithoutSchemeHTTPS(this.context))
                .addPathSegments("fe2/availability")
                .addQueryParameter("idPerson", personID)
                .addQueryParameter("sharedSecret", sharedSecret)
                .build();

        // The logged URL includes the shared secret; it is printed only when devMode is set.
        if (ApagerApp.devMode) {
            MyLogger.i(TAG, url.toString());
        }

        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        this.compositeDisposable.add(HttpRxHelper.httpRequest(request)
                .map(HttpRxHelper.responseToString())
                .map(HttpRxHelper.jsonStringToConvertedObject(AvailabilityDataFE2.class))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleGetAvailability, this::handleGetAvailabilityRequestError));
    }

    /**
     * Runs on the main thread with its own editor, independent of the editors used in apply(). It
     * stores the display name and hands the whole result to the notification helper.
     */
    private void handleGetAvailability(final AvailabilityDataFE2 result) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_key_feedback_display_name", result.getName());
        editor.apply();
        AvailabilityNotificationHelper.storeLastAvailabilityStatus(context, result);
    }

    /**
     * The dialog only informs the user. The PUT in apply() is sent regardless of this request, so
     * provisioning continues.
     */
    private void handleGetAvailabilityRequestError(final Throwable throwable) {
        MyLogger.e(TAG, "Error while trying to get availability", throwable);

        if (context != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(this.context.getString(R.string.availability_loading_failed)).setTitle(R.string.error)
                    .setPositiveButton(R.string.ok, null);

            builder.setIcon(android.R.drawable.ic_dialog_alert);

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Sends the PUT that completes provisioning on the backend. It can run again through the retry
     * button in handleRequestError, each time building a new request from the same instance
     * fields.
     */
    private void getRemainingDataWithPutRequest() {
        final ProvisioningPutRequest provisioningPutRequest = new ProvisioningPutRequest();

        provisioningPutRequest.setToken(this.token);
        provisioningPutRequest.setDeviceType(deviceType.name());
        provisioningPutRequest.setApager(this.provisioningGetResponseWrapper.getProvisioningGetResponse().getApager());
        provisioningPutRequest.setFriendlyName(this.provisioningGetResponseWrapper.getProvisioningGetResponse().getIssuer());
        provisioningPutRequest.setAcceptGeofenceUsage(acceptGeofenceUsage);

        EAvailabilityPersonMetaRole eAvailabilityPersonMetaRole = null;

        // Cases fall through deliberately. A change of registration address sets oldApager,
        // brandnew and PRIMARY; BRANDNEW sets brandnew and PRIMARY; UPDATE_EXISTING_PRIMARY only
        // sets PRIMARY; ADD_AS_SECONDARY sets SECONDARY; any other mode leaves the role null.
        switch (this.chosenProvisioningMode) {
            case REGISTRATION_CHANGE_OF_REG_ADDRESS:
                provisioningPutRequest.setOldApager(this.registeredApager); // passthrough
            case BRANDNEW:
                provisioningPutRequest.setBrandnew(true); // passthrough
            case UPDATE_EXISTING_PRIMARY:
                eAvailabilityPersonMetaRole = EAvailabilityPersonMetaRole.PRIMARY;
                break;
            case ADD_AS_SECONDARY:
                eAvailabilityPersonMetaRole = EAvailabilityPersonMetaRole.SECONDARY;
                break;
            default:
                break;
        }

        // When the role is null, Gson's default settings leave it out of the JSON entirely.
        provisioningPutRequest.setRole(eAvailabilityPersonMetaRole);

        final String content = new Gson().toJson(provisioningPutRequest);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);

        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(ApagerApp.getAppEngineBaseURIWithoutSchemeHTTPS(this.context))
                .addPathSegments("fe2/provisioning/apager")
                .build();

        final Request request = new Request.Builder()
                .url(url)
                .put(body)
                .build();

        // The values 30 and 55 are passed to HttpRxHelper. Transport failures reach the error
        // lambda, while API-level errors arrive as an ApiResponse in
        // setRemainingDataFromPutRequest.
        this.compositeDisposable.add(HttpRxHelper.httpRequest(request, 30,
                        55)
                .map(HttpRxHelper.responseToApiResponse(ProvisioningPutResponse.class))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setRemainingDataFromPutRequest, throwable -> {
                            MyLogger.e(TAG, "Fehler bei der Aktualisierung der Provisionierung über das Backend", throwable);
                            this.handleRequestError(throwable);
                        }

                ));
    }

    /**
     * The message prefers the localized text of the throwable and falls back to getMessage() when
     * that is blank.
     */
    private void handleRequestError(final Throwable throwable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(this.context.
                        getString(R.string.request_failed_try_again, StringUtils.isNotBlank(throwable.getLocalizedMessage()) //
                                ? throwable.getLocalizedMessage() : throwable.getMessage())) //
                .setTitle(R.string.error);

        // Retrying repeats the whole PUT; nothing from the failed attempt is kept.
        builder.setPositiveButton(R.string.try_again, (dialog, which) -> this.getRemainingDataWithPutRequest());
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the backend's message, followed by the debug message when it is not blank. No retry is
     * offered.
     */
    private void handleApiError(final ApiError apiError) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(String.format("%s %s", apiError.getMessage(), StringUtils.isNotBlank(apiError.getDebugMessage()) ? apiError.getDebugMessage() : StringUtils.EMPTY)) //
                .setTitle(R.string.error);

        // Cancelling sends the same registration-finished broadcast as a successful
        // ADD_AS_SECONDARY run, so listeners waiting on that action are released either way.
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
            if (this.context != null) {
                final Intent intentRegistrationFinished = new Intent("org.lorrefen.apager.android2.registration.success");
                this.context.sendBroadcast(intentRegistrationFinished);
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles three outcomes. An API error opens a dialog, a result stores data and marks the
     * profile installed, and a response with neither is only logged.
     */
    private void setRemainingDataFromPutRequest(final ApiResponse<ProvisioningPutResponse> apiResponse) {
        if (apiResponse.hasApiError()) {
            this.handleApiError(apiResponse.getError());
        }
        else if (apiResponse.hasResult()) {
            switch (this.chosenProvisioningMode) {
                case BRANDNEW, UPDATE_EXISTING_PRIMARY,
                        REGISTRATION_CHANGE_OF_REG_ADDRESS -> {

                    final ProvisioningData provisioningData = apiResponse.getResult().getData();
                    final SharedPreferences.Editor editor = this.prefs.edit();
                    final SharedPreferences.Editor additionalEditor = this.prefsAdditional.edit();

                    // gae db id fetch one time and store on device
                    editor.putString("gae_db_device_id", provisioningData.getPushDeviceDatabaseId() != 0 //
                            ? Long.toString(provisioningData.getPushDeviceDatabaseId()) : StringUtils.EMPTY);

                    editor.putString("sensitive_pref_key_user_provided_authID", apiResponse.getResult().getAuthenticationId());

                    // Flags the device as provisioned only after the backend has accepted the PUT,
                    // not during apply().
                    editor.putBoolean("pref_key_provisioned_device", true);

                    editor.apply();
                    additionalEditor.apply();

                    // Registers for push with the apager returned by the backend, not with the one
                    // from the GET response.
                    FCMRegistrationHelper.getInstance().registerFCM(this.context, apiResponse.getResult().getApager(), true);
                }
                // Arrow cases do not fall through, so this broadcast is sent only for
                // ADD_AS_SECONDARY; primary modes proceed through the FCM registration instead.
                case ADD_AS_SECONDARY -> {

                    final Intent intentRegistrationFinished = new Intent("org.lorrefen.apager.android2.registration.success");
                    this.context.sendBroadcast(intentRegistrationFinished);
                }
            }
            // Only if we come here, we have successfully finished the provisioning process. Reflect that in DB.
            this.setInstalledSuccessfully();
        }
        else {
            // No dialog is shown here, and the profile is not marked installed.
            MyLogger.e(TAG, "ApiResponse without error / result but status code: " + apiResponse.getStatusCode());
            MyLogger.e(TAG, "Cannot continue");
        }
    }

    /**
     * Syncs sound filters with the provisioned sound list. It reads the existing filters, then
     * updates or inserts one per sound unless that filter is in a protected state, and finally
     * deletes filters whose pattern no longer appears. Example: filter "Fire" with id 7 in state 2
     * and sound "FIRE" leads to an update of id 7.
     */
    private void processAlertSounds(final Context context, final List<ProvisioningSound> sounds, String provisioningDbId) {
        // With a blank id, the query below covers every filter regardless of provisioning, and
        // removeObsoleteFilters deletes nothing.
        if (StringUtils.isBlank(provisioningDbId)) {
            MyLogger.i(TAG, "provisioningDbId was null or blank. Probably old FE2 Version");
            provisioningDbId = StringUtils.EMPTY;
        }
        final HashMap<String, Long> configuredProfilesMap = new HashMap<>();
        final List<String> allowedProfilesList = new ArrayList<>();

        final ContentResolver cr = context.getContentResolver();
        //prov. db id
        final String query;
        final String[] queryArgs;
        if (StringUtils.isNotBlank(provisioningDbId)) {
            query = "prov_db_id=?";
            queryArgs = new String[]{provisioningDbId};
        }
        else {
            query = null;
            queryArgs = null;
        }

        // Columns are read by index: 0 is the row id, 2 the pattern and 7 the profile state.
        final Cursor c = cr.query(FilterProvider.CONTENT_URI, null, query, queryArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    final Long id = c.getLong(0);
                    final int profileType = c.getInt(7);
                    final String pattern = c.getString(2);
                    // Filters in states 1, 3 or 4 are recorded as protected. Provisioned sounds
                    // with the same pattern are then skipped.
                    final boolean isAlertableState = (profileType == 1) || (profileType == 4) || (profileType == 3);

                    if (StringUtils.isNotBlank(pattern)) {
                        // Keys are lowercased so that sound names match patterns regardless of
                        // case. If two rows share a pattern under that rule, only the id of the
                        // last row read stays in the map.
                        configuredProfilesMap.put(pattern.toLowerCase(), id);
                        if (isAlertableState) {
                            allowedProfilesList.add(pattern.toLowerCase());
                        }
                    }
                }
                while (c.moveToNext());
            }
        }

        if (c != null) {
            c.close();
        }
        // When the sound list is empty, no filter is written, and every collected filter is left
        // in the map for deletion.
        if (!sounds.isEmpty()) {

            for (final ProvisioningSound sound : sounds) {
                final String normalizedSoundName = sound.getName().toLowerCase();
                // profiles in one of the states collected above are left as they are
                if (!allowedProfilesList.contains(normalizedSoundName)) {
                    MyLogger.i(TAG, String.format("%s can be created or changed safely, doing so now", sound));
                    final ContentValues values = new ContentValues();

                    if (sound.getFile().endsWith(".caf")) {
                        sound.setFile(sound.getFile().replace(".caf", ""));
                    }

                    values.put("ringtone_string", sound.getFile());

                    // The file name "default", in any case, maps to the app's raw "alarm"
                    // resource. If building that URI throws, the system default notification sound
                    // is used instead.
                    if (sound.getFile().equalsIgnoreCase("default")) {

                        final String packageName = context.getPackageName();
                        Uri uri;
                        try {
                            uri = Uri.parse("android.resource://" + packageName + "/raw/" + "alarm");
                        }
                        catch (final Exception e) {
                            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        MyLogger.d(TAG, "Default ringtone passed. Falling back to ringtoneUri: " + uri);
                        values.put("ringtone_uri", uri.toString());
                    }
                    else {
                        values.put("ringtone_uri",
                                "file:///android_asset/sounds/" + sound.getFile() + ".mp3");
                    }
                    values.put("pattern", sound.getName());
                    // type is 1 for a non-matching sound and 0 for a matching one.
                    values.put("type", (!sound.isMatching()) ? 1 : 0);
                    // State 2 is outside the protected set, so a later provisioning run may
                    // overwrite this filter again.
                    values.put("profile_state", 2);
                    values.put("prov_db_id", provisioningDbId);
                    // Updates the existing filter with the same lowercased pattern when there is
                    // one; otherwise a new row is inserted.
                    final Long filterId = configuredProfilesMap.get(normalizedSoundName);

                    if (filterId != null) {
                        MyLogger.v(TAG, "Updating existing filter " + filterId);
                        cr.update(ContentUris.withAppendedId(FilterProvider.CONTENT_URI, filterId), values, null, null);
                    }
                    else {
                        MyLogger.v(TAG, "Creating new filter");
                        cr.insert(FilterProvider.CONTENT_URI, values);
                    }
                }
                else {
                    MyLogger.d(TAG, String.format("Skipping %s as it is either user created or provisioned and changed by the user", sound));
                }
                //does not need to be deleted
                configuredProfilesMap.remove(normalizedSoundName);
            }
        }
        // in configuredProfilesMap bleiben nun all jene übrig, die wir nicht mehr benötigen
        this.removeObsoleteFilters(provisioningDbId, configuredProfilesMap, cr);
    }

    /**
     * Deletes each remaining filter by id. With a blank provisioning id this is skipped, because
     * the map then also holds filters that are not tied to any provisioning.
     */
    private void removeObsoleteFilters(final String provisioningDbId, final HashMap<String, Long> configuredProfilesMap, final ContentResolver cr) {
        // ohne prov-id nicht beschreiben!!
        if (StringUtils.isNotBlank(provisioningDbId)) {
            final Collection<Long> filtersToDelete = configuredProfilesMap.values();
            MyLogger.w(TAG, filtersToDelete.size() + " obsolete profiles, deleting them now.");
            filtersToDelete.forEach(filterToDelete -> cr.delete(ContentUris.withAppendedId(FilterProvider.CONTENT_URI, filterToDelete), null, null));
        }
    }

    /**
     * Marks this profile installed with the current time. On a background thread, other profiles
     * sharing the person id or OS id (when nonzero) are first flagged not installed, and only then
     * is this wrapper written, so the final update leaves it installed. Errors are only logged.
     */
    private void setInstalledSuccessfully() {
        this.provisioningGetResponseWrapper.setInstalled(true);
        this.provisioningGetResponseWrapper.setInstalledOn(new Date());
        final ProvisioningMultiProfileDataBase provisioningDaoAccess = RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(this.context);

        this.compositeDisposable.add(RxMethodHelper.runActionOnBackgroundThreadAsCompletable(() -> {
            if (this.provisioningGetResponseWrapper.getPersonId() != 0) {
                provisioningDaoAccess.dao().setProfileNotInstalledByPersonId(this.provisioningGetResponseWrapper.getPersonId());
            }
            if (this.provisioningGetResponseWrapper.getOsId() != 0) {
                provisioningDaoAccess.dao().setProfileNotInstalledByOsId(this.provisioningGetResponseWrapper.getOsId());
            }
            provisioningDaoAccess.dao().update(this.provisioningGetResponseWrapper);
        }).subscribe(() -> MyLogger.d(TAG, "Successfully updated provisioningGetResponseWrapper " + this.provisioningGetResponseWrapper.getId()),
                throwable -> MyLogger.e(TAG, "Error while trying to update provisioningGetResponseWrapper " + this.provisioningGetResponseWrapper.getId())));

    }
}
