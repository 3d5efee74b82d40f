/*
 * Checks that TestServer answers a doPingWithData call over loopback. TestServer is registered on
 * a dispatcher RpcServer, which a transport on a free port feeds, and an RpcClient sends one
 * request with a 10-byte data buffer through a DirectRpcChannel. The test passes when any response
 * arrives within the timeout. CPU pinning is switched off for the run and the overrides are
 * cleared in the finally block, which stops the client, transport and dispatcher in that order.
 */
package com.peldavik.rpc.testserver;

import com.peldavik.metadata.TestMetadataCluster;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.common.collect.Lists;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.ThreadHook;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.pbrpc.client.RpcClient;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.proto.Ping;
import com.peldavik.proto.PingServiceClient;
import com.peldavik.rpc.DirectRpcChannel;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.server.RpcServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** TestServer joined as its main joins it, on a free loopback port, pinged with data. */
class TestServerTest {

    @Test
    void answersPingWithData() throws Exception {
        // Set before any server or client starts, so every socket worker is created with pinning
        // off.
        GlobalConstants.getInstance().setOverrideValues(Collections.singletonMap("cpuPinning.enable", "false"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port = TestMetadataCluster.freePort();
        RpcServer dispatcher = new RpcServer("TestSrv", null, 2);
        // main registers after start(); with assertions on (as here) registerInterface refuses that order
        dispatcher.registerInterface(new TestServer());
        // The dispatcher starts only after its interface is registered.
        dispatcher.start();
        // The transport is a separate class of the same simple name, bound to the loopback address
        // alone and handing each request to dispatcher.
        com.peldavik.foundation.pbrpc.server.RpcServer transport = new com.peldavik.foundation.pbrpc.server.RpcServer(
                port, new InetAddress[] {loopback}, dispatcher, null, new AdmissionControl(null),
                new RequestHistory(), "dummy");
        transport.start();
        transport.pause();
        RpcClient client = new RpcClient(null, 10_000, 10_000, 10_000, 64, "testClient", ThreadHook.DEFAULT,
                new ClientConnectionListener());
        client.start();
        // Calls are made only after the client reports that it has started.
        client.waitForStartup();
        try {
            PingServiceClient ping = new PingServiceClient(
                    new DirectRpcChannel(client, new InetSocketAddress(loopback, port)));
            RpcControl answer = RpcControl.create(Ping.PingResponse.getDefaultInstance());
            // The data list holds one 10-byte buffer from the pool; its content is never set,
            // because only the reply matters.
            ping.doPingWithData(Ping.PingRequest.newBuilder().setText("XYZ").build(), answer,
                    Lists.newArrayList(BufferPool.allocate(10)));
            // Only a non-null response within the timeout is checked, not its fields.
            assertNotNull(answer.getResponse(10_000));
        } finally {
            client.shutdown();
            transport.shutdown();
            dispatcher.shutdown();
            GlobalConstants.getInstance().setOverrideValues(Collections.emptyMap());
        }
    }
}
