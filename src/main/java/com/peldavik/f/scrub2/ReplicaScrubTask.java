/*
 * Scrubs one stripe object by object on its replica set and sums the outcome into a
 * StripeScrubResult for the parent segment task. start reports at once when the replica set has no
 * devices, and otherwise fetches file metadata with a StripeCheckCallback. Each ChecksumScrubTask
 * reports back through handle, and a full-sized or unknown-sized object triggers a check of the
 * next index. A short object ends the stripe, but if the replicas disagreed the file is first
 * reset on the replica set.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;

/**
 * Scrubs the objects of a stripe on its replica set.
 */
class ReplicaScrubTask extends Callback
{
    private final VolumeRef                                  file;
    final FileStripe                                     stripe;
    private final FILEDATAMODEL.ReplicaSet                   replicaSet;
    private final MaintenanceDispatcher                         scheduler;
    private final FileProgressRecorder layoutProvider;
    private final ReplicaSetOperations repairer;
    private final LocalStorageTarget rpcClient;

    final Callback    parent;
    final StripeScrubResult result;
    private boolean           repairNeeded;

    ReplicaScrubTask(VolumeRef file, FileStripe stripe, ReplicaSetOperations repairer, LocalStorageTarget rpcClient, MaintenanceDispatcher scheduler, FileProgressRecorder layoutProvider, Callback parent)
    {
        this.file = file;
        this.stripe = stripe;
        this.repairer = repairer;
        this.rpcClient = rpcClient;
        this.scheduler = scheduler;
        this.layoutProvider = layoutProvider;
        this.parent = parent;
        // The replica set is taken from the file layout once, at construction.
        this.replicaSet = stripe.getStripeReplicaSet(file.getFileStorageDescriptor().getFileLayout());
        this.result = new StripeScrubResult(this);
    }

    void start()
    {
        if (replicaSet.getDeviceIdList().isEmpty()) {
            parent.onSuccess(result);
        } else {
            repairer.fetchFileMetadata(stripe, replicaSet, rpcClient, new StripeCheckCallback(this));
        }
    }

    /**
     * SegmentScrubTask uses this to pick which stripes get their catch-up marker removed.
     */
    boolean isRepaired()
    {
        return result.getWriteState() == ScrubOutcome.REPAIRED;
    }

    int getStripeId()
    {
        return stripe.getStripeId();
    }

    long getReplicaSetVersion()
    {
        return replicaSet.getVersion();
    }

    final void checkStripe(int startIndex)
    {
        new ChecksumScrubTask(file, stripe, replicaSet, startIndex, repairer, rpcClient, scheduler, this).start();
    }

    /**
     * A failed object ends the stripe at once with unknown size. Otherwise sizes add up while they
     * are known: with an object size of 4096, objects of 4096, 4096 and 1000 bytes give 9192 and
     * stop at the third, since 1000 is below 4096. A size of -1 makes the total -1, cancels a
     * pending reset and keeps the loop going.
     */
    public void handleStripeResult(ReplicaScrubResult b)
    {
        result.failed = b.isFailed();
        // Violations accumulate across objects, while failed reflects only the latest object.
        result.violated |= b.isViolated();
        if (b.isFailed()) {
            result.size = -1;
            parent.onSuccess(result);
            return;
        }

        result.readState = ScrubOutcome.merge(result.readState, b.getRepairState());
        layoutProvider.addBytesProcessed(b.getVersion());

        if (b.getSize() == -1) {
            result.size = -1;
            repairNeeded = false;
        } else if (b.getSize() > 0 && result.size != -1) {
            result.size += b.getSize();
        }
        if (b.isIncomplete() && result.size != -1)
            repairNeeded = true;

        // Continue with the next object until one is smaller than the object size.
        if (exceedsObjectSize(b.getSize())) {
            checkStripe(b.getStripeIndex() + 1);
        } else if (repairNeeded && !isEmptyFile(b.getStripeIndex())) {
            reset();
        } else {
            parent.onSuccess(result);
        }
    }

    public void onUnreachable(Void b)
    {
        assert false : "This block should be unreachable.";
    }

    private void reset()
    {
        assert result.size != -1;
        // A single-device replica set has no other copy to reconcile, so the result is reported as
        // it is.
        if (replicaSet.getDeviceIdCount() <= 1) {
            parent.onSuccess(result);
        } else {
            repairer.resetFile(file.getFileStorageDescriptor(), stripe, replicaSet, rpcClient, new ReplicaSetOutdatedCallback(
                    this));
        }
    }

    private boolean isEmptyFile(long objectIndex)
    {
        return objectIndex <= 1 && result.size == 0 && file.getFileSize() == 0;
    }

    private boolean exceedsObjectSize(long size)
    {
        if (size == -1) {
            return true;
        }
        return !isWithinObjectSize(stripe.getSegmentOnDiskFormat(file.getFileStorageDescriptor()), size);
    }

    /**
     * An object smaller than the configured object size is the last one of the stripe.
     */
    private static boolean isWithinObjectSize(FILEDATAMODEL.OnDiskFormat format, long totalBytes)
    {
        assert totalBytes > -1;
        assert format.getObjectSizeBytes() > 0;

        return totalBytes < format.getObjectSizeBytes();
    }

    @Override
    public void handle(Object o)
    {
        handleStripeResult((ReplicaScrubResult) o);
    }

    @Override
    public void onError(Object o)
    {
        onUnreachable((Void) o);
    }

}
