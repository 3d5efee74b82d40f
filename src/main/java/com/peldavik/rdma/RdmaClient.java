/*
 * Routes RPC client requests to one of two places: a TCP delegate, or the native RDMA bridge for
 * targets whose transport is RDMA. It also turns native response messages back into completed
 * requests. The constructor decides once whether RDMA is usable. start() then starts the delegate,
 * creates the native client and launches one completion handler task per configured thread, each
 * built with a reference to this client. sendRequest records each RDMA call in pendingCalls by
 * call id before handing packed buffers to the bridge, and handleMessage finds it again by the
 * call id in the response header.
 */
package com.peldavik.rdma;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcClient;
import com.peldavik.foundation.pbrpc.client.RpcClientRequest;
import com.peldavik.foundation.pbrpc.client.RpcClientSpi;
import com.peldavik.metrics.Gauge3;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.TransportType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Strategy pattern. Uses RDMA for connections with a
 * matching transport type.
 */
public class RdmaClient implements RpcClientSpi {
    /**
     * Set to 1 when an RDMA-capable client is constructed; nothing here sets it back to 0.
     */
    private static Gauge3 rdmaEnabledMetric = new Gauge3(
            "/rpc_client/rdma_enabled",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Indicates presence of interfaces that support the Verbs API");

    /**
     * Number of completion handler threads, read in start(); default 4, and the same count is
     * passed to the native client and used for the handler pool.
     */
    private static final IntegerConstant completionThreads = new IntegerConstant("rdma.clientCompletionThreads", 4);
    private final boolean enabled;
    private RdmaBufferFactory bufferFactory;
    /**
     * In-flight RDMA calls keyed by call id; an entry lives from sendRequest until a non-interim
     * response for that id arrives.
     */
    private Map<Integer, RpcClientRequest> pendingCalls;
    private NamedThreadPool executorService;
    private ExecutorService completionExecutor;

    // To forward TCP-based calls to
    private RpcClientSpi delegate;
    /**
     * Set by shutdown() after the native client has been stopped; read through isShutdown().
     */
    private AtomicBoolean shutdownRequested;

    /**
     * Only its IP address list is used, in start(); when null the native client gets an empty
     * address array.
     */
    private SslOptions config;

    RdmaClient(RpcClientSpi delegate, SslOptions config) {
        // When native RDMA is not initialized the client stays disabled and only the TCP delegate
        // is kept; all other fields are left unset and RDMA targets must not be used then.
        this.delegate = delegate;
        if (RdmaSupport.getState() != RdmaState.INITIALIZED) {
            enabled = false;
            Logging.logMessage(Logging.LEVEL_INFO, this, "RDMA RPC backend disabled");
            return;
        }
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "RDMA RPC backend enabled");
        bufferFactory = RdmaBufferFactory.getInstance();
        assert bufferFactory != null;
        pendingCalls = new ConcurrentHashMap<>();
        executorService = NamedThreadPool.createDefault("rdma-client-exec");
        enabled = true;
        rdmaEnabledMetric.set(1L);
        this.delegate = delegate;
        this.config = config;
        shutdownRequested = new AtomicBoolean();
    }

    @Override
    public void start() {
        if (delegate != null) {
            delegate.start();
        }

        if (!enabled) {
            return;
        }

        // Stays empty unless config supplies addresses; the list is copied into an array for the
        // native call.
        String[] ipAddresses = {};
        if (config != null) {
            List<String> ips = config.getIpAddresses();
            ipAddresses = new String[ips.size()];
            ips.toArray(ipAddresses);
        }

        int numCompletionHandlers = completionThreads.get();

        // The native client is created and started before any completion handler task is
        // submitted.
        RdmaBridge.createAndStartClient(ipAddresses, numCompletionHandlers);
        completionExecutor = Executors.newFixedThreadPool(
                numCompletionHandlers, new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .build());
        // Each task gets its own index, so with the default of 4 the pool runs handlers 0, 1, 2
        // and 3; an uncaught exception in any of them goes to the fatal error handler.
        for (int i = 0; i < numCompletionHandlers; ++i) {
            completionExecutor.execute(new RdmaCompletionHandler(this, i));
        }
    }

    @Override
    public void shutdown() {
        if (!enabled) {
            if (delegate != null) {
                delegate.shutdown();
            }
            return;
        }

        // Order matters here: the native client is stopped before the flag is set and the pools
        // are shut down, and deleteClient runs only after the completion pool has terminated, the
        // 30 second wait has passed, or the pool was forced down on interrupt.
        RdmaBridge.stopClient();
        shutdownRequested.set(true);

        if (delegate != null) {
            delegate.shutdown();
        }
        executorService.shutdown();
        completionExecutor.shutdown();
        Logging.logMessage(
                Logging.LEVEL_DEBUG, this,
                "Triggering Java RPC client completion handler thread shutdown");

        try {
            completionExecutor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            completionExecutor.shutdownNow();
        }
        RdmaBridge.deleteClient();
    }

