/*
 * Queues circular geofences keyed by a message number, then registers them in a single request
 * with the geofencing client. Every registration uses one cached PendingIntent that starts
 * GeofenceReceiverService. Callers are expected to call createNewGeofence repeatedly and then
 * startGeofencing. stopGeofencing empties the queue and unregisters by that PendingIntent. The
 * getInstance singleton keeps the queue and intent shared across callers.
 */
package org.lorrefen.apager.android2.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.GeofenceReceiverService;

public class AndroidGeofenceManageHelper {
    private static final String TAG = AndroidGeofenceManageHelper.class.getName();

    /**
     * Created on the first getInstance call; after that, the context argument of getInstance is
     * ignored.
     */
    private static AndroidGeofenceManageHelper androidGeofenceManageHelperInstance;

    private Context context;
    private GeofencingClient mGeofencingClient;
    private PendingIntent pendingIntent;
    /**
     * This list is filled by createNewGeofence, sent whole by startGeofencing, and emptied only by
     * stopGeofencing.
     */
    private List<Geofence> geofenceList = new ArrayList<>();

    /**
     * The constructor is public, so an instance built here has its own queue, separate from the
     * singleton's.
     */
    public AndroidGeofenceManageHelper(Context context){
        this.context = context;
        mGeofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * The context from the first call is kept for the instance's lifetime and is used to build the
     * PendingIntent.
     */
    public static AndroidGeofenceManageHelper getInstance(Context context) {
        if (androidGeofenceManageHelperInstance != null)
            return androidGeofenceManageHelperInstance;
        else {
            androidGeofenceManageHelperInstance = new AndroidGeofenceManageHelper(context);
            return androidGeofenceManageHelperInstance;
        }
    }

    public void createNewGeofence(long message_ric, LatLng coordinate, int radiusInMeters) {
        // The request id is the decimal form of message_ric; for example, 4711 becomes "4711".
        String key = Long.toString(message_ric);
        geofenceList.add(new Geofence.Builder()
                .setRequestId(key)
                .setCircularRegion(coordinate.latitude, coordinate.longitude, radiusInMeters)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build());
    }

    public void startGeofencing(Context applicationContext) {
        // The fine-location check uses the argument context, but the background check below uses
        // the stored context.
        if (ActivityCompat.checkSelfPermission(applicationContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            MyLogger.e(TAG, "Cannot add geofences - Location Fine Permission not granted");
            return;
        }
        // The background-location permission is checked only on Android 10 (Q) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                MyLogger.e(TAG, "Cannot add geofences - Location Background Permission not granted");
                return;
            }
        }
        // Every geofence queued since the last stopGeofencing is sent.
        mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                .addOnSuccessListener(v -> {
                    MyLogger.d(TAG, "Geofences added");
                })
                .addOnFailureListener(e -> {
                    MyLogger.e(TAG, "Geofences not added");
                });

    }

    /**
     * Removal is keyed by the shared PendingIntent, so it removes every geofence registered
     * through it; the queued geofences are dropped as well.
     */
    public void stopGeofencing(OnSuccessListener<Void> onSuccessListener, OnFailureListener onFailureListener) {
        // The queue is cleared before the removal result is known, whatever the outcome.
        geofenceList.clear();
        mGeofencingClient.removeGeofences(getGeofencePendingIntent())
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes a geofence fire at registration if the device is already
        // inside it.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * The intent is built once per instance and reused, so add and remove refer to the same
     * PendingIntent.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeofenceReceiverService.class);
        // To support android versions 12 or higher we must add FLAG_MUTABLE.
        // Therefore we should check the android version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }
}
