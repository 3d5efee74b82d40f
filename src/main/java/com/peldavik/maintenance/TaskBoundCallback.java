/*
 * Wraps a Callback so that its result or error reaches the delegate through the
 * MaintenanceTaskExecutor only while the bound task run is active. The check happens when the
 * result arrives and again on the worker thread. If the task is inactive at either point, or the
 * executor rejects the job, the delegate is cancelled instead, so each call ends in handle,
 * onError or cancel on the delegate.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.Callback;

import java.util.concurrent.RejectedExecutionException;

class TaskBoundCallback extends Callback {

    final MaintenanceTaskExecutor executor;

    TaskBoundCallback(
                MaintenanceTaskExecutor executor,
                String taskId,
                Callback delegate) {
        super();
        this.executor = executor;
        this.taskId = taskId;
        this.delegate = delegate;
    }

    @Override
    public void handle(final Object result) {
        // execute marks the worker thread, so the delegate runs where checkMaintenanceThread
        // holds.
        if (executor.isTaskActive(taskId)) {
            try {
                executor.execute(new Runnable() {

                    public void run() {
                        if (executor.isTaskActive(taskId)) {
                            delegate.handle(result);
                        } else {
                            delegate.cancel();
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                delegate.cancel();
            }
        } else {
            delegate.cancel();
        }
    }

    @Override
    public void onError(final Object error) {
        // Same two-stage active check and cancellation as handle, applied to the error path.
        if (executor.isTaskActive(taskId)) {
            try {
                executor.execute(new Runnable() {

                    public void run() {
                        if (executor.isTaskActive(taskId)) {
                            delegate.onError(error);
                        } else {
                            delegate.cancel();
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                delegate.cancel();
            }
        } else {
            delegate.cancel();
        }
    }

    final String taskId;
    final Callback delegate;
}
