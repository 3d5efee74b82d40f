/*
 * Wraps each RPC method call in a retry loop. When the call throws a retryable database exception,
 * the loop counts the collision, sleeps with an exponentially growing, jittered delay and calls
 * again. Once the transaction timeout, measured from the first attempt, has passed, it logs the
 * abort and sends a retry error instead. An ErrorResponseException thrown by the call is sent as
 * that error response without retrying. Internal server errors are also logged.
 */
package com.peldavik.metadata;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter2;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcInvoker;
import com.peldavik.rpc.RpcMethod;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Automatically retries RPC requests after {@link RetryableException}
 * until the transaction timeout has passed, then responds with a retry error.
 */
public class RetryingRpcHandler implements RpcInvoker {
    // How often we had to retry tx or abort tx
    private static final Counter2 collisionCounter =
            new Counter2("/metadata/transaction_collisions",
                    Metrics.MetricDescription.Unit.NO_UNIT, "Number of metadata operations causing transaction collisions at database level");
    // How often we aborted tx and responded with an error
    private static final Counter2 collisionRetryCounter =
            new Counter2("/metadata/transaction_collision_retries",
                    Metrics.MetricDescription.Unit.NO_UNIT, "Number of retries induced on metadata operations due to repeated transaction collisions at database level");

    /**
     * Defaults are a 5 s total budget, a 5 ms first delay, ±25% jitter and 1.5x growth per retry.
     * All four are read again on each collision.
     */
    private static final TimeConstant transactionTimeout = new TimeConstant("metadata.transactionTimeout", 5, TimeUnit.SECONDS);
    private static final TimeConstant transactionRetryDelay = new TimeConstant("metadata.transactionRetryDelay", 5, TimeUnit.MILLISECONDS);
    private static final DoubleConstant retryDelayRandomFactor = new DoubleConstant("metadata.transactionRetryDelayRandomFactor", 0.25d);
    private static final DoubleConstant retryFactor = new DoubleConstant("metadata.transactionRetryFactor", 1.5d);

    @Override
    public void invoke(RpcMethod method, int procId, RpcContext context, Message request, ReusableBuffer responseBuffer) throws IOException, InterruptedException {
        try {
            // Counts the sleeps taken so far and serves as the backoff exponent.
            int retries = 0;
            // Wall-clock start of the first attempt; the timeout covers all attempts together, not
            // each one separately.
            long start = System.currentTimeMillis();
            while (true) {
                try {
                    method.call(procId, context, request, responseBuffer);
                    break;
                } catch (RetryableException e) {
                    String[] tags = {"ifc=" + method.getDeclaration().getInterfaceName(),
                            "op=" + method.getDeclaration().getProcName(procId)};
                    collisionCounter.add(tags, 1);
                    long timeout = transactionTimeout.getInMs();
                    long elapsed = System.currentTimeMillis() - start;
                    // The budget is checked only after a failure, so one slow call can overrun it.
                    // For example, with a 5000 ms timeout, a collision reported at 5200 ms aborts
                    // at once with no further attempt.
                    if (elapsed >= timeout) {
                        String msg = "Transaction aborted for RPC request "
                                + method.getDeclaration().getInterfaceId() + "/" + procId + "(" + context.getRequestId()
                                + ") after " + (elapsed) + " milliseconds and "
                                + retries + " retries: "
                                + e.getMessage();
                        collisionRetryCounter.add(tags, 1);
                        Logging.logMessage(Logging.LEVEL_WARN, this, "%s", msg);
                        // The abort is answered with a retry-type error carrying the message, and
                        // the loop ends.
                        respondWithError(context, ErrorResponses.retry(msg));
                        break;
                    }
                    // retries++ passes the old count, so the first sleep uses exponent 0. The
                    // sleeps run about 5 ms, then 7.5 ms, then 11.25 ms, each jittered and capped
                    // by the time left.
                    long delayMillis = computeRetryDelay(timeout, elapsed, transactionRetryDelay.getInMs(), retryDelayRandomFactor.get(),
                            retryFactor.get(), retries++);
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt(); // Restore the interrupted flag
                    }
                }
            }
        } catch (ErrorResponseException e) {
            respondWithError(context, e.getErrorResponse());
        }
    }

    private void respondWithError(RpcContext context, RPC.RPCHeader.ErrorResponse errorResponse) {
        // Only internal server errors are logged, but every error type is still sent.
        if (errorResponse.getErrorType() == RPC.ErrorType.INTERNAL_SERVER_ERROR) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Responding with internal server error %s",
                    TextFormat.shortDebugString(errorResponse));
        }
        context.sendErrorResponse(errorResponse);
    }

    /**
     * Computes delay × retryFactor^retries × a random slop in [1−randomFactor, 1+randomFactor),
     * truncates it to whole milliseconds, caps it at the time left and floors it at zero. For
     * example, delay 5, factor 1.5, retries 2 and slop 1.1 give 12.375, so 12 ms; with only 8 ms
     * left it returns 8.
     */
    long computeRetryDelay(long timeout, long elapsed, long delay, double randomFactor, double retryFactor, int retries) {
        // A non-positive random factor disables jitter. A positive factor keeps the origin below
        // the bound, as nextDouble requires.
        double randomSlop = (randomFactor > 0d) ? ThreadLocalRandom.current().nextDouble(1d - randomFactor, 1d + randomFactor) : 1d;
        long delayMillis = (long) (delay*(Math.pow(retryFactor, retries)*randomSlop));
        // Capping at the remaining budget stops the last sleep from running past the timeout; the
        // max below keeps the result non-negative.
        delayMillis = Math.min(delayMillis, timeout - elapsed);
        return Math.max(0, delayMillis);
    }
}
