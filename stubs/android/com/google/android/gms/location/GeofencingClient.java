// Stand-in for fused location and geofencing (com.google.android.gms:play-services-location, replaced):
// both are served by the Play services app, a host and device service that cannot be had here.
// The client keeps the fences of the device's apps, each with its app's PendingIntent. Fixes that
// a run hands to FusedLocationProviderClient.deliverLocation decide the transitions, as the host
// would: crossing a fence's circle sends ENTER or EXIT, and a first fix inside a fence that was
// added with INITIAL_TRIGGER_ENTER sends ENTER. The PendingIntent is sent with the extras that
// GeofencingEvent.fromIntent reads. deliverError hands a host error (e.g.
// GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) to every app PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private static final List<Fence> FENCES = new ArrayList<>();
    private static Location lastLocation;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        Location last;
        synchronized (FENCES) {
            for (Geofence geofence : request.geofences) {
                FENCES.removeIf(fence -> fence.geofence.requestId.equals(geofence.requestId));
                FENCES.add(new Fence(geofence, request.initialTrigger, pendingIntent, context));
            }
            last = lastLocation;
        }
        if (last != null) {
            onLocation(last);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (FENCES) {
            FENCES.removeIf(fence -> fence.pendingIntent.equals(pendingIntent));
        }
        return Tasks.forResult(null);
    }

    public static void deliverError(int errorCode) {
        Map<PendingIntent, Context> targets = new LinkedHashMap<>();
        synchronized (FENCES) {
            for (Fence fence : FENCES) {
                targets.put(fence.pendingIntent, fence.context);
            }
        }
        for (Map.Entry<PendingIntent, Context> target : targets.entrySet()) {
            send(target.getKey(), target.getValue(), new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, errorCode));
        }
    }

    static void onLocation(Location location) {
        // Fences that change state on this fix, grouped by PendingIntent and transition.
        Map<PendingIntent, Map<Integer, ArrayList<String>>> events = new LinkedHashMap<>();
        Map<PendingIntent, Context> contexts = new LinkedHashMap<>();
        synchronized (FENCES) {
            lastLocation = location;
            for (Fence fence : FENCES) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        fence.geofence.latitude, fence.geofence.longitude, distance);
                boolean inside = distance[0] <= fence.geofence.radius;
                int transition = 0;
                if (fence.inside == null) {
                    if (inside && (fence.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                        transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                    }
                } else if (fence.inside != inside) {
                    transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                fence.inside = inside;
                if ((transition & fence.geofence.transitionTypes) != 0) {
                    events.computeIfAbsent(fence.pendingIntent, k -> new LinkedHashMap<>())
                            .computeIfAbsent(transition, k -> new ArrayList<>())
                            .add(fence.geofence.requestId);
                    contexts.put(fence.pendingIntent, fence.context);
                }
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, ArrayList<String>>> event : events.entrySet()) {
            for (Map.Entry<Integer, ArrayList<String>> transition : event.getValue().entrySet()) {
                send(event.getKey(), contexts.get(event.getKey()), new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, (int) transition.getKey())
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, transition.getValue()));
            }
        }
    }

    private static void send(PendingIntent pendingIntent, Context context, Intent extras) {
        try {
            pendingIntent.send(context, 0, extras);
        } catch (PendingIntent.CanceledException e) {
            Log.w("GeofencingClient", "PendingIntent of the fences was cancelled; removing its fences", e);
            synchronized (FENCES) {
                FENCES.removeIf(fence -> fence.pendingIntent.equals(pendingIntent));
            }
        }
    }

    private static final class Fence {
        final Geofence geofence;
        final int initialTrigger;
        final PendingIntent pendingIntent;
        final Context context;
        Boolean inside;

        Fence(Geofence geofence, int initialTrigger, PendingIntent pendingIntent, Context context) {
            this.geofence = geofence;
            this.initialTrigger = initialTrigger;
            this.pendingIntent = pendingIntent;
            this.context = context;
        }
    }
}
