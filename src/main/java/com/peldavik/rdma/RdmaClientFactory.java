/*
 * Builds an RDMA-capable client by first connecting a TCP protocol-buffer RPC client from the same
 * builder and wrapping it as the delegate, with the builder's stats registry as the second
 * argument.
 */
package com.peldavik.rdma;

import com.peldavik.foundation.pbrpc.client.RpcClientSpi;
import com.peldavik.rpc.ClientProvider;
import com.peldavik.rpc.PbrpcClientFactory;
import com.peldavik.rpc.RpcClientBuilder;

import java.io.IOException;

public class RdmaClientFactory implements ClientProvider {
    @Override
    public RpcClientSpi connect(RpcClientBuilder builder) throws IOException {
        PbrpcClientFactory tcpClientFactory = new PbrpcClientFactory();
        return new RdmaClient(
                tcpClientFactory.connect(builder),
                builder.getStatsRegistry());
    }
}
