/*
 * Runs a manual RDMA round-trip test: with no arguments it acts as a server on port 9595, and with
 * an argument it acts as a client to that host. The server registers a test service with an RPC
 * registry and serves it through both a socket RPC server and an RDMA server whose worker runs on
 * the calling thread. The client sends 1000 ping requests, each carrying a 4 MiB data buffer, and
 * frees the buffer returned with each response. Setup goes logging and clock, buffer-pool bridge,
 * RDMA support, then the RDMA-backed buffer pool; teardown unconfigures the pool, shuts down the
 * bridge, then the clock.
 */
package com.peldavik.rdma;

import com.peldavik.proto.Ping;
import com.peldavik.bridge.BridgeConfig;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.BucketedBufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.proto.Ping.PingRequest;
import com.peldavik.proto.Ping.PingResponse;
import com.peldavik.proto.PingServiceClient;
import com.peldavik.rpc.DirectRpcChannel;
import com.peldavik.rpc.admission.AdmissionControl;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RdmaTester {

    private static final int PING_PORT = 9595;

    public static void main(String[] args) throws Exception {
        Logging.startLoggingForTests(Logging.LEVEL_DEBUG);
        Clock.initialize();


        // A surplus argument is only logged; execution continues and args[0] is used as the host.
        if (args.length > 1) {
            Logging.logMessage(Logging.LEVEL_ERROR, RdmaTester.class, "Too many arguments");
        }

        final boolean isServer = args.length == 0;

        // The bridge must be up before RdmaSupport, and is shut down on every exit path, including
        // the early one.
        BufferPool.initializeBridge(new BridgeConfig(true, "", -1, -1, "disabled", false));

        if (!RdmaSupport.initialize()) {
            Logging.logMessage(Logging.LEVEL_ERROR, RdmaTester.class, "RDMA was not initialized");
            BufferPool.shutdownBridge();
            return;
        }

        // Configured only after RdmaSupport has initialized, since buffers now come from
        // RdmaBufferAllocator.
        BufferPool.configure(BucketedBufferPool.defaultBucketSizes, BucketedBufferPool.defaultBucketCounts, new RdmaBufferAllocator());

        if (isServer) {
            Logging.logMessage(Logging.LEVEL_INFO, RdmaTester.class, "Running as server");

            com.peldavik.rpc.server.RpcServer registryHelper = new com.peldavik.rpc.server.RpcServer("me", null, 5);

            AdmissionControl admissionControl = new AdmissionControl(
                null
            );
            RequestHistory requestHistory = new RequestHistory();
            RpcServer rpcServer = new RpcServer(
                PING_PORT,
                null,
                registryHelper,
                null,
                admissionControl,
                requestHistory,
                "dummy"
            );

            RdmaServer rdmaServer = new RdmaServer(
                registryHelper,
                admissionControl,
                requestHistory,
                true
            );

            registryHelper.registerInterface(new com.peldavik.rpc.testserver.TestServer());
            registryHelper.start();

            rpcServer.start();
            // Runs context index 0's worker on this thread, so the teardown after this branch is
            // reached only once it returns.
            rdmaServer.runWorkerInline(0);
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, RdmaTester.class, "Running as client to %s:%d", args[0], PING_PORT);
            InetSocketAddress server = new InetSocketAddress(args[0], PING_PORT);
            final RdmaClient rdmaClient = new RdmaClient(null, null);
            rdmaClient.start();
            final DirectRpcChannel channel = new DirectRpcChannel(rdmaClient, server);
            PingServiceClient pingServiceClient = new PingServiceClient(channel);


            final int count = 1000;
            for (int i = 0; i < count; i++) {
                final Ping.PingRequest request = Ping.PingRequest.newBuilder()
                    .setText("Hello")
                    .setSendError(false)
                    .build();
                // 4 * 1024 * 1024 = 4194304 bytes sent with each request.
                final int bufferSize = 4 * 1024 * 1024;
                final RpcControl control = new RpcControl(Ping.PingResponse.getDefaultInstance());
                ReusableBuffer writeBuffer = BufferPool.allocate(bufferSize);
                for (int j = 0; j < bufferSize; j++) {
                    // The cast keeps the low 8 bits of j, so the byte pattern 0x00 to 0xFF repeats
                    // every 256 bytes.
                    writeBuffer.put((byte) j);
                }
                // Sets the limit to the 4194304 bytes written and the position back to 0, so the
                // send reads the whole buffer from the start.
                writeBuffer.flip();
                List<ReusableBuffer> buffers = new ArrayList<>(1);
                buffers.add(writeBuffer);
                // bufferSize is passed as the total length of the attached data buffers.
                pingServiceClient.doPingWithData(request, control, buffers, bufferSize);

                // data buffer that came back with the response
                ReusableBuffer readBuffer = control.getResponseObject().getResponseBuffer();

                // Returns the response's data buffer to the pool each round.
                BufferPool.free(readBuffer);

                Logging.logMessage(Logging.LEVEL_INFO, RdmaTester.class, "Received response %d", i);
            }
            Logging.logMessage(Logging.LEVEL_INFO, RdmaTester.class, "Done");
            // Stops the client before the buffer pool and bridge are torn down below.
            rdmaClient.shutdown();

        }


        BufferPool.unconfigure();
        BufferPool.shutdownBridge();
        Clock.shutdown();
    }
}
