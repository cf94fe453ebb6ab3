// Stand-in for Firebase JobDispatcher (not served anywhere; it ran jobs through the Play services app):
// the driver only carries the Context the jobs are started from.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
