/*
 * Keeps requests to one named target in send order while the target is resolved to an endpoint.
 * The first send on an idle channel queues its request and starts one resolve; later sends queue
 * behind it. The resolve callback sends the backlog to the first endpoint returned, or fails every
 * queued request on error. Once an endpoint is recorded, sends go straight to it. PendingRequest
 * calls resetResolution on failures, so the next send resolves again. The lock guards only the
 * queue and state; sending and resolving happen outside it.
 */
package com.peldavik.rpc;

import com.google.common.base.Preconditions;
import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcClientSpi;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An {@link RpcChannel} that keeps FIFO ordering for requests by queuing
 * them until the channel's target has been resolved to a concrete endpoint.
 */
public class FifoRpcChannel implements RpcChannel {

    final RpcClientSpi rpcClient;

    private final TargetResolver resolver;

    /**
     * The name of the channel's target.
     */
    final String target;

    /**
     * Identifier for this channel, passed along with each request.
     */
    final int id;

    private Queue<PendingRequest> pending;

    private Endpoint resolved;

    private ChannelState state;

    /**
     * Shared by all channels, so each channel gets a distinct id, starting at 1; the id travels
     * with every request it sends.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    public FifoRpcChannel(String target,
            RpcClientSpi rpcClient,
            TargetResolver resolver) {

        Preconditions.checkArgument(RpcTargets.isValidTarget(target),
                "Invalid RPC target %s", target);
        this.rpcClient = rpcClient;
        this.resolver = resolver;
        this.pending = new ArrayDeque<>();
        this.target = target;
        this.resolved = null;
        this.state = ChannelState.IDLE;
        this.id = idCounter.incrementAndGet();
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Created FIFO channel for target %s", target);
        }
    }

    @Override
    public void send(int serviceId,
            int procId,
            Message pb,
            List extras,
            RpcControl control,
            Long deadline,
            int priority) {

        // Built before taking the lock, so the request id, priority and tracing flag come from the
        // calling thread even if the request is sent later from the resolver's callback.
        PendingRequest req = new PendingRequest(
                this,
                control,
                RequestIdGenerator.nextId(),
                serviceId, procId, pb,
                extras,
                ExecutionContext.currentPriority(),
                ExecutionContext.isTracing(),
                deadline, priority);

        Endpoint send = null;
        boolean initiateResolve = false;
        Collection<PendingRequest> sendPending = Collections.emptyList();

        synchronized (this) {
            // Requests still queued from an earlier resolve are drained here so they go out before
            // this one.
            if (resolved != null) {
                send = resolved;
                sendPending = drainPending();
            } else {
                pending.add(req);
                // Only the send that flips IDLE to RESOLVING starts a resolve, so concurrent sends
                // during resolution share one lookup.
                if (state == ChannelState.IDLE) {
                    initiateResolve = true;
                    state = ChannelState.RESOLVING;
                }
                assert state == ChannelState.RESOLVING;
            }
        }

        // Sending and resolving run without the channel lock, so a slow send or a callback fired
        // synchronously by the resolver does not hold up other senders.
        assert !Thread.holdsLock(this);
        if (send != null) {
            for (PendingRequest p : sendPending) {
                p.sendTo(send);
            }
            req.sendTo(send);
        } else if (initiateResolve) {
            resolveTarget();
        }
    }

    private void resolveTarget() {
        assert !Thread.holdsLock(this);

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Resolving target %s", target);
        }
        resolver.resolve(target,
                new ResolveCallback2(this));
    }

    /**
     * Returns the backlog, which the caller has to send outside the lock, and records the endpoint
     * only once no backlog remains.
     */
    private synchronized Collection<PendingRequest> onResolved(Endpoint target) {
        assert target != null;
        if (pending.isEmpty()) {
            this.resolved = target;
            this.state = ChannelState.IDLE;
            return Collections.emptyList();
        }
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                "Sending FIFO backlog after resolve");
        return drainPending();
    }

    /**
     * Clears the endpoint and goes back to IDLE so that the next send starts a fresh resolve, and
     * hands back every queued request so the callback can fail each one.
     */
    private synchronized Collection<PendingRequest> onResolveFailed(ErrorResponse err) {
        this.resolved = null;
        this.state = ChannelState.IDLE;
        return drainPending();
    }

    /**
     * Swaps in a new queue rather than copying, so the caller can walk the old one outside the
     * lock while new sends fill the fresh queue.
     */
    private synchronized Collection<PendingRequest> drainPending() {
        if (pending.isEmpty()) {
            return Collections.emptyList();
        } else {
            Queue<PendingRequest> drained = this.pending;
            this.pending = new ArrayDeque<>();
            return drained;
        }
    }

    /**
     * Forgets the endpoint; the next send queues its request and resolves again.
     */
    synchronized final void resetResolution() {
        resolved = null;
        state = ChannelState.IDLE;
    }

    @Override
    public String toString() {
        return target;
    }

    private enum ChannelState {
        /** No resolve under way; the target is resolved or the next send resolves it. */
        IDLE,
        /** A resolve is under way; sends queue their requests. */
        RESOLVING
    }

    /**
     * Sends the backlog to the first endpoint the target resolved to, or fails the backlog with
     * the resolver's error.
     */
    private static final class ResolveCallback2 extends Callback<List<Endpoint>, ErrorResponse> {
        /**
         * Only the first endpoint in the list is used, and handle keeps sending until onResolved
         * reports an empty backlog.
         */
        private final FifoRpcChannel channel;

        ResolveCallback2(FifoRpcChannel channel) {
            this.channel = channel;
        }

        @Override
        public void handle(List<Endpoint> endpoints) {
            // A null or empty result is treated as a failure with RPC_TARGET_DOES_NOT_EXIST, so
            // the queued requests fail instead of waiting forever.
            if (endpoints == null || endpoints.isEmpty()) {
                onError(ErrorResponses.getErrorResponse(ErrorType.RPC_TARGET_DOES_NOT_EXIST,
                        "target %s has no endpoints", channel.target));
                return;
            }
            Endpoint endpoint = endpoints.get(0);
            Collection<PendingRequest> backlog;
            while (!(backlog = channel.onResolved(endpoint)).isEmpty()) {
                for (PendingRequest p : backlog) {
                    p.sendTo(endpoint);
                }
            }
        }

        @Override
        public void onError(ErrorResponse error) {
            // Each request fails with a null address and the resolver's error type and message;
            // PendingRequest.onError also resets the channel again.
            for (PendingRequest p : channel.onResolveFailed(error)) {
                p.onError(null, error.getErrorType(), error.getErrorMessage());
            }
        }
    }
}
