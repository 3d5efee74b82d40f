package com.peldavik.metadata.mirror;

import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.volume.AccessSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies one source log entry to the mirror volume in its own session; the session's commit
 * completes an {@link EntryCallback}, which hands the files to delete to the mirror sink and, for
 * the last entry of a batch, confirms the entry's LSN and completes the batch callback.
 */
class MirrorEntryTransaction extends RetryingTransaction {

    final MirrorLogApplier applier;
    final String volumeName;
    final boolean isLast;
    final UpdateLogEntry entry;
    final Callback callback;

    MirrorEntryTransaction(MirrorLogApplier applier, String volumeName, boolean isLast,
            UpdateLogEntry entry, Callback callback) {
        this.applier = applier;
        this.volumeName = volumeName;
        this.isLast = isLast;
        this.entry = entry;
        this.callback = callback;
    }

    @Override
    public Object execute() throws ErrorResponseException {
        // A new list on each execute, so a repeated attempt starts without the files of an earlier
        // one. EntryCallback reads it after the commit.
        List pending = new ArrayList();
        try (AccessSession session = applier.storeFactory.openStore(applier.mirrorVolumeUuid,
                new EntryCallback(this, pending))) {
            applier.applyLogEntry(entry, session, pending);
            // If applyLogEntry throws, the session is closed without this commit.
            session.commit();
        }
        return null;
    }
}
