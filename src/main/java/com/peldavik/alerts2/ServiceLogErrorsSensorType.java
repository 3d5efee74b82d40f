/*
 * Defines the service.lost_log_messages alert for GenericAlertDefinition, using
 * ANY_COUNTER_RATE_GREATER_ZERO_ALERT on /logging/buffered_system_out_logger/lost_messages,
 * labelled only by service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: service.lost_log_messages, a generic alert on /logging/buffered_system_out_logger/lost_messages. */
public class ServiceLogErrorsSensorType extends GenericAlertDefinition {
  public ServiceLogErrorsSensorType(MetricRegistry store) {
    // Both texts that take placeholders use only the single service-uuid label.
    super(store, "service.lost_log_messages",
        "Alert when a service drops log messages.",
        "Check the log output of service %(service-uuid)s.",
        "Service %(service-uuid)s dropped log messages.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/logging/buffered_system_out_logger/lost_messages", new String[] {"service-uuid"});
  }
}
