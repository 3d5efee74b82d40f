/*
 * Completion handler for a collection query sent directly to a ready primary: it forwards the
 * quorum error from the outcome to the wrapped callback's error path, with the same policy.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.replication2.DelegatingHandler;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;

class ReplicaServiceCallback extends DelegatingHandler {
    final ReplicationCoordinator service;

    ReplicaServiceCallback(ReplicationCoordinator service, Callback callback) {
        super(callback);
        this.service = service;
    }

    @Override
    public void handleCompletion(QuorumErrorState error, ExecutionPolicy policy) {
        getDelegate().deliverError(error.getQuorumError(), policy);
    }
}
