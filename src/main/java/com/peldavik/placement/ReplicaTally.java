package com.peldavik.placement;

import com.peldavik.proto.MRCREPLICATION;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.proto.MRCREPLICATION.GetVolumeReplicaSetResponse;

import java.util.List;
import java.util.Map;

/**
 * Collects the replica set responses of a volume until all expected replicas
 * are accounted for.
 */
class ReplicaTally {

  public final Map<Object, MRCREPLICATION.GetVolumeReplicaSetResponse> replicasByVolume;
  public final List<Object> collected;
  private final int expectedCount;
  public int lostCount;
  public int matchingCount;
  public int staleCount;
  public int otherCount;
  public boolean done;

  public ReplicaTally(int expectedCount) {
    replicasByVolume = Maps.newHashMapWithExpectedSize(expectedCount);
    collected = Lists.newArrayList();
    this.expectedCount = expectedCount;
  }

  /**
   * Stored responses and every counter together must equal the expected count, so each replica
   * must be added to exactly one of them.
   */
  public boolean isComplete() {
    return replicasByVolume.size()
        + lostCount
        + matchingCount
        + staleCount
        + otherCount
        == expectedCount;
  }

  /** Whether any replica was counted as lost. */
  public boolean hasLostReplicas() {
    return lostCount > 0;
  }

  /** Whether all expected replicas match. */
  public boolean allMatch() {
    // With an expected count of zero this is true even though no replica was seen.
    return matchingCount == expectedCount;
  }

  /** Find the replica set response with the highest version. */
  public Map.Entry<Object, MRCREPLICATION.GetVolumeReplicaSetResponse> findNewest() {
    Map.Entry<Object, MRCREPLICATION.GetVolumeReplicaSetResponse> newest = null;
    for (Map.Entry<Object, MRCREPLICATION.GetVolumeReplicaSetResponse> entry :
        replicasByVolume.entrySet()) {
      if (newest == null
          || entry.getValue().getVersion() > newest.getValue().getVersion()) {
        newest = entry;
      }
    }
    return newest;
  }
}
