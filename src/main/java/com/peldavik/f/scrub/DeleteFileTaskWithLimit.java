/*
 * Delete-file maintenance task that keeps the behaviour of the base DeleteFileTask but caps its
 * retries. The constructor hands every argument except the owner and the limit straight to the
 * base class. Retry options are then rebuilt with the given attempt limit. ReplicaSetOperations
 * creates one of these per device and submits it to its dispatcher.
 */
package com.peldavik.f.scrub;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.maintenancetasks.DeleteFileTask;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest.Builder;
import com.peldavik.proto.STORAGESERVICEServiceClient;

class DeleteFileTaskWithLimit extends DeleteFileTask {
    final ReplicaSetOperations owner;
    /**
     * Attempt limit written into the retry options; the deleteFile overload without a limit passes
     * null, and that null goes through unchanged.
     */
    final Integer maxAttempts;
    
    DeleteFileTaskWithLimit(ReplicaSetOperations owner,
                   String requestOwnerId,
                   long taskId, 
                   int taskPriority, 
                   DeviceInfo deviceInfo,
                   STORAGESERVICE.StorageServiceRequest.Builder request, 
                   STORAGESERVICEServiceClient client,
                   FileAccessCapabilityFactory authContext,
                   MaintenanceTaskExecutor taskContext,
                   LocalStorageTarget target,
                   ResponseCallback callback, 
                   TrackedOperation progressTracker,
                   Integer maxAttempts) {
        // Every argument but owner and maxAttempts reaches the base task unchanged and in the same
        // order.
        super(requestOwnerId, taskId, taskPriority, deviceInfo, request, client, authContext, taskContext, target, callback, progressTracker);
        this.owner = owner;
        this.maxAttempts = maxAttempts;
    }

    /**
     * getRetryOptions reads the limit through this method rather than the field, so a subclass can
     * override it to supply another value.
     */
    protected Integer getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * The base task's retry options, with the limit of {@link #getMaxAttempts}.
     */
    @Override
    protected RetryOptions getRetryOptions() {
        // The base options are read first so that retryable errors, backoff and behavior stay as
        // the base task sets them and only the attempt count is replaced; a limit of 3 gives the
        // base settings with 3 attempts.
        RetryOptions options = super.getRetryOptions();
        return new RetryOptions(options.getRetryableErrors(), getMaxAttempts(), options.getBackoff(),
                options.getBehavior());
    }
}
