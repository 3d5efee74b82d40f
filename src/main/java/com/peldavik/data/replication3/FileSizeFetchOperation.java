package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;

/**
 * Queued second step of a file size request whose lock was set first: fetches the file size once
 * the job runs with the primary handler.
 */
class FileSizeFetchOperation extends PrimaryReplicationJob {
    final FileSizeQueryCallback prepared;

    FileSizeFetchOperation(FileSizeQueryCallback prepared, ReplicatedFile file, Task task, Callback callback) {
        super(prepared.handler, file, task, callback);
        this.prepared = prepared;
    }

    @Override
    void performOperation() {
        // Uses the handler current when the job runs, together with the handler captured when the
        // lock was set.
        prepared.handler.fetchFileSize(getHandler(), file, getCallback(), getContext());
    }
}
