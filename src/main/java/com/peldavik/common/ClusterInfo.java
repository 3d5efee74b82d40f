/*
 * Registers a service with the cluster registry at startup and keeps the cluster UUID the registry
 * reports. registerService opens a temporary RPC channel to the registry addresses from the
 * configuration, builds a registry client on it, hands off to setupService and shuts the channel
 * down afterward. setupService sends the service's UUID, type, revision and hostname, stores the
 * returned cluster UUID in a static field and in an event, turns the returned global constants and
 * feature states into override values, and returns the remote service configuration. An exception
 * during registration is logged and ends the process instead of reaching the caller.
 */
package com.peldavik.common;

import com.peldavik.common.config.AbstractConfig;
import com.peldavik.common.config.ServiceRegistry;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.ProcessExit;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.AcceptAllAddressFilter;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RpcClientBuilder;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

public class ClusterInfo {

  /**
   * Set to the registry's cluster UUID at the same moment as clusterUuid, once setupService gets a
   * response.
   */
  private static final ErrorEvent CLUSTER_UUID = new ErrorEvent("/service/cluster_uuid", "Cluster membership of this service");

  /**
   * Null until setupService or setClusterUuid stores a value; findClusterUuid tolerates that null
   * state while getClusterUuid assumes it is set.
   */
  private static String clusterUuid = null;

  private ClusterInfo() {
  }

