/*
 * Provides the per-file steps for a maintenance task that is restricted to one volume. claim
 * accepts only index entries without metadata whose created-to-deleted snapshot range is no longer
 * visible in the volume. fetch erases the directory backlink of an accepted file in that volume,
 * and CleanupCallback then counts the file and passes its id to the caller's callback.
 */
package com.peldavik.f.deletion;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.metadata.FileIdIndexRecord;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.MRCDATAMODEL;

public class VolumeFileCleaner implements TaskContext {
  private final MetadataRequests metadataService;
  final MaintenanceTask taskDescriptor;
  private final VolumeBackend backend;

  public VolumeFileCleaner(
      VolumeBackend backend,
      MaintenanceTask taskDescriptor,
      MetadataRequests metadataService) {
    // The single restricted volume is the one that fetch reads at index 0.
    assert (taskDescriptor.getTaskDescriptor().getRestrictToVolumesCount() == 1) :
        "Must restrict to exactly one volume.";
    this.backend = backend;
    this.taskDescriptor = taskDescriptor;
    this.metadataService = metadataService;
  }

  @Override
  public boolean claim(long fileId, MRCDATAMODEL.FileIdIndexEntry entry) {
    if (entry.hasMetadata()) {
      return false;
    }

    assert entry.getDeletedAtSnapshotVersion() >= 0 :
        "Invalid snapshot deleted at version " + entry;

    // Files still referenced by a snapshot must be kept.
    return !backend.getVolumeInfo().isVisibleInRange(entry.getCreatedAtSnapshotVersion(),
        entry.getDeletedAtSnapshotVersion());
  }

  @Override
  public void fetch(FileIdIndexRecord fileIdInfo, Callback callback) {
    // On success, CleanupCallback records the file in the task progress with size 0 and hands the
    // file id to callback.
    metadataService.eraseDirectoryBacklink(
        taskDescriptor.getTaskDescriptor().getRestrictToVolumesBytes(0),
        fileIdInfo.getFileId(),
        new CleanupCallback(this, callback, fileIdInfo));
  }

  @Override
  public String describe(boolean showOutput) {
    return "";
  }

  @Override
  public void close() {}
}
