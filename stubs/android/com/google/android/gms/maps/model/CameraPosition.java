// Stand-in for the Maps SDK (com.google.android.gms:play-services-maps, replaced; see GoogleMap):
// where the camera of a map looks.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
