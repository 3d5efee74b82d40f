package com.peldavik.maintenance.rpc;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Decides how many requests may be in flight at once. A request takes a slot with
 * {@link #tryAcquire}; it gives it back with {@link #release} when it completed and with
 * {@link #cancel} when it failed or was withdrawn.
 */
public abstract class RequestLimiterBase {

    /** The requests holding a slot. */
    protected final Set<Cancellable> inFlightRequests =
            Collections.newSetFromMap(new IdentityHashMap<Cancellable, Boolean>());

    public abstract boolean hasInFlight();

    public abstract int getInFlightCount();

    public abstract int getLimit();

    /** @return true if the request got a slot */
    public abstract boolean tryAcquire(Cancellable request);

    /**
     * This frees the slot of a request that got its response.
     */
    public abstract void release(Cancellable request);

    /**
     * This frees the slot of a request that failed or was withdrawn; RequestQueue expects this
     * return to lower the limit.
     */
    public abstract void cancel(Cancellable request);
}
