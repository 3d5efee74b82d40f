/*
 * Defines the service.old_nic_model alert for GenericAlertDefinition, using
 * ANY_GAUGE_VALUE_GREATER_ZERO_ALERT on /server/unsupported_nic_model, labelled by hostname and
 * service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: service.old_nic_model, a generic alert on /server/unsupported_nic_model. */
public class InterfaceSpeedSensorType extends GenericAlertDefinition {
  public InterfaceSpeedSensorType(MetricRegistry store) {
    // The texts use only the %(hostname)s placeholder of the two labels passed.
    super(store, "service.old_nic_model",
        "Alert on unsupported network interface card models.",
        "Replace the network interface card of %(hostname)s by a supported model.",
        "The network interface card of %(hostname)s is not a supported model.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/server/unsupported_nic_model", new String[] {"hostname", "service-uuid"});
  }
}
