package com.peldavik.foundation.concurrent;

import java.util.ArrayDeque;

/**
 * The items of one flow of a weighted fair queue, in order. It remembers the finish time of
 * the last item added even after that item left the queue.
 */
class SequencedQueue extends ArrayDeque<SequencedItem> {

    private static final long serialVersionUID = 1L;

    /** Time of the flow's last offer (ms). */
    long queueId;
    private long lastSeq;

    SequencedQueue(int capacity, long now) {
        // Initial capacity only, capped at 16; the deque grows as items are added, so capacity
        // sets no limit.
        super(Math.min(capacity, 16));
        this.queueId = now;
    }

    void addItem(SequencedItem item) {
        add(item);
        // Kept apart from the items, so the flow's last finish time stays known after the queue
        // runs empty.
        lastSeq = item.lastSeq;
    }

    /** The virtual finish time of the last item added; 0 before the first. */
    long getLastSeq() {
        return lastSeq;
    }
}
