/*
 * A map that evicts its least recently accessed entry once it holds more than maxEntries.
 */
package com.peldavik.foundation;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache extends LinkedHashMap {
    private static final long serialVersionUID = -4673214355284364245L;

    private int maxEntries;

    public LruCache(int maxEntries) {
        // true selects access order, so each get also refreshes an entry.
        super(maxEntries, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > this.maxEntries;
    }
}
