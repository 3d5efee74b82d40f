/*
 * Keeps a bounded, thread-safe history of health manager decisions. Recording appends at the tail
 * and trims from the head, and readers get either a snapshot list or one line per entry.
 */
package com.peldavik.core.repeats.decision;

import com.google.common.collect.ImmutableList;

import java.util.ArrayDeque;
import java.util.Deque;

/** The latest decisions of the health manager, at most the given number; the oldest drop out. */
public class DecisionLog {

    private final int maxEntries;
    private final Deque<DecisionEntry> entries = new ArrayDeque<>();

    public DecisionLog(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public synchronized void record(DecisionEntry entry) {
        entries.addLast(entry);
        // With maxEntries 3, the fourth record drops the first entry. With maxEntries 0, each
        // record leaves the log empty.
        while (entries.size() > maxEntries) {
            entries.removeFirst();
        }
    }

    /** Oldest first. */
    public synchronized ImmutableList<DecisionEntry> getEntries() {
        // The entries are copied under the lock, so callers can iterate the result without holding
        // it.
        return ImmutableList.copyOf(entries);
    }

    @Override
    public synchronized String toString() {
        StringBuilder result = new StringBuilder();
        for (DecisionEntry entry : entries) {
            result.append(entry).append('\n');
        }
        return result.toString();
    }
}
