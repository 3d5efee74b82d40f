/*
 * Fixed-size ring of HistoryEntry records sized by the status page history length: record appends
 * until the list is full, then overwrites the oldest slot, and snapshot copies the entries newest
 * first.
 */
package com.peldavik.registry.resolver;

import com.google.common.collect.Lists;

import java.util.List;

class HistoryBuffer {
    private final int capacity;
    private final List entries;
    private int index;

    HistoryBuffer() {
        this.capacity = LookupHistory.statusPageHistoryLength.get();
        this.entries = Lists.newArrayListWithCapacity(this.capacity);
        this.index = 0;
    }

    synchronized void record(String key, Object v) {
        HistoryEntry l = new HistoryEntry(key, v);
        if (index >= entries.size()) {
            entries.add(l);
        } else {
            entries.set(index, l);
        }
        index = (index + 1) % capacity;
    }

    synchronized List snapshot() {
        List result = Lists.newArrayList();

        for (int i = 0; i < entries.size(); i++) {
            // Steps back from the last written slot: with 3 entries and index 1, i = 0, 1, 2 read
            // slots 0, 2, 1.
            final int index = (entries.size() + this.index - i - 1) % entries.size();
            HistoryEntry entry = (HistoryEntry) entries.get(index);
            assert entry != null : "history contains null element at index " + this.index;
            result.add(entry);
        }

        return result;
    }
}
