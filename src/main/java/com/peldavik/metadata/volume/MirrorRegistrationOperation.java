package com.peldavik.metadata.volume;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCDATAMODEL;

/**
 * Records on a source volume that its mirror (volume and cluster) has applied the log up to the
 * given position; a null position only marks the mirror as seen.
 */
class MirrorRegistrationOperation implements TransactionBody<Void> {
    final VolumeManager owner;
    final ByteString mirrorVolume;
    final ByteString mirrorCluster;
    final MRCDATAMODEL.LogSequenceNumber committedLsn;

    MirrorRegistrationOperation(VolumeManager owner, ByteString mirrorVolume, ByteString mirrorCluster,
            MRCDATAMODEL.LogSequenceNumber committedLsn) {
        this.owner = owner;
        this.mirrorVolume = mirrorVolume;
        this.mirrorCluster = mirrorCluster;
        this.committedLsn = committedLsn;
    }

    @Override
    public Void execute(AccessSession session) throws ErrorResponseException {
        // The mirror is keyed by cluster and volume. A null committedLsn is passed on as is and
        // only marks the mirror as seen.
        session.acknowledgeMirror(mirrorCluster, mirrorVolume, committedLsn);
        // Commits itself, as every TransactionBody must; a RetryableException from here makes the
        // caller run it again.
        session.commit();
        return null;
    }
}
