// Stand-in for the Maps SDK (com.google.android.gms:play-services-maps, replaced; see GoogleMap):
// a marker kept by a map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
