/*
 * Deletes one replica on a single device: as a DeviceErrorAwareTask it is routed by device and
 * uses that class's device retry rules, and send passes the stored DeleteReplicaRequest to the
 * storage service management client. The request's storage file id is the shard key.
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

public class DeleteReplicaTask extends DeviceErrorAwareTask
{

    public DeleteReplicaTask(String taskRunId,
            final long taskId,
            int taskPriority,
            DeviceInfo targetDevice,
            STORAGESERVICEMANAGEMENT.DeleteReplicaRequest request,
            STORAGESERVICEMANAGEMENTServiceClient client,
            MaintenanceTaskExecutor executor,
            LocalStorageTarget localTarget,
            ResponseCallback responseCallback, final TrackedOperation tracker) {
        // The volume slot is left to DeviceErrorAwareTask, which sets it to null because this task
        // targets a device.
        super(taskRunId, taskId,
                taskPriority,
                targetDevice,
                request.getStorageFileId(), executor,
                responseCallback,
                STORAGESERVICEMANAGEMENT.DeleteReplicaResponse.getDefaultInstance(),
                localTarget, tracker);

        this.request = request;
        this.client = client;
    }

    @Override
    protected void send(RpcControl control) {
        // Each send reuses the same request instance, so every attempt carries identical content.
        client.deleteReplica(request, control);
    }

    private final STORAGESERVICEMANAGEMENT.DeleteReplicaRequest request;

    private final STORAGESERVICEMANAGEMENTServiceClient client;
}
