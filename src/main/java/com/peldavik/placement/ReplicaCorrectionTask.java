/*
 * Applies one stripe's replica correction list, one action at a time. The constructor sorts the
 * corrections into metadata-delete, add and delete queues, removes deleted devices from
 * targetDeviceIds and works out the target replication factor. processNext chooses the next
 * action; callbacks such as PlacementCallback call it again once a step ends, and it reports the
 * state to completionCallback when all queues are empty. Deletes and the first add go through
 * startPlacement, which resets the stripe onto targetDeviceIds before the metadata changes. Errors
 * that show a concurrent modification mark the state skipped and still end with success.
 */
package com.peldavik.placement;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;
import com.peldavik.proto.MRCMANAGEMENT.ReplicaCorrection;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A task that processes a single replica correction list for a file stripe.
 */
class ReplicaCorrectionTask {
    final MetadataRequests metadataClient;
    final ReplicaSetOperations replicaSetOperations;
    /**
     * Passed to every resetDevices call this task makes.
     */
    final LocalStorageTarget throttle;
    final Callback completionCallback;
    final PlacementState replicaState;
    final boolean forceRetry;
    final Counter metadataDeleteCounter;
    final Counter deleteCounter;
    final Counter addCounter;

    /**
     * The devices that should hold the stripe once all corrections are applied: the current
     * replica set minus metadata-deleted and deleted devices.
     */
    final Collection targetDeviceIds;

    private final Iterator metadataDeleteIterator;
    private final Iterator addIterator;
    private final Iterator deleteIterator;

    /**
     * Decides whether deletes or adds come first once the metadata deletes are done.
     */
    private final int targetReplicationFactor;

    /**
     * True once placement has been started; also set up front when the replica
     * set has a single device.
     */
    boolean placementInProgress;

    /**
     * Shared by all tasks; each task takes one labelled counter per action kind.
     */
    private static final CounterMetric enforceActionsMetric = new CounterMetric(
            "/maintenance/enforce/actions/count", Metrics.MetricDescription.Unit.NO_UNIT,
            "Overall number of replica set actions taken by enforce tasks");

    ReplicaCorrectionTask(MetadataRequests metadataClient,
            ReplicaSetOperations replicaSetOperations, LocalStorageTarget throttle,
            FileStripe stripe, FILEDATAMODEL.FileStorageDescriptor storageDescriptor,
            Iterable<MRCMANAGEMENT.ReplicaCorrection> replicaCorrection,
            boolean forceRetry, Callback onFinish) {
        assert replicaCorrection.iterator().hasNext() : "Empty correction list is not supported.";

        this.metadataClient = metadataClient;
        this.replicaSetOperations = replicaSetOperations;
        this.throttle = throttle;
        this.forceRetry = forceRetry;
        this.completionCallback = onFinish;
        this.replicaState = new PlacementState(stripe, storageDescriptor);

        FILEDATAMODEL.ReplicaSet replicaSet = replicaState.getReplicaSet();
        // Falls back from the stripe's factor to the descriptor's factor and then to the current
        // device count; for example, 0 and 3 give 3, and 0 and 0 with two devices give 2.
        final int stripeReplication = stripe.getSegment(storageDescriptor.getFileLayout()).getReplicationFactor();
        targetReplicationFactor = stripeReplication > 0 ? stripeReplication :
                (storageDescriptor.getReplicationFactor() > 0 ? storageDescriptor.getReplicationFactor()
                : replicaSet.getDeviceIdCount());

        // A single-device set counts as already placed, so adds go straight to the metadata
        // without a reset.
        this.placementInProgress = (replicaSet.getDeviceIdCount() == 1);
        this.targetDeviceIds = new ArrayList<Long>(replicaSet.getDeviceIdList());

        /*
         * Split the corrections into groups by action and remove all deleted
         * replicas from targetDeviceIds.
         */
        Collection metadataDeleteOnDeviceIds = new ArrayList<Long>();
        Collection addOnDeviceIds = new ArrayList<Long>();
        Collection deleteDeviceIds = new ArrayList<Long>();
        for (MRCMANAGEMENT.ReplicaCorrection replica : replicaCorrection) {
            final long deviceId = replica.getTargetDeviceId();
            switch (replica.getAction()) {
                case METADATA_DELETE:
                    assert targetDeviceIds.contains(deviceId) : deviceId + " !-- " + replicaSet;
                    // The collection is raw, so the long is boxed and the first matching Long is
                    // removed.
                    targetDeviceIds.remove(deviceId);
                    metadataDeleteOnDeviceIds.add(deviceId);
                    break;
                case ADD:
                    assert !targetDeviceIds.contains(deviceId) : deviceId + " !+ " + replicaSet;
                    addOnDeviceIds.add(deviceId);
                    break;
                case DELETE:
                    assert targetDeviceIds.contains(deviceId) : deviceId + " !- " + replicaSet;
                    targetDeviceIds.remove(deviceId);
                    deleteDeviceIds.add(deviceId);
                    break;
                default:
                    // An unknown action makes the constructor throw, so no task is created for the
                    // list.
                    throw new UnsupportedOperationException("Unsupported correction action: " +
                            replica);
            }
        }
        // Example: for the set {5, 7} with both devices deleted, the targets would be empty, so
        // they become {5, 7} again.
        if (targetDeviceIds.isEmpty() && !placementInProgress) {
            // Every replica is to be removed; keep the deleted ones as placement targets.
            targetDeviceIds.addAll(deleteDeviceIds);
        }

        this.metadataDeleteIterator = metadataDeleteOnDeviceIds.iterator();
        this.addIterator = addOnDeviceIds.iterator();
        this.deleteIterator = deleteDeviceIds.iterator();

        metadataDeleteCounter = enforceActionsMetric.counter("action=metadata_delete_replica");
        deleteCounter = enforceActionsMetric.counter("action=delete_replica");
        addCounter = enforceActionsMetric.counter("action=add_replica");
    }

