/*
 * Passes each get-file-metadata RPC reply to the MetadataAggregator shared by all devices of a
 * replica set. Unlike the other callbacks it passes no device key, only the response.
 */
package com.peldavik.f.scrub;

import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

class FileMetadataCallback implements ResponseCallback {
    final ReplicaSetOperations owner;
    final MetadataAggregator aggregator;
    
    FileMetadataCallback(ReplicaSetOperations owner, MetadataAggregator aggregator) {
        this.owner = owner;
        this.aggregator = aggregator;
    }
    
    @Override
    public void handleResponse(RpcControl response) {
        aggregator.recordMetadata(response);
    }
}
