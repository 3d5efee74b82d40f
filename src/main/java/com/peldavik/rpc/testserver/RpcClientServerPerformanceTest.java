/*
 * Closed-loop throughput test: main starts a PingTestServer in-process, then four RPC clients, and
 * sendRequest keeps up to 800 pings in flight, spread round-robin over those clients. Each
 * response, through PingResponseHandler, lowers inFlightRequests, raises completedRequests and
 * calls sendRequest again. The load therefore refills itself from response callbacks, and the two
 * counters are the state these classes share.
 */
package com.peldavik.rpc.testserver;

import com.google.common.collect.Lists;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.ThreadHook;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.pbrpc.client.RpcClient;
import com.peldavik.foundation.pbrpc.client.RpcClientRequest;
import com.peldavik.proto.Ping.PingRequest;
import com.peldavik.rpc.Endpoint;
import com.peldavik.rpc.RpcChannel;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RpcClientServerPerformanceTest {
    private static boolean loadDisabled                = false;
    /**
     * Read by PingTestServer.shouldDropConnection; when true, the server randomly closes client
     * connections.
     */
    static boolean                          randomCloseEnabled = false;
    private final static int CLIENT_COUNT                      = 4;
    private final static int REQUEST_LIMIT                     = 800;
    private static List clients                         = Lists.newArrayList();
    private static int clientIndex                             = 0;
    static AtomicInteger           inFlightRequests   = new AtomicInteger();
    static AtomicLong              completedRequests = new AtomicLong(0);
    private static AtomicInteger   callIds = new AtomicInteger();
    private static long startTimeMillis;

    public static void main(String[] args) {
        try {
            new PingTestServer();
            for (int i = 0; i < CLIENT_COUNT; i++) {
                // Each client is started and waited on before it joins the list that sendRequest
                // picks from.
                RpcClient client= new RpcClient(null, 100000, 10000, 10000, REQUEST_LIMIT, "testClient", ThreadHook.DEFAULT,
                        new ClientConnectionListener());
                client.start();
                client.waitForStartup();
                clients.add(client);
            }
            // Timing starts only after all clients are up, so startup is left out of the QPS
            // figure.
            startTimeMillis = System.currentTimeMillis();
            if (!loadDisabled) {
                sendRequest();
            }
        } catch (Throwable ex) {
            FatalErrorHandler.handle(ex);
        }


    }

    protected static void sendRequest() {
        InetSocketAddress serverAddress = new InetSocketAddress("localhost", 12345);
        while (inFlightRequests.get() < REQUEST_LIMIT) {
            // The index advances before sending, so with four clients the first request goes to
            // index 1, then 2, 3 and 0.
            clientIndex = (clientIndex +1 ) % clients.size();
            ((RpcClient)clients.get(clientIndex)).sendRequest(new RpcClientRequest(null, callIds.incrementAndGet(), 1, 3, new Endpoint("",serverAddress), PingRequest.newBuilder().setText("XYZ").build(),
                    Lists.newArrayList(BufferPool.allocate(10)), new PingResponseHandler(), 0, 0, false, null, 0, 0, -1));
            inFlightRequests.incrementAndGet();
        }

        // Prints whenever the completed count is a multiple of 10000, including the first call
        // from main with 0 completed, which prints QPS 0.
        if (completedRequests.get() % 10000 == 0) {
            double elapsedMillis = System.currentTimeMillis() - startTimeMillis;
            double elapsedSeconds = elapsedMillis / 1000.0;
            double qps = completedRequests.get() / elapsedSeconds;
            System.out.println("QPS: " + (int) qps);
        }
    }

}
