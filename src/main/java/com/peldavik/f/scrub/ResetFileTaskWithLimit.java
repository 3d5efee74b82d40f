/*
 * Reset-file maintenance task that keeps the base ResetFileTask's behaviour but replaces the
 * maximum number of attempts in its retry options. The constructor passes every argument except
 * the owner and the limit to the base class in the same order. resetDevicesWithLimit creates one
 * per device that is not skipped, each with its own request builder.
 */
package com.peldavik.f.scrub;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.maintenancetasks.ResetFileTask;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest.Builder;
import com.peldavik.proto.STORAGESERVICEServiceClient;

class ResetFileTaskWithLimit extends ResetFileTask {
    final ReplicaSetOperations owner;
    /**
     * Attempt limit for this task; the reset overloads without a limit pass null, which is used as
     * is.
     */
    final Integer maxAttempts;
    
    ResetFileTaskWithLimit(ReplicaSetOperations owner, 
                  String requestOwnerId, 
                  long requestId, 
                  int taskPriority, 
                  DeviceInfo device, 
                  STORAGESERVICE.StorageServiceRequest.Builder request, 
                  STORAGESERVICEServiceClient client, 
                  FileAccessCapabilityFactory authContext,
                  MaintenanceTaskExecutor taskContext, 
                  LocalStorageTarget target, 
                  ResponseCallback callback, 
                  TrackedOperation operation,
                  Integer maxAttempts) {
        // The request builder goes to the base task unchanged, so it must not be reused for
        // another device.
        super(requestOwnerId, requestId, taskPriority, device, request, client, authContext, taskContext, target, callback, operation);
        this.owner = owner;
        this.maxAttempts = maxAttempts;
    }

    /**
     * getRetryOptions reads the limit through this method, so a subclass can override it.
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
        // attempt count comes from getMaxAttempts, so a limit of 2 gives the base settings with 2
        // attempts.
        RetryOptions options = super.getRetryOptions();
        return new RetryOptions(options.getRetryableErrors(), getMaxAttempts(), options.getBackoff(),
                options.getBehavior());
    }
}
