package com.peldavik.common.cache;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The entries of a cache that updates keep current one key at a time (e.g. the certificate
 * subjects by certificate fingerprint). Readers need no lock; a null value removes the key.
 */
public class CacheContents<K, V> {

    /**
     * ConcurrentHashMap takes no null values, which is why put removes the key instead.
     */
    private final ConcurrentMap<K, V> entries = new ConcurrentHashMap<>();

    public V get(K key) {
        return entries.get(key);
    }

    public void put(K key, V value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    /**
     * Replaces all entries, e.g. with a full state read anew: the new ones are put first and the
     * keys they lack removed after, so a reader never finds a kept key missing.
     */
    public void replaceAll(Map<K, V> newEntries) {
        entries.putAll(newEntries);
        // Removing through the key set view removes the entries. Until this line runs, a dropped
        // key can still be read.
        entries.keySet().retainAll(newEntries.keySet());
    }

    /** A copy of the entries at this moment. */
    public Map<K, V> snapshot() {
        // No nulls are ever stored, so the copy cannot fail on one.
        return ImmutableMap.copyOf(entries);
    }

    public int size() {
        return entries.size();
    }
}
