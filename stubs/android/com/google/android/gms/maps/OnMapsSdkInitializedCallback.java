// Stand-in for the Maps SDK (com.google.android.gms:play-services-maps, replaced): its renderer comes
// from the Play services app, a host that cannot be had here, so nothing is drawn;
// the callback of MapsInitializer.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {

    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
