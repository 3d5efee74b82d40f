/*
 * Carries an erasure-coding commit id, a repair-overwrite flag, an all-objects-restored flag and a
 * list of expected object commit ids. It is built from a bare id or from one of three protocol
 * messages and converted back into any of them. The value -1 marks an unset id and -2 marks a
 * restore of all objects.
 */
package com.peldavik.data.replication4;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

import java.util.Collections;
import java.util.List;

public class EcCommitOptions {
  public static final long UNSET_COMMIT_ID = -1;
  public static final long RESTORE_ALL_COMMIT_ID = -2;

  private final long commitId;
  private final boolean repairOverwrite;
  // This flag indicates that all objects of the file were restored.
  private final boolean allObjectsRestored;
  // Empty unless given by the write or truncate options.
  private final List expectedObjectCommitIds;

  // The restore-all commit id implies that all objects were restored.
  public EcCommitOptions(long commitId) {
    // For example, id -2 gives repairOverwrite true and allObjectsRestored true, while id 7 gives
    // repairOverwrite true and allObjectsRestored false, both with an empty list.
    this(commitId, true, commitId == RESTORE_ALL_COMMIT_ID, Collections.emptyList());
  }

  public EcCommitOptions(long commitId, boolean repairOverwrite) {
    // Defaults allObjectsRestored to false and the expected list to empty.
    this(commitId, repairOverwrite, false);
  }

  public EcCommitOptions(long commitId, boolean repairOverwrite, boolean allObjectsRestored) {
    this(commitId, repairOverwrite, allObjectsRestored, Collections.emptyList());
  }

  public EcCommitOptions(STORAGESERVICEREPLICATION.EcOptions options) {
    // The replication message supplies no expected ids here, so the list is always empty for
    // options built this way.
    this(options.getCommitId(), options.getRepairOverwrite(), options.getAllObjectsRestored(), Collections.emptyList());
  }

  public EcCommitOptions(STORAGESERVICE.WriteEcOptions options) {
    // The expected list is taken straight from the write message's getter.
    this(options.getObjectCommitId(), options.getRepairOverwrite(), options.getAllObjectsRestored(), options.getExpectedObjectCommitIdList());
  }

  public EcCommitOptions(STORAGESERVICE.TruncateEcOptions options) {
    this(options.getEcCommitId(), options.getRepairOverwrite(), options.getAllObjectsRestored(), options.getExpectedObjectCommitIdList());
  }

  public EcCommitOptions(
          long commitId,
          boolean repairOverwrite,
          boolean allObjectsRestored,
          List expectedObjectCommitIds) {
    this.commitId = commitId;
    this.repairOverwrite = repairOverwrite;
    this.allObjectsRestored = allObjectsRestored;
    // The list is stored as given, without copying, and the empty default is the immutable
    // Collections.emptyList.
    this.expectedObjectCommitIds = expectedObjectCommitIds;
  }

  public STORAGESERVICEREPLICATION.EcOptions toReplicationProto() {
    // The expected object commit ids are not set on this message, so converting through it keeps
    // only the id and the two flags.
    return STORAGESERVICEREPLICATION.EcOptions.newBuilder()
        .setCommitId(commitId)
        .setRepairOverwrite(repairOverwrite)
        .setAllObjectsRestored(allObjectsRestored)
        .build();
  }

  /**
   * Writes the id into the object commit id field and adds every expected id.
   */
  public STORAGESERVICE.WriteEcOptions toWriteProto() {
    return STORAGESERVICE.WriteEcOptions.newBuilder()
        .setObjectCommitId(commitId)
        .setRepairOverwrite(repairOverwrite)
        .setAllObjectsRestored(allObjectsRestored)
        .addAllExpectedObjectCommitId(expectedObjectCommitIds)
        .build();
  }

  /**
   * Writes the id into the EC commit id field, which is named differently from the write message's
   * field.
   */
  public STORAGESERVICE.TruncateEcOptions toTruncateProto() {
    return STORAGESERVICE.TruncateEcOptions.newBuilder()
            .setEcCommitId(commitId)
            .setRepairOverwrite(repairOverwrite)
            .setAllObjectsRestored(allObjectsRestored)
            .addAllExpectedObjectCommitId(expectedObjectCommitIds)
            .build();
  }

  public boolean isRestoreAll() {
    return commitId == RESTORE_ALL_COMMIT_ID;
  }

  public boolean hasCommitId() {
    // The restore-all id -2 also counts as having a commit id; only -1 returns false.
    return commitId != UNSET_COMMIT_ID;
  }

  public long getCommitId() {
    return commitId;
  }

  public boolean isRepairOverwrite() {
    return repairOverwrite;
  }

  public boolean isAllObjectsRestored() {
    return allObjectsRestored;
  }

  public List getExpectedObjectCommitIdList() {
    return expectedObjectCommitIds;
  }
}
