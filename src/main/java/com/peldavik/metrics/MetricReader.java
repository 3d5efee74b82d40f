/*
 * Finds a registered metric by name on first use and keeps its last two sample lists, so callers
 * can read the latest value or a per-second rate between the last two refreshes. A rate needs at
 * least two successful refreshes. Unqualified reads use the first sample of a list, and qualified
 * reads use the first sample whose qualifiers include every requested one.
 */
package com.peldavik.metrics;

import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.Metrics.ValueSample;
import com.peldavik.util.UnitFormatter;

import java.util.List;

/**
 * Helper to read increasing metrics. Initialization might be postponed until
 * the first call to refresh().
 */
public class MetricReader {
  private final String metricName;
  private volatile AbstractMetric metric;

  /**
   * Both lists hold ValueSample elements and stay null until refresh has stored samples.
   */
  private volatile List previousSamples;
  private volatile List currentSamples;

  public MetricReader(String metricName) {
    this.metricName = metricName;
  }

  public void refresh() {
    if (metric == null) {
      // An unregistered name is looked up again on every later refresh, and no samples are stored
      // meanwhile.
      metric = MetricRegistry.getInstance().getMetric(metricName);
      if (metric == null) {
        return;
      }
    }
    // Shifting before collecting keeps exactly two generations, so the first successful refresh
    // leaves previousSamples null.
    previousSamples = currentSamples;
    currentSamples = metric.collectSamples();
  }


  /**
   * Current rate of non-qualified metric.
   *
   * @return Rate of the non-qualified metric. Use @getQualifiedRate for
   *         qualified metrics.
   */
  public double getRate() {
    if (metric == null || previousSamples == null || currentSamples == null
        || previousSamples.isEmpty() || currentSamples.isEmpty()) {
      return -1.0;
    }
    assert metric.getDescription().getValueType() == MetricDescription.ValueType.COUNTER
        || metric.getDescription().getValueType() == MetricDescription.ValueType.GAUGE : metric
        .getDescription();

    if (currentSamples.isEmpty() || previousSamples.isEmpty()) {
      return -1.0;
    }

    double oldUberValue = ((ValueSample) previousSamples.get(0)).getDoubleValue();
    double newUberValue = ((ValueSample) currentSamples.get(0)).getDoubleValue();
    // Value change over elapsed milliseconds, scaled to seconds: values 100 then 400 sampled 2000
    // ms apart give 1000*300/2000 = 150 per second; equal timestamps divide by zero and give an
    // infinite or NaN double.
    double rateInS = (1000.0d * (newUberValue - oldUberValue))
        / (((ValueSample) currentSamples.get(0)).getTimestampMillis() - ((ValueSample) previousSamples
            .get(0)).getTimestampMillis());
    return rateInS;
  }

  /**
   * Current rate of the qualified metric.
   *
   * @param qualifier
   *            Qualifier of the metric for which the rate value is requested.
   */
  public double getQualifiedRate(String[] qualifier) {
    // Unlike getRate, missing data here and a qualifier found in only one list both yield 0.0
    // rather than -1.0.
    if (metric == null || previousSamples == null || currentSamples == null) {
      return 0.0d;
    }

    ValueSample previousValue = findSample(previousSamples, qualifier);

    ValueSample currentValue = findSample(currentSamples, qualifier);

    if (previousValue == null || currentValue == null) {
      return 0.0d;
    }

    double rateInS = (1000.0d * (currentValue.getDoubleValue() - previousValue.getDoubleValue()))
        / (currentValue.getTimestampMillis() - previousValue.getTimestampMillis());
    return rateInS;
  }

  /**
   * Returns the most recent value of the metric.
   */
  public double getValue() {
    if (metric == null || currentSamples == null || currentSamples.isEmpty()) {
      return -1.;
    }

    if (currentSamples.isEmpty()) {
      return -1.0;
    }

    return ((ValueSample) currentSamples.get(0)).getDoubleValue();
  }

  public double getQualifiedValue(String[] qualifier) {
    if (metric == null || currentSamples == null || currentSamples.isEmpty()) {
      return -1.0;
    }

    ValueSample currentValue = findSample(currentSamples, qualifier);
    if (currentValue == null) {
      // A qualifier that matches no sample reads as 0, while a missing metric or empty list reads
      // as -1.0.
      return 0;
    }

    return currentValue.getDoubleValue();
  }

  public String getValueString() {
    if (metric == null || currentSamples == null || currentSamples.isEmpty()) {
      return "n/a";
    }

    if (currentSamples.isEmpty()) {
      return "unknown metric";
    }

    return UnitFormatter.formatDecimalBytes((long) ((ValueSample) currentSamples.get(0))
        .getDoubleValue());
  }

  public String getQualifiedValueString(String[] qualifier) {
    return UnitFormatter.formatDecimalBytes((long) getQualifiedValue(qualifier));
  }

  public String getRateString() {
    if (metric == null || currentSamples == null || currentSamples.isEmpty()) {
      return "n/a";
    }

    // The -1.0 that getRate returns when no rate is available is cast to -1 and formatted as that
    // number.
    return UnitFormatter.formatDecimalBytes((long) getRate());
  }

  public String getQualifiedRateString(String[] qualifier) {
    return UnitFormatter.formatDecimalBytes((long) getQualifiedRate(qualifier));
  }

  public String getTextValue() {
    if (metric == null || currentSamples == null || currentSamples.isEmpty()) {
      return "(unknown metric)";
    }

    if (currentSamples.isEmpty()) {
      return "(no value)";
    }

    return ((ValueSample) currentSamples.get(0)).getTextValue();
  }

  public String getQualifiedTextValue(String[] qualifier) {
    if (metric == null || currentSamples == null || currentSamples.isEmpty()) {
      return "(unknown metric)";
    }

    ValueSample currentSample = findSample(currentSamples, qualifier);
    if (currentSample == null) {
      return "(value not found)";
    }

    return currentSample.getTextValue();
  }

  /**
   * Order of qualifiers and any extra qualifiers on a sample are ignored; an empty qualifier array
   * matches the first sample, and no match gives null.
   */
  private static ValueSample findSample(List samples, String[] qualifier) {
    ValueSample result = null;
    for (ValueSample sample : (List<ValueSample>) samples) {
      boolean matchesAll = true;
      for (int i = 0; i < qualifier.length; i++) {
        if (!sample.getQualifierList().contains(qualifier[i])) {
          matchesAll = false;
          break;
        }
      }
      if (matchesAll) {
        result = sample;
        break;
      }
    }
    return result;
  }

  /**
   * Returns age of the sample.
   *
   * @param qualifier
   *            Search for this qualifier.
   * @return Age of the sample compared to now.
   */
  public String getAgeString(String[] qualifier) {
    // Reads the qualified value as epoch milliseconds and formats now minus it; with no matching
    // sample the value is 0, so the age is the full time since the epoch.
    return UnitFormatter.formatShortDuration(System.currentTimeMillis()
        - (long) getQualifiedValue(qualifier));
  }
}
