/*
 * Handles each result of the directory tree cleanup requests for the second phase. Counts go to
 * the task and the progress tracker, and the next start goes into the cursor payload. The loop
 * continues until a batch reports done, which finishes the task with no error text.
 */
package com.peldavik.f.cleanup;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.cleanup.ExtentRecord;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FileMetadataCallback extends Callback<ExtentRecord, RPC.RPCHeader.ErrorResponse> {

    final CleanupVolumeTask task;

    FileMetadataCallback(CleanupVolumeTask task) {
        this.task = task;
    }

    @Override
    public void handle(ExtentRecord batch) {
        if (batch.getProcessedCount() > 0) {
            ((CleanupProgress) task.context.getProgressTracker())
                    .addProcessedEntries(batch.getProcessedCount());
            task.directoryTreeEntries += batch.getProcessedCount();
        }
        if (batch.getTombstonesDeletedCount() > 0) {
            ((CleanupProgress) task.context.getProgressTracker())
                    .addDeletedTombstones(batch.getTombstonesDeletedCount());
            task.idempotencyTombstonesDeleted += batch.getTombstonesDeletedCount();
        }
        if (batch.getHardlinksCorrectedCount() > 0) {
            ((CleanupProgress) task.context
                    .getProgressTracker())
                            .addCorrectedHardlinks(batch.getHardlinksCorrectedCount());
            task.hardlinksCorrected += batch.getHardlinksCorrectedCount();
        }
        // Corrected layouts are counted only in the task's statistics; the progress tracker gets
        // no call for them here.
        if (batch.getLayoutsCorrectedCount() > 0) {
            task.layoutsCorrected += batch.getLayoutsCorrectedCount();
        }

        // Once the payload is non-null, a resumed start goes straight back to this phase instead
        // of the file ID index phase.
        task.context.getCursor().setPayload(batch.getNextStart());
        if (!batch.isDone()) {
            task.scanDirectoryTreeIndex();
        } else {
            // null marks success with no message, unlike handleError, which passes the error text.
            task.completion.finish(null);
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        task.handleError(error);
    }
}
