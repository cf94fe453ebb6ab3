// Stand-in for fused location and geofencing (com.google.android.gms:play-services-location, replaced):
// both are served by the Play services app, a host and device service that cannot be had here.
// The client keeps the update requests of the device's apps; a run hands a fix to them with
// deliverLocation(Location), as the host would: each callback gets it on its Looper unless it lies
// closer than the request's smallest displacement to the fix that callback got last. The same fix
// then drives the geofences (see GeofencingClient).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final Map<LocationCallback, Request> REQUESTS = new LinkedHashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to request location updates");
        }
        synchronized (REQUESTS) {
            REQUESTS.put(callback, new Request(request, looper));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (REQUESTS) {
            REQUESTS.remove(callback);
        }
        return Tasks.forResult(null);
    }

    /** Hands a fix from the host to every registered callback and to the geofences. */
    public static void deliverLocation(Location location) {
        synchronized (REQUESTS) {
            for (Map.Entry<LocationCallback, Request> entry : new ArrayList<>(REQUESTS.entrySet())) {
                Request request = entry.getValue();
                if (request.last != null && location.distanceTo(request.last) < request.request.getSmallestDisplacement()) {
                    continue;
                }
                request.last = location;
                LocationCallback callback = entry.getKey();
                new Handler(request.looper).post(() -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
            }
        }
        GeofencingClient.onLocation(location);
    }

    private static final class Request {
        final LocationRequest request;
        final Looper looper;
        Location last;

        Request(LocationRequest request, Looper looper) {
            this.request = request;
            this.looper = looper;
        }
    }
}
