/*
 * Fetches water withdrawal points near a coordinate in the background, loads each point's icon,
 * and places one marker per point on every configured Google map. onPreExecute only logs the
 * connection type. doInBackground hands the configured count, key, source type and range to the
 * shared WasserkarteInfoHelper singleton, then asks it for points near the two Doubles passed to
 * execute. Each point is published to the UI thread, where onProgressUpdate adds its marker, and
 * onPostExecute toasts the error text on failure. The setters and showOnMaps must be called before
 * execute, since doInBackground and onProgressUpdate read these fields.
 */
package com.jalrenia.wasserkarte_plugin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class GetWasserentnahmestellenFromServer extends AsyncTask<Double, Wasserentnahmestelle, Result<WasserentnahmestelleResult>> {
    private static final String TAG = GetWasserentnahmestellenFromServer.class.getCanonicalName();

    private final Context context;
    private GoogleMap[] googleMaps;

    /**
     * Defaults sent to the helper's load call unless a setter changes them: 10 points and a range
     * of 0.5.
     */
    private int numberOfWKPoints = 10;
    private String wk_api_key = "";
    private boolean useDemoData = false;
    private String wk_source_type = "";
    private double wk_range = 0.5;

    private Resources res;

    // Construction
    public GetWasserentnahmestellenFromServer(Context context) {
        super();

        this.context = context;
        this.res = context.getResources();
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.v(TAG, res.getString(R.string.wasserkarte_start_fetch));
        // Runs on the UI thread before the fetch and only logs; the fetch goes ahead even with no
        // network.
        checkInternetConnectionType();
    }

    @Override
    protected Result<WasserentnahmestelleResult> doInBackground(Double... values) {

        Log.v(TAG, "doInBackground called");
        // A key equal to the literal "token" counts as not configured, and the task stops before
        // any loading. The failed Result carries the no-token message, which onPostExecute then
        // shows as a toast.
        if (wk_api_key.equals("token")){
            Log.e(TAG, res.getString(R.string.wasserkarte_no_token));
            return new Result<>(new WasserentnahmestelleResult(res.getString(R.string.wasserkarte_no_token)), false, 0);
        }

        // load must run before getHydrants because it passes this task's settings into the shared
        // helper instance.
        WasserkarteInfoHelper.getInstance().load(numberOfWKPoints, wk_api_key, wk_source_type, wk_range);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so it is initialised only the first time any
        // task runs.
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }

        // execute must be given at least two Doubles, because values[0] and values[1] are both
        // read. With fewer, indexing throws.
        WasserentnahmestelleResult wasserentnahmestelleResult = WasserkarteInfoHelper.getInstance().getHydrants(values[0], values[1], context, useDemoData);

        // The helper's own error result is passed through with success false, so its error string
        // becomes the toast.
        if (wasserentnahmestelleResult.isErrorOccurred()) {
            return new Result<>(wasserentnahmestelleResult, false, 0);
        }

        for (Wasserentnahmestelle wasserentnahmestelle : wasserentnahmestelleResult.getWasserentnahmestellen()) {

            String imgURL = wasserentnahmestelle.getIconUrl();

            if (!TextUtils.isEmpty(imgURL)) {

                // This blocking download is allowed here because doInBackground runs off the UI
                // thread. A null image leaves the bitmap unset, and the marker then falls back to
                // the lake drawable.
                Bitmap image = imageLoader.loadImageSync(imgURL);

                if (image != null) {
                    // Forces every icon to 70 by 130 pixels regardless of its aspect ratio. With
                    // filter false, scaling uses no smoothing.
                    wasserentnahmestelle.setBitmap(Bitmap.createScaledBitmap(image, 70, 130, false));
                }
            }

            // Each point is published as soon as its icon is ready, so markers appear one by one
            // while later icons are still loading.
            publishProgress(wasserentnahmestelle);
        }

        return new Result<>(wasserentnahmestelleResult, true, 0);
    }

    @Override
    protected void onProgressUpdate(Wasserentnahmestelle... values) {
        String name = "Default Title";
        try {
            name = values[0].getName();
            BitmapDescriptor bit_des = values[0].getBitmap() != null ? BitmapDescriptorFactory.fromBitmap(values[0].getBitmap()) : null;

            // Points without a bitmap get the bundled lake drawable, and the fallback is logged
            // with the point's name.
            if (values[0].getBitmap() == null) {
                bit_des = BitmapDescriptorFactory.fromResource(R.drawable.lake);
                Log.i(TAG, String.format(res.getString(R.string.wasserkarte_no_image_for_marker_found_default), name));
            }

            // A single MarkerOptions object is built once and added to each map in turn.
            MarkerOptions marker = new MarkerOptions().position(
                    new LatLng(values[0].getLatitude(), values[0].getLongitude())).title(name).icon(bit_des);

            for (int i = 0; i < googleMaps.length; i++) {
                googleMaps[i].addMarker(marker);
                Log.d(TAG, String.format("Wasserentnahmestelle %s wurde auf GMap" + i + " gesetzt", name));
            }

        } catch (Exception e) {
            // Any exception while building or adding one marker is caught here and logged with the
            // point's name. The remaining points are still published and placed. If showOnMaps was
            // never called, the loop over the maps ends up here for every point.
            Log.i(TAG, String.format(res.getString(R.string.wasserkarte_marker_not_set), name));
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Result<WasserentnahmestelleResult> result) {
        // Success is logged only; no toast is shown.
        if (result.isSuccess()) {
            Log.i(TAG, res.getString(R.string.wasserkarte_markers_set));
        } else {
            Toast.makeText(context, result.getResult().getErrorString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void checkInternetConnectionType(){

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A null active network means no connection, so the type check is skipped.
        if (activeNetworkInfo == null ){
            Log.i(TAG, res.getString(R.string.system_no_internet));
            return;
        }

        boolean isConnected = activeNetworkInfo.isConnected();
        Log.i(TAG, res.getString(R.string.system_internet) + isConnected);

        if(isConnected){
            int type = activeNetworkInfo.getType();
            switch(type)
            {
                case ConnectivityManager.TYPE_WIFI:
                    Log.i(TAG, "ConnectionType: WIFI");
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    Log.i(TAG, "ConnectionType: MOBILE");
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    Log.i(TAG, "ConnectionType: ETHERNET");
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    Log.i(TAG, "ConnectionType: WIMAX");
                    break;
                default:
                    Log.i(TAG, "ConnectionType: " + type);
                    break;
            }
        }
    }

    /**
     * Use demo data instead of the server data
     * @param useDate if true demo data will be used, default is false.
     */
    public void useDemoData(boolean useDate) {
        this.useDemoData = useDate;
    }

    /**
     * @return true if demo data is used for current task
     */
    public boolean usesDemoData() {
        return useDemoData;
    }

    public String getRange() {
        // Returns the range as text, for example 0.5 becomes "0.5".
        return String.valueOf(wk_range);
    }

    // range passed on when loading the water points
    public void setRange(double wk_range) {
        this.wk_range = wk_range;
    }

    /**
     * Set API key used to request data from server
     * @param key API key
     */
    public void setAPIKey(String key) {
        this.wk_api_key = key;
    }

    /**
     * Set the token type passed on when loading the water points
     */
    public void setTokenType(String token){
        this.wk_source_type = token;
    }

    public String getTokenType() {
        return this.wk_source_type;
    }

    /**
     * Get configured API key
     * @return API key
     */
    public String getAPIKey() {
        return wk_api_key;
    }

    /**
     * The number of WaterPoints wich will be shown on the MapView
     * @param numberOfWKPoints desired count of WaterPoints
     */
    public void numberOfPointsToShowOnMap(int numberOfWKPoints){
        this.numberOfWKPoints = numberOfWKPoints;
    }

    /**
     * The number of points that will be shown on the MapView
     * @return number of points that will be shown on the MapView
     */
    public int getNumberOfPointsToShow() {
        return this.numberOfWKPoints;
    }


    /**
     * Set the map on which the markers should be shown.
     * @param maps maps for the markers will be set
     */
    public void showOnMaps(GoogleMap... maps) {
        // The varargs array is stored as passed, and every map in it receives each marker.
        googleMaps = maps;
    }

}
