package com.peldavik.maintenance.rpc;

import com.peldavik.maintenance.MaintenanceTaskExecutor;

/**
 * Limits execution of RPC requests based on the number of outstanding
 * requests per target. The limit grows when requests complete at the limit
 * and shrinks when requests fail.
 */
public class ConcurrentRequestLimiter extends RequestLimiterBase {
    private final int maxLimit;
    private volatile int inFlight;
    private volatile int currentLimit;

    private static final int MIN_LIMIT = 1;
    private static final int MAX_LIMIT = Integer.MAX_VALUE;

    public ConcurrentRequestLimiter() {
        this(MIN_LIMIT);
    }

    /**
     * @param initialLimit initial number of outstanding requests allowed
     */
    public ConcurrentRequestLimiter(int initialLimit) {
        this(initialLimit, MAX_LIMIT);
    }

    public ConcurrentRequestLimiter(int initialLimit, int maxLimit) {
        assert initialLimit >= MIN_LIMIT : "Invalid request limit " + initialLimit;

        this.currentLimit = initialLimit;
        this.maxLimit = maxLimit;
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
        return currentLimit;
    }

    @Override
    public boolean tryAcquire(Cancellable request) {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        if (inFlight >= currentLimit) {
            return false;
        }

        inFlightRequests.add(request);
        ++inFlight;
        return true;
    }

    /**
     * Frees a slot when an open request completes.
     *
     * @param request completed request to free a slot for
     */
    @Override
    public void release(Cancellable request) {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        assert inFlight > 0;

        // Increase the number of allowed outstanding requests if we were at the limit.
        currentLimit = Math.min(maxLimit, (inFlight >= currentLimit) ? currentLimit + 1 : currentLimit);

        inFlightRequests.remove(request);
        --inFlight;
    }

    /**
     * Frees the slot of a failed request and lowers the limit below the
     * number of requests in flight.
     */
    @Override
    public void cancel(Cancellable request) {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        assert inFlight > 0;

        // For example, a failure with 5 in flight sets the limit to 4; with 1 in flight the limit
        // falls to the minimum of 1.
        currentLimit = Math.max(MIN_LIMIT, inFlight-1);

        inFlightRequests.remove(request);
        --inFlight;
    }
}
