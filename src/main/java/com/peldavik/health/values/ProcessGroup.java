/*
 * Accumulates one summed sample for a group of one machine and mount point. It starts from a copy
 * of the first sample and adds each merged sample's Double value. On getKey it rewrites the labels
 * to volume, user and group key and joins them with commas to form the map key.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.MetricSample;

class ProcessGroup {
  private final MetricSample aggregated;
  private final String groupKey;
  private String volumeUuid;
  private String user;

  public ProcessGroup(MetricSample value, String machineUUid, String mountPoint, String processPath) {
    this.aggregated = value.copy();
    // The key does not identify the volume-uuid.
    this.groupKey = "process=/" + machineUUid + ":" + mountPoint + ":" + processPath;
    this.volumeUuid = value.findLabelWithPrefix("volume-uuid");
    this.user = value.findLabelWithPrefix("user");
  }

  void merge(MetricSample incoming) {
    aggregated.setValue((Double) aggregated.getValue() + (Double) incoming.getValue());
    final String incomingVolume = incoming.findLabelWithPrefix("volume-uuid");
    // Once two different volumes have been merged, the label becomes a bare volume-uuid= and stays
    // that way, because the values then never match again.
    if (volumeUuid != null && !volumeUuid.equals(incomingVolume)) {
      volumeUuid = "volume-uuid=";
    }
  }


  String getKey() {
    aggregated.setLabels(new String[]{volumeUuid, user, groupKey});
    return String.join(",", aggregated.getLabels());
  }

  MetricSample getAggregated() {
    return this.aggregated;
  }
}
