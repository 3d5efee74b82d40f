/*
 * Describes the alert raised when a host's registry replica set holds targets outside its
 * configuration, and builds a ReplicaSetDiffersSensor over the shared store. That sensor takes no
 * parameters and fires for each hostname label whose differs-from-config value is above zero. The
 * hostname label is the only one available, so the suggested action is the only text that names
 * the host.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class ReplicaSetDiffersSensorType implements SensorType {
  public static final String REPLICASET_DIFFERS_ID = "registry.replicaset_differs_from_config";

  private final MetricRegistry store;

  public ReplicaSetDiffersSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // The sensor checks the parameters and accepts only an empty list.
    return new ReplicaSetDiffersSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return REPLICASET_DIFFERS_ID;
  }

  @Override
  public String getDescription() {
    return "Alert when the registry replica set contains targets that not included in the configuration.";
  }

  @Override
  public String getSuggestedAction() {
    // The hostname placeholder must match the label on the differs-from-config metric.
    return "Adjust the 'registry=' setting in the 'host.cfg' file of host %(hostname)s, or adjust the respective" +
            " SRV record.";
  }

  @Override
  public String getMessage() {
    return "The registry replica set contains targets that are not included in the configuration.";
  }
}
