/*
 * Describes the client.frequent_restart alert and creates its sensors. createInstance returns a
 * GlobalStartTimeAlert on the registry shared by all instances, and dispose delegates to the
 * instance. The texts name the client by %(client-uuid)s and use a positional %(0)t placeholder in
 * the message.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/** Alertmanager: client.frequent_restart, the client side of FrequentRestartSensorType. */
public class ServiceStartupSensorType implements SensorType {
  /**
   * Returned by getIdentifier; public so callers can match this type without an instance.
   */
  public static final String CLIENT_FREQUENT_RESTART_ID = "client.frequent_restart";

  private final MetricRegistry store;

  public ServiceStartupSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // params go through unchanged; GlobalStartTimeAlert decides which arguments it accepts.
    return new GlobalStartTimeAlert(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return CLIENT_FREQUENT_RESTART_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on frequent client restarts";
  }

  @Override
  public String getSuggestedAction() {
    return "Check the log of client %(client-uuid)s for the reason of its restarts.";
  }

  @Override
  public String getMessage() {
    // %(0)t is positional, unlike the named %(client-uuid)s.
    return "Client %(client-uuid)s restarted within the last %(0)t.";
  }
}
