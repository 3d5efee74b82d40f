/*
 * Reads and writes the log position (epoch and sequence number) stored for a volume, through the
 * VolumeManager. A read opens a non-isolated session and converts the stored proto into a
 * LogSequenceNumber; a write runs a transaction that sets the new position and commits.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.replication.log.LogSequenceNumber;

class LsnStore {

    private final VolumeManager store;

    LsnStore(VolumeManager store) {
        this.store = store;
    }

    LogSequenceNumber readLsn(ByteString volumeUuid) {
        // The try-with-resources closes the session as soon as the position has been read.
        try (AccessSession tx = store.openOnlineVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {
            MRCDATAMODEL.LogSequenceNumber lsn = tx.getLogPosition();
            return new LogSequenceNumber(lsn.getEpochNo(), lsn.getSequenceNo());
        }
    }

    void writeLsn(ByteString volumeUuid, MRCDATAMODEL.LogSequenceNumber lsn) throws ErrorResponseException {
        // The body commits on its own and returns null because runTransaction's result is not used
        // here.
        store.runTransaction(volumeUuid, tx -> { tx.setLogPosition(lsn); tx.commit(); return null; });
    }
}
