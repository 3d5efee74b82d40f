/*
 * Hands an RPC response to the delegate on the maintenance executor through executeTask, bound to
 * a single task run.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

class TaskBoundRpcCallback implements ResponseCallback {

    final MaintenanceTaskExecutor executor;

    TaskBoundRpcCallback(
                MaintenanceTaskExecutor executor,
                String taskId,
                ResponseCallback delegate) {
        super();
        this.executor = executor;
        this.taskId = taskId;
        this.delegate = delegate;
    }

    @Override
    public void handleResponse(final RpcControl rpcControl) {
        // If the task is inactive or the submission is rejected, the delegate never receives the
        // response and is not told.
        executor.executeTask(taskId, new Runnable() {

            public void run() {
                delegate.handleResponse(rpcControl);
            }
        });
    }

    final String taskId;
    final ResponseCallback delegate;
}
