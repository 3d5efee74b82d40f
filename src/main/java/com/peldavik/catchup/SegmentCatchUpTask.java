/*
 * Catches up all stripes of one segment of a file. The constructor lists the segment's stripes,
 * drops those whose replica set shares no device with the requested devices, and builds one
 * ReplicaSetCatchUpTask for each stripe that remains. onReplicaResult counts answers down to zero.
 * For Reed-Solomon files it collects the failed stripes, then marks all stripes and rebuilds the
 * failed ones if marking fails. For replicated files it goes straight to finishSegment, which
 * removes catch-up markers for the chosen stripes. MarkerRemovalCallback then passes the
 * SegmentResult to the parent.
 */
package com.peldavik.catchup;

import com.peldavik.proto.FILEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL.Segment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class SegmentCatchUpTask extends Callback {
  final VolumeRef file;
  final SegmentResult catchUpTaskResult;
  final Callback parentCallback;
  /**
   * Stripe ids of failed Reed-Solomon replica checks. StripeCatchUpCallback uses them to choose
   * between rebuilding and failing, and rebuildStripes sends them.
   */
  final Collection catchUpStripes;
  /**
   * Replica tasks still to answer; set in start and decremented in onReplicaResult.
   */
  int pendingReplicas;
  private final long segmentOffset;
  private final MetadataRequests metadataClient;
  private final Collection replicaTasks;
  /**
   * Ids of every stripe that got a replica task, in task order; markStripes sends all of them.
   */
  private final Collection stripeIds;
  private final LocalStorageTarget resources;
  private final MaintenanceDispatcher replicaService;

  SegmentCatchUpTask(
      VolumeRef file,
      FILEDATAMODEL.Segment segment,
      Collection devices,
      MetadataRequests metadataClient,
      ReplicaSetOperations layoutCache,
      LocalStorageTarget resources,
      MaintenanceDispatcher replicaService,
      Callback parentCallback) throws ErrorResponseException {
    this.file = file;
    this.segmentOffset = segment.getStartOffset();
    this.metadataClient = metadataClient;
    this.resources = resources;
    this.replicaService = replicaService;
    this.parentCallback = parentCallback;
    catchUpTaskResult = new SegmentResult(this);
    catchUpStripes = new ArrayList();
    stripeIds = new ArrayList();
    Collection stripes = FileStripe.listStripes(segment, file);
    replicaTasks = new ArrayList();
    for (Iterator iter = stripes.iterator(); iter.hasNext(); ) {
      FileStripe stripe = (FileStripe) iter.next();
      FILEDATAMODEL.ReplicaSet replicaSet = stripe.getStripeReplicaSet(file.getFileLayout());
      // filter out all blocks that are not hosted on the desired devices
      if (!devices.isEmpty() && Collections.disjoint(replicaSet.getDeviceIdList(), devices)) {
        continue;
      }
      replicaTasks.add(
          new ReplicaSetCatchUpTask(
              stripe,
              file.getFileStorageDescriptor(),
              replicaSet,
              devices,
              layoutCache,
              resources,
              this));
      stripeIds.add(stripe.getStripeId());
    }
  }

  void start() {
    // With no stripe left after filtering, the empty result goes to the parent at once and no
    // markers are touched.
    if (replicaTasks.isEmpty()) {
      parentCallback.onSuccess(catchUpTaskResult);
    } else {
      // Set before any task starts, because a skipped replica set calls its parent's onSuccess
      // from inside its own start.
      pendingReplicas = replicaTasks.size();
      for (Iterator iter = replicaTasks.iterator(); iter.hasNext(); ) {
        ReplicaSetCatchUpTask task = (ReplicaSetCatchUpTask) iter.next();
        task.start();
      }
    }
  }

  public void onReplicaResult(ReplicaCheckState check) {
    if (!check.hasNoError()) {
      if (check.getContext().isReedSolomon(file.getFileStorageDescriptor())) {
        catchUpStripes.add(check.getContext().getStripeId());
      } else if (!Strings.isNullOrEmpty(check.getErrorMessage())) {
        catchUpTaskResult.layout = SegmentLayout.REPLICA_RESET_FAILED;
        catchUpTaskResult.errorMessage = check.getErrorMessage();
      }
    }
    pendingReplicas--;
    if (pendingReplicas == 0) {
      // After the last answer, Reed-Solomon files mark the whole stripe range first, while
      // replicated files remove markers only for tasks without error.
      if (check.getContext().isReedSolomon(file.getFileStorageDescriptor())) {
        markStripes();
      } else {
        finishSegment(false);
      }
    }
  }

  public void onUnreachable(Void results) {
    assert false : "This block should be unreachable.";
  }

  /**
   * Sends every stripe id of the segment, not only the failed ones; on success
   * StripeCatchUpCallback calls finishSegment(true).
   */
  private void markStripes() {
    replicaService.startCatchUpSegment(
        file, segmentOffset, stripeIds, resources, new StripeCatchUpCallback(this));
  }

  /**
   * Rebuilds only the stripes collected in catchUpStripes; StripeRebuildCallback then clears the
   * result or records EC_STRIPE_REBUILD_FAILED.
   */
  final void rebuildStripes() {
    replicaService.startRebuildStripes(
        file.getVolumeId(),
        file.getFileId(),
        segmentOffset,
        catchUpStripes,
        file.getFileStorageDescriptor().getFileLayout(),
        resources,
        new StripeRebuildCallback(this));
  }

  /**
   * With markedWholeRange every stripe's marker is removed, otherwise only those of tasks whose
   * hasNoError returns true. The replica set versions go along with the stripe ids.
   */
  final void finishSegment(boolean markedWholeRange) {
    // Both callers run only after the last replica answer, when the count has reached zero.
    assert pendingReplicas == 0 : "catch up segment is still running";

    List stripeIds = new ArrayList(replicaTasks.size());
    List replicaSetVersions = new ArrayList(replicaTasks.size());
    for (Iterator iter = replicaTasks.iterator(); iter.hasNext(); ) {
      ReplicaSetCatchUpTask task = (ReplicaSetCatchUpTask) iter.next();
      // Example: of three tasks where the second failed, ids and versions of the first and third
      // are sent; with markedWholeRange all three are sent.
      if (markedWholeRange || task.hasNoError()) {
        stripeIds.add(task.getStripeId());
        replicaSetVersions.add(task.getReplicaSetVersion());
      }
    }
    // With nothing to clear, the result goes up without a metadata call.
    if (stripeIds.isEmpty()) {
      parentCallback.onSuccess(catchUpTaskResult);
      return;
    }

    metadataClient.removeCatchUpRequired(
        file.getVolumeId(),
        file.getFileId(),
        segmentOffset,
        stripeIds,
        replicaSetVersions,
        new MarkerRemovalCallback(this));
  }

  @Override
  public void handle(Object o) {
    onReplicaResult((ReplicaCheckState) o);
  }

  @Override
  public void onError(Object o) {
    onUnreachable((Void) o);
  }
}
