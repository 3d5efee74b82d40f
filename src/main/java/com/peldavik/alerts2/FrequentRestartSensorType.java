/*
 * Describes the frequent-restart alert. Its instances are ServiceRecentlyStarted sensors built
 * over the shared store, and the first parameter is a time span that the message renders as the
 * uptime the service does not exceed.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class FrequentRestartSensorType implements SensorType {
  public static final String FREQUENT_RESTART_ID = "service.frequent_restart";
  private final MetricRegistry store;

  public FrequentRestartSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // The instance class does not follow this type's name; the parameter list goes through
    // unchanged for ServiceRecentlyStarted to read.
    return new ServiceRecentlyStarted(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return FREQUENT_RESTART_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on frequent service restarts";
  }

  @Override
  public String getSuggestedAction() {
    return "Please check the status of the service.";
  }

  @Override
  public String getMessage() {
    // %(0)t renders the first parameter as a time span.
    return "Service %(service-uuid)s on %(hostname)s seems to restart frequently," +
        " it does not achieve an uptime over %(0)t.";
  }
}
