/*
 * Drives one RPC through repeated attempts until it succeeds, fails for good or is cancelled, and
 * passes the outcome to the caller's RpcControl. retryNow calls startSending, which hands a
 * SendCallback to the RetryingChannel. Once the target resolves, the callback calls sendAttempt,
 * which submits an RpcClientRequest with this object as its ResponseListener. onResponse and
 * onError send failures through handleErrorResponse, which asks the RetryPolicy whether to retry
 * and, if so, schedules a RetrySendTask after the backoff delay or an ImmediateRetryTask at once.
 * On each final outcome shown, finishRequest runs before the control is told, releasing buffers
 * and closing tracker records.
 */
package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcClientRequest;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge2;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.util.UnitFormatter;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Handle one request by sending it to the server and retrying, if that fails.
 */
class RetryingRpcRequest implements ResponseListener
{
    /**
     * Incremented for every error that leads to another attempt, except REDIRECT errors.
     */
    private static final Counter3 retriesMetric =
            new Counter3("/rpc/retries", Metrics.MetricDescription.Unit.NO_UNIT,
                "Number of RPC retries");

    /**
     * Attempt count at which a request is logged and counted as stuck; the default is 30.
     */
    private static final IntegerConstant stuckAfterRetries =
        new IntegerConstant("rpc.client.stuckAfterRetries", 30);

    /**
     * Incremented when a request's attempt count equals stuckAfterRetries and decremented in
     * finishRequest when a request ends at or above that count.
     */
    private static final Gauge2 stuckRpcsMetric =
            new Gauge2("/rpc/rpcs_stuck", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of active RPCs with more than " + stuckAfterRetries.get() +
                    "retry attempts.");

    RetryingRpcRequest(RetryingChannel target, int groupId, int requestId, Message request,
                       List buffers, int priority,
                       Long deadline,
                       int rpcTimeout,
                       RpcControl control, RetryPolicy retryPolicy, RetryTracker retryTracker)
    {
        this.target = target;
        this.groupId = groupId;
        this.requestIndex = requestId;
        this.request = request;
        this.buffers = buffers;
        this.priority = priority;
        this.deadline = deadline;
        this.timeout = rpcTimeout;
        this.retryState = new RetryState();
        this.retryPolicy = retryPolicy;
        this.control = control;
        this.retryTracker = retryTracker;
        // Both ids start from the same fresh id; callId is replaced on every retry, while
        // initialCallId and the nonce stay fixed for the whole request.
        this.initialCallId = callId = RequestIdGenerator.nextId();
        this.nonce = System.nanoTime() ^ callId;
        this.startTime = Clock.nanoTime();
        // Stay -1 until onStatus reports the ids of an attempt.
        this.lastRequestId = -1;
        this.lastCallId = -1;
        // A trace is created only when a RetryTracker is supplied, so every later trace call
        // checks for null.
        this.trace = (retryTracker == null) ? null
                : retryTracker.startTrace(initialCallId, startTime, groupId, requestId, priority,
                        request);
    }

