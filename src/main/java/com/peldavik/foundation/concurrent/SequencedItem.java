package com.peldavik.foundation.concurrent;

/** An item queued in a flow of a weighted fair queue, with its cost and finish time. */
class SequencedItem {

    final Object value;
    /** The cost of the item. */
    final long firstSeq;
    /** The virtual finish time of the item. */
    final long lastSeq;

    /**
     * The cost is stored in firstSeq and the finish time in lastSeq.
     */
    SequencedItem(Object value, long cost, long finishSeq) {
        this.value = value;
        this.firstSeq = cost;
        this.lastSeq = finishSeq;
    }

    /** Whether the item finishes before the given virtual time. */
    boolean isBefore(long seq) {
        // Strict comparison: an item finishing exactly at seq is not before it.
        return lastSeq < seq;
    }

    @Override
    public String toString() {
        return value + " (cost " + firstSeq + ", finish " + lastSeq + ")";
    }
}
