/*
 * Asks the MRC management service whether a file is placed as the placement policy requires. The
 * constructor passes the volume and a VerifyPlacementResponse prototype to AbstractRpcRequest and
 * leaves the other two identifiers null, then stores the request and client. When the base class
 * calls send with an RpcControl, the stored request is issued on the MRC client with that control.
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
import com.peldavik.proto.MRCMANAGEMENT.VerifyPlacementRequest;
import com.peldavik.proto.MRCMANAGEMENT.VerifyPlacementResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;

/**
 * RPC request to the MRC to verify whether a file is placed according to the placement policy.
 */
public class VerifyPlacementTask extends AbstractRpcRequest {

    private final MRCMANAGEMENT.VerifyPlacementRequest request;
    private final MRCMANAGEMENTServiceClient client;

    public VerifyPlacementTask(String scopeId, long seqNo, int estimatedReadLoad, VolumeId volume,
            MRCMANAGEMENT.VerifyPlacementRequest request, MRCMANAGEMENTServiceClient client,
            MaintenanceTaskExecutor maintenanceTaskExecutor, LocalStorageTarget task,
            ResponseCallback responseCallback, TrackedOperation listener) {
        // No file id is given to the base class here, although the file in question is named
        // inside the request itself.
        super(scopeId, seqNo, estimatedReadLoad, volume, null, null, maintenanceTaskExecutor, responseCallback,
                MRCMANAGEMENT.VerifyPlacementResponse.getDefaultInstance(), task, listener);
        this.request = request;
        this.client = client;
    }

    @Override
    protected void send(RpcControl control) {
        // The request goes out as given; retries and error handling come from AbstractRpcRequest,
        // since this class overrides nothing else.
        client.verifyPlacement(request, control);
    }

}
