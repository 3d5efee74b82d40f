/*
 * Sends a CatchUpSegmentRequest through RetryableTask, which receives the list of candidate
 * targets and the client provider. Each call of send asks the inherited client for the service
 * picked by getServiceId and issues the stored request there, so the request itself never changes
 * between attempts.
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

public class CatchUpSegmentTask extends RetryableTask
{

    public CatchUpSegmentTask(String taskRunId,
            final long taskId,
            int taskPriority,
            List targetIds,
            REMOTEMAINTENANCE.CatchUpSegmentRequest request,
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
                responseCallback, REMOTEMAINTENANCE.CatchUpSegmentResponse.getDefaultInstance(),
                localTarget, tracker);

        this.request = request;
    }

    @Override
    protected void send(RpcControl control) {
        // The client is looked up on each call, so if getServiceId returns a different id on a
        // later send, that send goes to the other service.
        client.getClient(getServiceId()).catchUpSegment(request, control);
    }

    private final REMOTEMAINTENANCE.CatchUpSegmentRequest request;
}
