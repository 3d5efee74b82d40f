package com.peldavik.data.replication2;

import com.peldavik.data.BackupOperation;

/**
 * Runs after a file replica got a new operations handler (see
 * {@link FileOperationQueue#setHandlerAndRun}), while the file's monitor is still held.
 */
interface ReplicationHook {

    /**
     * The default does nothing, for files that need no action after a handler change.
     */
    ReplicationHook DEFAULT = file -> { };

    void onHandlerSet(BackupOperation file);
}
