/*
 * Shows an alarm's place of event on a Google map inside the alarm detail screen and offers
 * navigation to it. onCreate reads the preferences, onCreateView wires the navigation button and
 * the bottom bar menu, and onResume reloads the alarm and asks for the map asynchronously; in the
 * Samsung Map Fix mode that request may instead come from setUserVisibleHint. onMapReady turns on
 * "my location" and starts GeocodingAsyncTask, which finds coordinates and address text off the
 * main thread and then places markers, a connecting line, the Wasserkarte points and an address
 * toast. The task writes the shared fields latLng, adrAsString and adrAsStringUpdate, which
 * startNavigation and the address dialog read later, so both only have data after a task has
 * finished.
 */
package org.lorrefen.apager.android2.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalrenia.wasserkarte_plugin.GetWasserentnahmestellenFromServer;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.ui.helper.GoogleMapsHelper;

import static org.apache.commons.lang3.StringUtils.isAllBlank;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.removeEnd;

/**
 * Fragment for one alarm, identified by the alert id kept in AlertIdAwareFragment; it is its own
 * map-ready, my-location-click and my-location-button listener.
 */
public class AlarmDetailMapFragment extends AlertIdAwareFragment implements OnMapReadyCallback, GoogleMap.OnMyLocationClickListener, GoogleMap.OnMyLocationButtonClickListener {
    private static final String TAG = AlarmDetailMapFragment.class.getName();
    /**
     * Sent with the permission request and matched again in onRequestPermissionsResult, so both
     * places must use this same constant.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1337;

    /**
     * Replaced on every onResume by a fresh read from AlarmProvider; null before the first resume.
     */
    private AlarmData message;
    private SupportMapFragment mMapFragment;
    /**
     * Original coordinates of the event, written by GeocodingAsyncTask from the alarm or from
     * forward geocoding; startNavigation falls back to it when there is no updated position.
     */
    private LatLng latLng;
    /**
     * adrAsString holds the address for the original position, with no separator from reverse
     * geocoding but ending in ", " after forward geocoding; adrAsStringUpdate holds the address
     * for the updated position.
     */
    private String adrAsString, adrAsStringUpdate;
    private String wasserkarteToken;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    private BottomAppBar bottomAppBar;
    private FloatingActionButton fabNavigation;
    /**
     * Built anew after each successful geocoding result, and only while a non-blank token is
     * configured.
     */
    private GetWasserentnahmestellenFromServer wasserkarte;

    /**
     * Null until onMapReady runs, which is why every menu action checks it first.
     */
    private GoogleMap googleMap;

    //set once the location permission has been requested by this fragment
    private boolean locationPermissionRequested;

    //set once the map has been requested, so the init steps run only once in Samsung Map Fix mode
    private boolean mapInitPerformed;
    //Setting if user enables Samsung Map Fix
    private boolean samsungMapFixMode;

    /**
     * Set in onPostExecute; onMyLocationClick frames the updated marker when present, otherwise
     * this one.
     */
    Marker destinationMarker;
    Marker destinationMarkerUpdate;

