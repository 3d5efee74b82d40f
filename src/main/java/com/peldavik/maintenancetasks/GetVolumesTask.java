/*
 * Fetches volume information from the directory service as a maintenance task. The constructor
 * passes no volume and no file ids, only scope, sequence number, load estimate, executor,
 * callback, a GetVolumesResponse prototype, target and listener, to AbstractRpcRequest. When the
 * base class calls send, the stored request is issued on the directory client with the given
 * control.
 */
package com.peldavik.maintenancetasks;

import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.maintenance.rpc.AbstractRpcRequest;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES.GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMESServiceClient;

/**
 * Helper to request information on volumes from the dir service.
 */
public class GetVolumesTask extends AbstractRpcRequest {

    private final DIRVOLUMES.GetVolumesRequest request;

    private final DIRVOLUMESServiceClient client;

    public GetVolumesTask(String scopeId, long sequenceNo, int estimatedReadLoad,
            DIRVOLUMES.GetVolumesRequest request, DIRVOLUMESServiceClient client,
            MaintenanceTaskExecutor maintenanceTaskExecutor, LocalStorageTarget task,
            ResponseCallback responseCallback, TrackedOperation listener) {
        // A volume listing concerns no single volume or file, so all three identifier arguments
        // are null.
        super(scopeId, sequenceNo, estimatedReadLoad, null, null, null, maintenanceTaskExecutor,
                responseCallback, DIRVOLUMES.GetVolumesResponse.getDefaultInstance(), task, listener);
        this.request = request;
        this.client = client;
    }

    @Override
    protected void send(RpcControl control) {
        // The request is passed on untouched; this class adds no retry or error logic of its own.
        client.getVolumes(request, control);
    }

}
