package com.peldavik.rpc;

import com.peldavik.foundation.pbrpc.client.RpcClientSpi;

import java.io.IOException;

/**
 * Opens a client connection and reports connection events to the listener.
 */
public interface ClientProvider {
  RpcClientSpi connect(ConnectListener connectListener) throws IOException;
}
