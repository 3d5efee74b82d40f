/*
 * Tells the metadata service, through its management client, to forget an orphaned file or
 * directory, as a task routed by volume id. The constructor hands priority, shard key and progress
 * tracking to AbstractRpcRequest, and send issues the stored ForgetOrphanedFileRequest with the
 * RpcControl it is given.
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

public class ForgetOrphanedFileTask extends AbstractRpcRequest
{

    public ForgetOrphanedFileTask(String taskRunId,
            final long taskId,
            int taskPriority,
            VolumeId targetId,
            MRCMANAGEMENT.ForgetOrphanedFileRequest request,
            MRCMANAGEMENTServiceClient client,
            MaintenanceTaskExecutor executor,
            LocalStorageTarget localTarget,
            ResponseCallback responseCallback, final TrackedOperation tracker) {
        // No device is given because routing is by volume; the file-or-directory id as a decimal
        // string is the shard key, for example id 55 gives "55".
        super(taskRunId, taskId,
                taskPriority,
                targetId,
                null,
                Long.toString(request.getFileOrDirectoryId()),
                executor,
                responseCallback, MRCMANAGEMENT.ForgetOrphanedFileResponse.getDefaultInstance(),
                localTarget, tracker);

        this.request = request;
        this.client = client;
    }

    @Override
    protected void send(RpcControl control) {
        // The request is not rebuilt, so any repeated send carries the same content.
        client.forgetOrphanedFile(request, control);
    }

    private final MRCMANAGEMENT.ForgetOrphanedFileRequest request;

    private final MRCMANAGEMENTServiceClient client;
}
