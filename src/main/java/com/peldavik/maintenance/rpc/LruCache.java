package com.peldavik.maintenance.rpc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

// Straightforward LRU cache backed by an access-ordered LinkedHashMap.
// Membership and eviction are guarded by a single coarse lock.
class LruCache {
    /**
     * Access-ordered map, so iteration runs from least to most recently accessed entry.
     */
    private final Map entries;
    private final int capacity;

    LruCache(int capacity) {
        this.capacity = capacity;
        // The third argument true selects access order, so get() and computeIfAbsent() also
        // refresh an entry's position.
        this.entries = new LinkedHashMap(capacity, 0.75f, true);
    }

    synchronized int size() {
        return this.entries.size();
    }

    synchronized CacheEntry get(Object key) {
        return (CacheEntry) this.entries.get(key);
    }

    synchronized boolean containsKey(Object key) {
        return this.entries.containsKey(key);
    }

    /**
     * Returns a copy so callers can iterate without holding the lock; get() and getOrCreate()
     * still reorder the live map.
     */
    synchronized Collection snapshot() {
        return new ArrayList<>(this.entries.entrySet());
    }

    // Returns the entry for 'key', creating it via 'factory' if absent.
    synchronized CacheEntry getOrCreate(Object key, Function factory) {
        evictIfFull();
        return (CacheEntry) this.entries.computeIfAbsent(key, factory);
    }

    /**
     * Does nothing while size is below capacity. Walks from the least recently used entry and
     * removes entries while they are evictable, so the map may stay at or above capacity.
     */
    private synchronized void evictIfFull() {
        int size = this.entries.size();
        if (size < this.capacity) {
            return;
        }
        // Drop entries starting with the least recently used one until the
        // map is below capacity, stopping at the first entry that is not
        // evictable.
        Iterator iterator = this.entries.entrySet().iterator();
        while (size >= this.capacity && ((CacheEntry) ((Map.Entry) iterator.next()).getValue()).isEvictable()) {
            --size;
            iterator.remove();
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Iterates over a snapshot so the lock is not held while entries format themselves.
        Iterator iterator = this.snapshot().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Multi-line entry output is indented under the key line with a tab.
            String[] lines = ((CacheEntry) entry.getValue()).toString().split("\n");
            result.append(entry.getKey() + " -> " + lines[0] + "\n");
            for (int i = 1; i < lines.length; ++i) {
                result.append("\t" + lines[i] + "\n");
            }
        }
        return result.toString();
    }
}
