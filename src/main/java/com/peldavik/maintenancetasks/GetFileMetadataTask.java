/*
 * Wraps a single GetFileMetadata request to a storage service as a maintenance task bound to one
 * device. The constructor passes the device info, the request's storage file id and a
 * GetFileMetadataResponse prototype up to DeviceErrorAwareTask, and keeps the request and client.
 * When the base class calls send with an RpcControl, the stored request is issued on the client
 * with that control.
 */
package com.peldavik.maintenancetasks;

import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.GetFileMetadataRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.GetFileMetadataResponse;
import com.peldavik.proto.STORAGESERVICEMANAGEMENTServiceClient;

/**
 * Task used to get the file metadata from a device.
 */
public class GetFileMetadataTask extends DeviceErrorAwareTask {

    private final STORAGESERVICEMANAGEMENT.GetFileMetadataRequest request;
    private final STORAGESERVICEMANAGEMENTServiceClient client;

    public GetFileMetadataTask(String scopeId, long sequenceNo, int estimatedReadLoad, DeviceInfo deviceInfo,
            STORAGESERVICEMANAGEMENT.GetFileMetadataRequest request, STORAGESERVICEMANAGEMENTServiceClient client,
            MaintenanceTaskExecutor maintenanceTaskExecutor, LocalStorageTarget task,
            ResponseCallback responseCallback, TrackedOperation listener) {
        // The storage file id is read from the request while the task is built, so a null request
        // fails here rather than at send time.
        super(scopeId, sequenceNo, estimatedReadLoad, deviceInfo, request.getStorageFileId(), maintenanceTaskExecutor,
                responseCallback, STORAGESERVICEMANAGEMENT.GetFileMetadataResponse.getDefaultInstance(), task, listener);
        this.request = request;
        this.client = client;
    }

    @Override
    protected void send(RpcControl control) {
        // The same immutable request object is used each time send runs, so any repeated send
        // carries identical content.
        client.getFileMetadata(request, control);
    }

}
