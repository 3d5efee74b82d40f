/*
 * Describes the client clock-out-of-sync alert and creates ClockOutOfSyncRule instances bound to
 * the registry given at construction. CLOCK_DIFF_LIMIT is a configurable time setting with a 50 ms
 * default, read both by the rule's threshold and by the message text, so the two report the same
 * limit.
 */
package com.peldavik.alerts2;

import com.peldavik.constants.TimeConstant;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ClockOutOfSyncAlertType implements SensorType {
  /**
   * The string is the setting's key; getInMs() yields the limit in milliseconds, 50 by default.
   */
  static final TimeConstant CLOCK_DIFF_LIMIT = new TimeConstant(
      "monitoring.clientClockSyncSensor.maxLocalGlobalDiff",
      50, TimeUnit.MILLISECONDS);
  public static final String CLOCK_OUT_OF_SYNC_ID = "client.clock_out_of_sync";

  private final com.peldavik.monitoring.MetricRegistry context;

  public ClockOutOfSyncAlertType(com.peldavik.monitoring.MetricRegistry context) {
    this.context = context;
  }

  @Override
  public SensorInstance createInstance(List parameters) {
    // Parameters are passed through unchecked; ClockOutOfSyncRule rejects any non-empty list.
    return new ClockOutOfSyncRule(this, context, parameters);
  }

  @Override
  public void dispose(SensorInstance rule) {
    rule.dispose();
  }

  @Override
  public String getIdentifier() {
    return CLOCK_OUT_OF_SYNC_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on difference between clients's local clock and system clock of the Registry server";
  }

  @Override
  public String getSuggestedAction() {
    return "Please check the status of the NTP services on your machines.";
  }

  @Override
  public String getMessage() {
    // The limit is read each time the message is built, so with the default it reads "50 ms";
    // %(service-uuid)s names the attribute the rule groups by.
    return "Client %(service-uuid)s reported a local clock that differs more "
        + "than " + CLOCK_DIFF_LIMIT.getInMs() + " ms from the registry clock."
        + " Please check for proper clock synchronization on all machines.";
  }
}
