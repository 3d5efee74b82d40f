/*
 * Merges metric streams from several pools into one name-keyed map, pairs each stream with its
 * description and help text, converts it to a Prometheus metric family and writes it to the output
 * in the requested format. Derived pools are skipped unless the exportDerived constant is enabled.
 * Streams with no description are logged and dropped, and families the converter returns as null
 * are skipped.
 */
package com.peldavik.common;

import com.google.common.collect.ImmutableList;
import com.google.protobuf.CodedOutputStream;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricPool;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.Metrics.ValueSample;
import com.peldavik.proto.Prometheus.MetricFamily;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

/**
 * Exports internal metrics in Prometheus formats.
 */
public class PrometheusExporter {
  /**
   * Derived pools are excluded by default.
   */
  private static final BooleanConstant exportDerived = new BooleanConstant("metrics.prometheus.exportDerived", false);

  /**
   * Passed unchanged to every toMetricFamily call.
   */
  private final ImmutableList<String> collectors;

  public PrometheusExporter(ImmutableList<String> collectors) {
    this.collectors = collectors;
  }

  /**
   * Lombok's SneakyThrows lets IOException from the output writes propagate without being
   * declared.
   */
  @SneakyThrows
  public void export(ExpositionFormat format, List<MetricPool> metricsPools, OutputStream output)
      throws ErrorResponseException {
    // TreeMap gives a stable, name-sorted output order across pools.
    Map<String, Metrics.MetricStream> metricsMap = new TreeMap<>();
    // Keyed by description name; a later pool's description for the same name replaces an earlier
    // one.
    Map<String, Metrics.MetricDescription> descriptions = new HashMap<>();
    // putAll lets a later pool's help text override an earlier one for the same name.
    Map<String, String> help = new HashMap<>();
    for (MetricPool metricsPool : metricsPools) {
      if (metricsPool.isDerived() && !exportDerived.get()) {
        continue;
      }

      // Streams with the same name from different pools are merged by summing samples with
      // identical qualifiers; new qualifiers are appended.
      Iterable<Metrics.MetricStream> metricStreams = metricsPool.fetchMetrics(Collections.emptySet(), false);
      mergeStreams(metricsMap, metricStreams);
      addDescriptions(metricsPool.getDescriptors(), descriptions);

      help.putAll(metricsPool.getHelpTexts());
    }


    // Built once before the loop so all families in PROMETHEUS_TEXT go through the same writer; it
    // is also built for the other formats.
    PrometheusTextWriter prometheusTextWriter = new PrometheusTextWriter(output);
    for (Map.Entry<String, Metrics.MetricStream> metricStreamEntry : metricsMap.entrySet()) {
      // Found only if the description's name equals the stream name exactly.
      MetricDescription metricDescription = descriptions.get(metricStreamEntry.getKey());
      if (metricDescription == null) {
        Logging.logMessage(Logging.LEVEL_WARN, this,
            "Metric %s will not be exported because of a missing metric description.",
            metricStreamEntry.getKey());
        continue;
      }
      MetricFamily metricFamily =
          PrometheusConverter.toMetricFamily(metricStreamEntry.getValue(),
              metricDescription, help.get(metricStreamEntry.getKey()), collectors);
      if (metricFamily == null) {
        continue;
      }
      // There is no default branch, so a format not listed writes nothing for the family.
      switch (format) {
        case PROTOBUF_TEXT:
          // Message text is written as is; this code adds no separator between families.
          output.write(metricFamily.toString().getBytes(StandardCharsets.UTF_8));
          break;
        case PROTOBUF:
          // Each family is prefixed with its varint length, so a reader can split the stream;
          // flushing per family pushes the buffered bytes into output before the next write.
          CodedOutputStream codedOutputStream = CodedOutputStream.newInstance(output);
          // Example: a 300-byte family gets a 2-byte varint prefix, then its 300 bytes.
          codedOutputStream.writeInt32NoTag(metricFamily.getSerializedSize());
          metricFamily.writeTo(codedOutputStream);
          codedOutputStream.flush();
          break;
        case PROMETHEUS_TEXT:
          prometheusTextWriter.writeFamily(metricFamily);
          break;
      }
    }
  }

  private static void addDescriptions(Iterable<MetricDescription> descriptionsIterable,
      Map<String, MetricDescription> descriptions) {
    for (MetricDescription metricDescription : descriptionsIterable) {
      // A duplicate name within or across pools keeps the last description seen.
      descriptions.put(metricDescription.getName(), metricDescription);
    }
  }

  private static void mergeStreams(Map<String, Metrics.MetricStream> metricsMap,
      Iterable<Metrics.MetricStream> metricStreams) {
    for (Metrics.MetricStream metricStream : metricStreams) {
      // Example: pool A has x with qualifiers [a]=2.0 and pool B has x with [a]=3.0 and [b]=1.0;
      // the result is [a]=5.0 and [b]=1.0.
      Metrics.MetricStream merged = metricsMap.get(metricStream.getName());
      if (merged == null) {
        metricsMap.put(metricStream.getName(), metricStream);
      } else {
        Metrics.MetricStream.Builder mergedBuilder = merged.toBuilder();
        for (ValueSample inStream : metricStream.getSampleList()) {
          boolean queryMatched = false;
          // Linear scan that stops at the first sample whose qualifier list matches exactly in
          // order.
          for (ValueSample.Builder mergedStreamBuilder : mergedBuilder.getSampleBuilderList()) {
            if (inStream.getQualifierList().equals(mergedStreamBuilder.getQualifierList())) {
              // Only the double value is summed, so counter map and text samples keep the first
              // pool's value on a match.
              mergedStreamBuilder.setDoubleValue(mergedStreamBuilder.getDoubleValue() +
                  inStream.getDoubleValue());
              queryMatched = true;
              break;
            }
          }
          if (!queryMatched) {
            mergedBuilder.addSample(inStream);
          }
        }
        // Fields other than samples keep the values from the first pool that supplied this name.
        metricsMap.put(metricStream.getName(), mergedBuilder.build());
      }
    }
  }
}
