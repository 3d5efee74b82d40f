/*
 * Completion handler for a replicated truncate. It takes a quorum error and runs it through the
 * owner context's handleDeviceError, together with the file, replica set version and replica
 * captured when it was made, then submits the result to the delegate callback.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication2.DelegatingHandler;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;

class TruncateForwarder extends DelegatingHandler {
    final ReplicatedFile file;
    /**
     * Captured when the request started and not read again at completion, so handleDeviceError
     * sees the version the request was issued under.
     */
    final long replicaSetVersion;
    final ReplicaOperations replica;
    final ReplicatedTruncate owner;
    
    TruncateForwarder(ReplicatedTruncate owner, ReplicationFileRef dirhandle,
            Callback delegate, ReplicatedFile file,
            long replicaSetVersion, ReplicaOperations replica) {
        super(dirhandle, delegate);
        this.owner = owner;
        this.file = file;
        this.replicaSetVersion = replicaSetVersion;
        this.replica = replica;
    }
    
    @Override
    public void handleCompletion(QuorumErrorState error,
            ExecutionPolicy policy) {
        getDelegate().submitError(owner.context.handleDeviceError(file,
                replicaSetVersion, error, replica, policy), policy);
    }
}
