/*
 * Issues a rebuildObject call on a remote maintenance server through RetryableTask. The
 * constructor passes the candidate targets, the file id rendered as a string and the client
 * provider to the base class, keeping only the request. Each send resolves a client for the target
 * at the head of RetryableTask's list and sends the stored request, so rotation on retry moves the
 * call to the next server.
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
import com.peldavik.proto.REMOTEMAINTENANCE.RebuildObjectRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.RebuildObjectResponse;

import java.util.List;

/**
 * Task invoking rebuildObject on the current target.
 */
public class RebuildObjectTask extends RetryableTask {

    private final REMOTEMAINTENANCE.RebuildObjectRequest request;

    public RebuildObjectTask(String scopeId, long sequenceNo, int estimatedReadLoad, List<ServerContext> targets,
            REMOTEMAINTENANCE.RebuildObjectRequest request, RemoteMaintenanceClientProvider client,
            MaintenanceTaskExecutor maintenanceTaskExecutor, LocalStorageTarget task,
            ResponseCallback responseCallback, TrackedOperation listener) {
        // The request's long file id is converted with Long.toString to serve as the global file
        // id.
        super(scopeId, sequenceNo, estimatedReadLoad, targets, Long.toString(request.getFileId()), client,
                maintenanceTaskExecutor, responseCallback, REMOTEMAINTENANCE.RebuildObjectResponse
                        .getDefaultInstance(), task, listener);
        this.request = request;
    }

    @Override
    protected void send(RpcControl control) {
        // The client is looked up per send, not cached, so a target change made by isRetryable
        // takes effect on the next attempt.
        client.getClient(getServiceId()).rebuildObject(request, control);
    }
}
