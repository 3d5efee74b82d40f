/*
 * Fixed-size store of replies indexed by request id: slot i holds the replica and payload of
 * request i, or nulls until put fills it. size is the number of slots, not the number of replies.
 * Iteration and replicaSet skip empty slots.
 */
package com.peldavik.db.replication;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ReplicaResponses implements Iterable<AbstractMap.SimpleEntry> {
    final DeviceId[] replicas;
    final Object[] payloads;

    public ReplicaResponses(int requestCount) {
        this.replicas = new DeviceId[requestCount];
        this.payloads = new Object[requestCount];
    }

    public int size() {
        return this.replicas.length;
    }

    public DeviceId get(int index) {
        return this.replicas[index];
    }

    public Object getPayload(int index) {
        return this.payloads[index];
    }

    public Set replicaSet() {
        Set result = new HashSet();
        for (int i = 0; i < this.replicas.length; i++) {
            if (this.replicas[i] != null) {
                result.add(this.replicas[i]);
            }
        }
        return result;
    }

    /**
     * Overwrites the slot; an index at or beyond the constructor's requestCount throws
     * ArrayIndexOutOfBoundsException.
     */
    public void put(int index, DeviceId replica, Object response) {

        this.replicas[index] = replica;
        this.payloads[index] = response;
    }

    @Override
    public Iterator<AbstractMap.SimpleEntry> iterator() {
        return new ReplicaResponseIterator(this);
    }
}
