/*
 * Repairs the stripes of one segment of a file and reports a SegmentStatus to a single callback.
 * The constructor turns each correction into either an immediate finish or a
 * ReplicaCorrectionTask. startPending runs the tasks, which report back through handle, and the
 * remaining counter decides when all stripes are done. Stripes needing more work gather in
 * replicaSets. If the last finished stripe is Reed-Solomon, the EC callback chain rebuilds them,
 * and catch-up markers are later removed. The status and the map are shared with, and changed by,
 * those callbacks.
 */
package com.peldavik.placement;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.client.JniFileOperations;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.StripeDeviceLookup;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.FILEDATAMODEL.FileLayout;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;
import com.peldavik.proto.MRCMANAGEMENT.StorageFileCorrections;
import com.peldavik.proto.MRCMANAGEMENT.Stripe;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.util.Codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Corrects all stripes replicas in a segment placement unit.
 */
class SegmentPlacer extends Callback<PlacementState, RPC.RPCHeader.ErrorResponse> {
    final VolumeRef file;
    final long segmentOffset;

    private final MetadataRequests metadata;
    final LocalStorageTarget placement;
    private final JniFileOperations client;
    final MaintenanceDispatcher placementService;

    /**
     * Holds one task per correction that carries replica changes. It is read again at the end to
     * collect the succeeded stripes whose catch-up markers must be cleared.
     */
    private final Collection<ReplicaCorrectionTask> pending;
    final Callback<SegmentStatus, RPC.RPCHeader.ErrorResponse> callback;
    final SegmentStatus state;
    /**
     * Maps a stripe number to the replica set still needing attention: current sets kept for
     * majority issues or EC minority sets, plus sets from failed task results. EcHealthCallback
     * removes entries as it schedules them for rebuild.
     */
    final Map<Integer, FILEDATAMODEL.ReplicaSet> replicaSets;

    /**
     * Counts the corrections not yet finished. It is set to the correction count and decremented
     * once per stripe in finishSegment, which acts when it reaches zero.
     */
    int remaining;

