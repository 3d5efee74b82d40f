/*
 * Describes the quarantined-database alert. For each instance it builds a BadDbStateSensor over
 * the shared metric store, and it supplies the identifier and the texts shown with the alert. The
 * message names db and device-id, the labels the sensor selects by, along with hostname and
 * service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class BadDbStateSensorType implements SensorType {
  /**
   * Key under which SensorRegistry files this type; rules refer to the type by this string.
   */
  public static final String BAD_DB_STATE_ID = "db.bad_state";
  private final MetricRegistry store;

  public BadDbStateSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // Parameters pass through unchecked here; the sensor's constructor rejects a non-empty list.
    return new BadDbStateSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    // Disposal goes to the instance itself; the type keeps no per-instance state.
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return BAD_DB_STATE_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on volume or registry database replicas that have been quarantined.";
  }

  @Override
  public String getSuggestedAction() {
    // The placeholders are filled from the labels of the db state metric.
    return "Restart the service %(service-uuid)s on host %(hostname)s.  If the problem"
        + " persists, please contact the Examplefs support.";
  }

  @Override
  public String getMessage() {
    return "Database %(db)s on device %(device-id)s, which is mounted on %(hostname)s by"
        + " service %(service-uuid)s has been quarantined after an error during"
        + " initialization and needs manual intervention.";
  }
}
