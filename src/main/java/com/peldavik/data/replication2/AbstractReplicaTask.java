/*
 * Base class for replication tasks run by the RPC task machinery. The name given at construction
 * becomes the task key, scheduling priority and deadline are both zero, the task reports itself as
 * rejected and not started, and it asks for immediate execution.
 */
package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.NoOpCallback;

abstract class AbstractReplicaTask extends AbstractRpcTask {

    private final String name;

    /**
     * Without an explicit callback, the shared NoOpCallback instance receives the task's
     * completion.
     */
    AbstractReplicaTask(String name) {
        this(name, NoOpCallback.instance());
    }

    AbstractReplicaTask(String name, Callback callback) {
        super(callback);
        this.name = name;
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public long getSchedulingPriority() {
        return 0;
    }

    @Override
    public long getSchedulingDeadline() {
        return 0;
    }

    @Override
    public boolean isRejected() {
        return true;
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public ExecutionPolicy getContext() {
        return ExecutionPolicy.immediate();
    }

}