    SegmentPlacer(VolumeRef file, long segmentOffset, MetadataRequests metadata,
            ReplicaSetOperations replicaSetOperations, LocalStorageTarget placement,
            JniFileOperations client, MaintenanceDispatcher placementService,
            Collection<MRCMANAGEMENT.StorageFileCorrections> corrections, boolean trustMinority,
            Callback<SegmentStatus, RPC.RPCHeader.ErrorResponse> callback)
            throws ErrorResponseException {
        this.file = file;
        this.segmentOffset = segmentOffset;
        this.metadata = metadata;
        this.placement = placement;
        this.client = client;
        this.placementService = placementService;
        this.callback = callback;
        state = new SegmentStatus(file.getFileStorageDescriptor());
        replicaSets = new HashMap<>();
        pending = new ArrayList<>();

        // With no corrections the callback fires inside the constructor, and pending stays empty,
        // so startPending has nothing to run.
        if (corrections.isEmpty()) {
            // nothing to do
            callback.onSuccess(state);
            return;
        }

        // This must be set before the loop, because stripes without corrections finish
        // synchronously inside it. For example, three corrections where two need no change leave
        // remaining at 1 after the loop.
        remaining = corrections.size();
        for (MRCMANAGEMENT.StorageFileCorrections correction : corrections) {
            FileStripe stripe = new FileStripe(file.getFileName(), correction.getSegmentOffset(),
                    correction.getStripeNumber(),
                    StripeDeviceLookup.findDevices(file, correction.getStripeNumber(),
                            correction.getSegmentOffset()),
                    FileStripe.findOnDiskFormat(file.getFileStorageDescriptor(),
                            correction.getSegmentOffset()).getPersistentFormat());

            boolean majorityIssue = false;
            // Only these three error codes mark a majority issue, and a later correction's code
            // and message overwrite an earlier one's.
            switch (correction.getErrorCode()) {
                case MAJORITY_INACCESSIBLE:
                    majorityIssue = true;
                    state.code = PlacementEvent.MAJORITY_INACCESSIBLE;
                    state.errorMessage = Codec.formatMessage(
                            "replica set %s at segment %d, stripe %d contains too many devices "
                                    + "in mode regenerate to access its data",
                            stripe.getStripeReplicaSet(file.getFileLayout()).getDeviceIdList(),
                            stripe.getSegmentOffset(), stripe.getStripeId());
                    break;
                case LOST_THROUGH_DECOMMISSIONING:
                    majorityIssue = true;
                    state.code = PlacementEvent.LOST;
                    if (stripe.isReedSolomon(file.getFileStorageDescriptor())) {
                        state.errorMessage = Codec.formatMessage(
                            "a majority of devices in replica set %s at segment %d, stripe %d is decommissioned, "
                                    + "minority repair is not possible for EC segments",
                            stripe.getStripeReplicaSet(file.getFileLayout()).getDeviceIdList(),
                            stripe.getSegmentOffset(), stripe.getStripeId());
                    } else {
                        state.errorMessage = Codec.formatMessage(
                                "all devices in replica set %s at segment %d, stripe %d are "
                                        + "decommissioned",
                                stripe.getStripeReplicaSet(file.getFileLayout()).getDeviceIdList(),
                                stripe.getSegmentOffset(), stripe.getStripeId());
                    }
                    break;
                case INCOMPLETE:
                    majorityIssue = true;
                    state.incomplete = true;
                    break;
            }

            // The current replica set is kept in replicaSets. At the end this sends an EC segment
            // to rebuild; otherwise the segment finishes without clearing catch-up markers.
            if (majorityIssue) {
                // trust current replica set
                replicaSets.put(correction.getStripeNumber(),
                        stripe.getStripeReplicaSet(file.getFileLayout()));
            }

            // minority replica set of an EC segment -> finish without replica corrections
            if (correction.getMinorityReplicaSet() && stripe.isReedSolomon(file
                    .getFileStorageDescriptor())) {
                // The put is skipped when the majority branch above already stored the same set.
                if(!majorityIssue) {
                    // trust current replica set
                    replicaSets.put(correction.getStripeNumber(),
                            stripe.getStripeReplicaSet(file.getFileLayout()));
                }
                finishSegment(stripe);
            } else if (correction.getReplicaCorrectionList().isEmpty()) {
                // no corrections required
                finishSegment(stripe);
            } else {
                // Each task reports back to this placer through handle or onError.
                pending.add(
                        new ReplicaCorrectionTask(metadata, replicaSetOperations, placement, stripe,
                                state.descriptor, correction.getReplicaCorrectionList(),
                                trustMinority, this));
            }
        }
    }

    /**
     * Begin placing all replica sets wrt. corrections needed.
     */
    void startPending() {
        // Tasks are created in the constructor but run only from here, so the caller must invoke
        // this after construction for pending corrections to proceed.
        for (ReplicaCorrectionTask correction : pending) {
            correction.processNext();
        }
    }

    @Override
    public void handle(PlacementState result) {
        // The result is recorded before the stripe is counted down, since finishSegment may end
        // the segment when it reaches zero.
        applyResult(result);
        state.updateDescriptor(result.getDescriptor());
        finishSegment(result.getStripe());
    }

    /**
     * Remembers the result of a placed segment.
     *
     * @param result to apply next
     */
    private void applyResult(PlacementState result) {
        // Skipped and unavailable results only set their flag, and an OK result changes nothing.
        if (result.isSkipped()) {
            state.skipped = true;
            return;
        }
        if (result.isUnavailable()) {
            state.unavailable = true;
            return;
        }
        if (result.getCode() == PlacementEvent.OK) {
            return;
        }

        // Any other code puts the task's replica set into the map.
        replicaSets.put(result.getStripe().getStripeId(), result.getReplicaSet());
        // LOST is never replaced, MAJORITY_INACCESSIBLE is replaced only by LOST, and any other
        // code takes the latest result. For example, a REPLICA_PLACING_FAILED result after
        // MAJORITY_INACCESSIBLE leaves MAJORITY_INACCESSIBLE in place.
        if (state.code == PlacementEvent.LOST) {
            return;
        }
        if (state.code == PlacementEvent.MAJORITY_INACCESSIBLE &&
                result.getCode() != PlacementEvent.LOST) {
            return;
        }
        state.code = result.getCode();
        state.errorMessage = result.getErrorMessage();
    }