  /**
   * Registers the service at the registry. Returns the remote configuration
   */
  public static REMOTECONFIGURATION.RemoteServiceConfiguration registerService(AbstractConfig config, DIRTYPES.ServiceOrDeviceType serviceOrDeviceType) {
    // Declared outside the try so the finally block can shut down whatever was started, and skip
    // shutdown when startRegistryChannel failed before assigning it.
    ChannelFactoryManager channelFactoryManager = null;

    try {
      channelFactoryManager = startRegistryChannel(config);
      ChannelFactory channelFactory = channelFactoryManager.getDefaultChannelFactory();
      DIRREGISTRYServiceClient registryClient = new com.peldavik.registry.service.RegistryClientFactory(channelFactory).createClient();
      return setupService(config, serviceOrDeviceType, registryClient);
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_ERROR, null, "Could not register service at registry, exiting: %s", e);
      Logging.flush();
      ProcessExit.exit(11);
        // The compiler does not know ProcessExit.exit ends the method, so this throw satisfies the
        // requirement to return or throw.
        throw new RuntimeException("unreachable");
    } finally {
      // make sure to close temporary connections to registry
      if (channelFactoryManager != null) {
        try {
          // Shutdown errors are swallowed so they cannot replace the configuration already being
          // returned.
          channelFactoryManager.shutdown();
        } catch (Exception e) {
          // ignore exceptions during shutdown
        }
      }
    }
  }

  public static REMOTECONFIGURATION.RemoteServiceConfiguration setupService(AbstractConfig config, DIRTYPES.ServiceOrDeviceType serviceOrDeviceType, DIRREGISTRYServiceClient registryClient) {
    try {
      String localHostname = getLocalHostname(config);
      Logging.logMessage(Logging.LEVEL_INFO, null, "Local hostname: %s",
          localHostname);

      Logging.logMessage(Logging.LEVEL_INFO, null,
          "Retrieving service setup from registry...");
      // The hostname was checked first, so a 'localhost' setting fails before any request reaches
      // the registry.
      DIRREGISTRY.SetupServiceResponse response = registryClient.setupService(DIRREGISTRY.SetupServiceRequest.newBuilder()
          .setServiceUuid(config.getUUID().toString())
          .setServiceType(serviceOrDeviceType)
          .setReleaseVersion("4.6 (b5586d07fc)")
          .setServiceRevision(ServiceRevisions.SERVICE_REVISION)
          .setHostname(localHostname).build());

      CLUSTER_UUID.set(response.getClusterUuid());
      clusterUuid = response.getClusterUuid();
      // The TreeMap keeps names sorted; since feature states are added after the global constants,
      // a feature mapping to the same name as a constant overwrites it.
      Map<String, String> overrideGlobalConstants = new TreeMap<>();

      // Set the global constants loaded from the registry.
      for (DIRREGISTRY.SetupServiceResponse.GlobalConstantValue constantValue :
          response.getGlobalConstantList()) {
        overrideGlobalConstants.put(constantValue.getName(),
            constantValue.getValue());
      }

      for (CONFIGURATION.FeatureState featureState : response.getFeatureStateList()) {
        String globalConstantName =
            FeatureConstants.getGlobalConstantName(
                featureState.getFeatureIdentifier());
        overrideGlobalConstants.put(globalConstantName,
            Boolean.toString(featureState.getEnabled()));
      }
      // Overrides are installed before the certificate check below, which reads a feature flag.
      GlobalConstants.getInstance().setOverrideValues(overrideGlobalConstants);

      // pass the minimal revisions reported by the registry to the revision check
      com.peldavik.common.ServiceRevisions.checkMinimalRevisions(serviceOrDeviceType, response.getMinimalRevisionList());

      // A configuration that uses SSL while the certificate feature is off stops the process with
      // status 10 rather than returning.
      if (!FeatureConstants.FEATURE_SERVICE_CERTIFICATES.isEnabled() && config.isUsingSSL()) {
        Logging.logMessage(Logging.LEVEL_ERROR,
            ClusterInfo.class,
            "Service certificates not enabled in license. Please remove certificate configuration from your service configuration.");
        Logging.flush();
        ProcessExit.exit(10);
      }

      Logging.logMessage(Logging.LEVEL_INFO,
          ClusterInfo.class,
          "Service setup from registry successfully completed");

      return response.getServiceConfig();
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_ERROR, null,
          "Could not register service at registry, exiting: %s", e);
      Logging.flush();
      ProcessExit.exit(11);
      // Same as in registerService: the compiler needs this throw after ProcessExit.exit.
      throw new RuntimeException("unreachable");
    }
  }

  @SneakyThrows
  public static ChannelFactoryManager startRegistryChannel(AbstractConfig config) {
    // Addresses are resolved against this host's name before the client is built; the manager is
    // started here, so the caller owns its shutdown, as registerService does in its finally block.
    final String[] registryServices = ServiceRegistry.resolveRegistryAddresses(config.getHostName(), config.getRegistryServices());
    final ChannelFactoryManager channelFactoryManager = new RpcClientBuilder()
        .setClientFactory(new AcceptAllAddressFilter())
        .setRegistryAddresses(registryServices, config.getHostName())
        .setConnectionOptions(config.createSslOptions())
        .build();
    channelFactoryManager.start();
    return channelFactoryManager;
  }

  /**
   * Returns the configured hostname of this service. Fails if the hostname
   * is 'localhost'.
   */
  @SneakyThrows
  public static String getLocalHostname(AbstractConfig config) {
    String hostname = config.getHostName();

    // The comparison ignores case, so 'LOCALHOST' or 'LocalHost' is rejected too.
    if (hostname.equalsIgnoreCase("localhost")) {
      throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
          "Looking up local hostname yielded 'localhost'. Please verify your "
              + "system configuration.");
    }

    return hostname;
  }

  /**
   * The DNS server (host or host:port) to ask whether the cluster's records in the name service
   * resolve yet: the setting qns.nameServer, null (the system's resolver) when it is empty.
   */
  private static final StringConstant NAME_SERVER = new StringConstant("qns.nameServer", "");

  public static String getNameServer(AbstractConfig config) {
    String nameServer = NAME_SERVER.get();
    return nameServer.isEmpty() ? null : nameServer;
  }

  /**
   * Returns the cluster UUID reported by the registry. Returns null if this
   * service is not initialized.
   */
  public static String findClusterUuid() {
    // The assertion allows null but rejects an empty UUID, so an empty registry answer is caught
    // when assertions are enabled.
    assert clusterUuid == null || !clusterUuid.isEmpty();

    return clusterUuid;
  }

  /**
   * Returns the cluster UUID reported by the registry. Expects this service
   * to be initialized.
   */
  public static String getClusterUuid() {
    // Unlike findClusterUuid, calling this before setup throws NullPointerException when
    // assertions are enabled, because isEmpty is called on null.
    assert !clusterUuid.isEmpty();
    return clusterUuid;
  }

  /**
   * Set the cluster UUID at the client end. This will usually happen
   * automatically on registration with the registry.
   */
  public static void setClusterUuid(String uuid) {
    // No assertion here; an empty string stored now would only trip the checks in findClusterUuid
    // and getClusterUuid later.
    clusterUuid = uuid;
  }
}
