/*
 * Completes a version check on the primary and then sends the resulting lock state to the backups.
 * On delivery it stops if the device is unavailable or the file has no peer list. Otherwise it
 * applies the unlock to the file data, and then either answers at once when there are no peers or
 * sends the replicated lock list with a VersionWriteCallback that answers the client. Errors and
 * quorum failures go to the client callback.
 */
package com.peldavik.data.replication3;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.LockState;
import com.peldavik.data.replication2.CompletionHandler;
import com.peldavik.data.replication2.PrimaryReplicaHandler;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.List;

class VersionCheckCallback extends CompletionHandler {
    final ReplicatedRequests requests;
    final Callback clientCallback;
    final ReplicatedFile fileCommand;
    final LockState lockState;
    final ReplicaOperations ops;
    final Task task;
    final long version;

    VersionCheckCallback(ReplicatedRequests requests,
                                Callback clientCallback,
                                ReplicatedFile fileCommand, LockState lockState,
                                ReplicaOperations ops, Task task,
                                long version) {
        this.requests = requests;
        this.clientCallback = clientCallback;
        this.fileCommand = fileCommand;
        this.lockState = lockState;
        this.ops = ops;
        this.task = task;
        this.version = version;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy){
        // rejectIfUnavailable is given the client callback; a true result ends handling here.
        if (requests.context.getDevice().rejectIfUnavailable(clientCallback))
            return;

        // Read before the unlock and the send, and handed to VersionWriteCallback for its error
        // mapping.
        final long replicaSetVersion = fileCommand.getReplicaSetVersion();
        final List<DeviceTarget> peers = fileCommand.getPeers();
        if (peers == null) {
            clientCallback.onFailure(ReplicaOperations.primaryDeletedError);
            return;
        }

        // An unlock failure is expected to be a RETRY error. It goes to the client, and nothing is
        // sent to the peers.
        try {
            fileCommand.getFileData().handleUnlock(lockState, policy);
        } catch (ErrorResponseException e) {
            assert e.getErrorType() == ErrorType.RETRY : "Version number expired expected";
            clientCallback.onFailure(e.getErrorResponse());
            return;
        }

        // With no peers the local unlock is the whole job, and the client gets the original
        // result.
        if (peers.isEmpty()) {
            clientCallback.onSuccess(result);
            return;
        }

        // Example: two peers give a factor of 3, and the count passed below is one less than
        // quorumSize(3), the quorum for the whole set including this device.
        final int replicationFactor = peers.size() + 1;
        final int quorum = PrimaryReplicaHandler.quorumSize(replicationFactor);

        requests.context.getDeviceHealth()
            .sendFileLockList(fileCommand, fileCommand.getFileData().getReplicatedState(),
                peers, quorum - 1, new VersionWriteCallback(
                    this, result, replicaSetVersion),
                task.withContext(policy));
    }

    @Override
    public void deliverError(ErrorResponse errorResponse, ExecutionPolicy policy) {
        clientCallback.onFailure(errorResponse);
    }

    @Override
    public void handleCompletion(QuorumErrorState errorState, ExecutionPolicy policy) {
        // Maps the failure with the version given at construction, not the replica set version
        // read in deliver.
        final ErrorResponse errorResponse = requests.context.handleDeviceError(
            fileCommand, version, errorState, ops, policy);
        clientCallback.onFailure(errorResponse);
    }
}
