/*
 * Defines the volume.accounting_layout_outdated alert for GenericAlertDefinition, using
 * ANY_GAUGE_VALUE_GREATER_ZERO_ALERT on /volume/accounting_layout_outdated, labelled only by
 * volume-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: volume.accounting_layout_outdated, a generic alert on /volume/accounting_layout_outdated. */
public class OrphanedFilesSensorType extends GenericAlertDefinition {
  public OrphanedFilesSensorType(MetricRegistry store) {
    // The suggested action has no placeholder, while the message uses the volume-uuid label.
    super(store, "volume.accounting_layout_outdated",
        "Alert on volumes whose accounting layout is outdated.",
        "Run a reaccount task on the volume.",
        "The accounting layout of volume %(volume-uuid)s is outdated.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/volume/accounting_layout_outdated", new String[] {"volume-uuid"});
  }
}
