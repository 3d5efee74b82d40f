package com.peldavik.common.streaming;

import com.google.common.util.concurrent.Uninterruptibles;
import com.google.protobuf.Message;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Client side of a streaming RPC: keeps one stream request open at a service, hands each (interim)
 * response to {@link #handleResponse}, and opens the stream again after a delay when it ends or
 * fails. The first response of each stream carries the full state, later ones the changes.
 */
public abstract class RefreshingService<Q extends Message, R extends Message> implements ResponseCallback {
    /**
     * 5 seconds unless configured; read again at each reconnect.
     */
    private static final TimeConstant reconnectDelay =
            new TimeConstant("streaming.reconnectDelay", 5, TimeUnit.SECONDS);

    private final String name;
    private final String uuid;
    private final R responsePrototype;
    private final ScheduledExecutorService executor;
    /**
     * Counted down once, by the first handled response, and stays open across later reconnects.
     */
    private final CountDownLatch ready = new CountDownLatch(1);

    private Q request;
    private RpcControl control;
    /**
     * Like request, control and shutdown, only accessed while holding this.
     */
    private boolean fullResponsePending;
    private boolean shutdown;

    protected RefreshingService(String name, String uuid, R responsePrototype,
                                ScheduledExecutorService executor) {
        this.name = name;
        this.uuid = uuid;
        this.responsePrototype = responsePrototype;
        this.executor = executor;
    }

    /** Sends the stream request through the service client; responses arrive on the control. */
    protected abstract void sendStreamRequest(Q request, RpcControl control);

    /**
     * Called on the executor for each response, with full set for the first response of a stream.
     */
    protected abstract void handleResponse(R response, boolean full);

    /** Describes the service streamed from, for log messages. */
    protected abstract String getServiceDescription();

    /** Opens the stream with the given request, replacing a stream opened before. */
    public synchronized void startStreaming(Q request) {
        this.request = request;
        // Clearing the flag lets a service that was shut down be started again.
        this.shutdown = false;
        if (control != null) {
            // A cancelled control no longer equals control, so its late responses and errors are
            // ignored.
            control.cancel();
            control = null;
        }
        // Opened on the executor, so the request is sent from there and not from the caller's
        // thread.
        executor.execute(this::openStream);
    }

    /** Closes the stream; no new one is opened. */
    public synchronized void shutdown() {
        shutdown = true;
        if (control != null) {
            control.cancel();
            control = null;
        }
    }

    /** Whether a response has been handled since the stream was first opened. */
    public boolean hasInitialResponse() {
        return ready.getCount() == 0;
    }

    /** Blocks until the first response has been handled. */
    public void awaitReady() {
        Uninterruptibles.awaitUninterruptibly(ready);
    }

    private synchronized void openStream() {
        // A stream is already open, for example when a delayed reopen from reconnect runs after
        // startStreaming opened one. This keeps it to one stream.
        if (shutdown || control != null) {
            return;
        }
        control = new RpcControl(responsePrototype);
        // Set before sending, so the listener is in place when the first response comes.
        control.setExecutorListener(executor, this);
        // The first response of every new stream carries the full state.
        fullResponsePending = true;
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Opening %s stream of %s at %s", name, uuid, getServiceDescription());
        sendStreamRequest(request, control);
    }

    @Override
    public void handleResponse(RpcControl rpcControl) {
        boolean full;
        synchronized (this) {
            // Responses of a stream that was replaced or shut down are dropped.
            if (rpcControl != control) {
                return;
            }
            // Read under the lock together with the control check, so the flag belongs to this
            // stream.
            full = fullResponsePending;
        }
        RpcResponse response;
        try {
            response = rpcControl.getResponseObject();
        } catch (Exception e) {
            // A PBRPCException: the stream ended with an error or was cancelled.
            reconnect(rpcControl, e.getMessage());
            return;
        }
        synchronized (this) {
            // Cleared only after a response was read. A failed stream leaves it set, and the next
            // openStream sets it anyway.
            fullResponsePending = false;
        }
        // Called without the lock. The unchecked cast relies on the control parsing into the
        // responsePrototype type.
        handleResponse((R) response.getMessage(), full);
        // After the handler, so awaitReady returns only once the first full state has been
        // applied.
        ready.countDown();
        // isReuse marks an interim response on a stream that stays open.
        if (!response.isReuse()) {
            // A final response ends the stream.
            reconnect(rpcControl, "the stream was closed by the service");
        }
    }

    private synchronized void reconnect(RpcControl ended, String reason) {
        // A stale or shut-down stream schedules nothing, so at most one reopen is pending per live
        // stream.
        if (ended != control || shutdown) {
            return;
        }
        // Cleared so the scheduled openStream passes its control != null check.
        control = null;
        Logging.logMessage(Logging.LEVEL_NOTICE, this, "%s stream of %s at %s ended (%s), reconnecting in %d ms",
                name, uuid, getServiceDescription(), reason, reconnectDelay.getInMs());
        try {
            executor.schedule(this::openStream, reconnectDelay.getInMs(), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // The executor is shut down with the service.
        }
    }

    @Override
    public String toString() {
        return name + " stream of " + uuid;
    }
}
