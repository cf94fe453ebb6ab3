/*
 * Runs provisioning from a clicked link: it reads an identifier and token from a Firebase dynamic
 * link, downloads a provisioning response over HTTPS, and shows its issuer, note and policy text.
 * When the start button is pressed, it asks about geofences and then picks an
 * EChosenProvisioningMode by comparing the incoming profile with stored preferences and the
 * multi-profile Room database. Many branches stop at a dialog that either finishes the activity or
 * continues. Every continuing path ends in applyProvisioningData, which stores the profile on a
 * background thread, deletes superseded profiles and hands off to
 * ProvisioningDataApplicationHelper. Success or error then comes back as a broadcast to the
 * receivers registered while the activity is resumed.
 */
package org.lorrefen.apager.android2.ui.provisioning;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.room.EmptyResultSetException;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.jakewharton.rxbinding2.view.RxView;

import de.jaldavo.firemergency.fe2.data.GeofenceProvData;
import de.jaldavo.firemergency.fe2.data.ProvisioningData;
import de.jaldavo.firemergency.fe2.responses.ProvisioningGetResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.HTTPCallException;
import org.lorrefen.apager.android2.model.provisioning.EChosenProvisioningMode;
import org.lorrefen.apager.android2.model.provisioning.ProvisioningGetResponseWrapper;
import org.lorrefen.apager.android2.model.provisioning.ProvisioningMultiProfileGetResponseWrapper;
import org.lorrefen.apager.android2.provider.room.ProvisioningDataBase;
import org.lorrefen.apager.android2.provider.room.ProvisioningMultiProfileDataBase;
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider;
import org.lorrefen.apager.android2.services.helper.AppVersionInfo;
import org.lorrefen.apager.android2.services.helper.provisioning.ProvisioningDataApplicationHelper;
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper;
import org.lorrefen.apager.android2.services.reactive.RxMethodHelper;
import org.lorrefen.apager.android2.services.workmanager.worker.ProvisioningVersionTransmissionWorker;
import org.lorrefen.apager.android2.ui.StartActivity;
import org.lorrefen.apager.android2.ui.helper.ProvisioningPolicyTextHelper;
import org.lorrefen.apager.android2.util.PlayServicesHelper;