    public AlarmDetailMapFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the database id in the arguments under "ARGUMENT_DB_ID", which onCreate reads back;
     * arguments are restored by the framework when the fragment is recreated.
     */
    public static AlarmDetailMapFragment newInstance(long dbId) {
        AlarmDetailMapFragment fragment = new AlarmDetailMapFragment();
        Bundle args = new Bundle();
        args.putLong("ARGUMENT_DB_ID", dbId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments no alert id is set here, and the later provider lookup uses whatever
        // id the base class holds.
        if (getArguments() != null) {
            setAlertId(getArguments().getLong("ARGUMENT_DB_ID"));
        }
        // Kept in a field because initializeWasserkarte and startNavigation read further settings
        // later.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty default means no token, so initializeWasserkarte creates no helper.
        wasserkarteToken = prefs.getString("pref_key_wasserkarte_token", "");
        samsungMapFixMode = prefs.getBoolean("pref_key_samsung_map_fix_active", false);
        MyLogger.i(TAG, "Samsung Map Fix Active: " + samsungMapFixMode);
    }

    /**
     * Leaves wasserkarte untouched when the token is blank; onPostExecute clears the field before
     * calling, so the helper is then null.
     */
    private void initializeWasserkarte() {
        if (isNotBlank(wasserkarteToken)) {
            MyLogger.d(TAG, "Wasserkarte token available, initializing helper now");
            wasserkarte = new GetWasserentnahmestellenFromServer(getActivity());
            wasserkarte.setAPIKey(wasserkarteToken);
            wasserkarte.setTokenType("alamosap");
            // The setting is stored in meters with "500" as default; the helper is given
            // kilometers.
            String rangeStr = prefs.getString("pref_key_wasserkarte_range", "500");
            MyLogger.d(TAG, "Wasserkarte.info range from Setting: " + rangeStr);
           /*In pref search range is always set in meters
                    Wasserkarte API waits for km */
            double searchRad = 0.5;
            try {
                // Worked example: "2000" gives 2.0 km, "300" gives 0.3 and is raised to 0.5, and
                // an unparsable string leaves the default 0.5.
                searchRad = Double.parseDouble(rangeStr) /1000;
                MyLogger.d(TAG, "Wasserkarte.info range: " + searchRad + " km");
                if (searchRad < 0.5) {
                    searchRad = 0.5;
                    MyLogger.d(TAG, "Wasserkarte.info range too small, adjusted to 0.5 km");
                }
            } catch (NumberFormatException e) {
                MyLogger.e(TAG, "Cannot parse double value from specified search range string");
            }
            wasserkarte.setRange(searchRad);
            // Caps the number of points the helper shows on the map at 10.
            wasserkarte.numberOfPointsToShowOnMap(10);
        } else {
            MyLogger.d(TAG, "Wasserkarte token NOT available");
        }
    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {
        MyLogger.d(TAG, "Map is ready");
        this.googleMap = googleMap;
        enableMyLocationIfPermitted();
        if (message != null && message.hasGeo()) {
            new GeocodingAsyncTask(message, googleMap).execute();
        }
    }

    /**
     * Enables my location if permission is granted.
     * Otherwise asks the OS to grant this app this permission.
     */
    private void enableMyLocationIfPermitted() {
        // Permission checks and requests need a live activity, so nothing happens while it is
        // missing or finishing.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // A request is made the first time, and after that only while the rationale flag is
            // true; otherwise nothing is requested and "my location" stays off.
            if (!locationPermissionRequested
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                MyLogger.i(TAG, "Location permission NOT permanently denied, requesting it.");
                // Set before asking so that a later call, e.g. from the next onMapReady, does not
                // ask again unless the system reports the rationale flag.
                locationPermissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            } else {
                MyLogger.i(TAG, "Location permission permanently denied");
            }
        } else if (googleMap != null) {
            MyLogger.d(TAG, "Location permission granted. Enabling 'my location'");
            // setMyLocationEnabled needs the fine location permission, which the check above has
            // confirmed.
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationClickListener(this);
            googleMap.setOnMyLocationButtonClickListener(this);
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Shows a hint that tapping the blue location dot frames both positions, handled in
        // onMyLocationClick.
        Toast.makeText(getActivity(), R.string.click_location_marker_for_overview, Toast.LENGTH_LONG)
                .show();
        // Return false, so that the default behavior of the button also applies
        return false;
    }

    @Override
    public void onMyLocationClick(@NonNull Location location) {
        MyLogger.i(TAG, "OnMyLocationClick. Location: " + location);

        MyLogger.d(TAG, "Successfully retrieved user's position");
        // Prefers the updated position's marker; with no marker yet (task not finished or failed),
        // the click only logs.
        Marker target = destinationMarkerUpdate == null ? destinationMarker : destinationMarkerUpdate;
        if (target != null) {
            LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
            latLngBoundsBuilder.include(target.getPosition());
            latLngBoundsBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            // Bounds built from two points, the destination and the user, with 250 pixels of
            // padding so both stay clear of the screen edges.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), 250);
            // Moving camera to both markers
            googleMap.animateCamera(cu);
       }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only the first result is checked because a single permission is requested; a denial
        // leaves "my location" off, and the next enableMyLocationIfPermitted call decides whether
        // to ask again.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableMyLocationIfPermitted();
        }
    }

    @Override
    protected String getTAG(){
        // Returns the same value as TAG.
        return AlarmDetailMapFragment.class.getName();
    }

    @Override
    public void onResume() {
        super.onResume();
        //reload data in order to find changed entries (from new coordinates)
        message = AlarmProvider.getInstance(getActivity()).getAlarmByInternalDbId(getAlertId(), false);
        boolean isVisible = getUserVisibleHint();
        MyLogger.d(TAG, "OnResume() -> Visible: " + isVisible);
        // Normally the map is requested on every resume; in Samsung Map Fix mode only while the
        // fragment is marked visible, leaving the request to setUserVisibleHint otherwise.
        // mMapFragment is set in onCreateView, which runs before onResume.
        if (!samsungMapFixMode || isVisible) {
            mapInitPerformed = true;
            mMapFragment.getMapAsync(this);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        MyLogger.i(TAG, "isVisibleToUser: " + isVisibleToUser);

        // samsungMapFixMode is read in onCreate, so hint calls before that do nothing; afterwards
        // the map is requested once on the first hint call, whether visible or not, unless
        // onResume has already done it.
        if (samsungMapFixMode && !mapInitPerformed) {
            mapInitPerformed = true;
            mMapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.map_view_fragment, container, false);
        // init map and graphical elements of the map fragment
        progressBar = v.findViewById(R.id.progressbar_map_fragment);

        fabNavigation = v.findViewById(R.id.fabNavigation);
        fabNavigation.setOnClickListener(this::startNavigation);

        // The map is a nested fragment declared in this layout, so it is looked up through the
        // child fragment manager.
        mMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mapFragment);

        bottomAppBar = v.findViewById(R.id.bottomAppBar);
        bottomAppBar.replaceMenu(R.menu.menu_map_fragment);
        // Each handled item returns true to consume the click; map actions are silently skipped
        // while googleMap is still null, and the traffic item only turns traffic on.
        bottomAppBar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.map_mode_standard:
                    if (googleMap != null)
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    return true;

                case R.id.map_mode_terrain:
                    if (googleMap != null)
                        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    return true;

                case R.id.map_mode_satellite:
                    if (googleMap != null)
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    return true;

                case R.id.map_mode_hybrid:
                    if (googleMap != null)
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    return true;

                case R.id.map_mode_with_traffic:
                    if (googleMap != null)
                        googleMap.setTrafficEnabled(true);
                    return true;

                case R.id.action_address_info:
                    // The dialog needs the address computed by the geocoding task plus the alarm's
                    // location text; otherwise a "no info" toast is shown.
                    if (adrAsString != null && message != null && message.getLocation() != null) {
                        showAddressInfoDialog();
                    } else {
                        Toast.makeText(getActivity(), R.string.toast_no_info_available, Toast.LENGTH_SHORT).show();
                    }
                    return true;

                default:
                    return false;
            }
        });
        return v;
    }

    /**
     * The destination is the updated position when the alarm has one, else the latLng found by the
     * geocoding task; before that task has set it, only a toast is shown.
     */
    private void startNavigation(View v) {
        LatLng destinationLocation;
        if (message.getGeoUpdate() != null) {
            destinationLocation = message.getGeoUpdate();
        } else {
            destinationLocation = latLng;
        }
        if (destinationLocation == null) {
            Toast.makeText(getActivity(),
                    R.string.map_no_navigation_possible_no_place_of_event,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Locale.US always yields a dot as decimal separator and six decimals, e.g. 11.5 becomes
        // "11.500000", whatever the device locale.
        String longitude = String.format(Locale.US, "%f", destinationLocation.longitude).replace(",", ".");
        String latitude = String.format(Locale.US, "%f", destinationLocation.latitude).replace(",", ".");
        Intent intent;
        // A missing or blank setting means "system"; unknown values take the default branch, which
        // builds the same intent as "system".
        String selectedNavigationApp = prefs.getString("pref_key_navigation_app_selection", "system");
        if (isBlank(selectedNavigationApp)) {
            selectedNavigationApp = "system";
        }
        MyLogger.d(TAG, "navigation app: " + selectedNavigationApp);
        switch (selectedNavigationApp) {
            case "system":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("google.navigation:q=%s,%s", latitude, longitude)));
                break;
            case "navigon":
                intent = new Intent("android.intent.action.navigon.START_PUBLIC");
                // The coordinate strings are parsed back into floats for the extras, so these two
                // values carry float precision only.
                intent.putExtra("latitude", Float.parseFloat(latitude));
                intent.putExtra("longitude", Float.parseFloat(longitude));
                break;
            case "tomtomgo":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("google.navigation:q=%s,%s", latitude, longitude)));
                intent.setPackage("com.tomtom.gplay.navapp");
                break;
            case "sygic":
                // This URI puts longitude before latitude, unlike the google.navigation URIs,
                // which use latitude first.
                String uri = String.format("http://com.sygic.aura/coordinate|%s|%s|drive", longitude, latitude);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                break;
            default:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("google.navigation:q=%s,%s", latitude, longitude)));
                break;
        }
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            String text = selectedNavigationApp + " " + getString(R.string.not_installed);
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            MyLogger.e(TAG, "Navigation app not installed: " + selectedNavigationApp);
        }
    }

    /**
     * Inner, non-static task: it reads and writes the fragment's latLng, address strings, markers
     * and wasserkarte, while keeping the alarm and map it was started with.
     */
    private class GeocodingAsyncTask extends AsyncTask<Void, Integer, LatLng> {

        private GoogleMap googleMap;
        private AlarmData message;

        private GeocodingAsyncTask(AlarmData message, GoogleMap googleMap) {
            this.message = message;
            this.googleMap = googleMap;
        }

        @Override
        protected void onPreExecute() {
            // Cancelling here makes doInBackground return at once, and AsyncTask then calls
            // onCancelled instead of onPostExecute; the progress bar is still shown.
            if ((getActivity() == null) || (getActivity().isFinishing()))
                cancel(true);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected LatLng doInBackground(Void... dummy) {
            if (isCancelled())
                return null;
            // Overwrites the fragment field; when the alarm has no coordinates it becomes null and
            // must be filled by geocoding.
            latLng = message.getGeo();
            // maybe coords for old location are not available, calculate with geocoder
            try {
                // Geocoder results are requested in German.
                Geocoder geoCoder = new Geocoder(getActivity(), Locale.GERMAN);
                // Three cases: no coordinates but location text leads to forward geocoding;
                // coordinates lead to reverse geocoding for a marker label; neither leaves latLng
                // null, so the task returns null and onPostExecute offers the external map dialog.
                if ((latLng == null) && isNotBlank(message.getLocation())) {
                    MyLogger.d(TAG, "No coordinates (lat, lng) are available. Calculating...");
                    doGeocoding(geoCoder, message.getLocation());
                    // All geocoding attempts failed, so the update label is skipped and no marker
                    // is placed.
                    if (latLng == null) { // exit immediately from method -> no map is shown
                        return null;
                    }
                } else {
                    if (latLng != null) {
                        //latLng is available, try to get label for map marker
                        MyLogger.d(TAG, "Coordinates are available, trying to get address text");
                        try {
                            // At most one result is requested; an empty list leaves adrAsString as
                            // it was.
                            List<Address> adr = geoCoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                            MyLogger.v(TAG, "Success: Got address text");
                            if (!adr.isEmpty()) {
                                adrAsString = buildAddressString(adr);
                            }
                        } catch (IOException e) {
                            MyLogger.e(TAG, "Could not get address (geocoding)", e);
                        }
                    }
                }
                //calculate label for message update, if available
                if (message.hasGeoUpdate()) {
                    MyLogger.d(TAG, "Coordinates UPDATE is available, trying to get address text");
                    try {
                        List<Address> adr = geoCoder.getFromLocation(message.getGeoUpdate().latitude, message.getGeoUpdate().longitude, 1);
                        if (!adr.isEmpty()) {
                            adrAsStringUpdate = buildAddressString(adr);
                        }
                    } catch (IOException e) {
                        MyLogger.e(TAG, "Could not get address (geocoding) from updated coordinates", e);
                    }
                }
            } catch (NullPointerException e) {
                MyLogger.w(TAG, "NPE occurred. Parent activity probably destroyed", e);
                return null;
            } catch (Exception e) {
                //catch possible exceptions
                MyLogger.e(TAG, "Uncaught exception occurred", e);
                return null;
            }
            return latLng;
        }

        private String buildAddressString(List<Address> adr) {
            Address nearestAddress = adr.get(0);
            StringBuilder adrSB = new StringBuilder();
            for (int i = 0; i <= nearestAddress.getMaxAddressLineIndex(); i++) {
                adrSB.append(nearestAddress.getAddressLine(i));
                if (i != nearestAddress.getMaxAddressLineIndex()) {
                    adrSB.append(" ");
                }
            }
            return adrSB.toString();
        }

        @Override
        protected void onPostExecute(LatLng result) {
            // When the activity is gone, no markers, toasts or dialogs are created and the
            // progress bar is not hidden.
            if ((getActivity() == null) || (getActivity().isFinishing()))
                return;
            dismissProgressDialog();
            if (result != null) {
                // Label priority: the updated address, then the original address, then the generic
                // place-of-event text.
                boolean hasGeoUpdate = message.hasGeoUpdate();
                String markerLabel;
                if (isNotBlank(adrAsStringUpdate))
                    markerLabel = adrAsStringUpdate;
                else if (isNotBlank(adrAsString))
                    markerLabel = adrAsString;
                else
                    markerLabel = getString(R.string.map_place_of_event);
                // With an update, the original marker gets the "old place" text and the updated
                // marker below gets markerLabel; the boolean arguments swap with hasGeoUpdate.
                destinationMarker = GoogleMapsHelper.INSTANCE.addMapsMarkerAndZoomToIt(
                        result,
                        googleMap, true, !hasGeoUpdate,
                        hasGeoUpdate,
                        message.hasVideo(), getActivity(),
                        !hasGeoUpdate ? markerLabel : getString(R.string.map_place_of_event_old));
                if (hasGeoUpdate) {
                    destinationMarkerUpdate = GoogleMapsHelper.INSTANCE.addMapsMarkerAndZoomToIt(
                            message.getGeoUpdate(),
                            googleMap, false, true,
                            false, message.hasVideo(),
                            getActivity(), markerLabel);

                    // Draws a line between the updated and the original position so the move is
                    // visible.
                    GoogleMapsHelper.INSTANCE.addLineBetween(message.getGeoUpdate(), result, googleMap);
                }
                //re-create the Wasserkarte helper for this result
                wasserkarte = null;
                initializeWasserkarte();
                // Only done when a token is configured, since initializeWasserkarte leaves the
                // field null otherwise.
                if (wasserkarte != null)
                    loadWasserkarteForLocation(result, hasGeoUpdate);

                // The toast shows the updated address when present, else the original one, and
                // only when one is non-blank and the fragment is visible; the else branch logs the
                // same message for either reason.
                if (!isAllBlank(adrAsString, adrAsStringUpdate) && (getActivity() != null) && (!getActivity().isFinishing())
                        && getUserVisibleHint()) {
                    String text;
                    if (isNotBlank(adrAsStringUpdate))
                        text = adrAsStringUpdate;
                    else
                        text = adrAsString;
                    MyLogger.v(TAG, "Address for toast: " + text);
                    Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                } else {
                    MyLogger.v(TAG, "Fragment is not visible to the user. Will not show toast.");
                }
            } else {
                // A null result that was not cancelled means no coordinates could be found, so the
                // user is offered a text search in another map app.
                if (!isCancelled()) {
                    showGMAPDialog();
                }
            }
        }

        /**
         * Attaches the helper to this task's map and searches around the updated position when the
         * alarm has one, otherwise around the result.
         */
        private void loadWasserkarteForLocation(LatLng result, boolean hasGeoUpdate) {
            wasserkarte.showOnMaps(googleMap);
            double lat = result.latitude;
            double lng = result.longitude;
            if (hasGeoUpdate) {
                lat = message.getGeoUpdate().latitude;
                lng = message.getGeoUpdate().longitude;
            }
            wasserkarte.execute(lat, lng);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            MyLogger.w(TAG, "OnCancelled()");
        }

        @Override
        protected void onCancelled(LatLng latLng) {
            super.onCancelled(latLng);
            MyLogger.w(TAG, "OnCancelled(object)");
        }

        /**
         * OK opens a geo: URI with the alarm's location text encoded as the query, so spaces and
         * commas stay intact; Cancel only closes the dialog.
         */
        private void showGMAPDialog() {
            if ((getActivity() == null) || (getActivity().isFinishing()))
                return;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(R.string.dialog_gmaps_text);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("OK",
                    (dialog, id) -> {
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" + Uri.encode(message.getLocation())));
                        startActivity(intent);
                    });
            alertDialogBuilder.setNegativeButton(R.string.dialog_cancel,
                    (dialog, id) -> {
                        dialog.cancel();
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        private void dismissProgressDialog() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Up to three attempts, with a 500 ms pause after each failed one, the last included: e.g.
         * empty, IOException, success sleeps twice, about one second. Success sets latLng and
         * adrAsString; failure leaves latLng null. It blocks the worker thread, not the UI thread.
         */
        private void doGeocoding(Geocoder geoCoder, String adrLocation) {
            boolean geoDone = false;
            int geoCounter = 0;
            while (!geoDone && (geoCounter < 3)) {
                geoCounter++;
                MyLogger.d(TAG, "Trying to get address through geocoding, run: " + geoCounter);
                try {
                    List<Address> adr = geoCoder.getFromLocationName(adrLocation, 1);
                    if (adr.isEmpty()) {
                        MyLogger.e(TAG, "geocoder returned empty result for: " + adrLocation);
                    } else {
                        Address nearestAddress = adr.get(0);
                        latLng = new LatLng(nearestAddress.getLatitude(), nearestAddress.getLongitude());
                        extractCalculatedAddress(nearestAddress);
                        MyLogger.v(TAG, "Coordinates lat: " + latLng.latitude + " lng: " + latLng.longitude);
                        geoDone = true;
                    }
                } catch (IOException e) {
                    MyLogger.e(TAG, "Could not get coordinates (geocoding)", e);
                }
                if (!geoDone) {
                    try{
                        MyLogger.d(TAG, "waiting 500ms");
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        // An interrupt only shortens the pause; the loop keeps going.
                        MyLogger.e(TAG, "thread sleep error", e);
                    }
                }
                else
                {
                    MyLogger.d(TAG, "Leaving geocoding loop on success in run #" + geoCounter);
                }
            }
        }

        /**
         * Appends ", " after every line until getAddressLine returns null, e.g. "Main St 1" and
         * "Town" give "Main St 1, Town, ". showAddressInfoDialog drops that trailing separator.
         */
        private void extractCalculatedAddress(Address adr) {
            // fetch and rebuild location string from address
            MyLogger.d(TAG, "extractCalculatedAddress()");
            // This local shadows the fragment field and is copied into it once all lines are
            // joined.
            String adrAsString = "";
            int linecnt = 0;
            String adrLine;
            while ( (adrLine = adr.getAddressLine(linecnt)) != null) {
                adrAsString += adrLine;
                adrAsString += ", ";
                linecnt++;
            }
            AlarmDetailMapFragment.this.adrAsString = adrAsString;
            MyLogger.d(TAG, "AdrAsString now: " + AlarmDetailMapFragment.this.adrAsString);
        }
    }

    /**
     * Dialog with the location text from the alarm (editable), the computed addresses and both
     * coordinate sets; the one-element array lets the listeners below change the flag.
     */
    private void showAddressInfoDialog() {
        final boolean[] messageChanged = {false};
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.address_info_dialog);
        dialog.setTitle(R.string.popup_address_info_title);
        // Not cancelable, so it closes only through its close or edit buttons.
        dialog.setCancelable(false);
        final EditText passedAddress = dialog.findViewById(R.id.passedAddressContent);
        TextView calculatedAddress = dialog.findViewById(R.id.calculatedAddressContent);
        passedAddress.setText(message.getLocation());
        String adrText = adrAsString;
        // Removes the trailing ", " that extractCalculatedAddress adds.
        adrText = removeEnd(adrText, ", ");
        calculatedAddress.setText(adrText);

        TextView originalCoordinates = dialog.findViewById(R.id.originalCoordinatesContent);
        String originalCoords = "N/A";
        LatLng geo = message.getGeo();
        // Shows "N/A" when the alarm has no original coordinates, otherwise the LatLng's toString.
        if (geo != null) originalCoords = message.getGeo().toString();
        originalCoordinates.setText(originalCoords);
        if (message.hasGeoUpdate()) {
            // The same variables are reused to fill and reveal the update section, which stays
            // hidden for alarms without an updated position.
            calculatedAddress = dialog.findViewById(R.id.calculatedAddressUpdateContent);
            View calcAddrUpdateHeader = dialog.findViewById(R.id.calculatedAddressUpdateHeader);
            calculatedAddress.setVisibility(View.VISIBLE);
            calcAddrUpdateHeader.setVisibility(View.VISIBLE);
            adrText = "N/A";
            if (isNotBlank(adrAsStringUpdate))
                adrText = adrAsStringUpdate;
            adrText = removeEnd(adrText, ", ");
            calculatedAddress.setText(adrText);
            originalCoordinates = dialog.findViewById(R.id.updatedCoordinatesContent);
            calcAddrUpdateHeader = dialog.findViewById(R.id.updatedCoordinatesHeader);
            originalCoordinates.setVisibility(View.VISIBLE);
            calcAddrUpdateHeader.setVisibility(View.VISIBLE);
            originalCoordinates.setText(message.getGeoUpdate().toString());
        }

        Button dialogButton = dialog.findViewById(R.id.buttonCloseAddressDialog);
        dialogButton.setOnClickListener(v -> dialog.dismiss());

        final Button dialogButtonEdit = dialog.findViewById(R.id.buttonModifyAddress);
        // Editing is offered only when the alarm has no original coordinates.
        dialogButtonEdit.setEnabled(message.getGeo() == null);

        // The first click enables the text field; after the text has changed, a click starts a new
        // geocoding task and closes the dialog, but only when message.hasGeo() is true.
        dialogButtonEdit.setOnClickListener(v -> {
            if (!messageChanged[0]) {
                passedAddress.setEnabled(true);
            } else {
                if (message.hasGeo()) {
                    new GeocodingAsyncTask(message, googleMap).execute();
                    dialog.dismiss();
                    messageChanged[0] = false;
                }
            }
        });
        passedAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit relabels the button, marks the text as changed and writes it into the
                // alarm's data under both the "l" and "location_dest" keys.
                dialogButtonEdit.setText(R.string.popup_address_info_button_recalculate_address);
                messageChanged[0] = true;
                message.getData().put("l", s.toString());
                message.getData().put("location_dest", s.toString());
                MyLogger.d(TAG, "Address changed to: " + message.getLocation());
            }
        });

        // The window attributes are copied before showing and applied after show, stretching the
        // dialog to full width with content height.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.show();
        Window window = dialog.getWindow();
        window.setAttributes(layoutParams);
    }
}
