package com.peldavik.db.task;

import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.foundation.concurrent.ShardedRunnable;
import com.peldavik.proto.RPC;

/**
 * Runs a task on the shard of its database: binds it to the runner's executor, counts it as
 * running and has the completion callback undo that when it ends.
 */
class TaskRunRunnable extends ShardedRunnable {
    final TaskRunner runner;
    final String databaseId;
    final ReplicationTask task;

    TaskRunRunnable(TaskRunner runner, String databaseId, ReplicationTask task) {
        this.runner = runner;
        this.databaseId = databaseId;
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
        // The executor is bound before run, since the task may need it at once.
        task.setExecutor(runner.executor);
        String[] metricKeys = DatabaseLogKeys.forTask(databaseId, task.getDeviceId());
        String label = String.join(",", metricKeys);
        // These counters are raised from the same metric keys the completion callback gets. Those
        // keys are how it undoes them when the task ends.
        TaskRunner.RUNNING_TASKS.increment(label);
        TaskRunner.RUNNING_TASK_NAME.set(label, task.getTaskName());
        TaskRunner.TOTAL_TASKS.increment(label);
        task.run(runner.createCompletionCallback(metricKeys));
    }

    @Override
    public void onError(Object error) {
        // The task is force cancelled with the error's message.
        task.forceCancel(((RPC.RPCHeader.ErrorResponse) error).getErrorMessage());
    }
}
