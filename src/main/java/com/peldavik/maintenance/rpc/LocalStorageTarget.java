package com.peldavik.maintenance.rpc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Tracks the RPC requests a maintenance task has outstanding. Closing it (when the task ends)
 * cancels them and refuses any request registered later.
 */
public class LocalStorageTarget {

    /**
     * This is an identity set, so requests that are equal are still tracked separately.
     */
    private final Set<Cancellable> requests =
            Collections.newSetFromMap(new IdentityHashMap<Cancellable, Boolean>());
    private boolean closed;

    /** @return false if the tracker is closed: the request must not be sent then */
    public synchronized boolean register(Cancellable request) {
        // After close, a request is refused rather than tracked, so no request is left
        // uncancelled.
        if (closed) {
            return false;
        }
        requests.add(request);
        return true;
    }

    public synchronized void unregister(Cancellable request) {
        requests.remove(request);
    }

    /** Cancels all outstanding requests; requests registered later are refused. */
    public void close() {
        final List<Cancellable> pending;
        // The requests are copied under the lock and cancelled outside it, so request code run by
        // cancel() does not run while this tracker is locked.
        synchronized (this) {
            closed = true;
            pending = new ArrayList<>(requests);
            requests.clear();
        }
        for (Cancellable request : pending) {
            request.cancel();
        }
    }

    @Override
    public synchronized String toString() {
        return (closed ? "closed, " : "") + requests.size() + " requests outstanding";
    }
}
