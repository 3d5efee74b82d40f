/*
 * Handles one file during drain or rebalance according to its condition: orphaned files are
 * forgotten and deleted, policy mismatches are corrected by a ReplicaSetCorrector, and other files
 * go through ReplicaCleanup. The repair is itself the corrector's listener, so handleResponse
 * either re-enters processState when a correction changes the file's condition or turns the
 * corrector's FileMoveResult into the RepairState. Results reach resultListener as that shared
 * RepairState.
 */
package com.peldavik.rebalance;

import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.f.cleanup.ReplicaCleanup;
import com.peldavik.mrc.placement.ReplicaOperations;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.proto.RPC;

/**
 * This is the central state machine coordinating the replica operation carried
 * out by a rebalance or drain operation.
 *
 */
class ReplicaSetRepair extends Callback {
    private final MaintenanceTask session;
    final Integer clientId;
    final FileEntry fileInfo;
    private final LocalRequestLimiter requestLimiter;
    private final ReplicaOperations replicaOperations;
    final ReplicaSetOperations replicaPlacer;
    final LocalStorageTarget operationContext;
    final StorageDevice volumeInfo;
    final Callback resultListener;
    final RepairState state;

    public ReplicaSetRepair(MaintenanceTask session, Integer clientId, FileEntry fileInfo,
            LocalRequestLimiter requestLimiter, ReplicaOperations replicaOperations,
            ReplicaSetOperations replicaPlacer, LocalStorageTarget operationContext,
            StorageDevice volumeInfo, Callback handler) {
        this.session = session;
        this.clientId = clientId;
        this.fileInfo = fileInfo;
        this.requestLimiter = requestLimiter;
        this.replicaOperations = replicaOperations;
        this.replicaPlacer = replicaPlacer;
        this.operationContext = operationContext;
        this.volumeInfo = volumeInfo;
        this.resultListener = handler;
        this.state = new RepairState(this);
    }

    public void processState() {
        switch (fileInfo.getCondition()) {
        // ORPHANED_FILE is set up front; CleanupCallback replaces it only when the deletion fails
        // for this volume.
        case FILE_ORPHANED: {
            assert fileInfo.getCorrectionTargets().isEmpty();
            state.result = com.peldavik.f.volumeprogress.PlacementEvent.ORPHANED_FILE;
            CleanupCallback cleanupCallback = new CleanupCallback(this);
            PlacementCallback placementCallback = new PlacementCallback(this,
                    cleanupCallback);
            replicaOperations.forgetOrphanedFile(fileInfo.getVolumeId(), fileInfo.getFileId(),
                    operationContext, placementCallback);
            break;
        }
        case REPLICA_SET_DOES_NOT_MATCH_POLICY:
            switch (fileInfo.getErrorCode()) {
            // These codes end the file at once as MAJORITY_INACCESSIBLE without touching any
            // replica.
            case LOST_THROUGH_DECOMMISSIONING:
            case MAJORITY_INACCESSIBLE:
                state.result = com.peldavik.f.volumeprogress.PlacementEvent.MAJORITY_INACCESSIBLE;
                resultListener.onSuccess(state);
                return;
            // An incomplete file is corrected only if its descriptor has a file layout, and it
            // keeps the incomplete flag either way. Other error codes leave the inner switch and
            // go on to correction too.
            case INCOMPLETE:
                state.incomplete = true;
                if (state.getFile().getFileStorageDescriptor() != null
                        && state.getFile().getFileStorageDescriptor().hasFileLayout()) {
                    // fall through to replica set correction
                } else {
                    state.result = com.peldavik.f.volumeprogress.PlacementEvent.REPLICA_PLACING_FAILED;
                    resultListener.onSuccess(state);
                    return;
                }
            }
            // A file whose correction is already scheduled is reported as REPLICA_PLACING_FAILED.
            // Otherwise the result stays REPLICA_SET_POLICY_MISMATCH, and outdated or skipped
            // outcomes keep it.
            state.result = com.peldavik.f.volumeprogress.PlacementEvent.REPLICA_SET_POLICY_MISMATCH;
            if (fileInfo.isCorrectionScheduled()) {
                state.result = com.peldavik.f.volumeprogress.PlacementEvent.REPLICA_PLACING_FAILED;
                resultListener.onSuccess(state);
                break;
            }
            // correct the replica set
            new ReplicaSetCorrector(fileInfo, volumeInfo.getConfig().getDeviceId(),
                    replicaOperations, replicaPlacer, operationContext, clientId, this)
                            .advance(fileInfo.getFileStorageDescriptor());
            break;
        default:
            // Correction targets are only expected on the policy-mismatch path.
            assert fileInfo.getCorrectionTargets().isEmpty();
            CopyResultCallback callback = new CopyResultCallback(this);
            new ReplicaCleanup(session, clientId, fileInfo, requestLimiter, volumeInfo, callback)
                    .execute();
        }
    }

    /**
     * A correction applies the new condition to the file, calls resetCorrection and restarts
     * processState under that condition.
     */
    public void handleResponse(FileMoveResult result) {
        if (result.hasCorrection()) {
            fileInfo.setCondition(result.getCorrection());
            fileInfo.resetCorrection();
            processState();
        } else {
            state.resultSet = result.getDeviceIds();
            state.clearedDiskSpace = result.getClearedDiskSpace();
            // Unrecoverable wins over retriable, so a result with both flags is reported only as
            // outdated. Status and message are copied only when neither flag is set.
            if (result.getUnrecoverable()) {
                state.outdated = true;
            } else if (result.getRetriable()) {
                state.skipped = true;
            } else {
                state.result = result.getStatus();
                state.errorMessage = result.getErrorMessage();
            }
            resultListener.onSuccess(state);
        }
    }

    @Override
    public void handle(Object data) {
        handleResponse((FileMoveResult) data);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse error) {
        resultListener.onFailure(error);
    }

    @Override
    public void onError(Object error) {
        handleError((RPC.RPCHeader.ErrorResponse) error);
    }

}
