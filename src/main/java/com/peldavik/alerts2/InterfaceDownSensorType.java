/*
 * Defines the system.interface_down alert for GenericAlertDefinition, using
 * ANY_COUNTER_RATE_GREATER_ZERO_ALERT on the kernel counter /kernel/link_down_error, labelled by
 * hostname and service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: system.interface_down, a generic alert on /kernel/link_down_error. */
public class InterfaceDownSensorType extends GenericAlertDefinition {
  public InterfaceDownSensorType(MetricRegistry store) {
    // The texts name only %(hostname)s, one of the two labels listed last.
    super(store, "system.interface_down",
        "Alert when the kernel reports a network interface link going down.",
        "Check the network cabling and switch ports of %(hostname)s.",
        "The kernel on %(hostname)s reports network interface links going down.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/kernel/link_down_error", new String[] {"hostname", "service-uuid"});
  }
}
