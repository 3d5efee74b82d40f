/*
 * Issues a rebuildStripes call on a remote maintenance server through RetryableTask. The
 * constructor gives the base class the target list, the file id as a string and the client
 * provider, and stores the request. Every send looks up a client for the current head of
 * RetryableTask's target list and sends the same request, so when a retry rotates the list the
 * stripes rebuild is attempted on another server.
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
import com.peldavik.proto.REMOTEMAINTENANCE.RebuildStripesRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.RebuildStripesResponse;

import java.util.List;

/**
 * Task invoking rebuildStripes on the current target.
 */
public class RebuildStripesTask extends RetryableTask {

    private final REMOTEMAINTENANCE.RebuildStripesRequest request;

    public RebuildStripesTask(String scopeId, long sequenceNo, int estimatedReadLoad, List<ServerContext> targets,
            REMOTEMAINTENANCE.RebuildStripesRequest request, RemoteMaintenanceClientProvider client,
            MaintenanceTaskExecutor maintenanceTaskExecutor, LocalStorageTarget task,
            ResponseCallback responseCallback, TrackedOperation listener) {
        // The file id from the request is turned into a decimal string for the base class's global
        // file id argument.
        super(scopeId, sequenceNo, estimatedReadLoad, targets, Long.toString(request.getFileId()), client,
                maintenanceTaskExecutor, responseCallback, REMOTEMAINTENANCE.RebuildStripesResponse
                        .getDefaultInstance(), task, listener);
        this.request = request;
    }

    @Override
    protected void send(RpcControl control) {
        // Resolving the client through getServiceId on every send is what lets a rotated target
        // list redirect the retry.
        client.getClient(getServiceId()).rebuildStripes(request, control);
    }
}
