// Stand-in for the Maps SDK (com.google.android.gms:play-services-maps, replaced; see GoogleMap):
// a line kept by a map. Nothing is drawn, so it holds nothing to draw.
package com.google.android.gms.maps.model;

public final class Polyline {
}
