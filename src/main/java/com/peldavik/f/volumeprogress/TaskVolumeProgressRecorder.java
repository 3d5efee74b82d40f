/*
 * Accumulates per-volume outcome counts for a volume maintenance task in a TaskVolumeProgress
 * builder seeded from the initial progress, and merges it into the report from fillProgress. Each
 * record method first counts the volume as processed, then raises one outcome counter. The failure
 * kinds also store one message per volume, up to a configurable limit. Those counters rise only
 * together with a stored message, so each count matches its list size, which the assertions check.
 * Every public method synchronizes on the recorder, so updates and reports from different threads
 * do not interleave.
 */
package com.peldavik.f.volumeprogress;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskVolumeProgress;

/**
 * Stores statistical information for a {@link TaskProgress} task. Tracks and reports on stats
 * such as volumes processed, volume constraints broken, etc.
 */
public class TaskVolumeProgressRecorder extends TaskProgressRecorder {
  /**
   * Limit on stored messages per failure kind, read through get() at each check. Once a list
   * reaches it, further volumes of that kind are still counted as processed, but neither their
   * message nor their failure count is added.
   */
  private static final IntegerConstant UNSUCCESSFUL_VOLUMES_LIMIT = new IntegerConstant(
      "task.volumeProgress.unsuccessfulVolumesLimit", 100);

  private final TaskVolumeProgress.Builder volumeProgress;

  public TaskVolumeProgressRecorder(TaskProgress initial) {
    super(initial);
    // Counts continue from those in the initial progress rather than starting at zero.
    this.volumeProgress = initial.getVolumeProgress().toBuilder();
  }

  /**
   * A volume that needed no change raises both processed and ok by one, and no message is stored.
   */
  public synchronized void recordVolumeOk() {
    markVolumeProcessed();

    volumeProgress.setVolumesOk(volumeProgress.getVolumesOk() + 1);
  }

  /**
   * The description is not stored here; only the processed and corrected counts rise.
   */
  public synchronized void recordVolumeCorrected(String volumeDescription) {
    markVolumeProcessed();

    volumeProgress.setVolumesCorrected(volumeProgress.getVolumesCorrected() + 1);
  }

  public synchronized void recordPlacementRulesViolated(String volumeDescription) {
    markVolumeProcessed();

    // The message and the counter are added together, and only while the list is below the limit,
    // which keeps the count equal to the list size checked below.
    if (volumeProgress.getVolumesPlacementRulesViolatedMessagesList().size()
        < UNSUCCESSFUL_VOLUMES_LIMIT.get()) {
      volumeProgress.addVolumesPlacementRulesViolatedMessages(
          joinMessage(volumeDescription, null));
      volumeProgress.setVolumesPlacementRulesViolated(
          volumeProgress.getVolumesPlacementRulesViolated() + 1);
    }

    long total = volumeProgress.getVolumesPlacementRulesViolated();
    long messages = volumeProgress.getVolumesPlacementRulesViolatedMessagesList().size();
    assert total == messages : "Count of " + total + " does not match messages size of " + messages
        + ".";
  }

  public synchronized void recordUnmatchedReplicationFactor(String volumeDescription,
      int replicaCount, int replicationFactor) {
    markVolumeProcessed();

    // For example, replicaCount 1 and replicationFactor 3 give 2 missing and the text "Replica set
    // size: 1/3. Missing 2 replicas."; with 2 of 3 the word is singular.
    final int missingReplicas = replicationFactor - replicaCount;
    String message =
        joinMessage(volumeDescription, "Replica set size: " + replicaCount + "/" + replicationFactor
            + ". Missing " + missingReplicas + (missingReplicas > 1 ? " replicas" : " replica")
            + ".");
    // The message is built even when the list is full and is then dropped, while the volume still
    // counts as processed.
    if (volumeProgress.getVolumesUnmatchedReplicationFactorMessagesList().size() < UNSUCCESSFUL_VOLUMES_LIMIT
        .get()) {
      volumeProgress.addVolumesUnmatchedReplicationFactorMessages(message);
      volumeProgress.setVolumesUnmatchedReplicationFactor(
          volumeProgress.getVolumesUnmatchedReplicationFactor() + 1);
    }

    long total = volumeProgress.getVolumesUnmatchedReplicationFactor();
    long messages = volumeProgress.getVolumesUnmatchedReplicationFactorMessagesList().size();
    assert total == messages : "Count of " + total + " does not match messages size of " + messages
        + ".";
  }

  public synchronized void recordQuorumViolated(final String volumeDescription,
      final int replicaCount, final int replicationFactor, final int quorum) {
    markVolumeProcessed();

    // The shortfall is measured against quorum, not the replication factor: 1 of 3 replicas with
    // quorum 2 yields "Replica set size: 1/3. Missing 1 replica for quorum".
    final int missingReplicasForQuorum = quorum - replicaCount;
    String message =
        joinMessage(volumeDescription, "Replica set size: " + replicaCount + "/" + replicationFactor
            + ". Missing " + missingReplicasForQuorum
            + (missingReplicasForQuorum > 1 ? " replicas" : " replica") + " for quorum");

    if (volumeProgress.getVolumesQuorumViolatedMessagesList().size()
        < UNSUCCESSFUL_VOLUMES_LIMIT.get()) {
      volumeProgress.addVolumesQuorumViolatedMessages(message);
      volumeProgress.setVolumesQuorumViolated(volumeProgress.getVolumesQuorumViolated() + 1);
    }

    long total = volumeProgress.getVolumesQuorumViolated();
    long messages = volumeProgress.getVolumesQuorumViolatedMessagesList().size();
    assert total == messages : "Count of " + total + " does not match messages size of " + messages
        + ".";
  }


