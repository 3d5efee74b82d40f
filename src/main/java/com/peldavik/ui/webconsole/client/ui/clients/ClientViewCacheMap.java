/*
 * Caches a ClientEntryData per client key. putDetailsMetric creates entries only for non-null
 * metrics, and removeOutdated prunes entries by their data and the current key set.
 */
package com.peldavik.ui.webconsole.client.ui.clients;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ClientViewCacheMap {

    private final Map<String, ClientEntryData> map;

    public ClientViewCacheMap() {
        map = new HashMap<>();
    }

    public ClientEntryData get(String key) {
        return map.get(key);
    }

    public void putDetailsMetric(String key, ClientDetailsMetrics detailsMetrics) {
        // A null metrics value never creates an entry. For an existing entry it clears the
        // metrics, so the next removeOutdated drops that entry.
        ClientEntryData entry = getEntry(key, detailsMetrics != null);
        if (entry == null) {
            return;
        }

        entry.setDetailsMetrics(detailsMetrics);
    }

    public void clear() {
        map.clear();
    }

    public void remove(String key) {
        map.remove(key);
    }

    /**
     * Removes entries without data, and entries without details data whose key is not in actualIds.
     */
    public void removeOutdated(Set<String> actualIds) {
        // Removing through the iterator avoids ConcurrentModificationException while looping over
        // the entries.
        Iterator<Map.Entry<String, ClientEntryData>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ClientEntryData> mapEntry = iterator.next();
            // With ClientEntryData as shown, both checks read the same field. So an entry is
            // removed exactly when its metrics are null, whatever actualIds holds.
            if (!mapEntry.getValue().hasData() || 
                (!mapEntry.getValue().hasDetailsViewData() &&
                 !actualIds.contains(mapEntry.getKey()))) {

                iterator.remove();
            }
        }
    }

    private ClientEntryData getEntry(String key, boolean isActualId) {
        ClientEntryData cacheEntry = map.get(key);
        if (cacheEntry == null && isActualId) {
            cacheEntry = new ClientEntryData();
            map.put(key, cacheEntry);
        }
        return cacheEntry;
    }

}
