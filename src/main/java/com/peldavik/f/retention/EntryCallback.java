package com.peldavik.f.retention;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileEntry;

/**
 * Reports the delete of one expired entry to its task: a deleted entry as the task's result, an
 * error as its failure.
 */
class EntryCallback extends Callback {

    final RetentionCleanupTask task;
    final FileEntry entry;

    EntryCallback(RetentionCleanupTask task, FileEntry entry) {
        this.task = task;
        this.entry = entry;
    }

    @Override
    public void handle(Object o) {
        task.onSuccess(entry);
    }

    @Override
    public void onError(Object o) {
        task.onFailure(o);
    }
}
