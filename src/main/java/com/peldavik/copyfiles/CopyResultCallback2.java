/*
 * Receives the result of a copy-worker transfer for an external copy job. On success the job
 * finishes with its current file info; failures are passed on unchanged.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskResult;
import com.peldavik.proto.COPYWORKER;

class CopyResultCallback2 extends Callback<COPYWORKER.CopyResult, TaskResult> {

    final ExternalCopyJob task;

    CopyResultCallback2(ExternalCopyJob task) {
        this.task = task;
    }

    @Override
    public void handle(COPYWORKER.CopyResult result) {
        task.finishCopy(task.fileInfo);
    }

    @Override
    public void onError(TaskResult result) {
        task.callback.onFailure(result);
    }
}
