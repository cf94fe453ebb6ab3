/*
 * The same two checks serve two paths. Other code calls the static checkSettingsCorrect without
 * opening the screen. The screen itself reruns updateView in onResume and after its own permission
 * request, so it follows whatever the user changed in the system settings or the permission
 * dialog. The first time both checks pass, updateView records the check in the preferences and
 * schedules GeofenceAvailabilityGetWorker. The ignore button instead stores the ignore flag and
 * closes the screen.
 */
package org.lorrefen.apager.android2.ui.helper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.NewAvailabilityConstants;
import org.lorrefen.apager.android2.services.workmanager.worker.GeofenceAvailabilityGetWorker;

/**
 * Shows whether the device meets what geofences need: the location permissions (from Android 10
 * also in the background) and location switched on with the network provider, without which the
 * host answers every geofence with GEOFENCE_NOT_AVAILABLE. Each missing part has a button that
 * fixes it. Once all is met the geofences are fetched and registered again.
 */
public class LocationSettingsOptimizationActivity extends ApagerActivity {

    private static final String TAG = LocationSettingsOptimizationActivity.class.getName();

    /**
     * Lets onRequestPermissionsResult tell its own request apart from any other; results with
     * other codes leave the view unchanged.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 4712;

    private SharedPreferences prefs;
    private TextView textViewLocationPermissionState;
    private TextView textViewLocationServiceState;
    private Button buttonGrantLocationPermission;
    private Button buttonOpenLocationSettings;
    /**
     * Stops updateView from scheduling the geofence work again on each later resume of the same
     * instance. A newly created instance starts with false again.
     */
    private boolean geofencesRefreshed = false;

    public interface ISettingsCheckedListener {
        void onSettingsChecked(boolean settingsCorrect);
    }

    /**
     * True only when both parts hold. Both values are logged either way, so a false result shows
     * which part failed.
     */
    public static boolean checkSettingsCorrect(Context context) {
        boolean permissionsGranted = hasLocationPermissions(context);
        boolean locationEnabled = isLocationEnabled(context);
        MyLogger.d(TAG, "Location permissions granted: " + permissionsGranted + ", location enabled: " + locationEnabled);
        return permissionsGranted && locationEnabled;
    }

    public static void checkSettingsCorrect(Context context, ISettingsCheckedListener listener) {
        listener.onSettingsChecked(checkSettingsCorrect(context));
    }

    /**
     * Fine location is needed on every version, and from Android 10 background location as well;
     * coarse location is not checked. Example: on Android 9 with fine granted this returns true.
     * On Android 10 with only fine granted it returns false.
     */
    private static boolean hasLocationPermissions(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * False when there is no LocationManager, and false when location is on but the network
     * provider is off, for example a GPS-only mode.
     */
    private static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null
                && LocationManagerCompat.isLocationEnabled(locationManager)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_settings_optimization);

        // The action bar can be absent depending on the theme, so title and up navigation are set
        // only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.location_settings_optimization_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        textViewLocationPermissionState = findViewById(R.id.textViewLocationPermissionState);
        textViewLocationServiceState = findViewById(R.id.textViewLocationServiceState);
        buttonGrantLocationPermission = findViewById(R.id.buttonGrantLocationPermission);
        buttonOpenLocationSettings = findViewById(R.id.buttonOpenLocationSettings);
        Button buttonIgnoreLocationProblems = findViewById(R.id.buttonIgnoreLocationProblems);

        buttonGrantLocationPermission.setOnClickListener(v -> requestLocationPermission());
        // Returning from the system location settings resumes this activity, and onResume then
        // refreshes the state through updateView.
        buttonOpenLocationSettings.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        // The alert list stops pointing at the location settings once the user chose to ignore
        // them.
        buttonIgnoreLocationProblems.setOnClickListener(v -> {
            MyLogger.i(TAG, "User ignores location settings problems");
            prefs.edit().putBoolean(NewAvailabilityConstants.GEOFENCE_LOCATION_PROBLEMS_IGNORED, true).apply();
            finish();
        });
    }

    /**
     * Runs on first show and on every return, for example from the settings screen, so texts and
     * buttons always match the current state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Each part gets a state text, and its fix button is hidden once that part is met, so only the
     * missing parts offer an action.
     */
    private void updateView() {
        boolean permissionsGranted = hasLocationPermissions(this);
        boolean locationEnabled = isLocationEnabled(this);

        textViewLocationPermissionState.setText(permissionsGranted ? R.string.location_permission_granted : R.string.location_permission_missing);
        buttonGrantLocationPermission.setVisibility(permissionsGranted ? View.GONE : View.VISIBLE);
        textViewLocationServiceState.setText(locationEnabled ? R.string.location_service_enabled : R.string.location_service_disabled);
        buttonOpenLocationSettings.setVisibility(locationEnabled ? View.GONE : View.VISIBLE);

        // The flag is set before scheduling, so the worker is queued at most once per instance
        // even though onResume and the permission result both call this.
        if (permissionsGranted && locationEnabled && !geofencesRefreshed) {
            MyLogger.i(TAG, "All location settings are set correctly, fetching and registering geofences");
            geofencesRefreshed = true;
            prefs.edit().putBoolean(NewAvailabilityConstants.GEOFENCE_LOCATION_SETTINGS_CHECKED, true).apply();
            GeofenceAvailabilityGetWorker.scheduleUniqueWork(getApplicationContext(), true);
        }
    }

    /**
     * The background permission can only be asked for once the foreground one is granted.
     */
    private void requestLocationPermission() {
        // Example on Android 10 with nothing granted: the first tap asks for fine and coarse.
        // After that grant the button stays visible because background is still missing, and the
        // next tap reaches the background request. Below Android 10 with fine granted, nothing is
        // asked, but then the button is already hidden.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE_LOCATION_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    REQUEST_CODE_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not read; updateView checks the permissions again itself, which
        // also covers a denied request.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            updateView();
        }
    }
}
