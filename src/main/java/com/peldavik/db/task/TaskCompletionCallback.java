/*
 * Updates task metrics when a task run ends. Either outcome decrements the running-task count and
 * clears the running-task name, then the successful or the failed total grows by one under the
 * same keys.
 */
package com.peldavik.db.task;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class TaskCompletionCallback extends Callback {
    final String[] keys;
    final TaskRunner runner;
    TaskCompletionCallback(TaskRunner runner, String[] keys) {
        this.runner = runner;
        this.keys = keys;
    }

    public void handleSuccess(Void result) {
        // Joining with commas gives the same key string that recordTaskMetrics uses when it
        // registers these metrics.
        TaskRunner.RUNNING_TASKS.decrement(String.join(",", keys));
        TaskRunner.RUNNING_TASK_NAME.set(String.join(",", keys), "");
        TaskRunner.TOTAL_SUCCESSFUL_TASKS.add(keys, 1.0);
    }

    public void handleFailure(RPC.RPCHeader.ErrorResponse error) {
        TaskRunner.RUNNING_TASKS.decrement(String.join(",", keys));
        TaskRunner.RUNNING_TASK_NAME.set(String.join(",", keys), "");
        TaskRunner.TOTAL_FAILED_TASKS.add(keys, 1.0);
    }

    @Override
    public void handle(Object result) {
        handleSuccess((Void) result);
    }

    @Override
    public void onError(Object error) {
        handleFailure((RPC.RPCHeader.ErrorResponse) error);
    }
}
