/*
 * Server-side state of one RDMA queue pair, identified by a context id and queue pair number, used
 * as the connection object for requests received over it. The server worker calls onRequestStarted
 * when it counts a request, raising the in-flight count and bytes. isAllowed serializes each
 * response into RDMA buffers and sends it through the native bridge. For non-control responses it
 * also undoes that accounting, as recorded in the RequestRegistration attached to the request.
 * sendKeepAliveIfIdle is driven from outside with the current time and relies on the activity
 * timestamp that sent responses refresh.
 */
package com.peldavik.rdma;

import com.peldavik.foundation.ErrorResponseException;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.RpcConnectionBase;
import com.peldavik.foundation.pbrpc.server.RpcServerResponse;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Connection state of a single RDMA queue pair, such as the
 * number of in-flight requests.
 */
class RdmaQueuePair extends RpcConnectionBase {
    private final SocketAddress clientAddress;
    private final AtomicInteger responseCount;
    private final AtomicInteger requestCount;
    /**
     * Atomic counters: in-flight count and bytes rise in onRequestStarted and fall when a
     * non-control response for a registered request is sent.
     */
    private final AtomicInteger inFlightCount;
    private final AtomicLong inFlightBytes;
    private final int contextId;
    private final long queuePairNum;
    /**
     * Refreshed by each sent response and each keep-alive; volatile so writes from response
     * sending are visible to the keep-alive check.
     */
    private volatile long lastActivityMillis;
    private volatile long lastKeepAliveMillis;
    private final ClientIdentity identity;
    /**
     * Opaque object stored by setState and returned by getState.
     */
    private Object attachment;
    final QueuePairRegistry owner;

    RdmaQueuePair(
            QueuePairRegistry owner,
            ClientIdentity identity,
            int contextId,
            long queuePairNum) throws ErrorResponseException {
        this.owner = owner;
        this.contextId = contextId;
        this.queuePairNum = queuePairNum;
        this.clientAddress = identity.getClientAddress();
        this.inFlightCount = new AtomicInteger();
        this.requestCount = new AtomicInteger();
        this.responseCount = new AtomicInteger();
        this.inFlightBytes = new AtomicLong();
        // Both timestamps start at construction time, so an idle new queue pair sends its first
        // keep-alive no earlier than 120 seconds later.
        this.lastActivityMillis = System.currentTimeMillis();
        this.lastKeepAliveMillis = this.lastActivityMillis;
        this.identity = identity;
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return clientAddress;
    }

    @Override
    public ClientIdentity getClientIdentity() {
        assert identity != null;
        return identity;
    }

    @Override
    @SneakyThrows
    public boolean isAllowed(RpcServerResponse response) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                               "Sending response for call_id=%d", response.getRpcHeader().getCallId());
        }
        // On a serialization failure the response is released and the IOException rethrown;
        // @SneakyThrows lets the checked exception leave this boolean method.
        try {
            response.serializeWith(RdmaBufferFactory.getInstance());
        } catch (IOException ex) {
            response.release();
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not serialize buffers for RDMA: %s", ex);
            throw ex;
        }

        ReusableBuffer[] serializedBuffers = response.getBuffers();
        ByteBuffer[] buffers = new ByteBuffer[serializedBuffers.length];
        int[] offsets = new int[serializedBuffers.length];
        int[] capacities = new int[serializedBuffers.length];
        ReusableBuffer.packBuffersForRdma(serializedBuffers, buffers, offsets, capacities);
        response.onEnqueued();

        // Set by the server worker when the request arrived; locking it keeps sequence numbering
        // consistent across responses to the same request.
        final RequestRegistration registration = (RequestRegistration) response.getRequest().getAttached();
        synchronized (registration) {
            // Every response is sent with the next number, but only control messages consume it:
            // from 0, a control message goes out as 1 and the counter becomes 1, and the final
            // response then goes out as 2.
            int sequenceNumber = registration.responseSequence + 1;
            try {
                RdmaBridge.sendServerResponse(contextId, queuePairNum, buffers, offsets, capacities, response, sequenceNumber);
            } catch (IOException ex) {
                // With assertions disabled the exception is dropped and the accounting below still
                // runs.
                assert false : "Buffers supplied that are not from RDMA buffer pool: " + ex;
            }
            if (response.isControlMessage()) {
                registration.responseSequence++;
            }
        }

        // Only a non-control response gives back what was taken when the request started: one
        // in-flight request and its cost in bytes, each only if the worker recorded that it took
        // them.
        if (!response.isControlMessage()) {
            if (registration.registered) {
                inFlightCount.decrementAndGet();
                inFlightBytes.addAndGet(-response.getCost());
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                                   "Sending response for request that was not registered with queue pair registry: %s",
                                   response.toString());
            }
            if (registration.admitted) {
                owner.rpcContext.releaseRequestAndBytes(getInfo(), 1, response.getCost());
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                                   "Sending response for request that was not registered with admission control: %s",
                                   response.toString());
            }
        }

        // Error responses are also reported to the registry's request tracker.
        if (response.getRpcHeader() != null && response.getRpcHeader().hasErrorResponse()) {
            owner.requestTracker.recordError(response.getRequest(), response.getRpcHeader().getErrorResponse());
        }
        responseCount.incrementAndGet();
        lastActivityMillis = System.currentTimeMillis();

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                               "Started to send response for call_id=%d", response.getRpcHeader().getCallId());
        }
        // Always true; failure shows only as the rethrown serialization exception.
        return true;
    }

    @Override
    public boolean isAbortRequested() {
        return false;
    }

    @Override
    public String toString() {
        return ((info == null) ? "(no request yet)" : (info + ": ")) +
                inFlightCount + " (" + inFlightBytes + " bytes) in-flight, " +
                requestCount + " requests total, " +
                responseCount + " responses total";
    }

    void onRequestStarted(long dataSize) {
        inFlightCount.incrementAndGet();
        inFlightBytes.addAndGet(dataSize);
        requestCount.incrementAndGet();
    }

    /**
     * With requests in flight a keep-alive goes out after 3 s without activity: now 10000 and last
     * activity 6500 gives 6500 < 7000, so one is sent. With none in flight the limit is 120 s
     * since the last keep-alive, whatever the response activity.
     */
    void sendKeepAliveIfIdle(long now) {
        if (inFlightCount.get() > 0 && lastActivityMillis < now - 3000L) {
            RdmaBridge.sendKeepAlive(contextId, queuePairNum);
            lastActivityMillis = System.currentTimeMillis();
        } else if (inFlightCount.get() == 0 &&
                lastKeepAliveMillis < now - 120000L) {
            RdmaBridge.sendKeepAlive(contextId, queuePairNum);
            lastActivityMillis = lastKeepAliveMillis = System.currentTimeMillis();
        }
    }

    @Override
    public void setState(Object o) {
        this.attachment = o;
    }

    @Override
    public Object getState() {
        return this.attachment;
    }

    @Override
    public String getDescription() {
        return "(RDMA qp=" + queuePairNum + ")";
    }
}
