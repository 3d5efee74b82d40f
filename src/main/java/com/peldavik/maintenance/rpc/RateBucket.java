package com.peldavik.maintenance.rpc;

/**
 * Bucket of a {@link RateCounter}: its start time and the number of events
 * recorded in it.
 */
class RateBucket {
    final long startTime;
    /**
     * Volatile for reads from other threads; it is updated only through record().
     */
    volatile int count;

    RateBucket(long startTime) {
        this.startTime = startTime;
    }
}
