/*
 * Describes the no-scrub alert and creates NoScrubRule instances over the given registry. Its
 * description and message carry a %(0)t placeholder, and its rule, unlike the others here, takes
 * exactly one parameter.
 */
package com.peldavik.alerts2;

import java.util.List;

public class NoScrubAlertType implements SensorType {
  public static final String NO_SCRUB_ID = "volume.no_scrub_for_too_long";
  private final com.peldavik.monitoring.MetricRegistry context;

  public NoScrubAlertType(com.peldavik.monitoring.MetricRegistry context) {
    this.context = context;
  }

  @Override
  public SensorInstance createInstance(List parameters) {
    // The parameter list must hold exactly one String entry; NoScrubRule checks the count.
    return new NoScrubRule(this, context, parameters);
  }

  @Override
  public void dispose(SensorInstance rule) {
    rule.dispose();
  }

  @Override
  public String getIdentifier() {
    return NO_SCRUB_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on volumes that have not been scrubbed for %(0)t.";
  }

  @Override
  public String getSuggestedAction() {
    return "Start a scrub or check why recent scrubs were unsuccessful or incomplete.";
  }

  @Override
  public String getMessage() {
    return "Volume %(volume-uuid)s has not been scrubbed for at least %(0)t.";
  }

}
