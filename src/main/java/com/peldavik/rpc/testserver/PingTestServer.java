/*
 * Ping service that acts as the load test's server. Constructing it starts an RPC server with this
 * object registered, plus a transport on port 12345, the address the test's clients target.
 * doPingWithData and emptyPing answer with empty responses, unless shouldDropConnection closes the
 * client's connection first, in which case no reply is sent. doPing throws, and doPingWithShard
 * sends nothing.
 */
package com.peldavik.rpc.testserver;

import com.peldavik.foundation.Clock;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.proto.Ping.PingRequest;
import com.peldavik.proto.Ping.PingResponse;
import com.peldavik.proto.Ping.Ping_emptyRequest;
import com.peldavik.proto.Ping.Ping_emptyResponse;
import com.peldavik.proto.PingServiceSkeleton;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.admission.ServerConnection;
import com.peldavik.rpc.server.RpcServer;

public class PingTestServer extends PingServiceSkeleton {
    public PingTestServer() {
        Clock.initialize();
        Logging.startLoggingForTests(Logging.LEVEL_INFO);

        RpcServer server = new RpcServer("TestSrv", null, 64);
        server.registerInterface(this);
        server.start();

        com.peldavik.foundation.pbrpc.server.RpcServer transport = new com.peldavik.foundation.pbrpc.server.RpcServer(12345,
                null, server, null, new AdmissionControl(null), new RequestHistory(), "dummy");
        transport.start();
        transport.pause();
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
                               RpcContext response) {
        if (shouldDropConnection(response)) return;
        response.sendResponse(PingResponse.newBuilder().build(), null);
    }

    // When enabled, closes the client's connection on roughly one in fifty calls.
    protected boolean shouldDropConnection(RpcContext response) {
        if (!RpcClientServerPerformanceTest.randomCloseEnabled)
            return false;

        // Math.random() * 50 truncates to an integer from 0 to 49, each about equally likely, so
        // matching 5 fires with probability 1/50.
        if ((int) (Math.random() * 50) == 5) {
            try {
                System.out.println("Closing connection to " + response.getClientIdentity().getClientAddress());
                ((ServerConnection)(((RpcServerRequest) response).getConnection())).getTransport().close();
                return true;
            } catch (Throwable ex) {
                // A failure while closing is only printed, and the method falls through to false,
                // so the caller still replies.
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void emptyPing(Ping_emptyRequest request, RpcContext response) {
        if (shouldDropConnection(response)) return;
        response.sendResponse(Ping_emptyResponse.newBuilder().build(), null);
    }

}
