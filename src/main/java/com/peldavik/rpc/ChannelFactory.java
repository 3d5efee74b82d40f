/*
 * Builds the RPC channel variants from one shared RPC client and target resolver: retrying
 * channels over a list of named targets, broadcast channels to several targets with an optional
 * error handler, FIFO channels to one target, and direct socket channels. Only the retrying
 * channel receives the retry tracker. The registry addresses and SSL options are just stored and
 * handed back by getters.
 */
package com.peldavik.rpc;

import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.pbrpc.client.RpcClientSpi;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChannelFactory {
  /**
   * One-element target list holding the bare registry prefix, which RpcTargets.isValidTarget
   * accepts through its exact match.
   */
  public static final List REGISTRY_RPC_TARGET =
      Collections.unmodifiableList(Arrays.asList("registry:"));

  private final TargetResolver targetResolver;
  private final SslOptions sslOptions;
  private final RetryTracker rpcMonitor;
  private final RpcClientSpi rpcClient;
  private final String[] registryAddresses;

  /**
   * Each call makes a new RetryingChannel, which rejects invalid or empty target lists in its
   * constructor.
   */
  public RpcChannel createChannel(List targetNames, RetryOptions.RetryBehavior retryBehavior) {
    return new RetryingChannel(
        targetNames, this.rpcClient, this.targetResolver, retryBehavior, this.rpcMonitor);
  }

  public RpcChannel createBroadcastChannel(List targets) {
    return MultiTargetSender.create(targets, this.rpcClient, this.targetResolver);
  }

  public RpcChannel createBroadcastChannelWithCustomErrorHandler(
      List targets, RpcErrorHandler errorHandler) {
    return MultiTargetSender.create(targets, this.rpcClient, this.targetResolver, errorHandler);
  }

  public RpcChannel createDirectChannelForTest(InetSocketAddress socketAddress) {
    return new DirectRpcChannel(this.rpcClient, socketAddress);
  }

  public RpcChannel createFifoChannel(String target) {
    return new FifoRpcChannel(target, this.rpcClient, this.targetResolver);
  }

  public String[] getRegistryAddresses() {
    return registryAddresses;
  }

  public SslOptions getSSLOptions() {
    return sslOptions;
  }

  public TargetResolver getRpcTargetResolver() {
    return targetResolver;
  }

  public RpcClientSpi getClient() {
    return rpcClient;
  }

  protected ChannelFactory(
      RpcClientSpi rpcClient,
      TargetResolver targetResolver,
      String[] registryAddresses,
      SslOptions sslOptions,
      RetryTracker rpcMonitor) {
    this.rpcClient = rpcClient;
    this.targetResolver = targetResolver;
    this.registryAddresses = registryAddresses;
    this.sslOptions = sslOptions;
    this.rpcMonitor = rpcMonitor;
  }
}
