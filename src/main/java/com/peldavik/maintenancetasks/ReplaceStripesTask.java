/*
 * Wraps one MRC replaceStripes call as a maintenance task. The constructor passes the volume, a
 * string form of the request's numeric file id and the default response prototype to
 * AbstractRpcRequest, and keeps the request and client. The send override gives the stored request
 * to the client along with the RpcControl it receives.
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
import com.peldavik.proto.MRCMANAGEMENT.ReplaceStripesRequest;
import com.peldavik.proto.MRCMANAGEMENT.ReplaceStripesResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;

/**
 * Task used to tell the MRC to replace stripes.
 */
public class ReplaceStripesTask extends AbstractRpcRequest {

    /**
     * Final and never rebuilt, so every attempt carries the same stripe replacement content.
     */
    private final MRCMANAGEMENT.ReplaceStripesRequest request;

    private final MRCMANAGEMENTServiceClient client;

    /**
     * No device is involved, so the device slot is null; a file id of 42 reaches the base class as
     * "42".
     */
    public ReplaceStripesTask(String scopeId, long sequenceNo, int estimatedReadLoad, VolumeId volume,
            MRCMANAGEMENT.ReplaceStripesRequest request, MRCMANAGEMENTServiceClient client,
            MaintenanceTaskExecutor maintenanceTaskExecutor, LocalStorageTarget task,
            ResponseCallback responseCallback, TrackedOperation listener) {
        // The numeric file id is converted to a string for the base class file id slot.
        super(scopeId, sequenceNo, estimatedReadLoad, volume, null, Long.toString(request.getFileId()),
                maintenanceTaskExecutor, responseCallback, MRCMANAGEMENT.ReplaceStripesResponse
                        .getDefaultInstance(), task, listener);
        this.request = request;
        this.client = client;
    }

    /**
     * Nothing here handles errors or retries; those happen outside this class.
     */
    @Override
    protected void send(RpcControl control) {
        // The same request is sent on every attempt.
        client.replaceStripes(request, control);
    }

}
