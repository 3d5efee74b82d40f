/*
 * Completion handler for a queued collection query: it takes the quorum error out of the outcome
 * and passes it to the wrapped callback's error path with the same policy.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.replication2.DelegatingHandler;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;

class CollectionCallback extends DelegatingHandler {
    final PrimaryCollectionJob operation;

    CollectionCallback(PrimaryCollectionJob operation, Callback callback) {
        super(callback);
        this.operation = operation;
    }

    @Override
    public void handleCompletion(QuorumErrorState error, ExecutionPolicy policy) {
        getDelegate().deliverError(error.getQuorumError(), policy);
    }
}
