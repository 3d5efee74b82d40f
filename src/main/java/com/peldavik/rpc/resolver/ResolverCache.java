package com.peldavik.rpc.resolver;

import com.google.common.base.Strings;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.rpc.Endpoint;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Maps each target string to its resolution state; entries are created lazily and removed only by
 * removeStale, clearRegistry or the periodic getTargetsToResolve sweep.
 */
public class ResolverCache {

    public static final TimeConstant TARGET_NOT_FOUND_RETENTION =
            new TimeConstant("resolver.cache.rpcTargetDoesNotExistRetentionDuration", 1L, TimeUnit.MINUTES);

    /**
     * One shared factory so every computeIfAbsent call creates the same kind of fresh, active and
     * unpopulated entry.
     */
    private static final Function<String, CacheEntry> ENTRY_FACTORY = target -> new CacheEntry();

    private final ConcurrentMap<String, CacheEntry> entries = new ConcurrentHashMap<>();


    public void setTargets(String target, List<Endpoint> resolved) {
        assert RpcTargets.hasTargetType(target, TargetType.REGISTRY) ||
                !Strings.isNullOrEmpty(RpcTargets.stripTargetPrefix(target)) :
                "Invalid target " + target;
        assert resolved != null;
        // Creates the entry if absent, so storing results never races with a concurrent
        // getOrCreate into two separate entries.
        entries.computeIfAbsent(target, ENTRY_FACTORY).setTargets(resolved);
    }


    public void invalidate(String target) {
        assert RpcTargets.hasTargetType(target, TargetType.REGISTRY) ||
                !Strings.isNullOrEmpty(RpcTargets.stripTargetPrefix(target)) :
                "Invalid target " + target;
        // Invalidating an unknown target still creates an entry, so it is kept for the retention
        // period rather than resolved again at once.
        entries.computeIfAbsent(target, ENTRY_FACTORY).invalidate();
    }


    public void removeStale(String target) {
        assert RpcTargets.hasTargetType(target, TargetType.REGISTRY) ||
                !Strings.isNullOrEmpty(RpcTargets.stripTargetPrefix(target)) :
                "Invalid target " + target;
        CacheEntry ce = entries.get(target);
        // Invalidated entries are left for getTargetsToResolve to expire; only live or unresolved
        // entries are dropped here.
        if (ce == null || ce.isInvalidated()) {
            return;
        }
        entries.remove(target);
    }


    /**
     * This methods retrieves a resolved cache entry for a given target.
     * This method does not return <code>null</code>, but you may have to poll {@link CacheEntry#getTargets()}
     * to see if it's populated.
     */
    public CacheEntry getOrCreate(String target) {
        assert RpcTargets.hasTargetType(target, TargetType.REGISTRY) ||
                !Strings.isNullOrEmpty(RpcTargets.stripTargetPrefix(target)) :
                "Invalid target " + target;
        // Marking active on every read keeps the entry from being pruned by the next sweep.
        CacheEntry cachedEntry = entries.computeIfAbsent(target, ENTRY_FACTORY);
        cachedEntry.markActive();
        return cachedEntry;
    }

    public void clearRegistry() {
        Iterator<Entry<String, CacheEntry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            final String target = it.next().getKey();
            // Only REGISTRY targets are dropped; the iterator removal is safe because
            // ConcurrentHashMap iterators tolerate concurrent changes.
            if (RpcTargets.hasTargetType(target, TargetType.REGISTRY) ) {
                it.remove();
            }
        }
    }

    /**
     * This method returns the targets of all valid, populated and active cache entries
     * that have resolved servers.
     *
     * Each valid, populated and active cache entry is marked inactive, i.e. it counts as unused
     * in the next invocation unless there was a read access via
     * {@link ResolverCache#getOrCreate(String)} in between.
     *
     * @return a list of all target strings with resolved targets.
     */
    public List<String> getTargetsWithServers() {

        List<String> targetsToRefresh = new ArrayList<>(entries.size());

        for (Entry<String, CacheEntry> entry : entries.entrySet()) {

            if (entry.getValue().isInvalidated()) {
                continue;
            }
            if (!entry.getValue().isPopulated()) {
                continue;
            }
            if (!entry.getValue().isActive()) {
                continue;
            }
            // Marked inactive before the empty check, so an entry resolved to no servers also
            // needs a read to stay active.
            entry.getValue().markInactive();
            // Entries resolved to an empty list are handled by getTargetsToResolve instead.
            if (entry.getValue().targets == null || entry.getValue().targets.isEmpty()) {
                continue;
            }

            targetsToRefresh.add(entry.getKey());
        }
        return targetsToRefresh;
    }

    /**
     * This method returns a list of all cache entries which do not yet have a resolved target.
     *
     * Invalidated cache entries are removed once the time {@link Clock#currentTimeMillis()} passes
     * {@link CacheEntry#getTimestamp()} +  {@link ResolverCache#TARGET_NOT_FOUND_RETENTION}
     * See {@link CacheEntry#isExpired(long)} for a detailed description.
     *
     * Populated cache entries without targets are removed if there was no read access via
     * {@link ResolverCache#getOrCreate(String)} since the previous invocation of this method;
     * the others are marked inactive and returned.
     *
     * @return a list of all target strings which do not yet have a target set
     */
    public List<String> getTargetsToResolve() {

        List<String> targetsToResolve = new ArrayList<>(entries.size());
        Iterator<Entry<String, CacheEntry>> it = entries.entrySet().iterator();
        // One timestamp for the whole sweep so all invalidated entries are measured against the
        // same instant.
        long now = Clock.currentTimeMillis();

        while (it.hasNext()) {
            Entry<String, CacheEntry> entry = it.next();

            if (entry.getValue().isInvalidated()) {
                // With a one-minute retention, an entry invalidated at t=0 ms is removed by the
                // first sweep after t=60000 ms.
                if (entry.getValue().isExpired(now)) {
                    it.remove();
                }
                continue;
            }

            // Never-populated entries are still awaiting their first resolve and are not reported
            // here.
            if (!entry.getValue().isPopulated()) {
                continue;
            }

            if (entry.getValue().targets == null || !entry.getValue().targets.isEmpty()) {
                continue;
            }

            if (!entry.getValue().isActive()) {
                // outdated unsuccessful resolve - remove that
                it.remove();
            } else {
                // Returned for another resolve attempt; if no read marks it active before the next
                // sweep, it is removed.
                entry.getValue().markInactive();
                targetsToResolve.add(entry.getKey());
            }
        }
        return targetsToResolve;
    }

    public Map<String, CacheEntry> getEntries() {
        // Read-only view over the live map; it reflects later changes.
        return Collections.unmodifiableMap(entries);
    }

}
