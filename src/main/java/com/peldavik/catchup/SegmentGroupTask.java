/*
 * Fans out over a file's segments and collects the first failure among their answers. The
 * constructor builds all SegmentCatchUpTasks and can throw ErrorResponseException from them, and
 * startSegments then starts them. When the last answer arrives and a failure is kept, the file's
 * metadata is re-read through DescriptorCallback, which decides whether the failure still applies
 * before the parent is answered; with no failure the parent gets the result directly.
 */
package com.peldavik.catchup;

import com.peldavik.proto.FILEDATAMODEL;
import com.google.common.collect.Lists;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.FILEDATAMODEL.Segment;

import java.util.Collection;
import java.util.Iterator;

/**
 * Runs one SegmentCatchUpTask per segment of a file and reports a single SegmentResult once all
 * have answered.
 */
class SegmentGroupTask extends Callback {
  final VolumeRef file;
  /**
   * Shared with DescriptorCallback, which may clear its layout and message before passing it up.
   */
  final SegmentResult result;
  final Callback parentCallback;
  /**
   * Segments still to answer; set in startSegments and decremented in onSegmentResult.
   */
  int pendingCount;

  private final Collection segmentTasks;
  private final MetadataRequests metadataClient;

  SegmentGroupTask(
      VolumeRef file,
      Collection devices,
      MetadataRequests metadataClient,
      ReplicaSetOperations replicaOps,
      LocalStorageTarget resources,
      MaintenanceDispatcher replicaService,
      Callback parentCallback) throws ErrorResponseException {
    this.file = file;
    this.metadataClient = metadataClient;
    this.parentCallback = parentCallback;
    result = new SegmentResult(this);
    segmentTasks = Lists.newArrayList();
    for (FILEDATAMODEL.Segment segment : file.getFileLayout().getSegmentList()) {
      segmentTasks.add(
          new SegmentCatchUpTask(
              file,
              segment,
              devices,
              metadataClient,
              replicaOps,
              resources,
              replicaService,
              this));
    }
  }

  void startSegments() {
    // A file with no segments gets its empty result at once.
    if (segmentTasks.isEmpty()) {
      parentCallback.onSuccess(result);
    } else {
      // Set before any task starts, because a segment without stripes answers its parent from
      // inside its own start.
      pendingCount = segmentTasks.size();
      for (Iterator iter = segmentTasks.iterator(); iter.hasNext(); ) {
        SegmentCatchUpTask task = (SegmentCatchUpTask) iter.next();
        task.start();
      }
    }
  }

  public void onSegmentResult(SegmentResult check) {
    // Example: segments answering null, EC_CATCHUP_FAILED and REPLICA_RESET_FAILED in that order
    // leave EC_CATCHUP_FAILED and its message.
    if (check.getLayout() != null && result.layout == null) {
      // keep the first failure
      result.layout = check.getLayout();
      result.errorMessage = check.getErrorMessage();
    }
    pendingCount--;
    if (pendingCount == 0) {
      // Only a kept failure costs the extra metadata read.
      if (result.layout != null) {
        fetchDescriptor();
      } else {
        parentCallback.onSuccess(result);
      }
    }
  }

  public void onUnreachable(Void results) {
    assert false : "This block should be unreachable.";
  }

  private void fetchDescriptor() {
    metadataClient.getFileMetadata(
        file.getVolumeId(), file.getFileId(), new DescriptorCallback(this));
  }

  @Override
  public void handle(Object o) {
    onSegmentResult((SegmentResult) o);
  }

  @Override
  public void onError(Object o) {
    onUnreachable((Void) o);
  }
}
