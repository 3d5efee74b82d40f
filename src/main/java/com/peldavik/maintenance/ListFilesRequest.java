/*
 * Carries one file-listing call from FileRebalanceRun.requestFiles through the limiter; on
 * delivery it lists storage files from the run's directory iterator under the run's I/O priority
 * and hands them to the callback.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

class ListFilesRequest extends RpcRequest {
    final int requestId;
    final FileRebalanceRun run;

    ListFilesRequest(FileRebalanceRun rebalance, String taskId, int taskPriority,
                     TrackedOperation operation, int requestId) {
        super(taskId, taskPriority, operation);
        this.run = rebalance;
        // Holds the authentication token given to requestFiles.
        this.requestId = requestId;
    }

    @Override
    public void deliver(Callback result) {
        // The listing runs under the run's I/O priority, and that priority is restored when the
        // scope closes.
        try (ContextScope ioScope = ExecutionContext.enterWithPriority(run.deviceAffinity)) {
            // Every request from a run reads the same fileIterator field.
            run.storage.getChunkStore().iterateStorageFiles(run.fileIterator, requestId, result);
        }
    }
}
