// Stand-in for Firebase JobDispatcher's RetryStrategy: the exponential backoff before a job that asked for it runs again.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);
    private final int initialBackoff;
    private final int maximumBackoff;

    RetryStrategy(int initialBackoff, int maximumBackoff) {
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    /** Seconds to wait before retry number {@code attempt} (1 for the first retry). */
    int backoffSeconds(int attempt) {
        return (int) Math.min((long) initialBackoff << Math.min(attempt - 1, 20), maximumBackoff);
    }
}
