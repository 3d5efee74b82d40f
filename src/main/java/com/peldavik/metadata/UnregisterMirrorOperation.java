package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.TransactionBody;

/**
 * Marks the connection of a volume to one of its mirrors as deleted (the management service's
 * unregisterVolumeMirror).
 */
class UnregisterMirrorOperation implements TransactionBody<Void> {
    final ByteString mirrorVolume;

    UnregisterMirrorOperation(ByteString mirrorVolume) {
        this.mirrorVolume = mirrorVolume;
    }

    @Override
    public Void execute(AccessSession session) throws ErrorResponseException {
        session.unregisterMirror(mirrorVolume);
        // The body commits its own session before returning; Void has no instance, so null is the
        // only possible result.
        session.commit();
        return null;
    }
}
