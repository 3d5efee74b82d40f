/*
 * Defines the volume.initializing alert for GenericAlertDefinition, using
 * ANY_GAUGE_VALUE_GREATER_ZERO_ALERT on /metadata/volumes_to_initialize, labelled only by
 * device-id.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: volume.initializing, a generic alert on /metadata/volumes_to_initialize. */
public class VolumeOfflineSensorType extends GenericAlertDefinition {
  public VolumeOfflineSensorType(MetricRegistry store) {
    // Only the message uses a placeholder, the single device-id label; the other texts are fixed.
    super(store, "volume.initializing",
        "Alert when volumes of a metadata device are not online yet because they are being initialized.",
        "Wait until the initialization has finished; do not restart other metadata services meanwhile.",
        "Volumes of device %(device-id)s are not online yet, they are being initialized.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/metadata/volumes_to_initialize", new String[] {"device-id"});
  }
}
