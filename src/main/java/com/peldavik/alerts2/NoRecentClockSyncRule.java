/*
 * Alert type for registry services that cannot check clock synchronization. It returns the
 * identifier and texts, and creates a NoRecentClockSyncCheck for each condition list with the
 * stored MetricRegistry.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class NoRecentClockSyncRule implements SensorType {

  public static final String ID_REGISTRY_NO_RECENT_CLOCK_SYNC_CHECK = "registry.no_recent_clock_sync_check";
  private final MetricRegistry environment;

  public NoRecentClockSyncRule(MetricRegistry environment) {
    this.environment = environment;
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    // conditions must hold exactly one integer string, which the check multiplies by 1000 to get
    // its limit.
    return new NoRecentClockSyncCheck(this, environment, conditions);
  }

  @Override
  public void dispose(SensorInstance instance) {
    instance.dispose();
  }

  @Override
  public String getIdentifier() {
    return ID_REGISTRY_NO_RECENT_CLOCK_SYNC_CHECK;
  }

  @Override
  public String getDescription() {
    // %(0)t uses index 0 of the conditions, the same argument the check parses.
    return "Alerts when the Registry was unable to check clock sync for %(0)t.";
  }

  @Override
  public String getSuggestedAction() {
    return "Please ensure that the registries can communicate, are available and the load on the machines is not causing excessive latencies.";
  }

  @Override
  public String getMessage() {
    // %(service-uuid)s matches the key the check selects the clock check timestamp by.
    return "Registry service %(service-uuid)s is unable to check clock synchronization with the "
        + " other registry services. This can lead to system unavailability. Please "
        + " ensure communcation between the Registry services is working and check system loads.";
  }

}
