/*
 * Represents one outgoing client RPC. The constructor builds the protobuf request header from the
 * call parameters and records the creation times. allocateBuffers or setBuffers then serializes
 * header and payload into buffers for sending. If signRequestHeader is used, it must run before
 * serialization, because it replaces the header with a timestamped, signed copy. markSent stamps
 * the send time. Later, handleResponse or fail reports timing and the outcome to the
 * ResponseListener and frees the buffers in a finally block.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.BufferPoolBackend;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.message.RpcMessage;
import com.peldavik.foundation.pbrpc.message.BufferSource;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.MessageSignature;
import com.peldavik.proto.RPC.MessageSignature.SignatureType;
import com.peldavik.proto.RPC.MessageType;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.RPC.RPCHeader.RequestHeader;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.rpc.Endpoint;
import com.peldavik.rpc.ResponseListener;
import com.peldavik.rpc.Settings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class RpcClientRequest extends RpcMessage implements BufferSource {
    /**
     * Sentinel meaning no timeout applies; hasTimeout is false only for this value.
     */
    public final static long NO_TIMEOUT = -1;
    /**
     * Zero timeout; hasNoTimeout tests for this value rather than NO_TIMEOUT, so -1 and 0 are told
     * apart by two different predicates.
     */
    public final static long ZERO_TIMEOUT = 0;

    private final ResponseListener callback;
    private final Endpoint target;
    private final Long shardId;
    private final long timeout;

    /**
     * Serialized form of the request; null before allocateBuffers or setBuffers and again after
     * releaseBuffers.
     */
    private ReusableBuffer[] buffers;
    private long startMillis;
    /**
     * Monotonic stamps used by handleResponse: queue time is sentNanos - startNanos, and execution
     * time is the response time minus sentNanos. Example: start 1000, sent 1500, response 4500
     * gives queue 500 and execution 3000.
     */
    private long sentNanos;
    private long startNanos;
    /**
     * Volatile because it is written on the thread delivering the response and may be read through
     * isInterimResponse from another thread.
     */
    private volatile boolean interimResponse;
    /**
     * Holds dispatchPriority, not the priority written into the header; RpcWorkerPool uses it to
     * choose a worker.
     */
    private int priority;

    public RpcClientRequest(
            RPC.UserCredentials delegationAcc, int callId, int interfaceId,
            int procId, Endpoint endpoint, Message request,
            List attachments, ResponseListener callback,
            long requestId, int priority, boolean traceCall, Long shardId, int dispatchPriority,
            int estimatedResponseDataSizeBytes, long timeout) {
        // The header must be built by a static helper because the super call has to come first;
        // the header gets priority, while dispatchPriority is kept separately.
        super(buildHeader(delegationAcc, callId, interfaceId, procId, endpoint
                .getRpcTarget(), requestId, priority, traceCall, shardId,
                          estimatedResponseDataSizeBytes), request,
              attachments);
        // handleResponse and fail call the callback without a null check.
        assert callback != null;

        this.target = endpoint;
        this.callback = callback;
        this.shardId = shardId;
        this.priority = dispatchPriority;

        this.startMillis = System.currentTimeMillis();
        this.startNanos = System.nanoTime();
        this.timeout = timeout;
    }


    @Override
    protected String getName() {
        return "RPCClientRequest";
    }

    /**
     * Serializes the request without a buffer pool backend.
     */
    public void allocateBuffers() throws IOException {
        // The cast selects the serialize overload that takes a BufferPoolBackend.
        buffers = serialize((BufferPoolBackend) null);
    }

    public void setBuffers(BufferPoolBackend backend) throws IOException {
        buffers = serialize(backend);
    }

    /* utility methods for constructing RPC headers */
    private static RPC.RPCHeader buildHeader(RPC.UserCredentials user, int callId,
                                              int interfaceId, int procId,
                                              String rpcTarget, long requestId,
                                              int priority, boolean debug,
                                              Long shardId,
                                              int estimatedResponseDataSizeBytes) {
        // Optional header fields are set only when present: credentials and shard id when
        // non-null, the response size estimate when non-zero, and the trace flag only when true.
        // Priority and request id are always set.
        RPC.RPCHeader.RequestHeader.Builder header =
                RPC.RPCHeader.RequestHeader.newBuilder()
                                            .setInterfaceId(interfaceId)
                                            .setProcId(procId)
                                            .setRpcTarget(rpcTarget);
        if (user != null) {
            header.setDelegationCredentials(user);
        }
        if (shardId != null) {
            header.setShardId(shardId);
        }
        if (estimatedResponseDataSizeBytes != 0) {
            header.setEstimatedResponseDataSizeBytes(
                    estimatedResponseDataSizeBytes);
        }
        if (debug) {
            header.setTraceCall(true);
        }

        header.setPriority(priority);

        header.setRequestId(requestId);

        return RPC.RPCHeader.newBuilder()
                             .setCallId(callId)
                             .setMessageType(RPC.MessageType.RPC_REQUEST)
                             .setRequestHeader(header.build()).build();
    }

    @Override
    public int getBufferCount() {
        return buffers.length;
    }

    @Override
    public ByteBuffer[] getByteBuffers() {
        return ReusableBuffer.packBuffers(buffers);
    }

    public ReusableBuffer[] getBuffers() {
        return buffers;
    }

    public void signRequestHeader(byte[] secretKey) {
        // Must run before serialization; otherwise the serialized buffers would still carry the
        // unsigned header.
        assert buffers == null;
        assert header.getRequestHeader().getDelegationCredentials()
                .hasAccessKeyId();

        final long currTimeInSeconds = Clock.currentTimeSeconds();
        RPC.RPCHeader.Builder newHeaderBuilder = header.toBuilder();
        newHeaderBuilder.setRequestHeader(
                header.getRequestHeader().toBuilder()
                        .setTimestampS(currTimeInSeconds));

        final RPC.RPCHeader newHeader = newHeaderBuilder.build();
        // The signature covers the header with its new timestamp but without the signature field,
        // which is attached only afterwards.
        ByteString signature = Settings.sign(newHeader, secretKey);

        header = newHeaderBuilder.setRequestHeaderSignature(
                RPC.MessageSignature.newBuilder()
                        .setSignature(signature)
                        .setSignatureType(
                                RPC.MessageSignature.SignatureType.SIPHASH_16))
                .build();
    }

    @Override
    public void checkBuffers() {
        assert buffers != null;
        for (ReusableBuffer buffer : buffers) {
            if (buffer != null) {
                buffer.checkBufferNotFreed();
            }
        }
    }

    public void releaseBuffers() { 
        // Each slot is cleared after BufferPool.free so that the array no longer refers to
        // returned buffers.
        if (buffers != null) {
            for (int i = 0; i < buffers.length; i++) {
                BufferPool.free(buffers[i]);
                buffers[i] = null;
            }
            buffers = null;
        } else {
            // nothing serialized yet, release the message data instead
            freeData();
        }
    }

    public RPC.RPCHeader getRequestHeader() {
        return this.header;
    }

    /**
     * @return System.currentTimeMillis() time when the request was created.
     */
    long getStartMillis() {
        return startMillis;
    }

    public Endpoint getRpcTarget() {
        return target;
    }

    /**
     * Reports timing first, then hands the response to the callback. The finally block frees the
     * request buffers even if a callback throws.
     */
    public void handleResponse(
            RPC.RPCHeader responseHeader, ReusableBuffer message,
            ReusableBuffer attachment) {
        /*
         * Pass the response on, then release the request buffers.
         */
        try {
            // The flag is set before the callbacks run, so a listener querying isInterimResponse
            // sees the current response's kind.
            if (responseHeader.getInterimResponse()) {
                interimResponse = true;
            } else {
                interimResponse = false;
            }
            final long responseNanos = System.nanoTime();
            final long execTime = responseNanos - sentNanos;
            final long queueTime = sentNanos - startNanos;
            callback.onStatus(queueTime, execTime);
            callback.onResponse(target.getAddress(), responseHeader, message,
                                attachment);
        } finally {
            releaseBuffers();
        }
    }

    /**
     * The message falls back to the error type name; for example, fail(TIMEOUT, null) reports
     * "sending RPC failed: TIMEOUT". Exceptions from the callback are logged, not rethrown, and
     * the buffers are freed in every case.
     */
    public void fail(RPC.ErrorType type, String message) {
        try {
            String defaultMessage = "sending RPC failed: " +
                                    (message != null ? message : type.name());
            callback.onError(target.getAddress(), type, defaultMessage);
        } catch (Throwable e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Canceling a RPC " +
                                                         "due to a %s error " +
                                                         "failed: %s", type,
                               e);
        } finally {
            releaseBuffers();
        }
    }

    public boolean isInterimResponse() {
        return interimResponse;
    }

    boolean hasShardId() {
        return shardId != null;
    }

    public Long getShardId() {
        return shardId;
    }

    public int getPriority() {
        return priority;
    }

    boolean hasNoTimeout() {
        return timeout == ZERO_TIMEOUT;
    }

    /**
     * True for every value except NO_TIMEOUT, including ZERO_TIMEOUT.
     */
    boolean hasTimeout() {
        return timeout != NO_TIMEOUT;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Without this stamp, the queue and execution times computed in handleResponse are measured
     * from 0.
     */
    public void markSent() {
        this.sentNanos = System.nanoTime();
    }
}
