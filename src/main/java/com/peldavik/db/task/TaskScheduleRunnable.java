/*
 * Runs a replication task on the shard keyed by its database id and counts it under a label built
 * from the task's log keys. It reports the outcome both to the runner's completion callback and to
 * the caller's callback. If the runnable itself fails, the task is force-cancelled instead.
 */
package com.peldavik.db.task;

import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ShardedRunnable;
import com.peldavik.proto.RPC;

/**
 * Runs a scheduled task on the shard of its database like {@link TaskRunRunnable}, and also tells
 * the caller's callback how it ended.
 */
class TaskScheduleRunnable extends ShardedRunnable {
    final TaskRunner runner;
    final String databaseId;
    final Callback callback;
    final ReplicationTask task;

    TaskScheduleRunnable(TaskRunner runner, String databaseId, Callback callback, ReplicationTask task) {
        this.runner = runner;
        this.databaseId = databaseId;
        this.callback = callback;
        this.task = task;
    }

    @Override
    public Object getShardKey() {
        return databaseId;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void run() {
        task.setExecutor(runner.executor);
        String[] metricKeys = DatabaseLogKeys.forTask(databaseId, task.getDeviceId());
        // The keys are joined with commas, so keys {a, b} give "a,b"; this one label names all
        // three metric entries below.
        String label = String.join(",", metricKeys);
        TaskRunner.RUNNING_TASKS.increment(label);
        TaskRunner.RUNNING_TASK_NAME.set(label, task.getTaskName());
        TaskRunner.TOTAL_TASKS.increment(label);
        final Callback completion = runner.createCompletionCallback(metricKeys);
        // On both success and failure, the runner's completion callback is told before the
        // caller's.
        task.run(new Callback<Object, RPC.RPCHeader.ErrorResponse>() {
            @Override
            public void handle(Object result) {
                completion.onSuccess(result);
                callback.onSuccess(result);
            }

            @Override
            public void onError(RPC.RPCHeader.ErrorResponse error) {
                completion.onFailure(error);
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void onError(Object error) {
        task.forceCancel(((RPC.RPCHeader.ErrorResponse) error).getErrorMessage());
        // The caller gets the original error, not the cancel reason.
        callback.onFailure(error);
    }
}
