package com.peldavik.rpc.resolver;

import com.peldavik.proto.RPC;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.Endpoint;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds waiters for concurrent resolve attempts.
 *
 * <p>Thread safe.
 */
public class ResolveStore {
    // Keyed by target to resolve.
    private final Multimap<String, Callback> waiters = HashMultimap.create();

    public synchronized Map<String, Integer> getPendingCounts() {
        Map<String, Integer> result = Maps.newHashMap();
        for (Map.Entry<String, Collection<Callback>> entry :
                waiters.asMap().entrySet()) {
            if (entry.getValue().size() > 0) {
                result.put(entry.getKey(), entry.getValue().size());
            }
        }
        return result;
    }

    /**
     * Registers a waiter for the target.
     *
     * @return <code>true</code> if other waiters for this target already exist
     * and the caller does not need to start a resolve. <code>false</code> if
     * this was the first caller of this resolve and nobody else is waiting.
     */
    synchronized boolean addWaiter(String target, Callback callback) {
        // Because HashMultimap is used, the same callback added twice for a target counts only
        // once and is notified only once.
        waiters.put(target, callback);
        // Returns true if another caller has already started a resolve for this target. The first
        // caller must start the resolve itself, and that resolve must end in notifyResolved or
        // notifyError, or the waiters are never released.
        return waiters.get(target).size() > 1;
    }

    /**
     * Gets the waiters for the target and notifies them.
     */
    void notifyResolved(String target, List<Endpoint> endpoints) {
        assert !Thread.holdsLock(this);
        for (Callback callback : takeWaiters(target)) {
            if (callback == null) {
                // Waiters may be null.
                continue;
            }
            callback.onSuccess(endpoints);
        }
    }

    void notifyError(String target, RPC.RPCHeader.ErrorResponse error) {
        assert !Thread.holdsLock(this);
        for (Callback callback : takeWaiters(target)) {
            if (callback == null) {
                continue;
            }
            callback.onFailure(error);
        }
    }

    private synchronized Collection<Callback> takeWaiters(String target) {
        return waiters.removeAll(target);
    }
}
