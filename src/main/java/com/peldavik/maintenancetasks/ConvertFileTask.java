/*
 * Sends a ConvertFileRequest through RetryableTask, which holds the candidate target ids and the
 * client provider. On every send the inherited client is asked for the service selected by
 * getServiceId, and the stored request is issued there unchanged.
 */
package com.peldavik.maintenancetasks;

import com.peldavik.common.lookup.RemoteMaintenanceClientProvider;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.proto.REMOTEMAINTENANCE;

import java.util.List;

public class ConvertFileTask extends RetryableTask
{

    public ConvertFileTask(String taskRunId,
            final long taskId,
            int taskPriority,
            List targetIds,
            REMOTEMAINTENANCE.ConvertFileRequest request,
            RemoteMaintenanceClientProvider targetResolver,
            MaintenanceTaskExecutor executor,
            LocalStorageTarget localTarget,
            ResponseCallback responseCallback,
            final TrackedOperation tracker) {
        super(taskRunId,
                taskId,
                taskPriority,
                targetIds,
                Long.toString(request.getFileId()),
                targetResolver,
                executor,
                responseCallback,
                REMOTEMAINTENANCE.ConvertFileResponse.getDefaultInstance(),
                localTarget, tracker);

        this.request = request;
    }

    @Override
    protected void send(RpcControl control) {
        // Because the client is fetched per call, a send after getServiceId changes goes to the
        // newly selected service.
        client.getClient(getServiceId()).convertFile(request, control);
    }

    private final REMOTEMAINTENANCE.ConvertFileRequest request;
}
