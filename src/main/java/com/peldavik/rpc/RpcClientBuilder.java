package com.peldavik.rpc;

import com.google.common.base.Preconditions;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;
import com.peldavik.rpc.resolver.ResolverTargets;

import java.util.concurrent.TimeUnit;

/** Convenience class for setting client properties and creating a {@link ChannelFactoryManager}. */
public class RpcClientBuilder {
  /**
   * Ten minutes, stored in an int of milliseconds.
   */
  public static final TimeConstant DEFAULT_RPC_TIMEOUT =
      new TimeConstant("rpcClient.defaultRpcTimeout", 10, TimeUnit.MINUTES);

  private static final TimeConstant DEFAULT_IDLE_TIMEOUT =
      new TimeConstant("rpcClient.defaultIdleConnectionTimeout", 5, TimeUnit.MINUTES);

  private static final TimeConstant DEFAULT_CONNECT_TIMEOUT =
      new TimeConstant("rpcClient.defaultConnectAttemptTimeout", 10, TimeUnit.SECONDS);

  private static final IntegerConstant DEFAULT_QUEUE_LIMIT =
      new IntegerConstant("rpcClient.defaultQueueLimitPerConnection", 64);

  private static final IntegerConstant DEFAULT_THREAD_COUNT =
      new IntegerConstant("rpcClient.defaultClientThreadCount", 1);

  /** Timeout for incoming responses. */
  int rpcTimeoutMs = (int) DEFAULT_RPC_TIMEOUT.getInMs();

  /** Timeout for idle connections. */
  int idleConnectionTimeoutMs = (int) DEFAULT_IDLE_TIMEOUT.getInMs();

  /** Timeout for an attempt to connect to an endpoint. */
  int connectAttemptTimeoutMs = (int) DEFAULT_CONNECT_TIMEOUT.getInMs();

  /** Limit of queued requests per connection. */
  int queueLimitPerConnection = DEFAULT_QUEUE_LIMIT.get();

  AvailabilityMonitor clientFactory;

  TargetResolver targetResolver;

  /** Registry addresses, used if no target resolver is set. */
  String[] registryAddresses;

  String registryPath;

  /** For client RPC statistics. */
  SslOptions statsRegistry;

  /** Name of the client. */
  String clientName;

  ResolverTargets connectionOptions;

  /**
   * Used to monitor responses.
   */
  RetryTracker rpcMonitor;
  
  /** Number of threads to build client with */
  int threadCount = DEFAULT_THREAD_COUNT.get();

  /** Uses the default client name "RpcClient". 
   * @see #setClientName(String)
   * */
  public RpcClientBuilder() {
    // Default name, replaced by setClientName.
    clientName = "RpcClient";
  }

  /** Sets the number of client threads. */
  public RpcClientBuilder setThreadCount(int threadCount) {
    // Not checked here or in validate.
    this.threadCount = threadCount;
    return this;
  }

  /** Sets the timeout value for incoming responses after sending a request. */
  public RpcClientBuilder setRpcTimeoutMs(int ms) {
    // Only checked with assertions on; validate checks it again when building.
    assert ms > 0;
    this.rpcTimeoutMs = ms;
    return this;
  }

  /** Sets the timeout value for inactive connections. */
  public RpcClientBuilder setIdleConnectionTimeoutMs(int ms) {
    assert ms > 0;
    this.idleConnectionTimeoutMs = ms;
    return this;
  }

  /**
   * Not checked here or in validate.
   */
  public RpcClientBuilder setQueueLimitPerConnection(int queueLimitPerConnection) {
    this.queueLimitPerConnection = queueLimitPerConnection;
    return this;
  }

  public RpcClientBuilder setClientFactory(AvailabilityMonitor clientFactory) {
    assert (clientFactory != null);
    this.clientFactory = clientFactory;
    return this;
  }

  public RpcClientBuilder setRpcMonitor(RetryTracker rpcMonitor) {
    assert (rpcMonitor != null);
    this.rpcMonitor = rpcMonitor;
    return this;
  }

  public RpcClientBuilder setTargetResolver(TargetResolver targetResolver) {
    assert (targetResolver != null);
    this.targetResolver = targetResolver;
    return this;
  }

  /** Sets the registry addresses and the registry path. */
  public RpcClientBuilder setRegistryAddresses(String[] registryAddresses, String registryPath) {
    assert (registryAddresses != null);
    // The array is stored without copying, so later changes by the caller are seen.
    this.registryAddresses = registryAddresses;
    this.registryPath = registryPath;
    return this;
  }

  /** Sets the registry addresses. */
  public RpcClientBuilder setRegistryAddresses(String[] registryAddresses) {
    // Leaves any previously set registry path in place.
    assert (registryAddresses != null);
    this.registryAddresses = registryAddresses;
    return this;
  }

  public SslOptions getStatsRegistry() {
    return statsRegistry;
  }

  public RpcClientBuilder setStatsRegistry(SslOptions statsRegistry) {
    this.statsRegistry = statsRegistry;
    return this;
  }

  public RpcClientBuilder setClientName(String clientName) {
    this.clientName = clientName;
    return this;
  }

  public RpcClientBuilder setConnectionOptions(ResolverTargets connectionOptions) {
    this.connectionOptions = connectionOptions;
    return this;
  }

  /** The TLS options of the client's connections (kept as {@link #statsRegistry}). */
  public RpcClientBuilder setConnectionOptions(SslOptions sslOptions) {
    this.statsRegistry = sslOptions;
    return this;
  }

  /**
   * A resolver or registry addresses must be set, timeouts must be positive and a client factory
   * is required. The connect timeout, queue limit and thread count are not checked.
   */
  public void validate() {
    Preconditions.checkState(
        targetResolver != null || registryAddresses != null,
        "targetResolver or dirTargets must be set");
    Preconditions.checkState(idleConnectionTimeoutMs > 0);
    Preconditions.checkState(rpcTimeoutMs > 0);
    Preconditions.checkState(clientFactory != null);
  }

  /**
   * Fails with IllegalStateException if validation fails.
   */
  public ChannelFactoryManager build() {
    validate();
    return new ChannelFactoryManager(this);
  }
}
