package com.peldavik.metrics;

import com.peldavik.proto.Metrics;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A group of metrics exposed together, e.g. on the metrics page and to Prometheus.
 */
public interface MetricPool {

  void register(AbstractMetric metric);

  /**
   * Streams of the named metrics; an empty set selects all.
   *
   * @param refresh whether the pool should refresh its values first
   */
  Iterable<Metrics.MetricStream> fetchMetrics(Set<String> allowedMetrics, boolean refresh);

  Iterable<Metrics.MetricDescription> getDescriptors();

  Map<String, Metrics.MetricDescription> getDescriptorMap();

  /**
   * Help texts by metric name.
   */
  default Map<String, String> getHelpTexts() {
    // Pools without help texts return an empty map rather than null.
    return Collections.emptyMap();
  }

  boolean isSupported();

  /**
   * Derived pools hold values computed from other metrics.
   */
  default boolean isDerived() {
    // Non-derived pools appear in every poll; derived ones appear only when a poll asks for them.
    return false;
  }

  String getName();
}
