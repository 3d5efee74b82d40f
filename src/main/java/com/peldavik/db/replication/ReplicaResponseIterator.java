/*
 * Walks a ReplicaResponses store in index order, yielding (replica, payload) pairs and skipping
 * slots whose replica is still null. The constructor and each call to next move index to the next
 * filled slot, so hasNext only has to compare index with the slot count.
 */
package com.peldavik.db.replication;

import java.util.AbstractMap;
import java.util.Iterator;

class ReplicaResponseIterator implements Iterator<AbstractMap.SimpleEntry> {
    private final ReplicaResponses responses;
    private final int count;
    private int index;

    ReplicaResponseIterator(ReplicaResponses responses) {
        this.responses = responses;
        this.count = responses.size();

        // Skip slots without a response.
        int currIndex = 0;
        while ((currIndex < this.count) && (responses.replicas[currIndex] == null)) {
            currIndex++;
        }
        this.index = currIndex;
    }


    @Override
    public boolean hasNext() {
        return this.index < this.count;
    }

    public AbstractMap.SimpleEntry nextEntry() {
        // Past the end, this returns null instead of throwing NoSuchElementException.
        if (!hasNext()) {
            return null;
        }
        AbstractMap.SimpleEntry result = new AbstractMap.SimpleEntry(this.responses.replicas[this.index], this.responses.payloads[this.index]);

        this.index += 1;
        while ((this.index < this.responses.size()) && (this.responses.replicas[this.index] == null)) {
            this.index += 1;
        }
        return result;
    }


    @Override
    public AbstractMap.SimpleEntry next() {
        return nextEntry();
    }
}
