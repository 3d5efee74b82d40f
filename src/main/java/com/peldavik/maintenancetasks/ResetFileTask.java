/*
 * Resets a file on a storage service, sending from a mutable request builder that
 * CapabilityRetryCallback also edits. Before each send, the builder's access capability is
 * replaced by one the capability factory derives through withNoExpiration, then the built request
 * goes to resetFile. If renewal fails, the error is reported to the control and nothing is sent.
 * wrapResponseHandler wraps the inherited handler in CapabilityRetryCallback, which on
 * CAPABILITY_INVALID may switch the builder's device id and re-enqueues the task instead of
 * passing the response on.
 */
package com.peldavik.maintenancetasks;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest.Builder;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.proto.STORAGESERVICEServiceClient;

/**
 * Task used to reset a file on a storage service. The request's access capability is renewed before
 * each send.
 */
public class ResetFileTask extends DeviceErrorAwareTask {

    /**
     * Package-private and mutable because CapabilityRetryCallback reads the capability, may
     * rewrite the device id, and re-enqueues this task; the next send builds from the edited
     * builder.
     */
    final STORAGESERVICE.StorageServiceRequest.Builder builder;
    private final STORAGESERVICEServiceClient storageClient;
    /**
     * Produces the replacement capability from the builder's current one before every send.
     */
    private final FileAccessCapabilityFactory capabilityRenewer;


    public ResetFileTask(
        String scopeId, long seqNo, int estimatedReadLoad,
        DeviceInfo deviceInfo, STORAGESERVICE.StorageServiceRequest.Builder builder,
        STORAGESERVICEServiceClient client, FileAccessCapabilityFactory capabilityRenewer,
        MaintenanceTaskExecutor maintenanceTaskExecutor, LocalStorageTarget task,
        ResponseCallback responseCallback, TrackedOperation listener)
    {
        super(scopeId, seqNo, estimatedReadLoad, deviceInfo, builder.getStorageFileId(),
                maintenanceTaskExecutor, responseCallback, STORAGESERVICE.StorageServiceResponse
                        .getDefaultInstance(), task, listener);

        this.storageClient = client;
        this.capabilityRenewer = capabilityRenewer;
        this.builder = builder;
    }

    @Override
    protected void send(RpcControl control) {
        try {
            // Renewing inside send rather than in the constructor means each attempt, including
            // one after a re-enqueue, carries a capability derived from the latest one.
            builder.setAccessCapability(capabilityRenewer.withNoExpiration(builder.getAccessCapability()));
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                               "Unable to renew capability for file %s.", builder.getAccessCapability()
                               .getGlobalFileId());
            // The renewal failure is handed to the control with the exception's error type and
            // message instead of being thrown out of send.
            control.onError(null, e.getErrorType(), e.getMessage());
            // Returning here skips resetFile, so no request leaves with the capability that could
            // not be renewed.
            return;
        }
        storageClient.resetFile(builder.build(), control);
    }

    @Override
    protected ResponseCallback wrapResponseHandler(ResponseCallback responseCallback) {
        // When the base class supplies no handler, null is returned as is and no retry wrapper is
        // added.
        ResponseCallback delegate = super.wrapResponseHandler(responseCallback);
        if (delegate == null) {
            return null;
        }
        // Only a CAPABILITY_INVALID error is intercepted and turns into a re-enqueue; success and
        // every other error reach the delegate.
        return new CapabilityRetryCallback(this, delegate);
    }
}