    @Override
    public void onResponse(InetSocketAddress remote,
                           RPCHeader header, ReusableBuffer responseBuffer,
                           ReusableBuffer parseBuffer)
    {
        // Any non-success message counts as an error and goes through the retry logic; the request
        // is finished and the response passed on only if handleErrorResponse declines to retry.
        if (header.getMessageType() != RPC.MessageType.RPC_RESPONSE_SUCCESS) {
            if (trace != null) {
                trace.addResponse(header.getErrorResponse());
            }
            assert !header.getInterimResponse();
            if (!handleErrorResponse(remote, header.getErrorResponse()))
            {
                // finishRequest runs first so buffers and tracker entries are released before the
                // control sees the outcome; the ids forwarded are the ones from the latest
                // onStatus.
                finishRequest();
                control.onStatus(lastRequestId, lastCallId);
                control.onResponse(remote, header, responseBuffer, parseBuffer);
            }
        } else {
            if (trace != null) {
                trace.addResponse(null);
            }
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "request %s %d:%d finished successfully", request, groupId, requestIndex);
            }
            // An interim response leaves the request open and resets the attempt count, so later
            // failures start retry counting afresh; only a final response finishes it, and either
            // kind reaches the control.
            if (!header.getInterimResponse()) {
                finishRequest();
            } else {
                retryState.resetAttempt();
            }
            control.onStatus(lastRequestId, lastCallId);
            control.onResponse(remote, header, responseBuffer, parseBuffer);
        }
    }

    @Override
    public void onStatus(long requestId, long callId)
    {
        // Only records the ids; onResponse forwards them to the control just before the response
        // itself.
        this.lastRequestId = requestId;
        this.lastCallId = callId;
    }

    @Override
    public void onError(InetSocketAddress remote, RPC.ErrorType err, String errorMessage)
    {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "sending request %s %d:%d (%s, %s) failed at send, because %s",
                    request, groupId, requestIndex, retryPolicy, retryState, errorMessage);
        }

        // A send failure is turned into an ErrorResponse so it takes the same retry path as an
        // error returned by the server.
        final RPCHeader.ErrorResponse errorResponse =
            RPCHeader.ErrorResponse.newBuilder().setErrorType(err).
            setErrorMessage(errorMessage).build();
        if (trace != null) {
            trace.addResponse(errorResponse);
        }
        if (!handleErrorResponse(remote, errorResponse))
        {
            finishRequest();
            control.onError(remote, err, errorMessage);
        }
    }

    void startSending()
    {
        // serverName is captured before each attempt; handleErrorResponse passes it to the retry
        // state and may report it as the failed target.
        serverName = target.describeTarget();
        // Sending continues asynchronously: the SendCallback receives the resolved Endpoint and
        // calls sendAttempt.
        target.setTraceContext(new SendCallback(this));
    }

    final void sendAttempt(Endpoint to) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Sending request %s %d:%d to %s, policy=%s, state=%s",
                    request, groupId, requestIndex, to, retryPolicy, retryState);
        }

        if (trace != null) {
            trace.addAttemptTarget(to.toString());
        }

        // Each attempt carries the current callId but the same nonce as every other attempt of
        // this request.
        RpcClientRequest cr = new RpcClientRequest(control.getDelegationCredentials(),
                callId, groupId, requestIndex, to, request,  buffers,
                this, nonce, ExecutionContext.currentPriority(), ExecutionContext.isTracing(),
                deadline, 0, timeout, control.getRpcTimeout());
        // The header is signed only when delegation credentials are present and contain an access
        // key id.
        if (control.getDelegationCredentials() != null && control.getDelegationCredentials().hasAccessKeyId()) {
            cr.signRequestHeader(control.getDelegationBytes());
        }
        // The client frees the buffers when the attempt ends, so each attempt takes its own
        // reference; the request's own reference is dropped in finishRequest.
        if (buffers != null) {
            for (ReusableBuffer b : (List<ReusableBuffer>) buffers) {
                b.retain();
            }
        }
        target.getRpcClient().sendRequest(cr);
    }

    /**
     * Starts a new attempt on the calling thread; if the client rejects the work because it is
     * shutting down, the request is finished and reported to the control as CANCELLED.
     */
    public void retryNow()
    {
        if (trace != null) {
            trace.addAttempt(callId);
        }
        try {
            startSending();
        } catch (RejectedExecutionException ex) {
            finishRequest();
            control.onError(null, RPC.ErrorType.CANCELLED,
                    "The RPC client is shutting down.");
        }
    }

    /**
     * Like retryNow, but the attempt is scheduled through the RPC client to run after the delay
     * taken from the retry state.
     */
    private void retryLater()
    {
        if (trace != null) {
            trace.addAttempt(callId);
        }
        try {
            target.getRpcClient().getLogger().schedule(
                    new RetrySendTask(this), retryState.getRetryDelayInMs());
        } catch (RejectedExecutionException ex) {
            finishRequest();
            control.onError(null, RPC.ErrorType.CANCELLED,
                    "The RPC client is shutting down.");
        }
    }

    /** Returns true if the error was handled. */
    boolean handleErrorResponse(InetSocketAddress remote, RPCHeader.ErrorResponse errorResponse)
    {
        // A cancelled request is never retried; returning false makes the caller finish it and
        // pass the error on.
        if (control.isCancelled()) {
            return false;
        }

        // The error is recorded first so that the policy checks below already count this attempt.
        retryState.recordError(errorResponse.getErrorType(), serverName, remote,
                retryPolicy.getRetryMode(), target.getTargetCount());

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "received error for request %s %d:%d %s, policy=%s, state=%s",
                               request, groupId, requestIndex, errorResponse.getErrorMessage(), retryPolicy, retryState);
        }
        // A REDIRECT switches the channel to the new target instead of marking the current one as
        // failed.
        if (errorResponse.getErrorType() == RPC.ErrorType.REDIRECT) {
            target.updateRpcTarget(errorResponse.getRedirectTarget());
        } else if (retryPolicy.isTargetFailure(retryState)) {
            String failedTarget = null;
            // The server name is reported only for unknown-target or network errors, or when the
            // retry state reports isSeveralConsecutiveRetryOtherImmediately; otherwise
            // failedTarget stays null and only the remote address is passed on.
            if (errorResponse.getErrorType() == RPC.ErrorType.UNKNOWN_RPC_TARGET
                    || errorResponse.getErrorType() == RPC.ErrorType.NETWORK_ERROR
                    || retryState.isSeveralConsecutiveRetryOtherImmediately()) {
                failedTarget = serverName;
            }
            target.markTargetError(remote, failedTarget);
        }

        if (retryPolicy.shouldRetry(retryState))
        {
            // Log stuck requests and metrics
            if (errorResponse.getErrorType() != RPC.ErrorType.REDIRECT) {
                // REDIRECT is not counted as a retry
                retriesMetric.increment(1);
            }
            // The test is equality, not >=, so the warning, the gauge increment and recordStuck
            // happen only when the count equals the threshold; with the default, that is the 30th
            // attempt.
            if (retryState.getAttempt() == stuckAfterRetries.get()) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Request %d:%d (%d) to %s@%s [retry=%s] is considered stuck after retrying"
                                       + " for %s and %d attempts. Initial call id: %d; Last error: %s; Message: %s",
                                   groupId, requestIndex, callId, target.describeTarget(),
                                   remote, retryPolicy.describe(),
                                   UnitFormatter.formatShortDuration(Clock.nanoTime() - startTime),
                                   retryState.getAttempt(), initialCallId,
                                   TextFormat.shortDebugString(errorResponse),
                                   TextFormat.shortDebugString(request));
                stuckRpcsMetric.increment();
                if (retryTracker != null) {
                    retryTracker.recordStuck(initialCallId,
                            startTime, groupId, requestIndex, priority, request);
                }
            }
            // Each retry gets a new call id, while initialCallId keeps identifying the request in
            // logs and in the tracker.
            callId = RequestIdGenerator.nextId();

            if (retryPolicy.isRetryDelayed(retryState))
            {
                if (Logging.isDebug()) {
                    // The delay is logged in whole seconds by integer division, so a delay of 1500
                    // ms shows as 1.
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "retrying %s %d:%d in %d seconds, policy=%s, state=%s, last error %s",
                            request.getDescriptorForType().getName(), groupId,
                            requestIndex, retryState.getRetryDelayInMs() / 1000,
                            retryPolicy, retryState, errorResponse.getErrorType());
                }
                retryLater();
            }
            else
            {
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "retrying immediately %s %d:%d, policy=%s, state=%s, last error %s",
                            request.getDescriptorForType().getName(), groupId, requestIndex, retryPolicy, retryState, errorResponse.getErrorType());
                }
                try {
                    target.getRpcClient().getLogger().execute(new ImmediateRetryTask(this));
                } catch (RejectedExecutionException ex) {
                    return false; // returning false here forwards error to listener
                }
            }
            // true means a further attempt is already scheduled, so the caller must not finish the
            // request.
            return true;
        }
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "request %s %d:%d failed for good", request, groupId,
                               requestIndex);
        }
        return false;
    }

    /**
     * Drops the request's own buffer references, then applies the same >= threshold test twice: a
     * request that ended at or past the stuck count decrements the gauge and is marked
     * stuck-finished in the tracker before its tracker entry is finished.
     */
    private void finishRequest() {
        BufferPool.free(buffers);
        if (retryState.getAttempt() >= stuckAfterRetries.get()) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                               "Request %d:%d (%d) to %s finished after %d attempts."
                               + " Last call id: %d; last error: %s",
                               groupId, requestIndex, initialCallId, target.describeTarget(),
                               retryState.getAttempt(), callId,
                               retryState.getLatestErrorType());
            stuckRpcsMetric.decrement();
        }
        if (retryTracker == null) {
            return;
        }
        if (retryState.getAttempt() >= stuckAfterRetries.get()) {
            retryTracker.markStuckFinished(initialCallId);
        }
        retryTracker.finish(initialCallId);
    }

    final RetryingChannel target;
    final RpcControl control;
    /**
     * Not final, because SendCallback may swap in a message from the control's status listener
     * before an attempt is sent.
     */
    Message request;
    /**
     * Raw list whose elements are treated as ReusableBuffer wherever they are iterated.
     */
    final List buffers;
    private final Long deadline;
    private final int groupId;
    private final int requestIndex;
    private final int priority;
    private final int timeout;
    private final RetryPolicy retryPolicy;
    private final RetryState retryState;
    private final long nonce;
    private final RetryTracker retryTracker;
    /** Id of the first attempt. */
    private final int initialCallId;
    private final long startTime;
    /** Id of the current attempt. */
    private int callId;
    /** Ids reported for the last attempt, passed on to the control. */
    private long lastRequestId;
    /** Ids reported for the last attempt, passed on to the control. */
    private long lastCallId;
    private final RpcCallTrace trace;

    /**
     * Set by startSending and null until the first attempt starts.
     */
    private String serverName;

    /** Sends the next attempt once the backoff delay has passed. */
    private static final class RetrySendTask implements Runnable {
        private final RetryingRpcRequest request;

        RetrySendTask(RetryingRpcRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            request.retryNow();
        }
    }

    /** Sends the next attempt at once, on the client's executor. */
    private static final class ImmediateRetryTask implements Runnable {
        private final RetryingRpcRequest request;

        ImmediateRetryTask(RetryingRpcRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            request.retryNow();
        }
    }
}
