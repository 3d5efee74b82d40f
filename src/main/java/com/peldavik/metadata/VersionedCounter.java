/*
 * Holds a generation number and a sequence, both fixed at construction.
 */
package com.peldavik.metadata;

public class VersionedCounter {
    private final int generation;
    private final long sequence;

    VersionedCounter(int generation, long sequence) {
        this.generation = generation;
        this.sequence = sequence;
    }

    public boolean isInitial() {
        // Only the sequence decides: generation 5 with sequence 0 still counts as initial.
        return sequence == 0;
    }

    public int getGeneration() {
        return generation;
    }

    public long getSequence() {
        return sequence;
    }


}
