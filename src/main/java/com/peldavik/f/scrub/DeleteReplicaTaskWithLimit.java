/*
 * Delete-replica maintenance task that keeps the base DeleteReplicaTask's behaviour but replaces
 * the maximum number of attempts in its retry options. The request arrives already built, unlike
 * the reset and delete-file variants that take a builder. All arguments except the owner and the
 * limit go unchanged to the base class. deleteReplica in ReplicaSetOperations submits one of these
 * for the single removed device.
 */
package com.peldavik.f.scrub;

import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.maintenancetasks.DeleteReplicaTask;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.DeleteReplicaRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENTServiceClient;

class DeleteReplicaTaskWithLimit extends DeleteReplicaTask {
    final ReplicaSetOperations owner;
    /**
     * Attempt limit for this task; the deleteReplica overload without a limit passes null, which
     * is used as is.
     */
    final Integer maxAttempts;
    
    DeleteReplicaTaskWithLimit(ReplicaSetOperations owner, 
                      String requestOwnerId,
                      long taskId, 
                      int taskPriority, 
                      DeviceInfo deviceInfo,
                      STORAGESERVICEMANAGEMENT.DeleteReplicaRequest request, 
                      STORAGESERVICEMANAGEMENTServiceClient client,
                      MaintenanceTaskExecutor taskContext,
                      LocalStorageTarget target,
                      ResponseCallback callback, 
                      TrackedOperation progressTracker,
                      Integer maxAttempts) {
        super(requestOwnerId, taskId, taskPriority, deviceInfo, request, client, taskContext, target, callback, progressTracker);
        this.owner = owner;
        this.maxAttempts = maxAttempts;
    }

    /**
     * getRetryOptions goes through this method, so an override here changes the limit without
     * touching the field.
     */
    protected Integer getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * The base task's retry options, with the limit of {@link #getMaxAttempts}.
     */
    @Override
    protected RetryOptions getRetryOptions() {
        // Read the base options so retryable errors, backoff and behavior are kept; only the
        // attempt count comes from getMaxAttempts.
        RetryOptions options = super.getRetryOptions();
        return new RetryOptions(options.getRetryableErrors(), getMaxAttempts(), options.getBackoff(),
                options.getBehavior());
    }
}
