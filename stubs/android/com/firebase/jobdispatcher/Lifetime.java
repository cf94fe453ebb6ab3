// Stand-in for Firebase JobDispatcher (not served anywhere; it ran jobs through the Play services app):
// the lifetime the app names.
package com.firebase.jobdispatcher;

public final class Lifetime {

    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
