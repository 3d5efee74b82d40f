/*
 * Cache entry holding an RPC channel and an in-use mark that starts true.
 */
package com.peldavik.rpc;

final class CachedChannel {
  final RpcChannel channel;
  boolean inUse;

  CachedChannel(RpcChannel client) {
    channel = client;
    inUse = true;
  }
}
