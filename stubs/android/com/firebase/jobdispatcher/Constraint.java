// Stand-in for Firebase JobDispatcher (not served anywhere; it ran jobs through the Play services app):
// the constraint the app names.
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
