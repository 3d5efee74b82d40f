/*
 * A MissingObjectsState that never tracks anything: removals and discards are ignored, and every
 * listing returns the shared empty list.
 */
package com.peldavik.data.replication2;

import java.util.List;

class EmptyEndpointState extends MissingObjectsState {

    @Override
    void removeMissingObject(long arrivals) {
        // ignore
    }

    @Override
    void discardMissingAbove(long objectId) {
        // ignore
    }

    @Override
    List listMissingObjects(ReplicatedFileState file) {
        return MissingObjectsState.EMPTY_LIST;
    }
}
