/*
 * Asks one storage device to check an object: as a DeviceErrorAwareTask it is routed by device and
 * inherits that class's device retry rules, and send forwards the stored CheckObjectRequest on the
 * storage service management client. The request's storage file id serves as the shard key.
 */
package com.peldavik.maintenancetasks;

import com.peldavik.common.device.DeviceInfo;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.proto.STORAGESERVICEMANAGEMENTServiceClient;

public class CheckObjectTask extends DeviceErrorAwareTask {

    public CheckObjectTask(String taskRunId,
            final long taskId,
            int taskPriority,
            DeviceInfo targetDevice,
            STORAGESERVICEMANAGEMENT.CheckObjectRequest request,
            STORAGESERVICEMANAGEMENTServiceClient client,
            MaintenanceTaskExecutor executor,
            LocalStorageTarget localTarget,
            ResponseCallback responseCallback,
            final TrackedOperation tracker) {

        // No volume id is passed; DeviceErrorAwareTask fills the volume slot with null and uses
        // targetDevice instead.
        super(taskRunId, taskId,
            taskPriority,
            targetDevice,
            request.getStorageFileId(), executor,
            responseCallback,
            STORAGESERVICEMANAGEMENT.CheckObjectResponse.getDefaultInstance(),
            localTarget, tracker);

        this.request = request;
        this.client = client;
    }

    @Override
    protected void send(RpcControl control) {
        // The same request instance is sent on every call, with no per-attempt changes.
        client.checkObject(request, control);
    }

    @Override
    protected Integer getScopeId() {
        return -4;
    }

    private final STORAGESERVICEMANAGEMENT.CheckObjectRequest request;

    private final STORAGESERVICEMANAGEMENTServiceClient client;
}
