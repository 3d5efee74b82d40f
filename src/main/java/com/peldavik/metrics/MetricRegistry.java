/*
 * Keeps the process-wide metrics in one concurrent map keyed by name and serves them as a
 * MetricPool. register adds or replaces an entry by name. Every read walks the map's current
 * values and builds a fresh list or map of streams, descriptions or help texts, so callers may
 * keep or change what they get back. The static instance is the registry that MetricSystem lists
 * ahead of the added pools.
 */
package com.peldavik.metrics;

import com.peldavik.proto.Metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The process-wide pool of metrics: every metric created without an explicit pool registers here.
 */
public class MetricRegistry implements MetricPool {

  /**
   * The first character must be a letter, underscore or colon, and later ones may also be digits:
   * "rpc_latency:p99" matches, "9lives" and "a-b" do not.
   */
  private static final Pattern VALID_NAME = Pattern.compile("[a-zA-Z_:][a-zA-Z0-9_:]*");

  private static final MetricRegistry INSTANCE = new MetricRegistry();

  /**
   * Each name maps to one metric. As a ConcurrentHashMap, it allows registering while a read walks
   * the values, and the walk's order is unspecified.
   */
  private final Map<String, AbstractMetric> metricsByName = new ConcurrentHashMap<>();

  public static MetricRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * Whether the name is a valid Prometheus metric name.
   */
  public static boolean isValidMetricName(String name) {
    return VALID_NAME.matcher(name).matches();
  }

  @Override
  public void register(AbstractMetric metric) {
    // A second metric with the same name replaces the first. A null name makes the
    // ConcurrentHashMap throw NullPointerException.
    metricsByName.put(metric.getName(), metric);
  }

  public AbstractMetric getMetric(String name) {
    return metricsByName.get(name);
  }

  @Override
  public Iterable<Metrics.MetricStream> fetchMetrics(Set<String> allowedMetrics, boolean refresh) {
    List<Metrics.MetricStream> streams = new ArrayList<>();
    // Every metric gives one stream named by its full name, with all of its current samples.
    for (AbstractMetric metric : metricsByName.values()) {
      // an empty selection selects all
      if (!allowedMetrics.isEmpty() && !allowedMetrics.contains(metric.getName())) {
        continue;
      }
      streams.add(Metrics.MetricStream.newBuilder().setName(metric.getName())
          .setIsFullyQualified(true).addAllSample(metric.getSamples()).build());
    }
    return streams;
  }

  @Override
  public Iterable<Metrics.MetricDescription> getDescriptors() {
    List<Metrics.MetricDescription> descriptors = new ArrayList<>();
    for (AbstractMetric metric : metricsByName.values()) {
      descriptors.add(metric.getDescription());
    }
    return descriptors;
  }

  @Override
  public Map<String, Metrics.MetricDescription> getDescriptorMap() {
    Map<String, Metrics.MetricDescription> descriptors = new HashMap<>();
    for (AbstractMetric metric : metricsByName.values()) {
      // Built like getDescriptors, but keyed by metric name for lookups.
      descriptors.put(metric.getName(), metric.getDescription());
    }
    return descriptors;
  }

  @Override
  public Map<String, String> getHelpTexts() {
    Map<String, String> help = new HashMap<>();
    for (AbstractMetric metric : metricsByName.values()) {
      help.put(metric.getName(), metric.getHelpText());
    }
    return help;
  }

  @Override
  public boolean isSupported() {
    return true;
  }

  @Override
  public String getName() {
    return "Service Metrics";
  }
}
