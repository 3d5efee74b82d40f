/*
 * Describes the alert for services whose configured registry address differs from the primary's,
 * and builds a DifferingRegistryConfigSensor over the shared store for each instance. That sensor
 * compares each service's reported address against the value held by the local process. It
 * registers no expression when the local value is absent.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class DifferingRegistryConfigSensorType implements SensorType {
  public static final String DIFFERING_REGISTRY_CONFIG_ID =
      "service.differing_registry_configuration";
  /**
   * Same metric path that DifferingRegistryConfigSensor reads, both from the process-local
   * registry and from the shared store.
   */
  private static final String REGISTRY_ADDRESS_PATH = "/service/registry_address";

  private final MetricRegistry store;

  public DifferingRegistryConfigSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // No parameters are accepted; a non-empty list fails the sensor's precondition with
    // IllegalArgumentException.
    return new DifferingRegistryConfigSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    // Rules refer to this type by this key, so the registry lookup depends on it staying stable.
    return DIFFERING_REGISTRY_CONFIG_ID;
  }

  @Override
  public String getDescription() {
    return "Alert if a service's configured registry address differs from" +
        " the one of the primary Registry service";
  }

  @Override
  public String getSuggestedAction() {
    return "Please make sure that all registry= lines in your .cfg files are equal.";
  }

  @Override
  public String getMessage() {
    // Service UUID and hostname are placeholders filled from metric labels.
    return
        "Service %(service-uuid)s on %(hostname)s has a Registry address configured"
            + " that is different from the one in the primary Registry (usually registry= in"
            + " /etc/examplefs/host.cfg). Likely this is not intended, and may cause later outages."
            + " Please homogenize Registry configurations across the cluster and restart the"
            + " respective services.";

  }
}
