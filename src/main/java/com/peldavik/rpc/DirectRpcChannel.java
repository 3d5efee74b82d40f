/*
 * Sends each request straight to one fixed socket address through the given client, with no
 * resolution, queuing or retry. The endpoint is built once in the constructor and named "direct:"
 * followed by the address.
 */
package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.pbrpc.client.RpcClientRequest;
import com.peldavik.foundation.pbrpc.client.RpcClientSpi;
import com.peldavik.foundation.pbrpc.client.RpcControl;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * An RpcChannel that is directly attached to an RpcClient and is intended
 * for use in tests.
 */
public class DirectRpcChannel implements RpcChannel {

    private final RpcClientSpi rpcClient;
    private final Endpoint target;

    public DirectRpcChannel(RpcClientSpi rpcClient, InetSocketAddress inetAddr) {
        this.rpcClient = rpcClient;
        this.target = new Endpoint("direct:" + inetAddr.toString(), inetAddr, false, TransportType.TCP);
    }

    @Override
    public void send(int serviceId, int procId, Message pb, List additionalData,
            RpcControl control, Long timeout, int priority) {
        // The ticket mixes the clock with the request id, as PendingRequest does. The RpcControl
        // is passed as the response listener, so replies go straight to the caller; where a FIFO
        // channel passes its channel id, this passes 0.
        int requestId = RequestIdGenerator.nextId();
        long ticket = System.nanoTime() ^ requestId;
        rpcClient.sendRequest(new RpcClientRequest(control.getDelegationCredentials(), requestId,
                serviceId, procId, target, pb,
                additionalData, control, ticket, ExecutionContext.currentPriority(),
                ExecutionContext.isTracing(), timeout, 0, priority, -1L));
    }

    @Override
    public String toString() {
        return target + "(DirectChannelForTests)";
    }
}
