/*
 * Answers a fast replicated write started by ReplicatedWriteHandler.writeToReplicas. Success and
 * error replies pass straight to the caller's callback. When the quorum round fails,
 * handleCompletion returns one of two errors, depending on how many devices of the set are counted
 * as failed.
 */
package com.peldavik.data.replication3;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication2.CompletionHandler;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;

/**
 * Final callback for replicated writes.
 */
class WriteResponseCallback2 extends CompletionHandler<GlobalTypes.OSDWriteResponse> {
    
    /**
     * Inside deliver and deliverError this name is hidden by the ExecutionPolicy parameter, so
     * there it means the policy.
     */
    final ReplicatedWriteHandler handler;
    final Callback callback;
    /** The replica peers of the file */
    final List<DeviceTarget> peers;
    /** replicated file */
    final ReplicatedFile file;
    /** The replication factor of the replica set*/
    final int replicaCount;
    /** The quorum to reach*/
    final int quorum;
    
    WriteResponseCallback2(ReplicatedWriteHandler handler, Callback callback, 
            List<DeviceTarget> peers, 
            ReplicatedFile storageBackupOsdOperation, int replicationFactor, int majoritySize) {
        this.handler = handler;
        this.callback = callback;
        this.peers = peers;
        this.file = storageBackupOsdOperation;
        this.replicaCount = replicationFactor;
        this.quorum = majoritySize;
    }
    
    @Override
    public void deliver(GlobalTypes.OSDWriteResponse result, ExecutionPolicy handler){
        callback.onSuccess(result);
    }

    @Override
    public void deliverError(ErrorResponse errorResponse, ExecutionPolicy handler){
        callback.onFailure(errorResponse);
    }

    @Override
    public void handleCompletion(QuorumErrorState errorState, ExecutionPolicy policy){
        // count write failures and invalid devices
        int failures = 0;
        
        for (DeviceTarget replica : peers){
            // A device counts once if it errored, or if device health marks it as a backup target,
            // or both.
            if (errorState.hasErrorFrom(replica) || handler.context.getDeviceHealth().isBackupTarget(replica))
                failures++;
        }
        
        // This device's own target is checked the same way, so failures can reach replicaCount.
        if(errorState.hasErrorFrom(file.getDeviceTarget())
                || handler.context.getDeviceHealth().isBackupTarget(file.getDeviceTarget())){
            failures++;
        }
        
        int replicas = replicaCount -failures;
        // Example with replicaCount 3 and quorum 2: one failure leaves 2, which is not below the
        // quorum, so RETRY_OTHER_IMMEDIATELY is sent; two failures leave 1, so
        // MAJORITY_INACCESSIBLE is sent.
        if(replicas < quorum){
            callback.onFailure(ErrorResponses.getErrorResponse(ErrorType.MAJORITY_INACCESSIBLE,
                        "A majority of the replica set devices of file %s are inaccessible. (%d/%d q:%d)",
                        file.getFileId(), failures, replicaCount, quorum));
        } else {
            // Enough devices remain, so the quorum error text is passed on with a retry error
            // type.
            callback.onFailure(ErrorResponses.getErrorResponse(ErrorType.RETRY_OTHER_IMMEDIATELY, String.valueOf(errorState.getQuorumError())));
        }
    }


}