    public boolean isShutdown() {
        return shutdownRequested.get();
    }

    @Override
    public void sendRequest(RpcClientRequest request) {
        // Anything not targeted at RDMA goes to the TCP delegate unchanged, whether or not RDMA is
        // enabled.
        if (request.getRpcTarget().getTransport() != TransportType.RDMA) {
            delegate.sendRequest(request);
            return;
        }

        try {
            // Serializes the request into buffers from the RDMA buffer factory; on failure the
            // buffers are released and the request fails with IO_ERROR before it is registered as
            // pending.
            request.setBuffers(bufferFactory);
        } catch (IOException e) {
            request.releaseBuffers();
            request.fail(RPC.ErrorType.IO_ERROR, e.getMessage());
            return;
        }

        ReusableBuffer[] serializedBuffers = request.getBuffers();
        ByteBuffer[] buffers = new ByteBuffer[serializedBuffers.length];
        int[] offsets = new int[serializedBuffers.length];
        int[] capacities = new int[serializedBuffers.length];
        // Fills three parallel arrays, one slot per serialized buffer, with the byte buffer,
        // offset and capacity that the native send takes.
        ReusableBuffer.packBuffersForRdma(serializedBuffers, buffers, offsets, capacities);
        // All packed buffers are expected to be direct buffers.
        for (int i = 0; i < buffers.length; ++i) {
            assert buffers[i].isDirect();
        }

        int callId = request.getRequestHeader().getCallId();
        // Registered before the native send so that a response arriving on a completion thread can
        // already find the request.
        pendingCalls.put(callId, request);

        Long shardId = request.getShardId();
        // An absent shard id is sent as false plus 0; shard 7 is sent as true plus 7.
        RdmaBridge.sendRequest(
                request.getRpcTarget().getAddress().getAddress().getHostAddress().toString(),
                request.getRpcTarget().getAddress().getPort(),
                request.getRpcTarget().getConnectionOptions().getIbTrafficClass(),
                request.getRpcTarget().getConnectionOptions().getIbServiceLevel(),
                request.getRpcTarget().getConnectionOptions().getRoceDscp(),
                request.getRpcTarget().getRpcTarget(),
                callId,
                request.getPriority(),
                shardId != null, (shardId == null) ? 0L : shardId,
                buffers, offsets, capacities);
    }

    void handleMessage(RdmaBridge.Message message) {
        assert message.headerBuffer != null;
        assert message.headerBufferLimit != 0;
        ReusableBuffer headerBuffer = bufferFactory.wrap(
                message.headerBuffer, message.headerBufferPosition, message.headerBufferLimit);
        RPC.RPCHeader response;
        try {
            response = RPC.RPCHeader.parseFrom(headerBuffer.getBuffer());
        } catch (InvalidProtocolBufferException e) {
            Logging.logMessage(
                    Logging.LEVEL_ERROR, this, "Could not parse RPC header of RPC response");
            return;
        }

        RpcClientRequest request;
        // Interim responses leave the call pending for later responses; any other response removes
        // it, so a second final response for the same id is logged as unknown and ignored.
        if (response.getInterimResponse()) {
            request = pendingCalls.get(response.getCallId());
        } else {
            request = pendingCalls.remove(response.getCallId());
        }
        if (request == null) {
            Logging.logMessage(
                    Logging.LEVEL_ERROR, this, "Unknown callid=%d (unexpected), ignoring response %s",
                    response.getCallId(), response);
            return;
        }
        // A failed send carries its error in the header, so the request fails with that error type
        // and message instead of receiving buffers.
        if (message.sendFailed) {
            // parse error from header and complete with it
            assert response.getMessageType() == RPC.MessageType.RPC_RESPONSE_ERROR;
            assert response.hasErrorResponse();
            request.fail(response.getErrorResponse().getErrorType(),
                                 response.getErrorResponse().getErrorMessage());
        } else {
            // Message and data buffers are wrapped only when the native message has them;
            // otherwise null is passed.
            request.handleResponse(
                    response,
                    (message.messageBuffer == null) ? null : bufferFactory.
                            wrap(message.messageBuffer, message.messageBufferPosition, message.messageBufferLimit),
                    (message.dataBuffer == null) ? null : bufferFactory.
                            wrap(message.dataBuffer, message.dataBufferPosition, message.dataBufferLimit));
        }
        // Only the header buffer is freed here; the wrapped message and data buffers were handed
        // to the request.
        BufferPool.free(headerBuffer);
    }

    @Override
    public NamedThreadPool getLogger() {
        // Returns the pool created in the constructor, which is null when RDMA is disabled.
        return executorService;
    }

    @Override
    public RpcClient[] getClients() {
        // The client list comes only from the TCP delegate.
        return delegate.getClients();
    }
}
