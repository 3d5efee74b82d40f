package com.peldavik.db.log.exec;

import com.peldavik.foundation.ErrorResponseException;

/**
 * The queue a database runs its replication work on: tasks handed to it run one after the other,
 * in the order given.
 */
public interface ExecutionQueue {

    /**
     * Queues the task.
     *
     * @throws ErrorResponseException if the queue takes no more tasks (full or shut down)
     */
    void execute(Runnable task) throws ErrorResponseException;
}
