package com.peldavik.client;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.REMOTECONFIGURATION.RemoteClientConfiguration;
import com.peldavik.rpc.RetryOptions.RetryBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file system client a service embeds: the settings its native adapters are created with
 * (the service's identity, its registries and TLS options, the memory the embedded client may
 * use, the client configuration the registry sent) and the adapters made with them, which
 * shutdown releases.
 */
public class ClientConnection {

  private final String uuid;
  private final ServiceOrDeviceType serviceType;
  private final String[] registryAddresses;
  private final SslOptions sslOptions;
  private final long cacheSize;
  private final RemoteClientConfiguration clientConfig;
  private final List<JniClientAdapter> adapters = new ArrayList<>();
  /**
   * Stays -1 until initialize runs; getMemoryBudget rejects anything not above 0, so no adapter
   * can be created before initialize.
   */
  private long memoryBudget = -1;

  public ClientConnection(String uuid, ServiceOrDeviceType serviceType, String[] registryAddresses,
      SslOptions sslOptions, long cacheSize, RemoteClientConfiguration clientConfig) {
    // An adapter needs at least one registry to connect to.
    Preconditions.checkArgument(registryAddresses != null && registryAddresses.length > 0,
        "No registry addresses given.");
    this.uuid = uuid;
    this.serviceType = serviceType;
    this.registryAddresses = registryAddresses;
    this.sslOptions = sslOptions;
    this.cacheSize = cacheSize;
    this.clientConfig = clientConfig;
  }

  /** Fixes the memory budget of the embedded client (its cache); call before the adapters. */
  public void initialize() {
    // A budget of 0 or less would leave the embedded client no memory, so start fails here rather
    // than in a later adapter.
    Preconditions.checkState(cacheSize > 0, "No memory for the embedded client: %s", cacheSize);
    memoryBudget = cacheSize;
    Logging.logMessage(Logging.LEVEL_INFO, this, "Embedded client of %s %s uses registries %s, %d bytes of memory.",
        serviceType, uuid, Arrays.toString(registryAddresses), memoryBudget);
  }

  /** The memory the embedded client may use, in bytes; known once initialize has run. */
  public long getMemoryBudget() {
    Preconditions.checkState(memoryBudget > 0, "Client connection is not initialized.");
    return memoryBudget;
  }

  /** A native adapter of this service's registries, retrying as given. */
  public JniClientAdapter createClient(RetryBehavior retryBehavior) {
    // getMemoryBudget throws before initialize, so in that case nothing is created or registered.
    return register(new JniClientAdapter(registryAddresses, sslOptions, uuid, serviceType,
        getMemoryBudget(), retryBehavior, false, false, clientConfig, false));
  }

  /** A native adapter of other registries (of a remote cluster), named for the log. */
  public JniClientAdapter createAdapter(String name, List<String> registries, SslOptions options) {
    Logging.logMessage(Logging.LEVEL_INFO, this, "Creating client %s for registries %s.", name, registries);
    // Adapters of remote registries always retry infinitely, whatever retrying the service uses
    // for its own.
    return register(new JniClientAdapter(registries.toArray(new String[0]), options, uuid,
        serviceType, getMemoryBudget(), RetryBehavior.INFINITELY, false, false, clientConfig,
        false));
  }

  /** Releases every adapter created here. */
  public synchronized void shutdown() {
    // Synchronized with register, so the list cannot change while it is walked.
    for (JniClientAdapter adapter : adapters) {
      adapter.release();
    }
    adapters.clear();
  }

  private synchronized JniClientAdapter register(JniClientAdapter adapter) {
    adapters.add(adapter);
    return adapter;
  }
}