    void processNext() {
        // A skipped stripe ends at once; skipped stays true only if corrections remain, for
        // example one pending add.
        if (replicaState.skipped) {
            replicaState.skipped = metadataDeleteIterator.hasNext()
                    || deleteIterator.hasNext() || addIterator.hasNext();
            completionCallback.onSuccess(replicaState);
        } else {
            // Metadata deletes always run before any delete or add.
            if (metadataDeleteIterator.hasNext()) {
                // Sends removeReplica with the current replica set version for the next
                // metadata-deleted device.
                addReplica(replicaState.getReplicaSet(),
                        ((Long) metadataDeleteIterator.next()).longValue());
            } else {
                FILEDATAMODEL.ReplicaSet replicaSet = replicaState.getReplicaSet();
                // Example: 3 devices with a target of 2 run deletes first, while 2 devices with a
                // target of 2 run adds first so the stripe does not drop below its target.
                boolean hasExtraDevices = replicaSet.getDeviceIdCount()
                        > targetReplicationFactor;
                if (hasExtraDevices) {
                    if (deleteIterator.hasNext()) {
                        deleteReplica(replicaSet, ((Long) deleteIterator.next()).longValue());
                    } else if (addIterator.hasNext()) {
                        copyReplica(replicaSet, ((Long) addIterator.next()).longValue());
                    } else {
                        completionCallback.onSuccess(replicaState);
                    }
                } else {
                    if (addIterator.hasNext()) {
                        copyReplica(replicaSet, ((Long) addIterator.next()).longValue());
                    } else if (deleteIterator.hasNext()) {
                        deleteReplica(replicaSet, ((Long) deleteIterator.next()).longValue());
                    } else {
                        completionCallback.onSuccess(replicaState);
                    }
                }
            }
        }
    }

    boolean isSucceeded() {
        // Success means the placement state finished with the OK code.
        return replicaState.code == PlacementEvent.OK;
    }

    int getStripeId() {
        return replicaState.stripe.getStripeId();
    }

    long getReplicaSetVersion() {
        return replicaState.getReplicaSet().getVersion();
    }

    private void addReplica(FILEDATAMODEL.ReplicaSet replicaSet, long targetDeviceId) {
        RemoveReplicaCallback onComplete = new RemoveReplicaCallback(this);
        // The constructor already removed this device from the targets, and nothing adds it back.
        assert !targetDeviceIds.contains(targetDeviceId);

        metadataClient.removeReplica(ByteString.copyFromUtf8(replicaState.stripe.getVolumeId()),
                                  replicaState.stripe.getFileId(),
                                  replicaState.stripe.getSegmentOffset(),
                                  replicaState.stripe.getStripeId(), replicaSet.getVersion(),
                                  targetDeviceId, onComplete);
    }

    private void deleteReplica(FILEDATAMODEL.ReplicaSet replicaSet, long deviceId) {
        final DeleteReplicaCallback callback = new DeleteReplicaCallback(this, replicaSet, deviceId);
        // The device is removed before placement, so resetDevices leaves it out.
        targetDeviceIds.remove(deviceId);
        // Place the remaining devices first, then remove the replica from the metadata.
        startPlacement(replicaSet, new DeferredReplicaWrite(this, replicaSet, deviceId, callback));
    }

    private void copyReplica(FILEDATAMODEL.ReplicaSet replicaSet, long deviceId) {
        AddReplicaCallback callback = new AddReplicaCallback(this, deviceId);
        // After a reset has run, or for a single-device set, an add only updates the metadata.
        if (placementInProgress) {
            // simply add and wait for callback
            metadataClient.addReplica(ByteString.copyFromUtf8(replicaState.stripe.getVolumeId()),
                                   replicaState.stripe.getFileId(),
                                   replicaState.stripe.getSegmentOffset(),
                                   replicaState.stripe.getStripeId(), replicaSet.getVersion(),
                                   deviceId, callback);
        } else {
            Runnable placementCallback = new CopyReplicaCallback(this, replicaSet,
                    deviceId, callback);
            startPlacement(replicaSet, placementCallback);
        }
    }

    private void startPlacement(FILEDATAMODEL.ReplicaSet replicaSet, Runnable updateMetadata) {
        // Set before the reset, so later adds in this task skip placement.
        this.placementInProgress = true;
        ResetDevicesCallback resetOnComplete = new ResetDevicesCallback(this, updateMetadata);
        replicaSetOperations.resetDevices(replicaState.getDescriptor(),
                                        replicaState.stripe, replicaSet,
                                        targetDeviceIds, throttle, resetOnComplete);
    }

    void handleError(RPC.RPCHeader.ErrorResponse errorResponse, String method) {
        // An outdated replica set, ENOENT or a missing entity counts as a concurrent change: the
        // stripe is skipped and reported as a success.
        if (errorResponse.getErrorType() == RPC.ErrorType.REPLICA_SET_OUTDATED
                || (RPC.POSIXErrno.POSIX_ERROR_ENOENT == errorResponse.getPosixErrno())
                || (RPC.ErrorType.ENTITY_NOT_FOUND == errorResponse.getErrorType())) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Placement task detected concurrent modification and skipped file %s during %s: %s/%s/%s",
                    replicaState.getStripe().getGlobalFileId(), method, errorResponse.getErrorType(), errorResponse.getPosixErrno(),
                    errorResponse.getErrorMessage());
            replicaState.skipped = true;
            completionCallback.onSuccess(replicaState);
        } else {
            // Any other error ends the task as a failure.
            completionCallback.onFailure(errorResponse);
        }
    }
}
