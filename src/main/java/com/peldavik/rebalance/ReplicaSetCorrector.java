/*
 * Walks a file's replica set from its current devices to the requested ones, one correction per
 * round trip. The constructor sorts corrections into three iterators and a target device list;
 * advance picks the next action from the current replica set, and completion callbacks such as
 * DeleteReplicaCallback and AddReplicaResultCallback call advance again with the new descriptor.
 * Adds and removes on multi-replica sets go through placeReplicas, whose PlacementFailureCallback
 * runs the action only after the placement reset succeeds. The shared FileMoveResult collects
 * outcome flags and reaches the listener when the run ends.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.mrc.placement.ReplicaOperations;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Applies the replica corrections of a file one at a time.
 */
class ReplicaSetCorrector {
    final FileStripe stripe;

    final long sourceDeviceId;
    final ReplicaOperations replicaOperations;
    final ReplicaSetOperations replicaPlacer;
    final LocalStorageTarget operationContext;
    final Callback listener;
    /**
     * Single result shared with all callbacks of this corrector; its flags decide how
     * ReplicaSetRepair reports the file.
     */
    final FileMoveResult result;
    final boolean retainsCopy;
    final Integer groupId;

    /**
     * Static metric shared by every corrector; each instance only takes labelled counters from it.
     */
    private static final CounterMetric actionCountMetric = new CounterMetric(
            "/maintenance/drain_rebalance/actions/count", Metrics.MetricDescription.Unit.NO_UNIT,
            "Overall number of replica set actions taken by drain and rebalance tasks");
    final Counter metadataDeleteCounter;
    final Counter deleteCounter;
    final Counter addCounter;

    /**
     * Devices the replica set should end up on; handed to every placement reset, so it must
     * already exclude removals that were issued.
     */
    final Collection<Long> targetDevices;
    private final Iterator<Long> metadataDeleteIds;
    private final Iterator<Long> addIds;
    final Iterator<Long> deleteIds;
    private final int targetReplicaCount;
    /**
     * True when the original set had exactly one device; placeReplicas also sets it, after which
     * adds go straight to addReplica.
     */
    boolean singleReplica;

    ReplicaSetCorrector(FileEntry fileInfo, long sourceDeviceId, ReplicaOperations replicaOperations,
            ReplicaSetOperations replicaPlacer, LocalStorageTarget operationContext,
            Integer groupId, Callback listener) {
        // The descriptor is required: it selects the replica set and segment the corrections apply
        // to.
        assert fileInfo.getFileStorageDescriptor() != null;
        this.stripe = fileInfo.getFile();
        this.sourceDeviceId = sourceDeviceId;
        this.retainsCopy = fileInfo.isReportOnly();
        this.replicaOperations = replicaOperations;
        this.replicaPlacer = replicaPlacer;
        this.operationContext = operationContext;
        this.groupId = groupId;
        this.listener = listener;
        this.result = new FileMoveResult();

        FILEDATAMODEL.FileStorageDescriptor descriptor = fileInfo.getFileStorageDescriptor();
        FILEDATAMODEL.ReplicaSet set = this.stripe.getReplicaSet(descriptor);

        int replicationFactorFromSegment = this.stripe
                .getSegment(descriptor.getFileLayout()).getReplicationFactor();
        int replicationFactorFromFileDescriptor = descriptor.getReplicationFactor();
        int replicationFactorFromReplicaSet = set.getDeviceIdCount();
        // Prefers the segment's replication factor, then the descriptor's, then the current set
        // size, each only when positive. E.g. segment 0, descriptor 3 and a set of 4 devices give
        // 3, so advance deletes before adding while the set holds 4.
        this.targetReplicaCount = replicationFactorFromSegment > 0 ? replicationFactorFromSegment
                : replicationFactorFromFileDescriptor > 0 ? replicationFactorFromFileDescriptor
                        : replicationFactorFromReplicaSet;
        this.singleReplica = set.getDeviceIdCount() == 1;
        this.targetDevices = new ArrayList<Long>(set.getDeviceIdList());
        Collection<Long> metadataDeleteIds = new ArrayList<Long>();
        Collection<Long> addIds = new ArrayList<Long>();
        Collection<Long> deleteIds = new ArrayList<Long>();

        // Sort the corrections by action.
        for (MRCMANAGEMENT.ReplicaCorrection correction : fileInfo.getCorrectionTargets()) {
            long deviceId = correction.getTargetDeviceId();
            switch (correction.getAction()) {
            case ADD:
                assert !this.targetDevices.contains(deviceId)
                        : (deviceId + " !+ " + set);
                addIds.add(deviceId);
                break;
            case DELETE:
                assert this.targetDevices.contains(deviceId) : (deviceId + " !- " + set);
                this.targetDevices.remove(deviceId);
                deleteIds.add(deviceId);
                break;
            case METADATA_DELETE:
                assert this.targetDevices.contains(deviceId)
                        : (deviceId + " !-- " + set);
                this.targetDevices.remove(deviceId);
                metadataDeleteIds.add(deviceId);
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unsupported correction action: " + correction);
            }
        }
        // Only DELETE ids are restored; metadata-deleted devices stay excluded. With a single
        // original replica the list may remain empty.
        if (this.targetDevices.isEmpty() && !this.singleReplica) {
            // keep the replicas to delete as targets if no replica would
            // remain
            this.targetDevices.addAll(deleteIds);
        }
        // Each advance call takes at most one element from these iterators, so each correction is
        // issued at most once.
        this.metadataDeleteIds = metadataDeleteIds.iterator();
        this.addIds = addIds.iterator();
        this.deleteIds = deleteIds.iterator();

        this.metadataDeleteCounter = actionCountMetric.counter("action=metadata_delete_replica");
        this.deleteCounter = actionCountMetric.counter("action=delete_replica");
        this.addCounter = actionCountMetric.counter("action=add_replica");
    }

