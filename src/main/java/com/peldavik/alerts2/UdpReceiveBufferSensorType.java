/*
 * Defines the service.udp_receive_buffer_size alert for GenericAlertDefinition, using
 * ANY_GAUGE_VALUE_SMALLER_ALERT on /network/udp/receive_buffer_size, labelled only by
 * service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: service.udp_receive_buffer_size, a generic alert on /network/udp/receive_buffer_size. */
public class UdpReceiveBufferSensorType extends GenericAlertDefinition {
  public UdpReceiveBufferSensorType(MetricRegistry store) {
    // %(0)b in the description is positional, not a label name.
    super(store, "service.udp_receive_buffer_size",
        "Alert on services whose UDP receive buffer is smaller than %(0)b.",
        "Raise net.core.rmem_max on %(hostname)s (sysctl), or UDP packets may be dropped.",
        "The UDP receive buffer of service %(service-uuid)s is too small.",
        AlertType.ANY_GAUGE_VALUE_SMALLER_ALERT, "/network/udp/receive_buffer_size", new String[] {"service-uuid"});
  }
}
