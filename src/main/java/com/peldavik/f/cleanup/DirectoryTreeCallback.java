/*
 * Handles each result of the file ID index cleanup requests. It adds the batch counts to the task
 * and its progress tracker, records where the next batch starts, and then either requests that
 * batch or moves on to the directory tree phase; errors go to the task's handleError.
 */
package com.peldavik.f.cleanup;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.cleanup.FileMetadata;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class DirectoryTreeCallback extends Callback<FileMetadata, RPC.RPCHeader.ErrorResponse> {

    final CleanupVolumeTask task;

    DirectoryTreeCallback(CleanupVolumeTask task) {
        this.task = task;
    }

    @Override
    public void handle(FileMetadata batch) {
        // Only the processed, deleted and untreated counts feed the progress tracker, and only
        // when positive; the per-file category counts go only to the task's statistics.
        if (batch.getProcessedCount() > 0) {
            ((CleanupProgress) task.context.getProgressTracker())
                    .addProcessedEntries(batch.getProcessedCount());
            task.fileMetadataEntries += batch.getProcessedCount();
        }
        if (batch.getDeletedCount() > 0) {
            ((CleanupProgress) task.context.getProgressTracker())
                    .addDeletedFileMetadataEntries(batch.getDeletedCount());
            task.fileMetadataEntriesDeleted += batch.getDeletedCount();
        }
        if (batch.getUntreatedCount() > 0) {
            ((CleanupProgress) task.context.getProgressTracker())
                    .addUntreatedEntries(batch.getUntreatedCount());
            task.untreatedEntries += batch.getUntreatedCount();
        }
        task.singleLinkFiles += batch.getSingleLinkFileCount();
        task.singleLinkRepairedFiles += batch.getSingleLinkRepairedCount();
        task.multiLinkFiles += batch.getMultiLinkFileCount();
        task.orphanedFiles += batch.getOrphanedFileCount();
        task.underlayVersionFiles += batch.getUnderlayVersionCount();
        task.discardedVersionFiles += batch.getDiscardedVersionCount();
        task.copyFileTombstoneRemains += batch.getCopyFileTombstoneCount();
        task.layoutsCorrected += batch.getLayoutsCorrectedCount();

        // Stored before the next request, so a task restarted after this point resumes from the
        // next batch instead of repeating this one.
        task.context.getCursor().setFirstLong(batch.getNextStart());
        if (!batch.isDone()) {
            task.scanFileMetadataIndex();
        } else {
            // The directory tree phase starts from the cursor payload, which is still null unless
            // an earlier run reached that phase.
            task.scanDirectoryTreeIndex();
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        task.handleError(error);
    }
}
