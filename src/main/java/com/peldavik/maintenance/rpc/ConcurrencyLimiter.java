/*
 * Caps concurrent requests at a fixed limit, 1000 unless given, counting admissions in inFlight
 * and recording each admitted handle in the inherited inFlightRequests collection. tryAcquire,
 * release and cancel each check that they run on the maintenance thread, and each successful
 * tryAcquire is expected to be followed by one release or cancel.
 */
package com.peldavik.maintenance.rpc;

import com.peldavik.maintenance.MaintenanceTaskExecutor;

public class ConcurrencyLimiter extends RequestLimiterBase {

    // Default maximum number of concurrent requests.
    private static final int DEFAULT_LIMIT = 1000;

    private final int limit;

    /**
     * Volatile, so hasInFlight and getInFlightCount read the latest count from any thread.
     */
    private volatile int inFlight;

    public ConcurrencyLimiter() {
        this(DEFAULT_LIMIT);
    }

    public ConcurrencyLimiter(int limit) {
        assert limit >= 1 : "Invalid request limit " + limit;
        this.limit = limit;
    }

    @Override
    public boolean hasInFlight() {
        return inFlight > 0;
    }

    @Override
    public int getInFlightCount() {
        return inFlight;
    }
    
    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public boolean tryAcquire(Cancellable handle) {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        // With a limit of 2 and two requests in flight, a third call returns false, and
        // LocalRequestLimiter then puts that request in its backlog.
        if (inFlight < limit) {
            inFlightRequests.add(handle);
            inFlight++;
            return true;
        }
        return false;
    }

    @Override
    public void release(Cancellable handle) {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        assert inFlight > 0;
        inFlightRequests.remove(handle);
        inFlight--;
    }

    @Override
    public void cancel(Cancellable handle) {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        // Same bookkeeping as release; LocalRequestLimiter calls it when a request is put back for
        // retry rather than finished.
        assert inFlight > 0;
        inFlightRequests.remove(handle);
        inFlight--;
    }

}
