/*
 * Restarts a file task with freshly fetched file metadata. On success it builds a new FileCopyTask
 * that copies every setting of the old one, swaps in the node and layout just fetched, and runs
 * it. On error it reports an UPDATE_METADATA failure.
 */
package com.peldavik.copyfiles;

import com.google.common.base.Strings;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.copy.TaskResult;
import com.peldavik.metadata.NamedFileRef;
import com.peldavik.proto.RPC;

/** Restarts the task with freshly fetched metadata of the file. */
class RetryMetadataCallback extends Callback<NamedFileRef, RPC.RPCHeader.ErrorResponse> {

    final FileCopyTask taskRef;
    RetryMetadataCallback(FileCopyTask _context) {
        this.taskRef = _context;
    }

    @Override
    public void handle(NamedFileRef _fileRef) {
        // Directory id, object name, parent id and file name stay those of the old task; only the
        // node and layout come from the fetched reference. Reusing the same callback sends the
        // retried task's outcome to the original listener.
        new FileCopyTask(taskRef.sourcePath,
                         taskRef.credentials,
                         new CopyFileInfo(taskRef.file.getDirectoryId(),
                                          taskRef.file.getObjectName(),
                                          new NamedFileRef(taskRef.file.getParentId(),
                                                           taskRef.file.getName(),
                                                           _fileRef.getNode(),
                                                           _fileRef.getFileLayout())),
                         taskRef.sourceClient,
                         taskRef.metadata,
                         taskRef.directoryMapper,
                         taskRef.parentId,
                         taskRef.action,
                         taskRef.createBehavior,
                         taskRef.preserve,
                         taskRef.commitAction,
                         taskRef.replaceExisting,
                         taskRef.replicator,
                         taskRef.lockManager,
                         taskRef.callback)
        .run();
    }

    @Override public void onError(RPC.RPCHeader.ErrorResponse _reason) {
        // An empty or null message gives "Reason: <type>"; otherwise the text is "Reason:
        // <message> / <type>".
        String errorMessage = "Failed to get current metadata for retry. Reason: " +
                                (Strings.isNullOrEmpty(_reason.getErrorMessage()) ?
                                    _reason.getErrorType().toString() : _reason.getErrorMessage() + " / " + _reason.getErrorType());
        FileCopyTask task = taskRef;
        TaskResult result = new TaskFailure(TaskOperation.UPDATE_METADATA, _reason.getErrorType(), errorMessage);
        task.callback.onFailure(result);
    }
}
