/*
 * Standalone ping server on port 9999: main registers a TestServer on an RPC server, starts a
 * transport for it and then holds the main thread for an hour. Only doPingWithData replies, after
 * an optional pause of pingDelayMicros. doPing and emptyPing throw, and doPingWithShard sends
 * nothing.
 */
package com.peldavik.rpc.testserver;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.proto.Ping.PingRequest;
import com.peldavik.proto.Ping.PingResponse;
import com.peldavik.proto.Ping.Ping_emptyRequest;
import com.peldavik.proto.PingServiceSkeleton;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.server.RpcServer;

public class TestServer extends PingServiceSkeleton {
    /**
     * Must stay between 0 and 999, because it becomes Thread.sleep's nanosecond argument, which
     * throws IllegalArgumentException above 999999.
     */
    private static int pingDelayMicros = 0;

    public static void main(String[] args) throws InterruptedException {
        Logging.startLoggingForTests(Logging.LEVEL_INFO);

        RpcServer server = new RpcServer("TestSrv", null, 64);
        server.start();
        server.registerInterface(new TestServer());

        com.peldavik.foundation.pbrpc.server.RpcServer transport = new com.peldavik.foundation.pbrpc.server.RpcServer(9999,
                null, server, null, new AdmissionControl(null), new RequestHistory(), "dummy");
        transport.start();
        transport.pause();
        // 1000*60*60 ms is 3,600,000 ms, one hour.
        Thread.sleep(1000*60*60);
    }

    @Override
    public void doPingWithShard(PingRequest request, RpcContext response) {
    }

    @Override
    public void doPing(PingRequest request, ReusableBuffer data,
                       RpcContext context) {
        throw new IllegalAccessError("Not implemented");
    }

    @Override
    public void doPingWithData(PingRequest request, ReusableBuffer data,
                               RpcContext response) throws InterruptedException {
        // With the default 0 this is sleep(0, 0); a value of 250 would pause for about 250,000 ns.
        Thread.sleep(0, pingDelayMicros * 1000);
        response.sendResponse(PingResponse.newBuilder().build(), null);
    }

    @Override
    public void emptyPing(Ping_emptyRequest request, RpcContext response) {
        throw new IllegalAccessError("Not implemented");
    }

}
