/*
 * Keeps a parsed, ready-to-read copy of the network section of the system configuration.
 * initialize, and each later updateFromConfiguration, parses the client, service, encrypted-pair
 * and RDMA-pair subnet lists and the QoS values into local objects. applyParsedConfig then
 * publishes them together under the object's lock. Readers use the getters, which return the
 * current volatile references without locking. A section whose hash equals the last applied one is
 * not reparsed, and a section that fails to parse is logged and leaves the previous values in
 * place.
 */
package com.peldavik.registry.configuration;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.google.protobuf.TextFormat;
import com.peldavik.common.configuration.ConfigurableComponent;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.net.Subnet;
import com.peldavik.proto.GLOBALCONFIGURATION.NetworkList;
import com.peldavik.proto.GLOBALCONFIGURATION.QosSettings;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.NetworkConfig;
import com.peldavik.rpc.NetworkQos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Utility object for the cache of network settings. */
public class NetworkSettings implements ConfigurableComponent<GLOBALCONFIGURATION.SystemConfiguration> {

  /**
   * Each list field is replaced as a whole on update and is never changed in place, so a caller
   * can keep and read a list it got from a getter.
   */
  private volatile List<Subnet> serviceNetworks;
  private volatile List<Subnet> clientNetworks;
  private volatile List<List<Subnet>> encryptedNetworkPairs;
  private volatile List<List<Subnet>> rdmaNetworkPairs;
  /**
   * Hash of the last successfully applied network section. It stays unchanged when parsing fails,
   * so the same section is parsed again on the next update.
   */
  private volatile int configHash = 0;
  private volatile NetworkQos qosSettings;
  private boolean initialized = false;

  /**
   * Starts with empty lists and default QoS, so the getters return non-null values before
   * initialize runs.
   */
  public NetworkSettings() {
    this.serviceNetworks = Collections.emptyList();
    this.clientNetworks = Collections.emptyList();
    this.encryptedNetworkPairs = Collections.emptyList();
    this.rdmaNetworkPairs = Collections.emptyList();
    this.qosSettings = new NetworkQos();
  }

  public List<Subnet> getClientNetworks() {
    return clientNetworks;
  }

  public List<Subnet> getServiceNetworks() {
    return serviceNetworks;
  }

  public List<List<Subnet>> getEncryptedNetworkPairs() {
    return encryptedNetworkPairs;
  }

  public List<List<Subnet>> getRdmaNetworkPairs() {
    return rdmaNetworkPairs;
  }

  public NetworkQos getQosSettings() {
    return qosSettings;
  }

  @Override
  public boolean isInitialized() {
    return initialized;
  }

  @Override
  public void initialize(GLOBALCONFIGURATION.SystemConfiguration config) {
    // This is enforced only when assertions are enabled. initialize must run once, and later
    // changes go through updateFromConfiguration.
    assert !initialized;

    updateFromConfiguration(config);

    initialized = true;
  }

  @Override
  public void updateFromConfiguration(GLOBALCONFIGURATION.SystemConfiguration configuration) {
    GLOBALCONFIGURATION.SystemConfiguration.NetworkConfig network = configuration.getNetwork();

    // The protobuf message hash stands in for comparing the whole section, and a match with the
    // stored hash skips all parsing.
    int newConfigHash = network.hashCode();
    if (configHash == newConfigHash) {
      return; // no change to the cached config
    }

    // Everything is parsed into locals first. A Subnet.parse failure part way through, say on the
    // second service network, therefore publishes nothing, and the old lists stay visible.
    try {
      List<Subnet> parsedServiceNetworks = new ArrayList<>();
      for (String network1 : network.getEnabledServiceNetworksList()) {
        parsedServiceNetworks.add(Subnet.parse(network1));
      }

      List<Subnet> parsedClientNetworks = new ArrayList<>();
      for (String network1 : network.getEnabledClientNetworksList()) {
        parsedClientNetworks.add(Subnet.parse(network1));
      }

      List<List<Subnet>> parsedEncryptedNetworkPairs = new ArrayList<>();
      for (GLOBALCONFIGURATION.NetworkList list : network.getEncryptedNetworkPairsList()) {
        List<Subnet> pair = new ArrayList<>();
        for (String networkAddr : list.getNetworkList()) {
          pair.add(Subnet.parse(networkAddr));
        }
        parsedEncryptedNetworkPairs.add(pair);
      }

      List<List<Subnet>> parsedRdmaNetworkPairs = new ArrayList<>();
      for (GLOBALCONFIGURATION.NetworkList list : network.getRdmaNetworkPairsList()) {
        List<Subnet> pair = new ArrayList<>();
        for (String networkAddr : list.getNetworkList()) {
          pair.add(Subnet.parse(networkAddr));
        }
        parsedRdmaNetworkPairs.add(pair);
      }

      NetworkQos parsedQosSettings;
      // Without QoS settings the default NetworkQos is used, the same value held before any
      // configuration was applied.
      if (network.hasQosSettings()) {
        GLOBALCONFIGURATION.QosSettings qosSettings = network.getQosSettings();
        parsedQosSettings =
            new NetworkQos(
                qosSettings.getIbTrafficClass(),
                qosSettings.getIbServiceLevel(),
                qosSettings.getRoceDscp());
      } else {
        parsedQosSettings = new NetworkQos();
      }

      applyParsedConfig(
          newConfigHash,
          parsedServiceNetworks,
          parsedClientNetworks,
          parsedEncryptedNetworkPairs,
          parsedRdmaNetworkPairs,
          parsedQosSettings);
    } catch (ErrorResponseException e) {
      Logging.logMessage(
          3,
          this,
          "Could not parse network configuration %s because %s",
          TextFormat.shortDebugString(network),
          e);
    }
  }

  /**
   * Synchronized so that concurrent updates each publish one whole set of values in turn. The
   * getters do not take this lock, so each getter returns one consistent list, but two getter
   * calls may see values from different updates. Only the outer lists are wrapped as unmodifiable;
   * the inner pair lists are the ArrayLists built during parsing.
   */
  private synchronized void applyParsedConfig(
      int updatedConfigHash,
      List<Subnet> parsedServiceNetworks,
      List<Subnet> parsedClientNetworks,
      List<List<Subnet>> parsedEncryptedNetworkPairs,
      List<List<Subnet>> parsedRdmaNetworkPairs,
      NetworkQos parsedQosSettings) {
    configHash = updatedConfigHash;
    serviceNetworks = Collections.unmodifiableList(parsedServiceNetworks);
    clientNetworks = Collections.unmodifiableList(parsedClientNetworks);
    encryptedNetworkPairs = Collections.unmodifiableList(parsedEncryptedNetworkPairs);
    rdmaNetworkPairs = Collections.unmodifiableList(parsedRdmaNetworkPairs);
    qosSettings = parsedQosSettings;
  }
}
