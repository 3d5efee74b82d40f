/*
 * Describes the no-primary alert and creates NoPrimaryRule instances bound to the given registry.
 * Both the suggested action and the message carry the %(db)s placeholder, which matches the
 * attribute that the rule groups by.
 */
package com.peldavik.alerts2;

import java.util.List;

public class NoPrimaryAlertType implements SensorType {
  public static final String NO_PRIMARY_ID = "volume.has_no_primary";
  /**
   * 90 * 1000 = 90000 ms, i.e. 90 seconds; NoPrimaryRule, in the same package, passes it to
   * MetricAge.
   */
  protected static final long NO_PRIMARY_TIMEOUT_MS = 90 * 1000;
  private final com.peldavik.monitoring.MetricRegistry context;

  public NoPrimaryAlertType(com.peldavik.monitoring.MetricRegistry context) {
    this.context = context;
  }

  @Override
  public SensorInstance createInstance(List parameters) {
    return new NoPrimaryRule(this, context, parameters);
  }

  @Override
  public void dispose(SensorInstance rule) {
    rule.dispose();
  }

  @Override
  public String getIdentifier() {
    return NO_PRIMARY_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on volumes that do not have a primary replica.";
  }

  @Override
  public String getSuggestedAction() {
    return "Please make sure that a majority of all metadata devices from "
        + "the replica set of volume %(db)s are reported as online.";
  }

  @Override
  public String getMessage() {
    return "Volume %(db)s is not accessible because no primary replica "
        + "could be elected.";
  }
}
