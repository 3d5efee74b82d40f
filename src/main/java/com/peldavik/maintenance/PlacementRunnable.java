/*
 * Task body for single-file placement. When run, it asks the metadata requests object to verify
 * placement of one file, given by volume bytes and file id, with an empty set, and routes the
 * answer to a VerifyPlacementCallback that holds this runnable and so its pending key.
 */
package com.peldavik.maintenance;

import com.google.protobuf.ByteString;

import java.util.Collections;

class PlacementRunnable implements Runnable {
    final ByteString volumeUuid;
    final long fileId;
    final ByteString key;
    final FilePlacementEnforcer owner;

    PlacementRunnable(FilePlacementEnforcer enforcer, ByteString volumeUuid, long fileId, ByteString key) {
        owner = enforcer;
        this.volumeUuid = volumeUuid;
        this.fileId = fileId;
        this.key = key;
    }

    @Override
    public void run() {
        owner.metadata.verifyPlacement(volumeUuid, fileId, Collections.emptySet(),
                new VerifyPlacementCallback(this));
    }
}
