/*
 * Deduplicates remote operations keyed by a request message. The first request for a key gets a
 * PendingOperation to pass to the operation as its callback, and later identical requests are
 * queued on it or answered from its stored reply. On completion, every queued RpcContext receives
 * either the converted response or an error mapped from the IOException, sent outside the
 * operation's lock. Stale entries are purged lazily at each start, and a gauge counts operations
 * that have started but not yet finished. Map access is guarded by the registry's monitor, and
 * each operation's fields by that operation's own monitor.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Gauge2;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class RemoteOperationRegistry {

    RemoteOperationRegistry() {
        super();
        operations = new HashMap();
    }

    synchronized Callback startOperation(
                Message filepath,
                RpcContext rpcContext,
                Message response) {
        // Uses the default OperationCallback to turn the operation result into a reply.
        return startOperation(filepath, rpcContext, response, OperationCallback.defaultCallback());
    }

    synchronized Callback startOperation(
                Message filepath,
                RpcContext rpcContext,
                Message response,
                OperationCallback operationCallback) {
        // Purging first removes any failed entry before the lookup, so such a request starts a
        // fresh operation.
        expireStaleOperations();
        PendingOperation existing = (PendingOperation) operations.get(filepath);
        // A null return tells the caller not to start anything, because the request was queued or
        // already answered from the stored reply. addWaiter can still refuse if the operation
        // failed after the purge; a new operation then replaces it.
        if (existing != null && existing.addWaiter(rpcContext)) {
            return null;
        }
        PendingOperation rpcState
            = new PendingOperation(response, operationCallback);
        rpcState.addWaiter(rpcContext);
        // Any replaced entry must have no waiters left, since completion clears them under the
        // same lock that sets the result.
        PendingOperation old = (PendingOperation) operations.put(filepath, rpcState);
        assert old == null || old.waiters.isEmpty();
        return rpcState;
    }

    // Drops operations that have a result or finished before the preservation window.
    private void expireStaleOperations() {
        Iterator<Map.Entry<Message, PendingOperation>> i = operations.entrySet().iterator();
        // Example with the default 10-second window: at 111000 ms the expiry is 101000, so an
        // operation finished at 100000 is removed while one finished at 102000 stays. A finishTime
        // of 0 means the operation is still running and is never expired by time.
        long expiryTime = Clock.currentTimeMillis() - PRESERVATION_TIME.getInMs();
        while (i.hasNext()) {
            Map.Entry<Message, PendingOperation> e = i
                    .next();
            if (e.getValue().result != null
                || (e.getValue().finishTime > 0L && e.getValue().finishTime <= expiryTime)) {
                assert e.getValue().waiters.isEmpty();
                i.remove();
            } else {
                // Only logs at debug level while the operation runs with waiters; it changes no
                // state.
                e.getValue().refresh();
            }
        }
    }

    private static void sendReply(
                Message response,
                RpcContext rpcContext) {
        try {
            // Send failures are logged and swallowed, so the loop in the completion handlers still
            // reaches the remaining waiters.
            rpcContext.sendResponse(response, null);
        } catch (Exception ex) {
            Logging.logError(Logging.LEVEL_ERROR, null, ex);
        }
    }

    private static void sendFailure(
                IOException failureReason,
                RpcContext rpcContext) {
        try {
            if (failureReason instanceof PosixErrorException) {
                // EAGAIN is answered as a queue-full error; other POSIX errors are converted with
                // their errno.
                if (((PosixErrorException) failureReason).getPosixError()
                    == RPC.POSIXErrno.POSIX_ERROR_EAGAIN) {
                    rpcContext.sendErrorResponse(
                        ErrorResponses.queueFull(failureReason.getMessage()));
                } else {
                    rpcContext.sendErrorResponse(
                        ErrorResponses.fromPosixException(
                            (PosixErrorException) failureReason));
                }
            } else {
                // Any IOException that is not a POSIX error is logged and reported as an internal
                // error carrying its text.
                Logging.logError(Logging.LEVEL_ERROR, null, failureReason);
                rpcContext.sendErrorResponse(
                    ErrorResponses.internalError(failureReason.toString()));
            }
        } catch (Exception ex) {
            Logging.logError(Logging.LEVEL_ERROR, null, ex);
        }
    }

    /**
     * One operation and the requests waiting for it. A successful operation keeps its reply
     * until the preservation window has passed, so a repeated request is answered at once; a
     * failed one is dropped at the next start, so a repeated request runs it again.
     */
    static class PendingOperation extends Callback<Object, IOException> {
        final Message response;
        final OperationCallback operationCallback;
        final List<RpcContext> waiters = new ArrayList<>();
        Message reply;
        IOException result;
        long finishTime;

        PendingOperation(Message response, OperationCallback operationCallback) {
            this.response = response;
            this.operationCallback = operationCallback;
            // Counted as in flight from construction; handle or onError decrements the count once
            // the operation completes.
            REMOTE_OPERATIONS_IN_FLIGHT.increment();
        }

        /**
         * Returns false when the operation failed and takes no more waiters.
         */
        synchronized boolean addWaiter(RpcContext rpcContext) {
            if (result != null) {
                return false;
            }
            // This method and the completion handlers take the same lock, so each waiter is either
            // in the list copied at completion or sees the reply here, and none is lost.
            if (reply != null) {
                sendReply(reply, rpcContext);
            } else {
                waiters.add(rpcContext);
            }
            return true;
        }

        synchronized void refresh() {
            if (finishTime == 0L && !waiters.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "remote operation still running, %d requests waiting",
                        waiters.size());
            }
        }

        @Override
        public void handle(Object jniResult) {
            List<RpcContext> toReply;
            synchronized (this) {
                // The reply is built under the lock but sent after it is released, so slow sends
                // do not block addWaiter or refresh.
                reply = operationCallback.toResponse(response, jniResult);
                finishTime = Clock.currentTimeMillis();
                toReply = new ArrayList<>(waiters);
                waiters.clear();
            }
            REMOTE_OPERATIONS_IN_FLIGHT.decrement();
            for (RpcContext rpcContext : toReply) {
                sendReply(reply, rpcContext);
            }
        }

        @Override
        public void onError(IOException error) {
            List<RpcContext> toReply;
            synchronized (this) {
                // Setting result makes addWaiter refuse further requests and lets the next purge
                // drop this entry.
                result = error;
                finishTime = Clock.currentTimeMillis();
                toReply = new ArrayList<>(waiters);
                waiters.clear();
            }
            REMOTE_OPERATIONS_IN_FLIGHT.decrement();
            for (RpcContext rpcContext : toReply) {
                sendFailure(error, rpcContext);
            }
        }
    }

    private final Map operations;
    /**
     * One gauge shared by every registry in the process.
     */
    static final Gauge2 REMOTE_OPERATIONS_IN_FLIGHT = new Gauge2(
                "/maintenance/remote_operations_in_flight",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Pending remote EC maintenance RPCs.");
    /**
     * Defaults to 10 seconds and bounds how long after completion a stored reply answers repeated
     * requests.
     */
    private static final TimeConstant PRESERVATION_TIME
        = new TimeConstant(
            "task.remoteOperation.preservationTime",
            10L, TimeUnit.SECONDS);

}
