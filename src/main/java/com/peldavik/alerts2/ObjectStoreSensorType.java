/*
 * Defines the data.unrecoverable_objects alert for GenericAlertDefinition, using
 * ANY_COUNTER_RATE_GREATER_ZERO_ALERT on /data/storage/unrecoverable_objects, labelled only by
 * service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: data.unrecoverable_objects, a generic alert on /data/storage/unrecoverable_objects. */
public class ObjectStoreSensorType extends GenericAlertDefinition {
  public ObjectStoreSensorType(MetricRegistry store) {
    // Both the suggested action and the message name the service by its single service-uuid label.
    super(store, "data.unrecoverable_objects",
        "Alert when objects of files could not be loaded from any of their replicas.",
        "Check the devices of service %(service-uuid)s and restore the files from a backup.",
        "Service %(service-uuid)s has files with objects that could not be loaded from any replica.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/data/storage/unrecoverable_objects", new String[] {"service-uuid"});
  }
}
