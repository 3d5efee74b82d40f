/*
 * Sends a CheckConsistencyRequest through RetryableTask, which is given the candidate target ids
 * and the client provider. On each send the inherited client is asked for the service chosen by
 * getServiceId, and the unchanged stored request is issued on it.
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

public class CheckConsistencyTask extends RetryableTask
{

    public CheckConsistencyTask(String taskRunId,
            final long taskId,
            int taskPriority,
            List targetIds,
            REMOTEMAINTENANCE.CheckConsistencyRequest request,
            RemoteMaintenanceClientProvider targetResolver,
            MaintenanceTaskExecutor executor,
            LocalStorageTarget localTarget,
            ResponseCallback responseCallback, final TrackedOperation tracker) {

        super(taskRunId, taskId,
                taskPriority,
                targetIds,
                Long.toString(request.getFileId()),
                targetResolver,
                executor,
                responseCallback,
                REMOTEMAINTENANCE.CheckConsistencyResponse.getDefaultInstance(),
                localTarget, tracker);

        this.request = request;
    }

    @Override
    protected void send(RpcControl control) {
        // Lookup happens per call; a later send reaches whichever service getServiceId names at
        // that moment.
        client.getClient(getServiceId()).checkConsistency(request, control);
    }

    private final REMOTEMAINTENANCE.CheckConsistencyRequest request;
}
