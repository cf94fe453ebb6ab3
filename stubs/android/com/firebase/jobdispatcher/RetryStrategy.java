// Stand-in for Firebase JobDispatcher (not served anywhere; it ran jobs through the Play services app):
// exponential back-off between retries of a job that asked to be rescheduled.
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    private final int initialBackoff;
    private final int maximumBackoff;

    private RetryStrategy(int initialBackoff, int maximumBackoff) {
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    long backoffSeconds(int attempt) {
        return Math.min((long) initialBackoff << Math.min(attempt, 20), maximumBackoff);
    }
}
