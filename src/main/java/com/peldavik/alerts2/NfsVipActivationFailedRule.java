/*
 * Alert type for NFS gateways that failed to activate a virtual IP. It returns the identifier and
 * texts, and creates a NfsVipActivationFailedCheck for each condition list with the stored
 * MetricRegistry.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class NfsVipActivationFailedRule implements SensorType {

  public static final String ID_NFSHA_VIRTUAL_IP_ACTIVATION_FAILED = "nfsha.virtual_ip_activation_failed";

  private final MetricRegistry environment;

  public NfsVipActivationFailedRule(MetricRegistry environment) {
    this.environment = environment;
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    // The conditions list must be empty, or the check's constructor throws
    // IllegalArgumentException.
    return new NfsVipActivationFailedCheck(this, environment, conditions);
  }

  @Override
  public void dispose(SensorInstance instance) {
    instance.dispose();
  }

  @Override
  public String getIdentifier() {
    return ID_NFSHA_VIRTUAL_IP_ACTIVATION_FAILED;
  }

  @Override
  public String getDescription() {
    return "Alert on NFS Gateway services that failed to activate a configured virtual IP "
        + "address for high availability.";
  }

  @Override
  public String getSuggestedAction() {
    return "Check the log and configuration of the NFS gateway service.";
  }

  @Override
  public String getMessage() {
    // %(client-uuid)s matches the key the check selects the error count by.
    return "NFS gateway %(client-uuid)s on %(hostname)s has failed to activate a virtual IP address.";
  }
  private static final double ACTIVATION_ERROR_WINDOW_SECONDS = 300.0;
}
