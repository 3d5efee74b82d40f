/*
 * Builds the RPC client as an RpcWorkerPool from an RpcClientBuilder's fields. It creates an
 * SslContext from the builder's statsRegistry options, or passes null when none are set, followed
 * by the timeouts, queue limit, client name, availability monitor and thread count.
 */
package com.peldavik.rpc;

import com.peldavik.foundation.SslContext;
import com.peldavik.foundation.pbrpc.client.RpcClientSpi;
import com.peldavik.foundation.pbrpc.client.RpcWorkerPool;

import java.io.IOException;

public class PbrpcClientFactory implements ClientProvider {
  @Override
  public RpcClientSpi connect(RpcClientBuilder builder) throws IOException {
    return new RpcWorkerPool(
            builder.statsRegistry == null ? null : new SslContext(builder.statsRegistry.createSslContext()),
            builder.rpcTimeoutMs,
            builder.idleConnectionTimeoutMs,
            builder.connectAttemptTimeoutMs,
            builder.queueLimitPerConnection,
            builder.clientName,
            builder.clientFactory,
            builder.threadCount);
  }
}
