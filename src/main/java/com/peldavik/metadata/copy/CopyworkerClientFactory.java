/*
 * Builds a copyworker RPC client for a service uuid and serves as a Function from uuid to client;
 * each call builds a new client on a new channel from the pool's RPC client.
 */
package com.peldavik.metadata.copy;

import com.peldavik.rpc.RetryOptions;
import com.google.common.collect.Lists;
import com.peldavik.proto.COPYWORKERServiceClient;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

import java.util.function.Function;

/**
 * Creates a copyworker client for a service uuid, with its RPC channel set not to retry.
 */
class CopyworkerClientFactory implements Function<String, COPYWORKERServiceClient> {

  final CopyWorkerClientPool clients;

  CopyworkerClientFactory(CopyWorkerClientPool clients) {
    this.clients = clients;
  }

  public COPYWORKERServiceClient createClient(String key) {
    // The single target is the service-type prefix plus the uuid, and NEVER makes a failed call on
    // this channel go without retry.
    return new COPYWORKERServiceClient(clients.rpcClient.createChannel(
        Lists.newArrayList(RpcTargets.getTargetPrefix(TargetType.SERVICE) + key), RetryOptions.RetryBehavior.NEVER));
  }

  @Override
  public COPYWORKERServiceClient apply(String key) {
    return createClient(key);
  }
}
