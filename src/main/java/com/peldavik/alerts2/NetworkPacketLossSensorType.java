/*
 * Defines the service.tcp_retransmits alert for GenericAlertDefinition, using
 * ANY_COUNTER_RATE_GREATER_VALUE_ALERT on /network/tcp/retransmit_segments, labelled by hostname
 * and service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: service.tcp_retransmits, a generic alert on /network/tcp/retransmit_segments. */
public class NetworkPacketLossSensorType extends GenericAlertDefinition {
  public NetworkPacketLossSensorType(MetricRegistry store) {
    // %(0)s in the message is a positional placeholder, not one of the labels, unlike the
    // zero-based alert types used elsewhere.
    super(store, "service.tcp_retransmits",
        "Alert when a server retransmits more TCP segments than a limit, a sign of packet loss.",
        "Check the network interfaces, cabling and switches of %(hostname)s.",
        "The server %(hostname)s retransmits more than %(0)s TCP segments, packets get lost.",
        AlertType.ANY_COUNTER_RATE_GREATER_VALUE_ALERT, "/network/tcp/retransmit_segments", new String[] {"hostname", "service-uuid"});
  }
}
