/*
 * Defines the registry.unresolvable_service_uuids alert for GenericAlertDefinition, using
 * ANY_COUNTER_RATE_GREATER_ZERO_ALERT on /registry/resolver/unresolvable_service_uuids, labelled
 * only by service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: registry.unresolvable_service_uuids, a generic alert on /registry/resolver/unresolvable_service_uuids. */
public class ServiceUnreachableSensorType extends GenericAlertDefinition {
  public ServiceUnreachableSensorType(MetricRegistry store) {
    // The service-uuid placeholder in both texts is the single label passed last.
    super(store, "registry.unresolvable_service_uuids",
        "Alert when the Registry cannot resolve a service to an address.",
        "Check that service %(service-uuid)s runs and has registered its addresses.",
        "The Registry cannot resolve service %(service-uuid)s to an address.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/registry/resolver/unresolvable_service_uuids", new String[] {"service-uuid"});
  }
}
