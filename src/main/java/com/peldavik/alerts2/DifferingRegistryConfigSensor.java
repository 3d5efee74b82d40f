/*
 * Alerts on services that report a registry address different from the one recorded in this
 * process's local metrics registry.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class DifferingRegistryConfigSensor extends AbstractSensor {
  DifferingRegistryConfigSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);
    Preconditions.checkArgument(params.isEmpty());
    com.peldavik.metrics.MetricRegistry localStore =
        com.peldavik.metrics.MetricRegistry.getInstance();
    ErrorEvent event =
        (ErrorEvent)
            localStore.getMetric("/service/registry_address");
    // Without a local address, no expression is registered and the sensor never matches.
    if (event == null) {
      return;
    }
    String registryAddress = event.getValue();
    assert (!registryAddress.isEmpty());
    registerExpression(
        MetricFilter.anyOfNegated(
            store.select("/service/registry_address", SERVICE_UUID_PARAM), registryAddress));
  }
}
