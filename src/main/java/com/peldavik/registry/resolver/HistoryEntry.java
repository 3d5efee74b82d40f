/*
 * Immutable key/value record stamped with the wall-clock time in milliseconds at which it was
 * constructed.
 */
package com.peldavik.registry.resolver;

class HistoryEntry {
    final long timestampMillis;
    final String key;
    final Object value;

    HistoryEntry(String key, Object value) {
        this.key = key;
        this.value = value;
        this.timestampMillis = System.currentTimeMillis();
    }
}
