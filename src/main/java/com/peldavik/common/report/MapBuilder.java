package com.peldavik.common.report;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the distributions of each tier, in order, into a {@link Histogram}. */
public class MapBuilder {

  /**
   * Insertion order becomes each bucket's record order. Putting a tier again replaces its
   * distribution but keeps its first position.
   */
  private final Map<String, Map<Long, RedundancyStats>> distributions = new LinkedHashMap<>();

  /**
   * Raw Map: entries must be Long to RedundancyStats, which is not checked here.
   */
  public MapBuilder put(String tierKey, Map distribution) {
    distributions.put(tierKey, distribution);
    return this;
  }

  public Histogram build() {
    return new Histogram(distributions);
  }
}
