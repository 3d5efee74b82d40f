/*
 * Asks the MRC management service to remove a replica of a file. The constructor passes the
 * volume, the request's global file id and a RemoveReplicaResponse prototype to AbstractRpcRequest
 * and stores the request and client. When the base class calls send with an RpcControl, the stored
 * request is issued on the MRC client with that control; no retry or error handling is added here.
 */
package com.peldavik.maintenancetasks;

import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.maintenance.rpc.AbstractRpcRequest;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCMANAGEMENT.RemoveReplicaRequest;
import com.peldavik.proto.MRCMANAGEMENT.RemoveReplicaResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;

/**
 * Task used to tell the MRC to remove a replica.
 */
public class RemoveReplicaTask extends AbstractRpcRequest {

    private final MRCMANAGEMENT.RemoveReplicaRequest request;

    private final MRCMANAGEMENTServiceClient client;

    public RemoveReplicaTask(String scopeId, long sequenceNo, int estimatedReadLoad, VolumeId volume,
            MRCMANAGEMENT.RemoveReplicaRequest request, MRCMANAGEMENTServiceClient client,
            MaintenanceTaskExecutor maintenanceTaskExecutor, LocalStorageTarget task,
            ResponseCallback responseCallback, TrackedOperation listener) {
        // Reading the global file id from the request here requires the request to be non-null at
        // construction.
        super(scopeId, sequenceNo, estimatedReadLoad, volume, null, request.getGlobalFileId(), maintenanceTaskExecutor,
                responseCallback, MRCMANAGEMENT.RemoveReplicaResponse.getDefaultInstance(), task, listener);

        this.request = request;
        this.client = client;
    }

    @Override
    protected void send(RpcControl control) {
        // The request is sent as given; the same object is reused if send runs again.
        client.removeReplica(request, control);
    }

}
