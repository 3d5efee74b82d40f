/*
 * Pairs a TopInfo with the metric type it was measured under, so entries from several metrics can
 * share one list. The type selects the value formatting and the normalization factor.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopInfo;

/**
 * Container to map a {@link TopInfo} to a certain
 * {@link TopConsumerChartEntry.TopMetricType}.
 */
public class TopInfoEntry {
  
  private TopConsumerChartEntry.TopMetricType metricType;
  private TopInfo topInfo;

  public TopInfoEntry(TopConsumerChartEntry.TopMetricType metricType, TopInfo topInfo) {
    this.metricType = metricType;
    this.topInfo = topInfo;
  }

  public TopConsumerChartEntry.TopMetricType getMetricType() {
    return metricType;
  }

  public TopInfo getTopInfo() {
    return topInfo;
  }

}
