/*
 * Common state for queued replication jobs: the file, the originating request, the replica handler
 * and any recorded quorum failure. Scheduling queries such as key, priority, weight, deadline and
 * context are answered by the wrapped request, so a job is scheduled exactly like the request it
 * came from. The handler must be set before the job runs, and replaceRequest lets a job continue
 * under a new context.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;

public abstract class ReplicationOperation extends AbstractRpcTask {
    protected final ReplicatedFile file;
    private QuorumErrorState failure;
    private ReplicaOperations handler;
    private Task request;

    ReplicationOperation(ReplicatedFile file, Task request, Callback callback) {
        super(callback);
        // Requests are keyed by file id; a request keyed for a different file fails this
        // assertion.
        assert request.getKey().equals(file.getFileId()) : request.getKey() + " != " + file.getFileId();
        this.request = request;
        this.file = file;
    }

    @Override
    public String getKey() {
        return this.request.getKey();
    }

    @Override
    public long getSchedulingPriority() {
        return this.request.getSchedulingPriority();
    }

    @Override
    public boolean isRejected() {
        return this.request.isRejected();
    }

    @Override
    public boolean isStarted() {
        return this.request.isStarted();
    }

    @Override
    public double getWeight() {
        return this.request.getWeight();
    }

    @Override
    public long getSchedulingDeadline() {
        return this.request.getSchedulingDeadline();
    }

    @Override
    public String getDescription() {
        return this.request.getDescription();
    }

    @Override
    public boolean isFinal() {
        return this.request.isFinal();
    }

    @Override
    public ExecutionPolicy getContext() {
        return this.request.getContext();
    }

    public void setFailure(QuorumErrorState failure) {
        this.failure = failure;
    }

    /**
     * Replaces the request with the one returned by withContext, so later getContext calls and
     * every other delegated query answer from that new request.
     */
    public void replaceRequest(ExecutionPolicy context) {
        assert context != null;
        this.request = this.request.withContext(context);
    }

    public void setHandler(ReplicaOperations handler) {
        assert handler != null;
        this.handler = handler;
    }

    QuorumErrorState getFailure() {
        return this.failure;
    }

    protected ReplicaOperations getHandler() {
        // Fails under assertions if called before setHandler; the catch blocks in the run methods
        // also call this.
        assert this.handler != null : this + " operation was executed before the handler was set!";
        return this.handler;
    }
}
