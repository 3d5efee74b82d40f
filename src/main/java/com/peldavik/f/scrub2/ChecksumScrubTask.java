/*
 * Checks one object of a stripe across the stripe's replica set and drives any follow-up before
 * the parent gets the ReplicaScrubResult. start asks the replica set operations to check the
 * object, and the reply arrives through handle as a ScrubState. Invalid checksums lead to a repair
 * from a valid copy, finished by ObjectRepairCallback, or, without one, to a Reed-Solomon rebuild
 * finished by RepairCallback. An unreadable, unanswered object also goes to that rebuild, and
 * other states are reported at once.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.scrub.ScrubState;
import com.peldavik.metrics.Counter2;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

/**
 * Checks the objects of a stripe on its replica set, starting at a given object index.
 * <p/>
 * Objects with checksum violations are repaired if a valid copy exists. Otherwise the state is reported as
 * {@link ScrubOutcome#PERMANENT_ERROR} and Reed-Solomon stripes are rebuilt.
 */
class ChecksumScrubTask extends Callback
{
    /**
     * Shared by all tasks; it counts each invalid checksum reported, not each object.
     */
    private final static Counter2 CHECKSUM_VIOLATIONS_METRIC = new Counter2("/maintenance/scrub/checksum_violations/count", Metrics.MetricDescription.Unit.NO_UNIT, "Overall number of checksum violations detected by the scrub tasks");

    final VolumeRef file;
    private final FileStripe                  stripe;
    private final FILEDATAMODEL.ReplicaSet    replicaSet;
    final int     stripeIndex;

    private final MaintenanceDispatcher                                      fetcher;
    private final ReplicaSetOperations                                       repairer;
    final Callback                                                           parent;
    private final LocalStorageTarget                                         rpcClient;

    final ReplicaScrubResult result;

    ChecksumScrubTask(VolumeRef file, FileStripe stripe, FILEDATAMODEL.ReplicaSet replicaSet, int stripeIndex, ReplicaSetOperations repairer, LocalStorageTarget rpcClient, MaintenanceDispatcher fetcher, Callback parent)
    {
        this.file = file;
        this.stripe = stripe;
        this.replicaSet = replicaSet;
        this.stripeIndex = stripeIndex;
        this.repairer = repairer;
        this.fetcher = fetcher;
        this.rpcClient = rpcClient;
        this.parent = parent;
        // The result keeps a reference to this task so that it can report the stripe index.
        this.result = new ReplicaScrubResult(this);
    }

    void start()
    {
        repairer.checkObject(file.getFileStorageDescriptor(), stripe, replicaSet, stripeIndex, rpcClient, this);
    }

    public void onUnreachable(Void b)
    {
        assert false : "This block should be unreachable.";
    }

    /**
     * Branch order matters: checksum violations are handled before any other state. Example: with
     * three devices and three pending reports, the object counts as failed with unknown size (-1)
     * and is reported without any repair.
     */
    public void handleFetchResult(ScrubState b)
    {
        result.size = b.getObjectSize();
        // Stores the total byte count in the version field; ReplicaScrubTask reads it back through
        // getVersion to record progress.
        result.version = b.getTotalBytes();
        result.incomplete = isUnresolved(b);

        int expectedCount = replicaSet.getDeviceIdCount();
        if (!b.getInvalidChecksums().isEmpty()) {
            handleViolations(b);
        } else if (b.getPendingReports().size() == expectedCount) {
            result.failed = true;
            result.incomplete = false;
            result.size = -1;
            parent.onSuccess(result);
        } else if (!b.isResponded() && b.isUnreadable()) {
            result.failed = true;
            result.incomplete = false;
            result.size = -1;
            startCatchUp(b);
        } else {
            parent.onSuccess(result);
        }
    }

    private void handleViolations(ScrubState b)
    {
        CHECKSUM_VIOLATIONS_METRIC.add(b.getInvalidChecksums().size());
        // Without any valid copy there is nothing to repair from, so the object is a permanent
        // error and only a Reed-Solomon rebuild can restore it.
        if (!b.hasValidObject()) {
            result.repairState = ScrubOutcome.PERMANENT_ERROR;
            result.incomplete = false;
            result.size = -1;
            startCatchUp(b);
        } else {
            repairer.repairObject(file.getFileStorageDescriptor(), stripe, replicaSet, stripeIndex, b.getInvalidChecksums(), b.getObjectVersion(), rpcClient, new ObjectRepairCallback(this, b));
        }
    }

    private void startCatchUp(ScrubState b)
    {
        // Only Reed-Solomon stripes are rebuilt; other stripes report the current result straight
        // away.
        if (stripe.isReedSolomon(file.getFileStorageDescriptor())) {
            fetcher.startRebuildObject(file, stripe, stripeIndex, rpcClient, new RepairCallback(this, b));
        } else {
            parent.onSuccess(result);
        }
    }

    /**
     * True when replicas disagree on size or version, or the object cannot be read; the result is
     * then incomplete, which can make ReplicaScrubTask reset the file.
     */
    private static boolean isUnresolved(ScrubState b)
    {
        return !b.isSizeConsistent() || !b.isVersionConsistent() || b.isUnreadable();
    }

    @Override
    public void handle(Object o)
    {
        handleFetchResult((ScrubState) o);
    }

    @Override
    public void onError(Object o)
    {
        onUnreachable((Void) o);
    }

}
