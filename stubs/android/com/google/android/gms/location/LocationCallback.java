// Stand-in for fused location and geofencing (com.google.android.gms:play-services-location, replaced):
// both are served by the Play services app, a host and device service that cannot be had here.
// What receives the fixes of a location request.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
