package com.peldavik.db.replication.async;

import com.peldavik.foundation.concurrent.Callback;

import java.util.List;

/**
 * Applies the log entries a stream pulled from its source (AsyncReplicator's log sender; the mirror's
 * MirrorLogApplier), with the outcome reported through the callback.
 */
public interface DatabaseStreamListener {
    public void processEntries(String streamId, List entries, Callback callback);
}
