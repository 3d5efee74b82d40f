package com.peldavik.rpc;

import com.peldavik.foundation.pbrpc.client.RpcClientSpi;

import java.io.IOException;

/**
 * Creates the RPC client a {@link ChannelFactoryManager} sends through, from the builder's settings.
 */
public interface ClientProvider {
  RpcClientSpi connect(RpcClientBuilder builder) throws IOException;
}
