package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

/** Keeps just one metric per label prefix: the one with the newest timestamp.
 * Useful to fold metrics such as "svc=quota-client location=ch, svc=quota-client
 * location=de, ..." into "svc=quota-client".
 *
 * Passing in an empty tagKey (default), will deduplicate all metrics down to
 * one.
 */
public class LastWriterWins extends TaggedOperator {
  public LastWriterWins(AttributeSelection parent, String tagKey) {
    super(parent, tagKey);
    assert tagKey != null;
  }

  public LastWriterWins(AttributeSelection parent) {
    this(parent, "");
  }

  @Override
  public Map evaluate() {
    latestData.clear();
    final Map parentData = parent.evaluate();
    // Keeps one sample per group, keyed by the matching label.
    for (Object eo : parentData.values()) {
      MetricSample sample = (MetricSample) eo;
      String matchingTag = sample.findLabelWithPrefix(tagKey);
      // Every sample falls into the single "" group when no tagKey is set or the sample lacks the
      // label.
      if (matchingTag == null || tagKey.isEmpty()) {  // Single entry mode !
        matchingTag = "";
      }
      MetricSample prev = latestData.get(matchingTag);
      // Only a strictly newer timestamp replaces the kept sample. On a tie, the first sample wins.
      // A copy of the parent's sample is stored, because its labels are trimmed in place below.
      if (prev == null || sample.getTimestampMillis() > prev.getTimestampMillis()) {
        prev = sample.copy();
        latestData.put(matchingTag, prev);
      }
      // Trims the labels of the sample that is currently kept. This runs on every pass, not just
      // when the kept sample is replaced.
      prev.keepLabelPrefix(tagKey);
    }
    return latestData;
  }

  @Override
  public String describe() {
    return "LastWriterWins";
  }

}
