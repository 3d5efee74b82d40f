/*
 * Wraps one AddReplicaRequest as a maintenance RPC task aimed at a volume: the constructor hands
 * routing, priority, shard key and progress tracking to AbstractRpcRequest, and send issues the
 * stored request on the MRC management client with whatever RpcControl it is given.
 */
package com.peldavik.maintenancetasks;

import com.peldavik.common.ids.VolumeId;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.AbstractRpcRequest;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;

public class AddReplicaTask extends AbstractRpcRequest
{

    public AddReplicaTask(
            String taskRunId,
            final long taskId,
            int taskPriority,
            VolumeId targetId,
            MRCMANAGEMENT.AddReplicaRequest request,
            MRCMANAGEMENTServiceClient client,
            MaintenanceTaskExecutor executor,
            LocalStorageTarget localTarget,
            ResponseCallback responseCallback, final TrackedOperation tracker) {

        // The device slot is null because this task is routed by volume id; the request's global
        // file id becomes the shard key, and the default AddReplicaResponse is passed as the
        // response prototype.
        super(taskRunId, taskId, taskPriority, targetId, null,
                request.getGlobalFileId(), executor,
                responseCallback, MRCMANAGEMENT.AddReplicaResponse.getDefaultInstance(),
                localTarget, tracker);

        this.request = request;
        this.client = client;
    }

    @Override
    protected void send(RpcControl control) {
        // The same request object is used on every call, so repeated sends carry identical
        // content.
        client.addReplica(request, control);
    }

    private final MRCMANAGEMENT.AddReplicaRequest request;

    private final MRCMANAGEMENTServiceClient client;

}
