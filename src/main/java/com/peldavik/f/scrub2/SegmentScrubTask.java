/*
 * Scrubs every stripe of one segment in parallel and combines the stripe results into a
 * SegmentScrubResult, then runs whatever repair step the combined result calls for before
 * notifying the parent. In catch-up-only mode no stripe is scrubbed, and a Reed-Solomon segment
 * gets a consistency check instead. Otherwise start launches one ReplicaScrubTask per stripe, and
 * each reports through handle, which decrements the shared pending count. The last stripe to
 * report chooses between rebuilding stale stripes, catching up the segment and removing catch-up
 * markers, and the replies to these finish through their callbacks.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.StripeMath;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.FileMetadataSnapshot;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL.Segment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Scrubs all stripes of a segment and aggregates their results.
 */
class SegmentScrubTask extends Callback
{
    /**
     * Read on every stripe result; when set, any later Reed-Solomon stripe result carrying
     * truncate info marks the segment PERMANENT_ERROR, so the catch-up always runs.
     */
    private final static BooleanConstant CATCH_UP_ALWAYS = new BooleanConstant("task.ecCatchUpAlways", false);

    private final long segmentOffset;
    private final VolumeRef file;
    private final MaintenanceDispatcher scheduler;
    private final MetadataRequests metadata;
    private final Collection  stripeTasks;
    private final LocalStorageTarget                       rpcClient;

    final SegmentScrubResult result;
    final Callback parent;
    /**
     * Number of stripe tasks still running; start sets it before any child starts, so a child that
     * finishes synchronously cannot drive it to zero early.
     */
    int                            pending;
    private final boolean                                           catchUpRequired;
    /**
     * Truncate info of the first stripe result that carried one; later Reed-Solomon stripes are
     * compared against it.
     */
    private FileMetadataSnapshot firstResult;

    /**
     * @throws ErrorResponseException (EINVAL) for a malformed global file id: listing the stripes
     *     goes through CapabilityFactory, which throws it without declaring it
     */
    SegmentScrubTask(VolumeRef file, FILEDATAMODEL.Segment segment, MetadataRequests metadata, ReplicaSetOperations repairer, LocalStorageTarget rpcClient, MaintenanceDispatcher scheduler, FileProgressRecorder layoutProvider, boolean catchUpOnly, Callback parent)
            throws ErrorResponseException
    {
        this.segmentOffset = segment.getStartOffset();
        this.file = file;
        this.metadata = metadata;
        this.rpcClient = rpcClient;
        this.scheduler = scheduler;
        this.parent = parent;

        Collection stripes = FileStripe.listStripes(segment, file.getFileSize(), file.getFileStorageDescriptor());
        this.stripeTasks = new ArrayList();
        if (catchUpOnly) {
            result = new SegmentScrubResult(segmentOffset, 0);
            // Only the first listed stripe is checked for Reed-Solomon; an empty stripe list means
            // no catch-up, so start then reports the empty result at once.
            catchUpRequired = (!stripes.isEmpty() && ((FileStripe)stripes.iterator().next()).isReedSolomon(file.getFileStorageDescriptor()));
        } else {
            result = new SegmentScrubResult(segmentOffset, stripes.size());
            for (Iterator iter = stripes.iterator(); iter.hasNext();) {
                FileStripe stripe = (FileStripe)iter.next();
                // Stripe ids index the state arrays, so each id must be below the stripe count.
                assert stripe.getStripeId() < stripes.size() : file.getFileStorageDescriptor();
                stripeTasks.add(new ReplicaScrubTask(file, stripe, repairer, rpcClient, scheduler, layoutProvider, this));
            }
            catchUpRequired = false;
        }
    }

    void start()
    {
        if (catchUpRequired) {
            runCatchUp();
        } else if (stripeTasks.isEmpty()) {
            parent.onSuccess(result);
        } else {
            pending = stripeTasks.size();
            for (Iterator iter = stripeTasks.iterator(); iter.hasNext();) {
                ReplicaScrubTask child = (ReplicaScrubTask)iter.next();
                child.start();
            }
        }
    }

