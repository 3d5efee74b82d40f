/*
 * Folds samples whose process label holds a path of the form process=/machine:mount:name/rest into
 * one summed sample per machine and mount point, and passes every other sample through under its
 * own key. evaluate reads the parent's map and lets groupProcess claim the matching samples into a
 * TreeMap of ProcessGroup objects. It writes the unclaimed samples to latestData first and then
 * adds each group's summed sample.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Hierarchical sum.
 *
 * Samples whose process label carries a path are grouped by machine and mount
 * point and their values are summed up. All other samples are forwarded
 * unchanged.
 *
 */
public class ClusterReduce extends ValueFilter {
  /**
   * Example: for process=/m1:data:job/x the groups are m1, data, job and x. Only the first three
   * are used, and the grouping key is m1 followed directly by data, giving m1data.
   */
  public static Pattern PROCESS_PATTERN =
      Pattern.compile("process=/(.*):(.*):(.*)/(.*)");

  public ClusterReduce(AttributeSelection parent) {
    super(parent);
  }

  @Override
  public Map evaluate() {
    final Map evaluated = parent.evaluate();
    // extract values...
    final Map<String, ProcessGroup> results = new TreeMap<>();
    // Cleared before refilling, so keys from an earlier evaluation do not linger.
    latestData.clear();

    for (Object o : evaluated.entrySet()) {
      Map.Entry<String, MetricSample> value = (Map.Entry<String, MetricSample>) o;
      if (groupProcess(results, value.getValue())) {
        continue;
      }
      latestData.put(value.getKey(), value.getValue());
    }

    // Groups are written after the forwarded samples, so a group key that equals a forwarded key
    // replaces that sample.
    for (Object o : results.entrySet()) {
      Map.Entry<String, ProcessGroup> processGroupEntry = (Map.Entry<String, ProcessGroup>) o;
      latestData.put(processGroupEntry.getValue().getKey(),
          processGroupEntry.getValue().getAggregated());
    }
    return latestData;
  }

  private boolean groupProcess(Map<String, ProcessGroup> results, MetricSample sample) {
    String processName = sample.findLabelWithPrefix("process");
    if (processName == null) {
      return false;
    }
    if (!processName.contains("=/")) {
      // Don't handle process without path - just forward value.
      return false;
    }

    assert processName.startsWith("process=") : processName;
    return groupByProcessPath(results, sample, processName);
  }

  private boolean groupByProcessPath(Map<String, ProcessGroup> results,
                                     MetricSample value,
                                     String processName) {
    Matcher matcher = PROCESS_PATTERN.matcher(processName);
    // The pattern always has four groups. A label that contains =/ but does not fit the pattern is
    // returned as unclaimed and forwarded unchanged.
    if (matcher.find() && matcher.groupCount() == 4) {
      final String machineUuid = matcher.group(1);
      final String mountPoint = matcher.group(2);
      final String processLabelName = matcher.group(3);
      final String processPathKey = machineUuid + mountPoint;
      ProcessGroup processGroup = results.get(processPathKey);
      if (processGroup == null) {
        processGroup = new ProcessGroup(value, machineUuid, mountPoint, processLabelName);
        results.put(processPathKey, processGroup);
      } else {
        processGroup.merge(value);
      }
      return true;
    } else {
      // keep for now
      return false;
    }
  }

  @Override
  public String describe() {
    return "TopAggregate";
  }

}
