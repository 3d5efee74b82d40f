/*
 * Counts successes and errors of a fixed number of replicated RPCs and reports a single outcome
 * once every request has answered. send gives each request a sequential id and attaches a
 * listener; replies come back through onSuccess and onError, and checkCompletion decides when all
 * are in. The outcome is success if at least quorumSize requests succeeded. Otherwise it is one
 * combined error that takes its type from the first error and lists every failed replica in its
 * message.
 */
package com.peldavik.db.replication;

import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class QuorumTracker {
    private static final int ERROR_BUFFER_SIZE = 512;
    private static final String ERROR_SEPARATOR = " | ";
    /**
     * Field updaters give atomic counters on volatile int fields without a separate AtomicInteger
     * object per tracker.
     */
    private static final AtomicIntegerFieldUpdater numSuccessUpdater =
            AtomicIntegerFieldUpdater.newUpdater(QuorumTracker.class, "numSuccess");
    private static final AtomicIntegerFieldUpdater numErrorsUpdater =
            AtomicIntegerFieldUpdater.newUpdater(QuorumTracker.class, "numErrors");
    private static final AtomicIntegerFieldUpdater finishedUpdater =
            AtomicIntegerFieldUpdater.newUpdater(QuorumTracker.class, "finished");
    private final int requestCount;
    private final int quorumSize;
    private final Message request;
    private final ResponseSink sink;
    private final Callback callback;
    private volatile int numSuccess;
    private volatile int numErrors;
    private volatile int finished;
    /**
     * Next request id handed out by send; ids run from 0 to requestCount - 1 and, through
     * QuorumRequest, index the ReplicaResponses slots.
     */
    private int nextIndex;
    private StringBuilder errorDetails;
    private RPC.RPCHeader.ErrorResponse firstError;

    public QuorumTracker(int requestCount, int quorumSize, Message request, Callback callback) {
        this(requestCount, quorumSize, request, null, callback);
    }


    QuorumTracker(int requestCount, int quorumSize, Message request, ResponseSink sink, Callback callback) {
        // quorumSize must lie between 1 and requestCount, or the success count could never reach
        // it.
        assert (quorumSize > 0) : ("Invalid quorum size: " + quorumSize);
        assert (requestCount >= quorumSize) : ("Quorum size " + quorumSize + " exceeds number of requests " + requestCount + ".");

        this.requestCount = requestCount;
        this.quorumSize = quorumSize;
        this.request = request;
        this.sink = sink;
        this.callback = callback;
        this.firstError = null;
    }

    public RpcControl send(DeviceId replica, BucketedTimer requestTimer, String statsTag) {
        RpcControl result = new RpcControl(this.request);

        int requestId = this.nextIndex++;

        assert (requestId < this.requestCount) : (requestId + " vs " + this.requestCount);
        result.setListener(new QuorumResponseListener(this,requestTimer, statsTag, requestId, replica));
        return result;
    }

    /**
     * The reply reaches the sink before the counter rises, so once checkCompletion counts this
     * success, its response is already stored.
     */
    final void onSuccess(int requestId, DeviceId replica, Message response) {
        if (this.sink != null) {
            this.sink.onResponse(requestId, replica, response);
        }
        numSuccessUpdater.incrementAndGet(this);
    }

    void onError(int requestId, DeviceId replica, RPC.RPCHeader.ErrorResponse errorResponse) {
        // Only the first recorded error supplies the type of the final failure.
        if (this.firstError == null) {
            this.firstError = errorResponse;
        }
        appendError(replica, errorResponse);
        numErrorsUpdater.incrementAndGet(this);
    }

    /**
     * Synchronized because errors can arrive on several threads and StringBuilder is not
     * thread-safe; entries read d:<replica>: <type>/<message>, joined by the separator.
     */
    private synchronized void appendError(DeviceId replica, RPC.RPCHeader.ErrorResponse error) {
        if (this.errorDetails == null) {
            this.errorDetails = new StringBuilder(ERROR_BUFFER_SIZE);
        } else {
            this.errorDetails.append(ERROR_SEPARATOR);
        }
        this.errorDetails.append("d:");
        this.errorDetails.append(replica.toString());
        this.errorDetails.append(": ");
        this.errorDetails.append(error.getErrorType() + "/" + error.getErrorMessage());
    }

    final void checkCompletion() {
        // The two counters are read separately, so the sum is a snapshot that can only grow.
        int errorsAndSuccessCount = numSuccessUpdater.get(this) + numErrorsUpdater.get(this);

        assert (errorsAndSuccessCount <= this.requestCount) : ("Too many responses: " + errorsAndSuccessCount + "/" + this.requestCount);
        // Only the first caller that sees all responses completes the callback.
        if (errorsAndSuccessCount == this.requestCount) {
            if (finishedUpdater.compareAndSet(this, 0, 1)) {
                // Example: with 5 requests and a quorum of 3, 3 successes and 2 errors succeed,
                // while 2 successes and 3 errors fail.
                if (numSuccessUpdater.get(this) >= this.quorumSize) {
                    this.callback.onSuccess(null);
                } else {
                    // Failure here implies at least one error: all requestCount replies are in and
                    // fewer than quorumSize of them succeeded, so firstError and errorDetails are
                    // both set.
                    RPC.RPCHeader.ErrorResponse finalError = RPC.RPCHeader.ErrorResponse.newBuilder()
                            .setErrorType(this.firstError.getErrorType())
                            .setErrorMessage(this.errorDetails.toString())
                            .build();
                    this.callback.onFailure(finalError);
                }
            }
        }
    }
}
