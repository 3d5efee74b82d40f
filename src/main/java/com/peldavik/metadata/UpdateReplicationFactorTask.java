/*
 * Request built by MetadataRequests.updateReplicationFactor that sets a new replication factor for
 * one inode in the owner's MetadataStore, keyed by the volume id bytes.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

class UpdateReplicationFactorTask extends RpcRequest {

        final ByteString key;
        final InodeMetadata inode;
        final int replicationFactor;
        final MetadataRequests owner;

        UpdateReplicationFactorTask(MetadataRequests owner, String requester,
                                    int taskPriority, TrackedOperation operation, ByteString key, InodeMetadata inode,
                                    int replicationFactor) {
            super(requester, taskPriority, operation);
            this.owner = owner;
            this.key = key;
            this.inode = inode;
            this.replicationFactor = replicationFactor;
        }

        @Override
        public void deliver(Callback callback) {
            try {
                // The store call is synchronous and returns nothing, so the callback gets null
                // once it completes. Store error responses pass through unchanged, and a
                // RetryableException becomes the limiter's overload response.
                owner.store.updateReplicationFactor(key, inode, replicationFactor);
                callback.onSuccess(null);
            } catch (ErrorResponseException e) {
                callback.onFailure(e.getErrorResponse());
            } catch (RetryableException e) {
                callback.onFailure(LocalRequestLimiter.overloadResponse());
            }
        }
}
