/*
 * Runs mergeUnderlayVersion on a remote maintenance server through RetryableTask. The constructor
 * hands the candidate server list, the file id as a string and the client provider to the base
 * class, and keeps only the request. On each send a client is looked up for whichever target
 * currently stands first in RetryableTask's list, so after a retry rotates that list the same
 * request goes to another server.
 */
package com.peldavik.maintenancetasks;

import com.peldavik.proto.REMOTEMAINTENANCE;
import com.peldavik.common.lookup.RemoteMaintenanceClientProvider;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.REMOTEMAINTENANCE.MergeUnderlayVersionRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.MergeUnderlayVersionResponse;

import java.util.List;

/**
 * Task invoking mergeUnderlayVersion on the current target.
 */
public class MergeUnderlayVersionTask extends RetryableTask {

    private final REMOTEMAINTENANCE.MergeUnderlayVersionRequest request;

    public MergeUnderlayVersionTask(String scopeId, long sequenceNo, int estimatedReadLoad, List<ServerContext> targets,
            REMOTEMAINTENANCE.MergeUnderlayVersionRequest request, RemoteMaintenanceClientProvider client,
            MaintenanceTaskExecutor maintenanceTaskExecutor, LocalStorageTarget task,
            ResponseCallback responseCallback, TrackedOperation listener) {
        // The numeric file id becomes the global file id string the base class expects, e.g. 42
        // becomes "42".
        super(scopeId, sequenceNo, estimatedReadLoad, targets, Long.toString(request.getFileId()), client,
                maintenanceTaskExecutor, responseCallback, REMOTEMAINTENANCE.MergeUnderlayVersionResponse
                        .getDefaultInstance(), task, listener);
        this.request = request;
    }

    @Override
    protected void send(RpcControl control) {
        // getServiceId returns the head of the target list, which isRetryable may rotate between
        // sends, so the client is resolved afresh each time.
        client.getClient(getServiceId()).mergeUnderlayVersion(request, control);
    }
}
