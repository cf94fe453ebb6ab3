// Stand-in for the Maps SDK (com.google.android.gms:play-services-maps, replaced): its renderer comes
// from the Play services app, a host that cannot be had here, so nothing is drawn;
// initializing reports the renderer the app asked for.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MapsInitializer {

    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() {
    }

    public static int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(preferredRenderer));
        }
        return 0;
    }
}
