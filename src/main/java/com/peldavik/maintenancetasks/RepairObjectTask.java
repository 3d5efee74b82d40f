/*
 * Asks a storage service to repair an object on one device. The constructor hands
 * DeviceErrorAwareTask the device info, the request's storage file id and a RepairObjectResponse
 * prototype, and keeps the request and client. When the base class calls send, the request goes to
 * repairObject with the supplied control. The class also defines sentinelValue, which returns a
 * fixed -2.
 */
package com.peldavik.maintenancetasks;

import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.RepairObjectRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.RepairObjectResponse;
import com.peldavik.proto.STORAGESERVICEMANAGEMENTServiceClient;

/**
 * Task invoking repairObject on a storage service.
 */
public class RepairObjectTask extends DeviceErrorAwareTask {
    private final STORAGESERVICEMANAGEMENT.RepairObjectRequest request;
    private final STORAGESERVICEMANAGEMENTServiceClient client;

    public RepairObjectTask(String scopeId, long sequenceNo, int estimatedReadLoad, DeviceInfo deviceInfo,
            STORAGESERVICEMANAGEMENT.RepairObjectRequest request, STORAGESERVICEMANAGEMENTServiceClient client,
            MaintenanceTaskExecutor maintenanceTaskExecutor, LocalStorageTarget task,
            ResponseCallback responseCallback, TrackedOperation listener) {
        // The storage file id comes from the request, so a null request fails at construction.
        super(scopeId, sequenceNo, estimatedReadLoad, deviceInfo, request.getStorageFileId(), maintenanceTaskExecutor,
                responseCallback, STORAGESERVICEMANAGEMENT.RepairObjectResponse.getDefaultInstance(), task, listener);

        this.request = request;
        this.client = client;
    }

    @Override
    protected void send(RpcControl control) {
        // The stored request is forwarded unchanged; every send of this task carries the same
        // content.
        client.repairObject(request, control);
    }

    protected Integer sentinelValue() {
        return -2;
    }
}
