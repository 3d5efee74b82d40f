/*
 * Deletes a file on one device by sending a StorageServiceRequest whose access capability is
 * renewed right before every send. The task keeps the request builder rather than a built request,
 * so each attempt rebuilds the request with a fresh capability that does not expire. Its retry set
 * is the device-task set minus DEVICE_NOT_AVAILABLE, with the remaining errors retried without
 * limit.
 */
package com.peldavik.maintenancetasks;

import com.google.common.collect.Sets;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEServiceClient;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions.RetryBehavior;

import java.util.EnumSet;

public class DeleteFileTask extends DeviceErrorAwareTask {

    public DeleteFileTask(String taskRunId,
            final long taskId,
            int taskPriority,
            DeviceInfo targetDevice,
            STORAGESERVICE.StorageServiceRequest.Builder requestBuilder,
            STORAGESERVICEServiceClient client,
            FileAccessCapabilityFactory capabilityFactory,
            MaintenanceTaskExecutor executor,
            LocalStorageTarget localTarget,
            ResponseCallback responseCallback, final TrackedOperation tracker) {

        super(taskRunId, taskId,
                taskPriority,
                targetDevice,
                requestBuilder.getStorageFileId(), executor,
                responseCallback,
                STORAGESERVICE.StorageServiceResponse.getDefaultInstance(),
                localTarget,
                tracker);

        this.requestBuilder = requestBuilder;
        this.capabilityRenewer = capabilityFactory;
        this.client = client;
    }

    @Override
    protected RetryOptions getRetryOptions() {
        return deleteRetryOptions;
    }

    @Override
    protected void send(RpcControl control) {
        try {
            // The renewed capability is written back into the builder, so this attempt and any
            // later attempt start from it.
            requestBuilder.setAccessCapability(capabilityRenewer.withNoExpiration(
                    requestBuilder.getAccessCapability()));
        }
        catch (ErrorResponseException ex) {
            // The log names the file id taken from the capability still in the builder, since the
            // setter never ran.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Unable to renew capability for file %s.",
                    requestBuilder.getAccessCapability().getGlobalFileId());
            // Renewal failure ends this attempt without an RPC: the error type and message of the
            // exception go to the control's onError and deleteFile is not called.
            control.onError(null, ex.getErrorType(), ex.getMessage());
            return;
        }
        // Built only after the capability is in place, so the request that goes out always carries
        // the renewed capability.
        client.deleteFile(requestBuilder.build(), control);
    }

    /**
     * Mutable and modified in place on each send; each call overwrites the capability field set by
     * the call before.
     */
    private final STORAGESERVICE.StorageServiceRequest.Builder requestBuilder;

    private final STORAGESERVICEServiceClient client;

    private final FileAccessCapabilityFactory capabilityRenewer;

    /**
     * Sets.difference is a view over deviceTaskRetryableErrors; the superclass's static fields are
     * set before this class initializes, so that set exists when this runs.
     */
    private final static RetryOptions deleteRetryOptions = new RetryOptions(
            Sets.difference(deviceTaskRetryableErrors, EnumSet.of(RPC.ErrorType.DEVICE_NOT_AVAILABLE)),
            null, null, RetryBehavior.INFINITELY);

    static {
        // With assertions enabled, checks that DEVICE_NOT_AVAILABLE really is in the inherited
        // set, so the difference removes something, and that it is not among overloadErrors.
        assert deviceTaskRetryableErrors.contains(RPC.ErrorType.DEVICE_NOT_AVAILABLE);
        assert !overloadErrors.contains(RPC.ErrorType.DEVICE_NOT_AVAILABLE);
    }

}