    /**
     * Results may arrive in any order, and each stripe writes only its own array slot. A stripe
     * needing repair is recorded as stale only when its estimated file size is positive; otherwise
     * a known size feeds the truncate calculation.
     */
    public void handleStripeResult(StripeScrubResult b)
    {
        int index = b.getStripe().getStripeId();
        result.stripeStates[index] = b.getReadState();
        result.replicaStates[index] = b.getWriteState();
        result.violated |= b.isViolated();
        if (b.needsRepair() && b.getStripe().getEstimatedFileSize() > 0) {
            result.failed |= b.isFailed();
            result.staleStripes.add(b.getStripe().getStripeId());
        } else if (b.getSize() > -1) {
            updateTruncateEpoch(b);
        }

        if (firstResult == null) {
            firstResult = b.getTruncateInfo();
        } else if (b.getTruncateInfo() != null && b.getStripe().isReedSolomon(file.getFileStorageDescriptor()) &&
                   (CATCH_UP_ALWAYS.get()
                    || b.getTruncateInfo().ecDirty
                    || b.getTruncateInfo().ungracefullyClosed
                    || !firstResult.isSameAs(b.getTruncateInfo()))) {
            // The truncate info of this Reed-Solomon stripe is marked or differs from the first stripe's.
            result.overallState = ScrubOutcome.PERMANENT_ERROR;
        }

        // Stale stripes take precedence over a catch-up, which in turn takes precedence over
        // marker removal; the stripe passed on is simply the last one to report.
        if (--pending == 0) {
            if (!result.staleStripes.isEmpty()) {
                startRecovery(b.getStripe());
            } else if (!ScrubOutcome.isHealthy(result.overallState)) {
                clearCatchUpMarker(b.getStripe());
            } else {
                scheduleRepair();
            }
        }
    }

    public void onUnreachable(Void b)
    {
        assert false : "This block should be unreachable.";
    }

    /**
     * Keeps the newest truncate epoch and, within it, the largest truncate size, from data stripes
     * only; parity stripes, with ids at or beyond the data stripe count, are skipped. Example:
     * epochs 2 then 3 reset the size to -1 before taking the epoch-3 size, and a later epoch-2
     * result is ignored.
     */
    private void updateTruncateEpoch(StripeScrubResult b)
    {
        FILEDATAMODEL.DistributionSchema schema = b.getStripe().getSegmentDistribution(file.getFileStorageDescriptor());
        if (b.getStripe().getStripeId() >= schema.getDataStripeCount()) {
            return;
        }
        if (result.truncateEpoch > b.getTruncateEpoch()) {
            return;
        }
        if (result.truncateEpoch < b.getTruncateEpoch()) {
            // A newer epoch discards the size gathered for older epochs, so any size from it wins
            // the comparison below.
            result.truncateSize = -1;
        }

        long stripeStartOffset = StripeMath.truncateSize(b.getSize(), b.getStripe().getSegmentOffset(), b.getStripe().getStripeId(), b.getStripe().getSegmentOnDiskFormat(file.getFileStorageDescriptor()), schema);
        if (result.truncateSize > stripeStartOffset) {
            return;
        }
        result.truncateEpoch = b.getTruncateEpoch();
        result.truncateSize = stripeStartOffset;
    }

    private void runCatchUp()
    {
        scheduler.startCheckConsistency(file.getVolumeId(), file.getFileId(), segmentOffset, file.getFileLayout(), rpcClient, new ConsistencyCheckCallback(this));
    }

    private void clearCatchUpMarker(FileStripe stripe)
    {
        assert stripe.isReedSolomon(file.getFileStorageDescriptor());
        scheduler.startCatchUpSegment(file, segmentOffset, Collections.<Integer>emptyList(), rpcClient, new SegmentRepairCallback(this));
    }

    private void startRecovery(FileStripe stripe)
    {
        // Non-Reed-Solomon stripes are not rebuilt here, so the stale stripes are only reported.
        if (!stripe.isReedSolomon(file.getFileStorageDescriptor())) {
            parent.onSuccess(result);
        } else {
            scheduler.startRebuildStripes(file.getVolumeId(), file.getFileId(), segmentOffset, result.staleStripes, file.getFileLayout(), rpcClient, new StripeRepairCallback(this));
        }
    }

    /**
     * Collects stripe ids and their replica set versions in matching positions for the metadata
     * request. After a segment repair every stripe is included, and otherwise only stripes whose
     * write state is REPAIRED. With none to report, the parent is notified directly.
     */
    final void scheduleRepair()
    {
        assert pending == 0 : "scrub Up Segment is still running";
        List stripes = new ArrayList(stripeTasks.size());
        List versions = new ArrayList(stripeTasks.size());
        final boolean repairAll = result.overallState == ScrubOutcome.REPAIRED;
        for (Iterator iter = stripeTasks.iterator(); iter.hasNext();) {
            ReplicaScrubTask child = (ReplicaScrubTask)iter.next();
            // Only repaired stripes are reported, unless the whole segment was repaired.
            if (repairAll || child.isRepaired()) {
                stripes.add(Integer.valueOf(child.getStripeId()));
                versions.add(Long.valueOf(child.getReplicaSetVersion()));
            }
        }
        if (stripes.isEmpty()) {
            parent.onSuccess(result);
        } else {
            metadata.removeCatchUpRequired(file.getVolumeId(), file.getFileId(), segmentOffset, stripes, versions, new CatchUpMarkerCallback(this));
        }
    }

    @Override
    public void handle(Object o)
    {
        handleStripeResult((StripeScrubResult) o);
    }

    @Override
    public void onError(Object o)
    {
        onUnreachable((Void) o);
    }
}