  public synchronized void recordUnknownOnDiskMetadataSize(
      String volumeDescription) {
    markVolumeProcessed();

    // No reason is attached, so the stored message is just the volume description.
    if (volumeProgress.getVolumesWithUnknownOnDiskMetadataSizeMessagesList().size()
        < UNSUCCESSFUL_VOLUMES_LIMIT.get()) {
      volumeProgress.addVolumesWithUnknownOnDiskMetadataSizeMessages(joinMessage(volumeDescription, null));
      volumeProgress.setVolumesWithUnknownOnDiskMetadataSize(volumeProgress.getVolumesWithUnknownOnDiskMetadataSize() + 1);
    }
    long total = volumeProgress.getVolumesWithUnknownOnDiskMetadataSize();
    long messages = volumeProgress.getVolumesWithUnknownOnDiskMetadataSizeMessagesList().size();
    assert total == messages : "Count of " + total + " does not match messages size of " + messages
        + ".";
  }

  public synchronized void recordMetadataServiceRpcError(String volumeDescription, String reason) {
    markVolumeProcessed();

    String message = joinMessage(volumeDescription, reason);
    // The reason follows the description, so description "v1" with reason "r" stores "v1: r".
    if (volumeProgress.getVolumesWithMetadataServiceRpcErrorMessagesList().size()
        < UNSUCCESSFUL_VOLUMES_LIMIT.get()) {
      volumeProgress.addVolumesWithMetadataServiceRpcErrorMessages(message);
      volumeProgress.setVolumesWithMetadataServiceRpcError(
          volumeProgress.getVolumesWithMetadataServiceRpcError() + 1);
    }

    long total = volumeProgress.getVolumesWithMetadataServiceRpcError();
    long messages = volumeProgress.getVolumesWithMetadataServiceRpcErrorMessagesList().size();
    assert total == messages : "Count of " + total + " does not match messages size of " + messages
        + ".";
  }

  public synchronized void recordUnknownVolumeToEnforcePlacementFor(
      String volumeDescription) {
    markVolumeProcessed();

    if (volumeProgress.getUnknownVolumesToEnforcePlacementForMessagesList().size()
        < UNSUCCESSFUL_VOLUMES_LIMIT.get()) {
      volumeProgress.addUnknownVolumesToEnforcePlacementForMessages(joinMessage(volumeDescription, null));
      volumeProgress.setUnknownVolumesToEnforcePlacementFor(volumeProgress.getUnknownVolumesToEnforcePlacementFor() + 1);
    }

    long total = volumeProgress.getUnknownVolumesToEnforcePlacementFor();
    long messages = volumeProgress.getUnknownVolumesToEnforcePlacementForMessagesList().size();
    assert total == messages : "Count of " + total + " does not match messages size of " + messages
        + ".";
  }

  public synchronized void recordVolumesLost(String volumeDescription, String reason) {
    markVolumeProcessed();

    String message = joinMessage(volumeDescription, reason);
    // This follows the same capped pattern as the other failure kinds: the lost count rises only
    // with a stored message.
    if (volumeProgress.getVolumesLostMessagesList().size()
        < UNSUCCESSFUL_VOLUMES_LIMIT.get()) {
      volumeProgress.addVolumesLostMessages(message);
      volumeProgress.setVolumesLost(volumeProgress.getVolumesLost() + 1);
    }

    long total = volumeProgress.getVolumesLost();
    long messages = volumeProgress.getVolumesLostMessagesList().size();
    assert total == messages : "Count of " + total + " does not match messages size of " + messages
        + ".";
  }

  /**
   * Synchronized because the builder is shared with fillProgress and the other record methods.
   */
  private synchronized void markVolumeProcessed() {
    // Every record method calls this first, so volumesProcessed also counts volumes whose message
    // was dropped at the limit. Taking the lock again from those synchronized callers works
    // because Java monitors are reentrant.
    volumeProgress.setVolumesProcessed(volumeProgress.getVolumesProcessed() + 1);
  }

  public synchronized void addClearedDiskSpace(long cleared) {
    // The amount is added to the running total as given, with no cap and no check of its sign.
    volumeProgress.setClearedDiskSpace(volumeProgress.getClearedDiskSpace() + cleared);
  }

  private static String joinMessage(String volumeDescription, String reason) {
    // A null reason yields the bare description; otherwise the result is "description: reason".
    return (reason == null) ? volumeDescription : volumeDescription + ": " + reason;
  }

  @Override
  public synchronized TaskProgress.Builder fillProgress() {
    // The base class fills the common fields first, then this recorder's volume counts are
    // attached to the same builder.
    return super.fillProgress().setVolumeProgress(volumeProgress);
  }
}
