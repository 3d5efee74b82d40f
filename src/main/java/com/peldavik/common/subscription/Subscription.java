package com.peldavik.common.subscription;

import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.RpcContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Maintains state for a connected client that is subscribed.
 */
public class Subscription extends Callback implements StreamSubscriber {
    /**
     * ID of the stream.
     */
    final String streamId;

    /**
     * The targets of the subscription.
     */
    private final Collection targets;

    /**
     * External API for communication.
     */
    private final RpcContext rpcStream;

    /**
     * Source of the message sent when the subscription is canceled without an error type.
     */
    private final StreamErrorSource errorSource;

    /**
     * Event stream lock.
     */
    final Object lock;

    /**
     * Volatile because it is written from RPC callbacks and read by whoever checks for idle
     * subscriptions.
     */
    private volatile long lastActivityTime;

    volatile boolean finished;

    /**
     * Guarded by the instance monitor; sendMessage and the cancel methods are all synchronized, so
     * no message is sent after a cancel.
     */
    private boolean canceled;

    /**
     * Instance that created this.
     */
    final SubscriptionManager owner;

    Subscription(SubscriptionManager owner, String streamId,
                 Collection targets, RpcContext rpcStream,
                 StreamErrorSource errorSource, Object lock) {
        this.owner = owner;
        this.streamId = streamId;
        this.targets = targets;
        this.rpcStream = rpcStream;
        this.errorSource = errorSource;
        this.lock = lock;
    }

    @Override
    public String getStreamId() {
        return streamId;
    }

    @Override
    public long getLastActivityTime() {
        return lastActivityTime;
    }

    @Override
    public Collection getTargets() {
        return targets;
    }

    /**
     * Sends the message of the given event to the subscriber.
     *
     * @param response to publish to the subscriber.
     * @return true if successful.
     * @throws ErrorResponseException in case of a failure sending it out.
     */
    boolean sendEvent(SubscriptionEvent response)
            throws ErrorResponseException {
        return sendMessage(response.getMessage(), response.isPriority());
    }

    /**
     * Sends an event to the subscriber.
     *
     * @return false when canceled.
     * @throws ErrorResponseException in case of network error.
     */
    final synchronized boolean sendMessage(Message message, boolean priority)
            throws ErrorResponseException {
        assert message != null;
        // After cancellation messages are dropped and the caller learns it via the false return.
        if (this.canceled) {
            return false;
        }

        try {
            SubscriptionManager.sentMessages
                    .add(owner.metricLabel, 1.0);
            // Priority messages are sent directly; others pass this as the callback, so completion
            // records activity and failure unregisters the subscription.
            if (priority) {
                rpcStream.sendResponse(message, null);
            } else {
                rpcStream.sendResponseWithTrace(message, null, this);
            }
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Canceling %s because an error occurred: %s", this, e);
            // The subscription is not canceled here; the caller must handle the exception.
            throw new ErrorResponseException(e);
        }
        return true;
    }

    public void recordActivity(Void part) {
        this.lastActivityTime = Clock.currentTimeMillis();
    }

    public void unregister(Void part) {
        owner.unregister(this);
    }

    /**
     * Cancels the stream of the subscriber. Further messages are rejected by
     * {@link #sendMessage(Message, boolean)}.
     * <p>
     * Does nothing when called more than once.
     *
     * @param error of the subscriber, or null to send the message of the error source
     */
    synchronized void cancelWithError(RPC.ErrorType error) {
        // Only the first cancel sends anything to the client; later calls are ignored.
        if (this.canceled)
            return;
        this.canceled = true;
        // Without an error type the client receives the error source's message as a normal
        // response rather than an RPC error.
        if (error == null) {
            rpcStream.sendResponse(errorSource.getErrorMessage(), null);
        } else {
            rpcStream.sendError(error,
                    RPC.POSIXErrno.POSIX_ERROR_NONE, this + " canceled by server.");
        }
    }

    synchronized void cancelWithResponse(RPC.RPCHeader.ErrorResponse response) {
        if (this.canceled)
            return;
        this.canceled = true;
        rpcStream.sendErrorResponse(response);
    }

    @Override
    public String toString() {
        return "subscription of " + owner.name + " " + Arrays.toString(targets.toArray()) + " for "
                + this.streamId + " (" + describeSubscriberAddress() + ")";
    }

    /**
     * String describing the address that the stream is subscribed from.
     */
    private String describeSubscriberAddress() {
        try {
            // Used from toString, so a failed identity lookup must not throw.
            return rpcStream.getClientIdentity().getClientAddress().toString();
        } catch (ErrorResponseException e) {
            return "unknown subscriber address";
        }
    }

    @Override
    public void handle(Object part) {
        recordActivity((Void) part);
    }

    @Override
    public void onError(Object part) {
        unregister((Void) part);
    }
}
