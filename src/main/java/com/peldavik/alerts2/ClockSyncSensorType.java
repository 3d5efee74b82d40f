/*
 * Describes the clock-out-of-sync alert and builds a ClockSyncSensor over the shared store for
 * each instance. MAX_LOCAL_GLOBAL_DIFF is read in two places: the sensor uses it as the comparison
 * threshold, and getMessage uses it, so the text states the limit that is in effect.
 */
package com.peldavik.alerts2;

import com.peldavik.constants.TimeConstant;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ClockSyncSensorType implements SensorType {
  /**
   * Drift beyond 50 ms by default counts as out of sync; the message reads the same constant, so
   * both stay consistent.
   */
  static final TimeConstant MAX_LOCAL_GLOBAL_DIFF =
      new TimeConstant("monitoring.serviceClockSyncSensor.maxLocalGlobalDiff", 50,
          TimeUnit.MILLISECONDS);
  /**
   * Key under which SensorRegistry files this type.
   */
  public static final String CLOCK_OUT_OF_SYNC_ID = "service.clock_out_of_sync";
  private final MetricRegistry store;

  public ClockSyncSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // The sensor accepts only an empty parameter list.
    return new ClockSyncSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return CLOCK_OUT_OF_SYNC_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on difference between service's local clock and system clock of the Registry server";
  }

  @Override
  public String getSuggestedAction() {
    return "Please check the status of the NTP services on your machines.";
  }

  @Override
  public String getMessage() {
    // The limit is concatenated in milliseconds each time the message is built; with the default
    // it reads "differs more than 50 ms from the registry clock".
    return "Service %(service-uuid)s reported a local clock that differs more than " + MAX_LOCAL_GLOBAL_DIFF.getInMs()
            + " ms from the registry clock. Please check for proper clock synchronization on all"
            + " machines.";

  }
}
