/*
 * Pairs one TopMetricType with its QualifiersValue samples and derives three things from them: the
 * raw numbers, TopInfoEntry rows tagged with that type, and the largest value. Each of these
 * derived methods treats a null value list as empty.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.client.utils.TopInfoUtil;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue;

import java.util.Collections;
import java.util.List;

/**
 * Holds the list of {@link QualifiersValue} of one {@link TopMetricType}
 * for the display of a {@link TopConsumersChart}.
 */
public class TopConsumerChartEntry {
  public enum TopMetricType {
    THROUGHPUT,
    IOPS,
    OPENS,
    CREATES,
    DELETES,
    STATS,
    READDIRS,
    QUERIES,
    COPYWORKER_THROUGHPUT
  };

  private TopMetricType topMetricType;
  private List<QualifiersValue> values;

  public TopConsumerChartEntry(TopMetricType topMetricType, List<QualifiersValue> values) {
    this.topMetricType = topMetricType;
    this.values = values;
  }

  public TopMetricType getTopMetricType() {
    return topMetricType;
  }

  public List<QualifiersValue> getValues() {
    return values;
  }

  public List<Double> extractDoubleValues() {
    List<Double> doubleList = Lists.newArrayList();
    if (values != null) {
      for (QualifiersValue value : values) {
        doubleList.add(value.getValue());
      }
    }
    return doubleList;
  }

  public List<TopInfoEntry> extractTopInfoEntries() {
    List<TopInfoEntry> topInfoEntries = Lists.newArrayList();
    if (values != null) {
      for (QualifiersValue value : values) {
        // Each sample is tagged with this entry's metric type, so entries from different metrics
        // can later be merged and sorted in one list.
        topInfoEntries.add(new TopInfoEntry(topMetricType, TopInfoUtil.extractTopInfo(value)));
      }
    }
    return topInfoEntries;
  }

  public double getMaximalValue() {
    // An empty list returns 0, because Collections.max would throw NoSuchElementException on it;
    // for example, values 3.0, 7.5 and 1.2 give 7.5.
    List<Double> listOfValues = extractDoubleValues();
    if(!listOfValues.isEmpty()) {
      return Collections.max(listOfValues);
    }
    return 0; 
  }
}
