package com.peldavik.maintenance.rpc;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.collect.Sets;
import com.google.protobuf.Message;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcCancellable;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RetryPolicy;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Base of all RPC requests that are sent through a request limiter.
 */
public abstract class AbstractRpcRequest implements Cancellable, RpcCancellable, Comparable {
    private final MaintenanceTaskExecutor executor;
    final LocalStorageTarget registry;

    public final com.peldavik.common.device.DeviceInfo service;

    private final ResponseCallback channel;
    private final Message request;
    private final VolumeId target;
    private final String filePath;
    private final long requestId;

    private final String taskName;

    private final int priority;

    /**
     * Collects stats about this operation and its RPCs.
     */
    final TrackedOperation taskStats;

    /**
     * Measures the time from sending the RPC until its response is handled.
     */
    private BucketedTimer rpcTimer;

    private static final LatencyHistogramMetric latencyMetric = new LatencyHistogramMetric(
            "/maintenance/rpc_latency", "Total task service RPC latencies",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    private static final Metric inflightMetric = new Metric(
            "/maintenance/rpc_inflight", Metrics.MetricDescription.Unit.NO_UNIT,
            "Current number of RPCs in flight");

    private static final BooleanConstant clientSideTimeoutFlag =
            new BooleanConstant("maintenance.enableClientSideTimeout", false);

    private RpcControl currentControl;
    private boolean cancelled;
    ChunkSource requestLimiter;

    /**
     * The overload errors are the ones the limiter handles. They are removed from the retryable
     * set so the RPC layer does not retry them itself.
     */
    public static final Set<RPC.ErrorType> timeoutErrors =
            Collections.unmodifiableSet(
                    EnumSet.of(RPC.ErrorType.TIMEOUT, RPC.ErrorType.SERVER_TIMEOUT));

    public static final Set<RPC.ErrorType> overloadErrors =
            Sets.union(EnumSet.of(RPC.ErrorType.NETWORK_ERROR, RPC.ErrorType.QUEUE_FULL), timeoutErrors);
    private static final Set hardErrors =
            Collections.unmodifiableSet(
                    EnumSet.of(RPC.ErrorType.REPLICA_SET_OUTDATED, RPC.ErrorType.CAPABILITY_INVALID,
                            RPC.ErrorType.MAJORITY_INACCESSIBLE));

    private static final Set overloadOrHardErrors = Sets.union(overloadErrors, hardErrors);
    static {
        // Assert disjoint.
        assert overloadOrHardErrors.size() == overloadErrors.size() + hardErrors.size() :
                "Set of overload and hard error types is not disjunct.";
    }
    /**
     * These are the default retry errors minus the overload and hard errors, and they are retried
     * without end.
     */
    protected static final Set retryableErrors = Sets.difference(RetryPolicy.defaultRetryErrors, overloadOrHardErrors);
    private static final RetryOptions defaultRetryOptions =
            new RetryOptions(retryableErrors, null, null, RetryOptions.RetryBehavior.INFINITELY);

    /**
     * @param taskName name of the task this request belongs to.
     * @param requestId sequence id for this request.
     * @param priority priority of this request.
     * @param target volume this request is for, or {@code null}.
     * @param filePath path of the file this request is for, or {@code null}.
     * @param executor executor that runs the response handlers of this request.
     * @param channel response handler of this request.
     * @param request message of this request.
     * @param registry tracker this request registers with.
     */
    public AbstractRpcRequest(String taskName, long requestId, int priority,
            VolumeId target, com.peldavik.common.device.DeviceInfo service,
            String filePath, MaintenanceTaskExecutor executor,
            ResponseCallback channel, Message request,
            LocalStorageTarget registry, TrackedOperation taskStats) {
        this.taskName = taskName;
        this.priority = priority;
        this.requestId = requestId;

        this.executor = executor;

        this.request = request;
        this.target = target;
        this.service = service;
        this.filePath = filePath;
        this.registry = registry;
        this.taskStats = taskStats;

        // The channel is null if the tracker refused to register the request; such a request
        // counts as cancelled.
        this.channel = wrapResponseHandler(executor.wrapRpcCallback(taskName, channel));
    }

    /**
     * Hook for subclasses to handle the given error type; the default handles none.
     */
    protected boolean isRetryable(RPC.ErrorType errorType) {
        return false;
    }

    protected boolean isIdempotent() {
        return false;
    }

    public void registerLimiter(ChunkSource requestLimiter) {
        assert this.requestLimiter == null : "Request limiter already registered.";
        this.requestLimiter = requestLimiter;
    }

    String targetName() {
        return String.valueOf(target);
    }

    protected ServerContext getServiceId() {
        return service.getHost();
    }

    com.peldavik.common.device.DeviceInfo getService() {
        return service;
    }

    protected abstract void send(RpcControl control);

    /**
     * Sends this request once the limiter admitted it.
     */
    public void start() {
        sendRequest(false);
    }

    /**
     * Sends the request, or reports it as complete to the limiter if it was cancelled.
     */
    final void sendRequest(boolean bypassLimiter) {
        // Must run on the maintenance thread after registerLimiter.
        assert requestLimiter != null : "Request limiter not yet registered.";

        MaintenanceTaskExecutor.checkMaintenanceThread();

        RpcControl control = createControl();
        // A null control means the request was cancelled. The limiter slot is freed right away
        // because no response callback will follow.
        if (control == null) {
            // Tell the dispatcher we're done because a cancelled request
            // will not receive any callback from the RPC code.
            requestLimiter.complete(self());
            // On a bypassed send the timer was started earlier, so it has to be stopped here.
            if (bypassLimiter) {
                markFinished();
            }

            return;
        }
        if (control.isSendFailed()) {
            return;
        }

        assert channel != null : "Task was already cancelled. Request must not be started.";

        // The timer is only started here if none is running yet.
        if (!bypassLimiter) {
            markSent();
        }
        control.setStatusListener(new RequestOwnerCallback(this));

        assert rpcTimer != null : "Watch not initialized before send!";

        // Send within an execution context if the request asks for one.
        if (getScopeId() == null) {
            send(control);
        } else {
            try (ContextScope scope = ExecutionContext.enterWithPriority(getScopeId())) {
                send(control);
            }
        }
    }

    /**
     * Hands this request to the executor as an untracked task.
     */
    public void enqueue() {
        executor.executeUntracked(new RequestTask(this));
    }

    @Override
    public synchronized boolean isCancelled() {
        return channel == null || cancelled;
    }

    @Override
    public synchronized boolean cancel() {
        // This returns true only when an RPC was in flight and its control accepted the
        // cancellation.
        if (cancelled) {
            return false;
        }

        cancelled = true;
        if (currentControl != null) {
            return currentControl.cancel();
        }

        return false;
    }

    protected RetryOptions getRetryOptions() {
        return defaultRetryOptions;
    }

    protected Set getOverloadErrors() {
        return overloadErrors;
    }

    /**
     * A fresh control is built for each send. The RPC timeout is cleared unless the client side
     * timeout flag is set.
     */
    protected synchronized RpcControl createControl() {
        if (isCancelled()) {
            return null;
        }

        currentControl = RpcControl.create(request);
        currentControl.setRetryOptions(self().getRetryOptions());
        if(!clientSideTimeoutFlag.get()) {
            currentControl.clearRpcTimeout();
        }
        currentControl.setExecutorListener(executor, channel);
        return currentControl;
    }

    protected com.peldavik.foundation.pbrpc.client.ResponseCallback wrapResponseHandler(com.peldavik.foundation.pbrpc.client.ResponseCallback channel) {
        if (channel != null && registry.register(self())) {
            return new ResponseHandler(this, channel);
        }

        // Without a handler to run, the operation is finished right away.
        taskStats.finish();
        return null;
    }

    /**
     * Starts the timer and the in-flight accounting of a sent RPC.
     */
    private void markSent() {
        // Each send must be paired with exactly one markFinished.
        assert rpcTimer == null : "RPC has already been sent: " + toString();

        taskStats.markStarted();

        inflightMetric.add(metricTag(), 1.0);
        rpcTimer = latencyMetric.startTimer();
    }

    /**
     * Stops the timer and the in-flight accounting of the sent RPC.
     */
    final void markFinished() {
        assert rpcTimer != null : "RPC has not been sent yet: " + toString();

        rpcTimer.stopQualified(metricTag());
        rpcTimer = null;
        inflightMetric.add(metricTag(), -1.0);

        taskStats.markStopped();
    }

    private String getIdentifier() {
        return taskStats.getOperationId();
    }

    private String metricTag() {
        return "rpc=" + getIdentifier();
    }

    /** Value for the execution context the RPC is sent in, or {@code null} to send it without one. */
    protected Integer getScopeId() {
        return null;
    }

    /**
     * Syntactic sugar: Caller is a subclass of this class but abstract
     * methods do not return subclass by default.
     */
    final AbstractRpcRequest self() {
        return this;
    }

    public int compareByPriority(AbstractRpcRequest other) {
        // Higher priority sorts first; at equal priority the higher request id comes first.
        int priorityDiff = Integer.compare(other.priority, this.priority);
        return (priorityDiff == 0) ? Long.compare(other.requestId, this.requestId) : priorityDiff;
    }

    @Override
    public int hashCode() {
        // This builds on identity equality, so two distinct objects are never equal even when they
        // share a request id.
        return super.hashCode() + Long.hashCode(requestId);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && requestId == ((AbstractRpcRequest)obj).requestId;
    }

    @Override
    public String describe() {
        return "task: " + taskName
                + ", request: " + getIdentifier()
                + ((filePath == null) ? "" : (", file: " + filePath));
    }

    @Override
    public String toString() {
        return getIdentifier() + '#' + requestId + "(p=" + priority + ')'
                + " @ " + ((target == null)
                        ? (getService().getDeviceKey() + "/" + getServiceId())
                        : targetName());
    }

    @Override
    public int compareTo(Object o) {
        return compareByPriority((AbstractRpcRequest) o);
    }
}
