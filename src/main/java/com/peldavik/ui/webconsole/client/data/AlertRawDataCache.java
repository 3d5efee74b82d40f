/*
 * Read-only view of cached firing alerts: the map by derived alert id, a lookup by that id, and
 * counts by severity.
 */
package com.peldavik.ui.webconsole.client.data;

import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;

import java.util.Map;

public interface AlertRawDataCache {
  public Map<String, FiringRule> getDataMap();

  public FiringRule getAlertByDerivedId(String derivedId);

  public AlertsCounter getAlertsCounter(boolean ignoreSilenced);
}