    /**
     * Marks a stripe as completed and either concludes the segment placement task or rebuilds a
     * missing erasure coding stripe.
     *
     * @param stripe that is done repairing
     */
    private void finishSegment(FileStripe stripe) {
        remaining--;
        if (remaining == 0) {
            // With nothing left to rebuild, or when the segment was skipped or is unavailable,
            // only the catch-up markers of succeeded tasks are cleared.
            if (replicaSets.isEmpty() || state.skipped  ||  state.unavailable) {
                // no replica placements or segment was skipped
                collectStripesNeedingPlacement();
                return;
            }

            // Whether to rebuild is decided by the stripe that finished last.
            if(stripe.isReedSolomon(file.getFileStorageDescriptor())) {
                rebuildEcStripes();
            } else {
                // done with this segment
                callback.onSuccess(state);
            }
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // Any task error fails the segment through the callback's onFailure.
        callback.onFailure(error);
    }

    /**
     * If Erasure Coded stripes were corrected, rebuild their content.
     */
    final void rebuildEcStripes() {
        // Queries the EC rebuild state using the newest descriptor held in the status.
        // RebuildLayoutCallback calls this again while replicaSets still has entries.
        final EcHealthCallback cb = new EcHealthCallback(this);
        client.queueEcRebuildState(file
                        .resolveStorageDescriptor(state.descriptor), file.getVolumeId(),
                file.getFileId(), segmentOffset, cb);
    }

    /**
     * Applies all prepared replica set changes before generating stripes.
     *
     * @param stripeIds initially changed
     * @param corrections initial corrections
     * @param callback receives the layout
     */
    final void applyStripeCorrections(final Collection<Integer> stripeIds,
            final Collection<MRCMANAGEMENT.Stripe> corrections,
            final Callback<FILEDATAMODEL.FileLayout, RPC.RPCHeader.ErrorResponse> callback) {
        // Callers pass exactly one Stripe correction per stripe id; this is checked only when
        // assertions are enabled.
        assert !stripeIds.isEmpty();
        assert stripeIds.size() == corrections.size();
        metadata
                .replaceStripes(file.getVolumeId(), file.getFileId(), segmentOffset, corrections,
                        new DescriptorCallback(this, stripeIds, callback));
    }

    /**
     * The replicaSets parameter is the segment's stripe list from the layout and hides the field
     * of the same name.
     */
    final void placeStripes(List<Integer> corrections, List<FILEDATAMODEL.ReplicaSet> replicaSets) {
        final List<Long> replicaSetVersions = new ArrayList<>(corrections.size());
        for (Integer stripeNumber : corrections) {
            replicaSetVersions.add(replicaSets.get(stripeNumber).getVersion());
        }

        // done with rebuilds
        submitPlacement(corrections, replicaSetVersions);
    }

    /**
     * Fetches all done stripes for which a catch up marker needs to be removed.
     */
    private void collectStripesNeedingPlacement() {
        // Only succeeded tasks count here. Stripes that finished without a task, such as those
        // with no corrections or EC minority sets, are not included.
        final List<Integer> finished = new ArrayList<>(pending.size());
        final List<Long> replicaSetVersions = new ArrayList<>(pending.size());

        for (ReplicaCorrectionTask replicaCorrectionTask : pending) {
            if (replicaCorrectionTask.isSucceeded()) {
                finished.add(replicaCorrectionTask.getStripeId());
                replicaSetVersions.add(replicaCorrectionTask.getReplicaSetVersion());
            }
        }

        submitPlacement(finished, replicaSetVersions);
    }

    private void submitPlacement(final List<Integer> finished,
            final List<Long> replicaSetVersions) {
        // Markers are removed only after every stripe has finished.
        assert remaining == 0 : "enforce segment placement is still running";
        // With no finished stripes the status is reported directly; otherwise
        // CatchUpMarkerCallback reports it after the removal, whatever its result.
        if (finished.isEmpty()) {
            callback.onSuccess(state);
        } else {
            metadata.removeCatchUpRequired(file.getVolumeId(), file.getFileId(), segmentOffset, finished,
                    replicaSetVersions, new CatchUpMarkerCallback(this));
        }
    }

}