public class ProvisioningActivity
    extends
        ApagerActivity {

    private static final String TAG = ProvisioningActivity.class.getCanonicalName ();
    public static final String AVAILABILITY_PATH_SEGMENTS = "fe2/availability";
    public static final String PROVISIONING_PATH_SEGMENTS = "fe2/provisioning/apager";
    private static final int PERMISSION_REQUEST_CODE = 12345;
    private final boolean logDebug = false;
    /**
     * Holds every Rx subscription made here (clicks, HTTP, database work) so that onDestroy can
     * dispose them all at once.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable ();
    /**
     * Both values come from the deep link's query parameters; token is also used to build the
     * secToken and is passed to ProvisioningDataApplicationHelper.
     */
    private String registeredIdentifier;
    private String token;
    /**
     * Shared by the download phase and the apply phase; hideProgressBar or either broadcast
     * receiver cancels it.
     */
    private ProgressDialog progressDialog;
    private Button buttonStartProvisioning;
    private TextView textViewIssuer;
    private TextView textViewNote;
    private TextView textViewPolicies;
    private SwitchCompat switchBoxAcceptPolicies;
    private SharedPreferences prefs;

    /**
     * Set only in provisioningResponseReceived; the start-button flow and every later step read
     * it, so they need the download to have succeeded first.
     */
    private ProvisioningMultiProfileGetResponseWrapper provisioningGetResponseWrapper;

    /**
     * Computed in handleAlreadyProvisioned before its database lookup, so it already holds a value
     * when handleReplacePrimary reads it from a later dialog.
     */
    private boolean systemIsTrusted = false;

    /**
     * Set on every path through checkGeofenceDataContained before any store happens, then passed
     * to ProvisioningDataApplicationHelper.
     */
    private boolean acceptGeofenceUsage = false;

    /**
     * Read by setCorrectProvisioningMode and cleanUpDatabase on the background thread and passed
     * to the helper; dialogs overwrite it as the user chooses, so its last assigned value decides
     * which profiles are deleted.
     */
    private EChosenProvisioningMode chosenProvisioningMode = EChosenProvisioningMode.UPDATE_EXISTING_PRIMARY;

    public ProvisioningActivity () {

        // Receivers are created here but only registered between onResume and onPause, so a
        // broadcast sent while the activity is paused never reaches them.
        this.errorReceiver = new BroadcastReceiver () {

            @Override
            public void onReceive (Context context, Intent intent) {

                if (ProvisioningActivity.this.progressDialog != null) {
                    ProvisioningActivity.this.progressDialog.cancel ();
                }

                // The error text comes from the intent's "error_detail_message" extra and is
                // inserted into the registration_error format string; the activity stays open so
                // the user can retry.
                String message = intent.getStringExtra ("error_detail_message");
                Toast.makeText (context, String.format (getString (R.string.registration_error), message), Toast.LENGTH_LONG).show ();

            }


        };

        this.successReceiver = new BroadcastReceiver () {

            @Override
            public void onReceive (final Context context, final Intent intent) {

                MyLogger.d (TAG, "Broadcast about successful registration received.");

                if (ProvisioningActivity.this.progressDialog != null) {
                    ProvisioningActivity.this.progressDialog.cancel ();
                }

                // CLEAR_TOP together with NO_HISTORY, followed by finish(), leaves StartActivity
                // as the screen the user returns to, with no provisioning screen behind it.
                final Intent startIntent = new Intent (context, StartActivity.class);
                startIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent.addFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);

                startActivity (startIntent);
                finish ();
            }

        };

    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_provisioning);

        // keep the screen on while provisioning:
        getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The default shared preferences hold the flags (provisioned device, migrated, supervised
        // mode, user_email, allowed senders) that decide which branch afterPermissionsGranted and
        // handleAlreadyProvisioned take.
        this.prefs = PreferenceManager.getDefaultSharedPreferences (this);

        this.setupView ();
        PlayServicesHelper.checkPlayServices (this);
        // Setup of the view must come first because the download callbacks write into the text
        // views and the start button.
        this.getIntentDataFromClickedLink ();
    }

    private void setupView () {

        Button buttonCancelProvisioning = ProvisioningActivity.this
            .findViewById (R.id.buttonCancelProvisioning);
        this.compositeDisposable.add (
            RxView.clicks (buttonCancelProvisioning).subscribe (click -> finish ()));

        this.buttonStartProvisioning = ProvisioningActivity.this
            .findViewById (R.id.buttonStartProvisioning);
        // Clicks are routed through RxView so the subscription is disposed with the others in
        // onDestroy; any error in the click chain is only logged.
        this.compositeDisposable.add (RxView.clicks (this.buttonStartProvisioning)
            .subscribe (click -> checkGeofenceDataContained (), throwable -> MyLogger.e (TAG, "Error on handle apply button", throwable)));

        this.textViewIssuer = ProvisioningActivity.this
            .findViewById (R.id.textViewIssuer);

        this.textViewNote = ProvisioningActivity.this
            .findViewById (R.id.textViewNote);

        this.textViewPolicies = ProvisioningActivity.this
            .findViewById (R.id.textViewPolicies);

        this.switchBoxAcceptPolicies = ProvisioningActivity.this
            .findViewById (R.id.switchBoxAcceptPolicies);
    }



    private void checkGeofenceDataContained () {

        // Expects the download to have succeeded, since the wrapper and its response data are
        // dereferenced without checks.
        List<GeofenceProvData> geofences = provisioningGetResponseWrapper.getProvisioningGetResponse ().getData ().getGeofenceProvDataList ();

        if (geofences != null && !geofences.isEmpty ()) {
            // A single deletion marker is enough to treat the whole list as a purge, so the user
            // is not asked and geofence usage is accepted.
            if(geofences.stream()
                    .anyMatch(GeofenceProvData::isDeletionMarker)) {
                MyLogger.i (TAG, "#geofenceprov This is a geofence purge profile. Will not ask user");
                this.acceptGeofenceUsage = true;
                this.checkPermissions();
            }
            else {
                MyLogger.i (TAG, "#geofenceprov Geofence data present. Asking user to accept it.");

                // Geofence names are joined for display, e.g. names "North" and "South" become
                // "North, South".
                String geofenceText = geofences.stream()
                        .map(GeofenceProvData::getName)
                        .collect(Collectors.joining(", "));

                // Both buttons continue the flow through checkPermissions; only the value of
                // acceptGeofenceUsage differs. Dismissing the dialog any other way does not
                // continue.
                new AlertDialog.Builder (ProvisioningActivity.this)
                        .setTitle (R.string.provisioning_geofences_contained_title)
                        .setMessage (getString(R.string.provisioning_geofences_contained_body_format, geofenceText, getString(android.R.string.yes), getString(android.R.string.no)))
                        .setIcon (android.R.drawable.ic_dialog_alert)
                        .setPositiveButton (android.R.string.yes, (dialog, which) -> {
                            this.acceptGeofenceUsage = true;
                            this.checkPermissions();
                        })
                        .setNegativeButton (android.R.string.no, (dialog, which) -> {
                            this.acceptGeofenceUsage = false;
                            this.checkPermissions();
                        })
                        .show ();
            }
        } else {
            // A null list and an empty list are handled the same way: geofence usage is not
            // accepted and the flow goes on.
            MyLogger.d (TAG, "#geofenceprov No geofence provisioning data contained");
            this.acceptGeofenceUsage = false;
            this.checkPermissions();
        }
    }




    private void checkPermissions () {

        // No permission request is made here, so the flow passes straight to
        // afterPermissionsGranted, and onRequestPermissionsResult is reached only by a request
        // carrying PERMISSION_REQUEST_CODE.
        afterPermissionsGranted ();


    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);

        // Results for other request codes, or an empty result array, are ignored and the flow does
        // not advance.
        if (requestCode != PERMISSION_REQUEST_CODE || grantResults.length <= 0) {
            return;
        }

        // A single denial among the results is enough to stop the flow and show the permissions
        // dialog.
        boolean allPermissionsGranted = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                allPermissionsGranted = false;
                break;
            }
        }
        if (!allPermissionsGranted) {
            MyLogger.i (TAG, "User did not grant all permissions");

            // Choosing yes runs checkPermissions again; choosing no only closes the dialog, and
            // the activity stays open.
            new AlertDialog.Builder (ProvisioningActivity.this)
                .setTitle (R.string.permissions_required_title)
                .setMessage (R.string.permissions_required_message)
                .setIcon (android.R.drawable.ic_dialog_alert)
                .setPositiveButton (android.R.string.yes, (dialog, which) -> checkPermissions())

                .setNegativeButton (android.R.string.no, null)
                .show ();
            return;
        }
        afterPermissionsGranted ();
    }

    /**
     * Chooses between the first-time path and the already-provisioned path. In the first-time path
     * the mode is BRANDNEW, and a non-blank user_email triggers a single overwrite warning before
     * anything is stored.
     */
    private void afterPermissionsGranted() {
        // At this point we reach this method either as callback of the permission requester or by direct call

        if(prefs.getBoolean("pref_key_provisioned_device", false)) {
            // Devices provisioned before the multi-profile database existed get their newest old
            // profile moved over once, before the incoming one is compared.
            if(!prefs.getBoolean("pref_key_provisioning_profiles_migrated", false)) {
                MyLogger.w(TAG, "App needs Provisioning Profile Migration");
                // The migration runs off the main thread; its result is observed on the main
                // thread because handleAlreadyProvisioned opens dialogs.
                compositeDisposable.add(RxMethodHelper.runActionOnBackgroundThreadAsCompletable(this::migrateOldProfiles)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        // The migrated flag is written only after a successful migration, so a
                        // failed run is tried again on the next provisioning.
                        handleAlreadyProvisioned();
                        prefs.edit().putBoolean("pref_key_provisioning_profiles_migrated", true).apply();
                    }, throwable -> {
                        // On failure the error dialog is shown but the flow still continues with
                        // handleAlreadyProvisioned.
                        showUnexpectedErrorDialog("migrateOldProfiles()", throwable);
                        handleAlreadyProvisioned();
                    }));

            }
            else {
                handleAlreadyProvisioned();
            }
        } else {
            // A stored user_email without the provisioned flag means the device was configured by
            // other means. Agreeing in that dialog later changes the mode to
            // REGISTRATION_CHANGE_OF_REG_ADDRESS, which deletes every other stored profile.
            if (StringUtils.isNotBlank(prefs.getString("user_email", ""))) {
                chosenProvisioningMode = EChosenProvisioningMode.BRANDNEW;
                showSettingsWillBeOverwrittenDialog(getString(R.string.already_configured_settings_will_be_overwritten_message), getString(R.string.already_configured_settings_will_be_overwritten_title), false);
            }
            else {
                chosenProvisioningMode = EChosenProvisioningMode.BRANDNEW;
                applyProvisioningData();
            }
        }
    }




    private void handleAlreadyProvisioned() {
        MyLogger.d(TAG, "handleAlreadyProvisioned() called");

        // The registration address is compared without regard to case, so "Unit@x" and "unit@x"
        // count as the same address and go down the update path.
        String existingAddress = prefs.getString("user_email", "");
        String incomingAddress = provisioningGetResponseWrapper.getProvisioningGetResponse().getApager();

        if (!StringUtils.equalsIgnoreCase(existingAddress, incomingAddress)) {

            // In supervised mode a changed address is refused outright; the dialog's OK button
            // finishes the activity.
            if(prefs.getBoolean("pref_key_supervised_mode", false)) {
                MyLogger.w(TAG, "New registered address and provisioned in supervised mode. May not replace primary profile!");
                showNewConfigNotAllowedInSupervisedModeDialog(true);
            }
            else {
                MyLogger.w(TAG, "Incoming provisioning with a new registration address. Warning user and ask him what to do");
                // Uses the double-check variant, so the user must agree twice before the mode
                // becomes REGISTRATION_CHANGE_OF_REG_ADDRESS.
                showSettingsWillBeOverwrittenDialog(
                        getString(
                                R.string.already_provisioned_with_another_email_settings_will_be_overwritten_message,
                                existingAddress,
                                incomingAddress),
                        getString(R.string.already_configured_settings_will_be_overwritten_title), true);
            }
        }
        else {
            // Evaluated here, before the asynchronous lookup, so dialogs reached from that lookup
            // can read systemIsTrusted.
            systemIsTrusted = checkIfIncomingSystemIsTrusted();

            ProvisioningMultiProfileDataBase provisioningMultiProfileDataBase = RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(this);

            // The lookup is a Room Rx query by person id. A match arrives in the success branch;
            // no match arrives as EmptyResultSetException in the error branch.
            compositeDisposable.add(provisioningMultiProfileDataBase
                    .dao()
                    .getByPersonIdIgnoreEmptyIdRx(provisioningGetResponseWrapper.getPersonId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(storedGetResponseWrapper -> {

                        // On a match the stored profile's type is copied, so an update keeps a
                        // secondary as a secondary and a primary as a primary.
                        if (storedGetResponseWrapper != null) {
                            MyLogger.i(TAG, "Existing profile found for personId: " + provisioningGetResponseWrapper.getPersonId());

                            // Take over the type of the stored profile
                            provisioningGetResponseWrapper.setType(storedGetResponseWrapper.getType());

                            // Types other than "primary" or "secondary" leave
                            // chosenProvisioningMode at its previous value.
                            switch (storedGetResponseWrapper.getType()) {
                                case "primary":
                                    chosenProvisioningMode = EChosenProvisioningMode.UPDATE_EXISTING_PRIMARY;
                                    break;
                                case "secondary":
                                    chosenProvisioningMode = EChosenProvisioningMode.ADD_AS_SECONDARY;
                                    break;
                            }

                            // Only a stored version strictly greater than the incoming one counts
                            // as a downgrade; for example, stored 5 against incoming 5 applies
                            // directly, while stored 6 against incoming 5 shows the warning.
                            if (storedGetResponseWrapper.getProvisioningGetResponse().getVersion() > provisioningGetResponseWrapper.getProvisioningGetResponse().getVersion()) {

                                MyLogger.w(TAG, "Incoming profile has lower version than the one installed. Warn user.");
                                showDowngradeIsNotRecommendedDialog();
                            }

                            else {
                                MyLogger.i(TAG, "OK: Incoming profile has higher version than the one installed. Existing profile will be updated.");
                                applyProvisioningData();
                            }
                        }
                    }, throwable -> {
                        // A missing profile for this person id is the normal case for a new person
                        // and leads on to the check for other profiles. Any other error is only
                        // logged, and the flow stops there.
                        if (throwable instanceof EmptyResultSetException) {
                            MyLogger.i(TAG, "NO existing profile found for personId: " + provisioningGetResponseWrapper.getPersonId());
                            handleOtherProfilesAvailable(provisioningMultiProfileDataBase);
                        } else {
                            MyLogger.e(TAG, "Error while trying to get by person Id", throwable);
                        }
                    }));
        }
    }

    private void handleOtherProfilesAvailable(ProvisioningMultiProfileDataBase provisioningMultiProfileDataBase) {

        // Profiles lacking a person id or an OS id cannot be matched against stored ones, so the
        // user is offered only replacing the primary or cancelling.
        if (provisioningGetResponseWrapper.hasPersonId() && provisioningGetResponseWrapper.hasOsId()) {
            compositeDisposable.add(provisioningMultiProfileDataBase
                    .dao()
                    .getAllRx()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(storedGetResponseWrapper -> {
                        // Room answers a list query with an empty list, not EmptyResultSetException
                        if (storedGetResponseWrapper.isEmpty()) {
                            // No stored profile at all, on a device flagged as provisioned, is
                            // reported as an unexpected error, whose OK button finishes the
                            // activity.
                            showUnexpectedErrorDialog("getAllProfiles()", new EmptyResultSetException("No stored profile"));
                            return;
                        }
                        // Other profiles are stored, let the user decide
                        askUserWhatToDoWithSecondProfileDialog();
                    }, throwable -> {
                        // An EmptyResultSetException in this branch gets the same dialog as an
                        // empty list; other errors are only logged.
                        if (throwable instanceof EmptyResultSetException) {
                            showUnexpectedErrorDialog("getAllProfiles()", throwable);
                        } else {
                            MyLogger.e(TAG, "Error while trying to get all profiles", throwable);
                        }
                    }));

        }
        else {
            MyLogger.w(TAG, "Profile without osPersonId or osId found. Show warning dialog to user");
            askUserWhatToDoWithProfileWithoutOsPersonData();
        }

    }

    private void handleReplacePrimary() {
        MyLogger.d(TAG, "handleReplacePrimary() called");

        // The mode is set before the trust check. If the overwrite dialog below is then accepted,
        // it replaces the mode with REGISTRATION_CHANGE_OF_REG_ADDRESS.
        this.chosenProvisioningMode = EChosenProvisioningMode.UPDATE_EXISTING_PRIMARY;

        // A trusted sender replaces the primary without asking; otherwise supervised mode refuses,
        // and unsupervised mode asks once without a double check.
        if (systemIsTrusted) {
            MyLogger.i(TAG, "OK: Trusted system. Will apply config without further questions");
            applyProvisioningData();
        } else {
            if (prefs.getBoolean("pref_key_supervised_mode", false)) {
                MyLogger.w(TAG, "NOT trusted system and provisioned in supervised mode. May not replace primary profile!");
                showNewConfigNotAllowedInSupervisedModeDialog(false);
            } else {
                MyLogger.i(TAG, "NOT trusted system but NOT provisioned in supervised mode. Ask user what to do.");
                showSettingsWillBeOverwrittenDialog(getString(R.string.already_provisioned_by_somebody_else_settings_will_be_overwritten_message), getString(R.string.already_configured_settings_will_be_overwritten_title), false);
            }
        }
    }

    /**
     * Returns true when every sender named by the incoming profile appears in the stored allowed
     * set. For example, incoming [A, B] against stored {A} gives false, while a null or empty
     * incoming list gives true.
     */
    private boolean checkIfIncomingSystemIsTrusted() {

        // Check if system is trusted
        List<String> list = provisioningGetResponseWrapper.getProvisioningGetResponse().getData().getValidFE2Senders();
        if (list == null) {
            list = new ArrayList<> ();
        }

        // The set returned by getStringSet is only read here, never changed.
        Set<String> set = prefs.getStringSet("pref_key_allowed_fe2_senders", new HashSet<> ());
        // The loop keeps going after a miss so that every missing sender is logged.
        boolean systemListed = true;
        for (String tmp : list) {
            if (!set.contains(tmp)) {
                MyLogger.d(TAG, "Stored allowed senders does not container sender: " + tmp);
                systemListed = false;
            }
        }
        return systemListed;
    }

    /**
     * Assigned in the constructor; registered and unregistered as a pair in onResume and onPause.
     */
    BroadcastReceiver errorReceiver;
    BroadcastReceiver successReceiver;

    @Override
    protected void onResume () {
        super.onResume ();
        // The action strings must match those used by whoever sends the registration result.
        registerReceiver (this.successReceiver, new IntentFilter ("org.lorrefen.apager.android2.registration.success"));
        registerReceiver (this.errorReceiver, new IntentFilter ("org.lorrefen.apager.android2.registration.error"));
    }

    @Override
    protected void onPause () {
        super.onPause ();

        // The receivers are unregistered on every pause, matching the registration in onResume.
        unregisterReceiver (this.successReceiver);
        unregisterReceiver (this.errorReceiver);

    }

    /**
     * Builds the request URL with addPathSegments, which splits PROVISIONING_PATH_SEGMENTS at "/"
     * into separate segments, and adds apager, token and the derived secToken as query parameters.
     */
    private void downloadProvisioningObject () {

        HttpUrl url = new HttpUrl.Builder ()
                .scheme("https")
                .host (ApagerApp.getAppEngineBaseURIWithoutSchemeHTTPS(ProvisioningActivity.this.getApplicationContext()))
                .addPathSegments (PROVISIONING_PATH_SEGMENTS)
                .addQueryParameter ("apager", this.registeredIdentifier)
                .addQueryParameter ("token", this.token)
                .addQueryParameter ("secToken", createSecToken(this.token))
                .build ();

        Request request = new Request.Builder ()
            .url (url)
            .header("User-Agent", String.format("aPagerPro/%s_Android%s", AppVersionInfo.INSTANCE.getVersionName(this), Build.VERSION.RELEASE))
            .build ();

        // The progress dialog is not cancelable and stays up until doFinally runs, after either
        // success or error.
        progressDialog = ProgressDialog.show (ProvisioningActivity.this, "",
            getResources ().getString (R.string.provisioning_activity_loading), true);

        // The body is read as a string, with the helper producing an exception on failure,
        // converted from JSON into ProvisioningGetResponse, and delivered on the main thread
        // because both handlers touch the UI.
        this.compositeDisposable.add (
            HttpRxHelper.httpRequest (request)
                .map (HttpRxHelper.responseToStringWithException ())
                .map (HttpRxHelper.jsonStringToConvertedObject (ProvisioningGetResponse.class))
                .observeOn (AndroidSchedulers.mainThread ())
                .doFinally (this::hideProgressBar)
                .subscribe (this::provisioningResponseReceived, this::provisioningResponseError));

    }

    /**
     * For tokens longer than 30 characters, returns the characters at indices 17, 5 and 11 joined
     * in that order. A blank, null or shorter token gives an empty string, and the request is
     * still sent.
     */
    private String createSecToken(String token) {
        if (StringUtils.isNotBlank(token) && token.length() > 30) {
            return String.format("%s%s%s", token.charAt(17), token.charAt(5), token.charAt(11));
        } else {
            MyLogger.e(TAG, "Token does not have required format. Cannot create secToken");
            return "";
        }
    }

    /**
     * Nulling the field after cancel makes repeated calls harmless.
     */
    private void hideProgressBar () {
        if (progressDialog != null) {
            progressDialog.cancel ();
            progressDialog = null;
        }
    }

    /**
     * Every download error shows a dialog whose OK button finishes the activity. The message falls
     * back to "N/A" when the throwable has no message.
     */
    private void provisioningResponseError (Throwable message) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProvisioningActivity.this);
        dialogBuilder.setMessage(
                getString(R.string.provisioning_activity_error_text, (message.getMessage () != null) ? message.getMessage () : "N/A"))
                .setTitle(R.string.provisioning_activity_error_title);

        if (message instanceof HTTPCallException) {

            // HTTP 410 replaces the generic text with the expired-profile text.
            if (((HTTPCallException) message).getErrorCode() == 410) {
                MyLogger.w (TAG, "Provisioning profile expired. Older than 30 days.");
                dialogBuilder.setMessage(R.string.provisioning_activity_expired_text);
            }
        }

        dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> ProvisioningActivity.this.finish ());
        dialogBuilder.create ().show ();

        MyLogger.e (TAG, "Error while trying to download provisioning object: " + message.getMessage(), message);
    }

    /**
     * Stores the response as the wrapper used by all later steps. A missing OS id becomes 0L, so
     * the wrapper always gets a number.
     */
    private void provisioningResponseReceived (ProvisioningGetResponse provisioningGetResponse) {

        MyLogger.i (TAG, "Successfully retrieved ProvisioningGetResponse");
        this.textViewIssuer.setText (provisioningGetResponse.getIssuer());
        this.textViewNote.setText (provisioningGetResponse.getNote());

        Long osIdValue = provisioningGetResponse.getData().getOsId();
        this.provisioningGetResponseWrapper = new ProvisioningMultiProfileGetResponseWrapper(provisioningGetResponse, provisioningGetResponse.getData().getPersonId(), osIdValue != null ? osIdValue : 0L);

        // Whether the start button becomes usable is decided only in updatePolicyTextView.
        updatePolicyTextView(provisioningGetResponse.getData());

    }

    /**
     * Without any policy URL the start button is enabled at once and the switch is hidden. With at
     * least one URL, the button follows the switch.
     */
    private void updatePolicyTextView (ProvisioningData provisioningData) {

        // isAllBlank treats null and empty alike, so the early return happens only when neither
        // URL has visible text.
        if (StringUtils.isAllBlank(provisioningData.getDataProtectionDeclarationUrl(), provisioningData.getTermsOfUsageUrl())) {
            MyLogger.d (TAG, "Neither privacy policy nor terms of usage available");
            this.switchBoxAcceptPolicies.setVisibility (View.GONE);
            this.buttonStartProvisioning.setEnabled (true);
            return;
        }

        this.switchBoxAcceptPolicies.setVisibility (View.VISIBLE);

        // enable if check box is checked:
        this.switchBoxAcceptPolicies
            .setOnCheckedChangeListener ((buttonView, isChecked) -> this.buttonStartProvisioning.setEnabled (isChecked));

        // replace null values, if necessary:
        if (provisioningData.getDataProtectionDeclarationUrl() == null) {
            // Null URLs are replaced in the data object itself, so the text helper always receives
            // strings.
            provisioningData.setDataProtectionDeclarationUrl ("");
        }

        if (provisioningData.getTermsOfUsageUrl() == null) {
            provisioningData.setTermsOfUsageUrl ("");
        }

        ProvisioningPolicyTextHelper helper =
            new ProvisioningPolicyTextHelper (ProvisioningActivity.this, provisioningData);

        this.textViewPolicies.setText(helper.getPolicyText ());
        // LinkMovementMethod is needed for links in the policy text to respond to taps.
        this.textViewPolicies.setMovementMethod(LinkMovementMethod.getInstance());
    }



    /**
     * Runs on the main thread after the background store has finished. The progress dialog shown
     * here is cancelled by the success or error receiver, not by this method.
     */
    private void provisioningResponseStored () {
        MyLogger.i (TAG, "Successfully stored ProvisioningGetResponseWrapper in database.");

        try {
            this.progressDialog = ProgressDialog.show (
                    this,
                    "",
                    getResources ().getString (R.string.provisioning_activity_applying_config),
                    true);

            // Any exception thrown synchronously by apply() ends in the unexpected-error dialog,
            // which finishes the activity.
            new ProvisioningDataApplicationHelper(this, this.provisioningGetResponseWrapper, token, chosenProvisioningMode, acceptGeofenceUsage).apply();
        }
        catch(Exception e) {
            showUnexpectedErrorDialog("ProvisioningDataApplicationHelper apply()", e);
        }
    }

    /**
     * A storage failure ends the flow; nothing is retried.
     */
    private void provisioningStoreError (Throwable throwable) {
        MyLogger.e (TAG, "Error while trying to store provisioning object in DB: " + throwable.getMessage(), throwable);
        showUnexpectedErrorDialog("storeProvisioning in database", throwable);
    }

    private void showUnexpectedErrorDialog(String msg, Throwable t) {
        MyLogger.e(TAG, "Unexpected error while performing: " + msg, t);
        // Falls back to "unspecified" when the throwable or its message is null.
        showUnexpectedErrorDialog((t != null && t.getMessage() != null) ? t.getMessage() : "unspecified");
    }

    /**
     * Every caller of this overload ends the activity once the user presses OK.
     */
    private void showUnexpectedErrorDialog(String msg) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProvisioningActivity.this);
        dialogBuilder.setMessage(
                getString(R.string.provisioning_activity_unexpected_error_text, msg))
                .setTitle(R.string.provisioning_activity_unexpected_error_title);
        dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> ProvisioningActivity.this.finish ());
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.create ().show();
    }



    /**
     * The flag only chooses which message is shown. Both variants share the title and finish the
     * activity on OK.
     */
    private void showNewConfigNotAllowedInSupervisedModeDialog(boolean changeOfRegAddress) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProvisioningActivity.this);

        if (changeOfRegAddress) {
            dialogBuilder.setMessage(
                    R.string.new_reg_address_not_allowed_in_supervised_mode)
                    .setTitle(R.string.back_button_not_allowed);
        } else {
            dialogBuilder.setMessage(
                    R.string.new_config_not_allowed_in_supervised_mode)
                    .setTitle(R.string.back_button_not_allowed);
        }

        dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> ProvisioningActivity.this.finish ());
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.create ().show();
    }



    /**
     * OK applies the older profile anyway, keeping the mode chosen in handleAlreadyProvisioned;
     * cancel finishes the activity.
     */
    private void showDowngradeIsNotRecommendedDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProvisioningActivity.this);
        dialogBuilder.setMessage(R.string.provisioning_downgrade_not_recommended)
                .setTitle (R.string.hint);

        dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> applyProvisioningData());

        dialogBuilder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> ProvisioningActivity.this.finish());

        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.create ().show();
    }

    /**
     * Offers only replacing the primary or cancelling; adding the profile as secondary is not
     * offered here.
     */
    private void askUserWhatToDoWithProfileWithoutOsPersonData() {
        MyLogger.d(TAG, "askUserWhatToDoWithProfileWithoutOsPersonData() called");
        String title = getString(R.string.already_provisioned_ask_user_what_to_do_with_second_profile_title);
        String message = getString(R.string.profile_without_osPersonId_ask_what_to_do_msg);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProvisioningActivity.this);
        dialogBuilder.setMessage(message).setTitle (title);

        dialogBuilder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> ProvisioningActivity.this.finish());
        dialogBuilder.setPositiveButton(R.string.already_provisioned_ask_user_what_to_do_with_second_profile_button_replace_primary,
                (dialog, which) -> handleReplacePrimary());
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.create ().show();
    }


    /**
     * Three choices: cancel finishes, the neutral button keeps the stored profiles and adds this
     * one as secondary, and the positive button goes through handleReplacePrimary.
     */
    private void askUserWhatToDoWithSecondProfileDialog() {
        String message = getString(R.string.already_provisioned_ask_user_what_to_do_with_second_profile_message);
        String title = getString(R.string.already_provisioned_ask_user_what_to_do_with_second_profile_title);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProvisioningActivity.this);
        dialogBuilder.setMessage(message).setTitle (title);

        dialogBuilder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> ProvisioningActivity.this.finish());
        dialogBuilder.setNeutralButton(R.string.already_provisioned_ask_user_what_to_do_with_second_profile_button_add_as_secondary, (dialog, which) -> {
            // We keep the other profile and add this one as secondary

            chosenProvisioningMode = EChosenProvisioningMode.ADD_AS_SECONDARY;
            // ADD_AS_SECONDARY makes setCorrectProvisioningMode store the type "secondary", and
            // cleanUpDatabase deletes nothing in that mode.
            applyProvisioningData();

        });
        dialogBuilder.setPositiveButton(R.string.already_provisioned_ask_user_what_to_do_with_second_profile_button_replace_primary, (dialog, which) -> handleReplacePrimary());
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.create ().show();

    }



    private void showSettingsWillBeOverwrittenDialog(String message, String title, boolean doubleCheck) {
        // Starts the warning at iteration 1; with doubleCheck set, a second confirmation dialog
        // follows.
        showSettingsWarningInner(message, title, doubleCheck, 1);
    }

    /**
     * Iteration and doubleCheck together decide whether agreeing shows the "are you sure" dialog
     * or applies the data. The second call passes doubleCheck false and iteration 2, so there are
     * never more than two dialogs.
     */
    private void showSettingsWarningInner(String message, String title, boolean doubleCheck, int iteration) {

        MyLogger.d(TAG, "showSettingsWarningInner() called with: message = [" + message + "], title = [" + title + "], doubleCheck = [" + doubleCheck + "], iteration = [" + iteration + "]");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProvisioningActivity.this);
        dialogBuilder.setMessage(message).setTitle (title);

        dialogBuilder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> ProvisioningActivity.this.finish());
        dialogBuilder.setPositiveButton(R.string.i_agree, (dialog, which) -> {

            if (doubleCheck && iteration == 1) {
                showSettingsWarningInner(getString(R.string.are_you_sure), title, false, 2);
            } else {
                // Agreeing always sets this mode, whatever mode the caller had set. Under it,
                // cleanUpDatabase deletes every profile except the new one.
                this.chosenProvisioningMode = EChosenProvisioningMode.REGISTRATION_CHANGE_OF_REG_ADDRESS;
                applyProvisioningData();
            }

        });

        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.create ().show();
    }

    /**
     * All apply paths meet here. Storing runs as a background Completable, and its outcome is
     * handled on the main thread.
     */
    private void applyProvisioningData() {
        MyLogger.i(TAG, "applyProvisioningData() called");
        MyLogger.i(TAG, "Mode: " + this.chosenProvisioningMode);

        this.compositeDisposable.add (
            RxMethodHelper.runActionOnBackgroundThreadAsCompletable (this::storeProvisioningGetRespInDB)
                .observeOn (AndroidSchedulers.mainThread ())
                .subscribe (this::provisioningResponseStored, this::provisioningStoreError));
    }

    /**
     * Runs on a background thread. The type is set before the insert so the stored row already
     * carries it, and the returned primary key becomes the id used for cleanup.
     */
    private void storeProvisioningGetRespInDB() {

        setCorrectProvisioningMode(this.provisioningGetResponseWrapper);

        ProvisioningMultiProfileDataBase provisioningMultiProfileDataBase = RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(this);
        long created = provisioningMultiProfileDataBase.dao().insertProvisioningResponse(this.provisioningGetResponseWrapper);

        // Copies the generated key into the in-memory wrapper, which is then handed to
        // ProvisioningDataApplicationHelper.
        this.provisioningGetResponseWrapper.setId(created);
        // A device provisioned for the first time has no older profiles to migrate.
        if (!prefs.getBoolean("pref_key_provisioned_device", false)) {
            // Only when the provisioned flag is not yet set, the migrated flag is set as well, so
            // a later provisioning does not try to migrate.
            prefs.edit().putBoolean("pref_key_provisioning_profiles_migrated", true).apply();
        }

        MyLogger.d(TAG, "Created new provisioning database entry with primary key: " + created);

        // Cleanup needs the new row's id so that the profile just inserted is never deleted.
        cleanUpDatabase(this.provisioningGetResponseWrapper, created);
        startPeriodicProvProfileReport();
    }

    private void startPeriodicProvProfileReport() {

        // Only v2 profiles schedule the version report, every 12 hours.
        if(this.provisioningGetResponseWrapper.getProvisioningGetResponse().isV2()) {
            MyLogger.d(TAG, "Installed a v2 prov profile. Starting periodic updates now...");
            ProvisioningVersionTransmissionWorker.scheduleWork(getApplicationContext(), 12, TimeUnit.HOURS);
        }
    }

    /**
     * Deletes superseded rows according to chosenProvisioningMode. For example, with stored
     * primaries 3 and 7 and the new row 9, UPDATE_EXISTING_PRIMARY deletes 3 and 7 and keeps
     * secondaries. BRANDNEW and ADD_AS_SECONDARY delete nothing.
     */
    private void cleanUpDatabase(ProvisioningMultiProfileGetResponseWrapper getResponseWrapper, long created) {

        MyLogger.d(TAG, "cleanUpDatabase() called with: getResponseWrapper = [" + getResponseWrapper + "], created = [" + created + "]");

        ProvisioningMultiProfileDataBase provisioningMultiProfileDataBase = RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(this);
        switch(chosenProvisioningMode) {

            case UPDATE_EXISTING_PRIMARY:
                List<ProvisioningMultiProfileGetResponseWrapper> profilesToDelete = provisioningMultiProfileDataBase.dao().getAllPrimaryExceptSpecifiedId(created);
                MyLogger.d(TAG, "Found existing primaries: " + profilesToDelete.size());

                long deletedProfiles = provisioningMultiProfileDataBase.dao().deleteAll(profilesToDelete);
                MyLogger.d(TAG, "Deleted existing: " + deletedProfiles);

                break;
            case REGISTRATION_CHANGE_OF_REG_ADDRESS:

                // A change of registration address removes all other profiles, primary and
                // secondary alike.
                List<ProvisioningMultiProfileGetResponseWrapper> toDelete =  provisioningMultiProfileDataBase.dao().getAllExceptSpecifiedId(created);

                long deleted = provisioningMultiProfileDataBase.dao().deleteAll(toDelete);
                MyLogger.d(TAG, "Deleted existing: " + deleted);

                break;


        }

    }

    /**
     * Maps the mode to the stored type: the three primary-related modes give "primary", and
     * ADD_AS_SECONDARY gives "secondary".
     */
    private void setCorrectProvisioningMode(ProvisioningMultiProfileGetResponseWrapper getResponseWrapper) {
        switch(chosenProvisioningMode) {

            case BRANDNEW:
            case UPDATE_EXISTING_PRIMARY:
            case REGISTRATION_CHANGE_OF_REG_ADDRESS:
                getResponseWrapper.setType("primary");
                break;
            case ADD_AS_SECONDARY:
                getResponseWrapper.setType("secondary");
                break;
        }
    }

    /**
     * Runs on a background thread. Only the profile with the highest version is moved from the old
     * database, as a primary with OS id 0, after which all old rows are deleted.
     */
    private void migrateOldProfiles() {

        ProvisioningDataBase into = RoomDataBaseProvider.getProvisioningDataBaseInstance(this);

        if(!into.provisioningGetResponseDAO().getAll().isEmpty()) {
            int version = into.provisioningGetResponseDAO().getHighestVersion();
            // A highest version of 0 is treated as no usable profile, and the old rows are then
            // kept.
            if(version != 0) {
                ProvisioningGetResponseWrapper oldWrapper = into.provisioningGetResponseDAO().getByVersion(version);
                if(oldWrapper != null) {

                    ProvisioningMultiProfileGetResponseWrapper migrated = new ProvisioningMultiProfileGetResponseWrapper(oldWrapper.getProvisioningGetResponse(), oldWrapper.getData().getPersonId(), 0);
                    migrated.setType("primary");

                    ProvisioningMultiProfileDataBase provisioningMultiProfileDataBase = RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(this);
                    provisioningMultiProfileDataBase.dao().insertProvisioningResponse(migrated);

                    MyLogger.i(TAG, "Most current provisioning migrated in new database");
                    // The old rows are deleted only after the insert into the new database has
                    // returned.
                    into.provisioningGetResponseDAO().deleteAll();
                }
            }
        }
    }

    /**
     * Retrieve the registered identifier and the FE2 registration token from the clicked link.
     * <p>
     * The app is launched via a link clicked by the user. Therefore, the following function retrieves the data from
     * the \"intent\" object. That should be:
     * <p>
     * * A valid apager2 e-mail address
     * <p>
     * * A "token" with is received via the Appengine of apager2
     */
    private void getIntentDataFromClickedLink () {

        // The result arrives asynchronously; both listeners are bound to this activity and run on
        // the main thread.
        MyLogger.d (TAG, "getIntentDataFromClickedLink() called");

        FirebaseDynamicLinks.getInstance ()
            .getDynamicLink (this.getIntent ())
            .addOnSuccessListener (this, pendingDynamicLinkData -> {
                // Get deep link from result (may be null if no link is found)
                Uri deepLink;
                // Without link data there is nothing to download, and the error dialog finishes
                // the activity on OK.
                if (pendingDynamicLinkData != null) {

                    deepLink = pendingDynamicLinkData.getLink ();
                    // Handle the deep link.

                    this.registeredIdentifier = deepLink.getQueryParameter ("apager");
                    // A missing query parameter leaves the field null, and a null token turns into
                    // an empty secToken.
                    this.token = deepLink.getQueryParameter ("token");

                    // The download starts right away; no user action is needed before the request.
                    this.downloadProvisioningObject ();

                }
                else {
                    showUnexpectedErrorDialog("No Link data");
                }
            })
            .addOnFailureListener (this, e -> {
                MyLogger.e(TAG, "getDynamicLink:onFailure", e);
                // Failures to read the link end in the unexpected-error dialog, which finishes the
                // activity.
                showUnexpectedErrorDialog("Dynamic Link Failure", e);
            });


    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();

        // clear() disposes every pending subscription, so HTTP and database callbacks do not reach
        // a destroyed activity.
        if (this.compositeDisposable != null) {
            this.compositeDisposable.clear ();
        }
    }
}
