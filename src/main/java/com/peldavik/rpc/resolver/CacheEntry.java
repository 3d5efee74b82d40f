package com.peldavik.rpc.resolver;

import com.google.common.collect.ImmutableList;
import com.peldavik.foundation.Clock;
import com.peldavik.rpc.Endpoint;

import java.util.List;

/**
 * Fields are volatile because the cache sweeps and the readers run on different threads without
 * locking.
 */
public class CacheEntry {

    /**
     * A list of resolved targets.
     */
    volatile List<Endpoint> targets;

    /**
     * marks a cache entry for potential removal
     */
    private volatile boolean active;

    /**
     * if a cache entry is invalidated, it may be removed from the cache as soon as
     * the retention period has expired,
     */
    private volatile boolean invalidated;

    private volatile long timestamp;

    private volatile boolean populated;

    CacheEntry() {
        markActive();
    }

    void setTargets(List<Endpoint> targets) {
        assert targets != null;
        this.targets = targets;
        // Targets are written before populated, so a reader that sees populated also sees the
        // list.
        this.populated = true;
    }

    void markActive() {
        this.active = true;
    }

    void markInactive() {
        this.active = false;
    }

    void invalidate() {
        this.invalidated = true;
        this.timestamp = Clock.currentTimeMillis();
        // Setting populated makes invalidated entries skip the "not yet resolved" path in the
        // cache sweeps.
        this.populated = true;
    }

    public List<Endpoint> getTargets() {
        List<Endpoint> current = targets;
        if (invalidated || !populated || current == null) {
            return null;
        }
        // Returns a copy so callers cannot change the stored list; null means not usable yet.
        return ImmutableList.copyOf(current);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isInvalidated() {
        return invalidated;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isPopulated() {
        return populated;
    }

    boolean isExpired(long now) {
        // Strictly greater, so an entry exactly at the retention boundary survives one more sweep.
        return timestamp + ResolverCache.TARGET_NOT_FOUND_RETENTION.getInMs() < now;
    }
}
