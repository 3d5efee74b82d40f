/*
 * Deferred removal of one directory entry: when run, it asks the task's client to rmdir the entry
 * by parent id, name and file id within the task's volume filter, and the stored callback receives
 * the outcome.
 */
package com.peldavik.f.retention;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileEntry;

class DeleteEntryRunnable
        implements Runnable {

    final FileEntry entry;
    final Callback callback;
    final RetentionCleanupTask task;

    DeleteEntryRunnable(
            RetentionCleanupTask task, FileEntry entry, Callback callback) {
        this.task = task;
        this.entry = entry;
        this.callback = callback;
    }

    @Override
    public void run() {
        task.client.rmdirByParentAndName(
                task.volumeFilter,
                entry.getParentId(), entry.getFileName(), entry.getFileId(),
                callback);
    }
}
