/*
 * Fetches the list of storage devices from the registry as a maintenance RPC task. It carries no
 * volume, device or shard key, and send issues the stored GetStorageDevicesRequest on the registry
 * client with whatever RpcControl it receives.
 */
package com.peldavik.maintenancetasks;

import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.AbstractRpcRequest;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;

public class GetStorageDevicesTask extends AbstractRpcRequest
{

    public GetStorageDevicesTask(String taskRunId,
            final long taskId,
            int taskPriority,
            DIRREGISTRY.GetStorageDevicesRequest request,
            DIRREGISTRYServiceClient client,
            MaintenanceTaskExecutor executor,
            LocalStorageTarget localTarget,
            ResponseCallback responseCallback, final TrackedOperation tracker) {

        // Volume, device and shard key are all null, because this query concerns the registry as a
        // whole rather than one volume, device or file.
        super(taskRunId, taskId,
                taskPriority,
                null,
                null,
                null,
                executor,
                responseCallback,
                DIRREGISTRY.GetStorageDevicesResponse.getDefaultInstance(),
                localTarget, tracker);

        this.request = request;
        this.client = client;
    }

    @Override
    protected void send(RpcControl control) {
        // The same request instance is used for every send.
        client.getStorageDevices(request, control);
    }

    private final DIRREGISTRY.GetStorageDevicesRequest request;

    private final DIRREGISTRYServiceClient client;
}
