/*
 * Queries the MRC management service for storage devices that suit one file. The constructor gives
 * AbstractRpcRequest the volume, the request's global file id and a
 * GetSuitableStorageDeviceResponse prototype, and keeps the request and client. When the base
 * class calls send with an RpcControl, the fixed request is issued on the MRC client with that
 * control.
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
import com.peldavik.proto.MRCMANAGEMENT.GetSuitableStorageDeviceRequest;
import com.peldavik.proto.MRCMANAGEMENT.GetSuitableStorageDeviceResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;

/**
 * Task used to query the MRC for suitable storage devices.
 */
public class GetSuitableStorageDeviceTask extends AbstractRpcRequest {

    private final MRCMANAGEMENT.GetSuitableStorageDeviceRequest request;
    private final MRCMANAGEMENTServiceClient client;

    public GetSuitableStorageDeviceTask(String scopeId, long sequenceNo, int estimatedReadLoad, VolumeId volume,
            MRCMANAGEMENT.GetSuitableStorageDeviceRequest request, MRCMANAGEMENTServiceClient client,
            MaintenanceTaskExecutor maintenanceTaskExecutor, LocalStorageTarget task,
            ResponseCallback responseCallback, TrackedOperation listener) {
        // The global file id is taken from the request at construction, so the request must be
        // non-null when the task is created.
        super(scopeId, sequenceNo, estimatedReadLoad, volume, null, request.getGlobalFileId(), maintenanceTaskExecutor,
                responseCallback, MRCMANAGEMENT.GetSuitableStorageDeviceResponse.getDefaultInstance(), task, listener);
        this.request = request;
        this.client = client;
    }

    @Override
    protected void send(RpcControl control) {
        // No other method is overridden here, so retries and error handling are whatever
        // AbstractRpcRequest supplies by default.
        client.getSuitableStorageDevice(request, control);
    }

}
