// Stand-in for Firebase JobDispatcher (not served anywhere; it ran jobs through the Play services app):
// the execution window of a job, in seconds from scheduling.
package com.firebase.jobdispatcher;

public final class Trigger {

    final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    /** The job is started when the window opens. */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }
}