    /**
     * Compares the previous descriptor's set version with the new one. On the first call there is
     * no previous descriptor, so version is 0 and the check is skipped. Each own step should raise
     * the version by one: old 5 and new 6 continue, while new 7 means another change intervened.
     */
    void advance(FILEDATAMODEL.FileStorageDescriptor fileStorageDescriptor) {
        long version = result.storageDescriptor == null ? 0
                : stripe.getReplicaSet(result.storageDescriptor).getVersion();
        result.storageDescriptor = fileStorageDescriptor;
        FILEDATAMODEL.ReplicaSet replicaSet = stripe.getReplicaSet(fileStorageDescriptor);
        assert replicaSet != null : (this.stripe + " not in "
                + fileStorageDescriptor);
        // In that case the run stops; it is marked unrecoverable only if corrections are still
        // pending.
        if ((version > 0) && (replicaSet.getVersion() > (version + 1))) {
            // some adjustments have been made to the file
            result.unrecoverable = metadataDeleteIds.hasNext()
                    || addIds.hasNext() || deleteIds.hasNext();
            listener.onSuccess(result);
            return;
        }

        // Metadata removals run first. When the set exceeds the target count, deletes precede adds
        // to shrink it; otherwise adds precede deletes, so replicas are added before any are
        // removed. With nothing left in a branch the result is reported as is.
        if (metadataDeleteIds.hasNext()) {
            deleteMetadataReplica(replicaSet, metadataDeleteIds.next());
        } else if (replicaSet.getDeviceIdCount() > targetReplicaCount) {
            if (deleteIds.hasNext()) {
                removeReplica(replicaSet,
                        stripe.isReedSolomon(fileStorageDescriptor),
                        deleteIds.next());
            } else if (addIds.hasNext()) {
                addReplica(replicaSet, addIds.next());
            } else {
                listener.onSuccess(result);
            }
        } else {
            if (addIds.hasNext()) {
                addReplica(replicaSet, addIds.next());
            } else if (deleteIds.hasNext()) {
                // remove unused replicas
                removeReplica(replicaSet,
                        stripe.isReedSolomon(fileStorageDescriptor),
                        deleteIds.next());
            } else {
                listener.onSuccess(result);
            }
        }
    }

    /**
     * The constructor already took this device out of targetDevices; the request carries the
     * expected set's version.
     */
    private void deleteMetadataReplica(FILEDATAMODEL.ReplicaSet expectedReplicaSet, long deviceId) {
        DeleteReplicaCallback callback = new DeleteReplicaCallback(this);
        assert !targetDevices.contains(deviceId);
        replicaOperations.removeReplica(stripe.getVolumeId(),
                stripe.getGlobalFileId(), stripe.getSegmentOffset(),
                stripe.getStripeId(), expectedReplicaSet.getVersion(),
                deviceId, false, operationContext, callback);
    }

    private void removeReplica(FILEDATAMODEL.ReplicaSet expectedReplicaSet, boolean eraseStripe,
            long deviceId) {
        // The device leaves targetDevices before the placement reset, so the reset targets the set
        // without it; the removal itself runs later as RemoveReplicaAction.
        Callback callback = new RemoveReplicaCallback(this, expectedReplicaSet, deviceId);
        targetDevices.remove(deviceId);
        placeReplicas(expectedReplicaSet,
                new RemoveReplicaAction(this, expectedReplicaSet, deviceId, eraseStripe, callback));
    }

    private void addReplica(FILEDATAMODEL.ReplicaSet expectedReplicaSet, long deviceId) {
        Callback callback = new AddReplicaCallback(this, deviceId);
        // A single-replica set, or any set after a placement has run, gets the replica added
        // directly; otherwise a placement reset precedes the AddReplicaAction.
        if (singleReplica) {
            replicaOperations.addReplica(stripe.getVolumeId(),
                    stripe.getGlobalFileId(), stripe.getSegmentOffset(),
                    stripe.getStripeId(), expectedReplicaSet.getVersion(),
                    deviceId, operationContext, callback);
        } else {
            placeReplicas(expectedReplicaSet,
                    new AddReplicaAction(this, expectedReplicaSet, deviceId, callback));
        }
    }

    /**
     * Marks singleReplica so later adds skip the reset. The reset uses result.storageDescriptor,
     * which advance has already set to the latest descriptor.
     */
    private void placeReplicas(FILEDATAMODEL.ReplicaSet replicaSet, Runnable action) {
        this.singleReplica = true;
        Callback callback = new PlacementFailureCallback(this, action);
        replicaPlacer.resetDevicesWithLimit(result.storageDescriptor, this.stripe,
                replicaSet, targetDevices, operationContext, groupId, callback);
    }

    /**
     * A deleted file or an outdated or invalid replica set ends the run normally with the
     * unrecoverable flag; any other error fails the whole repair through onFailure.
     */
    final void handleError(RPC.RPCHeader.ErrorResponse error) {
        if ((error.getErrorType() == RPC.ErrorType.REPLICA_SET_OUTDATED)
                || (error.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_ENOENT)
                || (error.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_EINVAL)) {
            // file has been deleted or its replica set has changed
            this.result.unrecoverable = true;
            listener.onSuccess(result);
        } else {
            listener.onFailure(error);
        }
    }

}
