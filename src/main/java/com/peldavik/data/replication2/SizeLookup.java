/*
 * Serves flease cell view state from an OpenFileTable. The view id is the cell's replica set
 * version, narrowed by Math.toIntExact, which throws ArithmeticException outside the int range.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.data.capability.OpenFileTable;
import com.peldavik.flease.CellStore;
import com.peldavik.flease.Membership;

public class SizeLookup implements CellStore {

    public static final int DEFAULT_PRIORITY = 0;

    private final OpenFileTable store;

    public SizeLookup(OpenFileTable store) {
        this.store = store;
    }

    @Override
    public int getViewId(ByteString cellId) {
        return Math.toIntExact(store.getReplicaSetVersion(cellId));
    }

    @Override
    public void setView(ByteString cellId, int size, Membership members) {
        // Views of size 0 or 1 leave the table untouched, and the membership argument is never
        // used.
        if (size > 1) {
        store.updateVersion(cellId, size);
        }
    }
}
