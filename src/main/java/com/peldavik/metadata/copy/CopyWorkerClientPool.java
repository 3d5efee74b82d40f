package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKERServiceClient;
import com.peldavik.rpc.ChannelFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The copy worker clients by service uuid, each made once (by {@link CopyworkerClientFactory})
 * and kept for later requests to the same copy worker.
 */
public class CopyWorkerClientPool {

  final ChannelFactory rpcClient;
  private final ConcurrentMap<String, COPYWORKERServiceClient> clients = new ConcurrentHashMap<>();
  private final CopyworkerClientFactory factory = new CopyworkerClientFactory(this);

  public CopyWorkerClientPool(ChannelFactory rpcClient) {
    this.rpcClient = rpcClient;
  }

  COPYWORKERServiceClient getClient(String serviceUuid) {
    // ConcurrentHashMap.computeIfAbsent runs the factory once per uuid atomically; later calls
    // return the same client.
    return clients.computeIfAbsent(serviceUuid, factory);
  }
}
