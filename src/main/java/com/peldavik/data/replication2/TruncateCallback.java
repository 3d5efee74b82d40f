/*
 * Wraps a CompletionHandler for a truncate. A WriteResult first makes the owner purge the truncate
 * log for the file, the backup list, the truncate version and the task. After that, every result
 * is passed on unchanged through the parent handler.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication4.WriteResult;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import java.util.List;

/**
 * Completes a shrinking truncate; once every replica has acknowledged it, the truncate log is
 * purged up to its version.
 */
class TruncateCallback extends PassThroughHandler {

    final PrimaryReplicaHandler owner;
    final ReplicationFileRef fileRef;
    final List<DeviceTarget> backups;
    final long truncateVersion;
    final Task task;

    TruncateCallback(PrimaryReplicaHandler owner, ReplicationFileRef fileRef, List<DeviceTarget> backups,
            long truncateVersion, Task task, CompletionHandler handler, long replicaSetVersion) {
        super(handler);
        this.owner = owner;
        this.fileRef = fileRef;
        this.backups = backups;
        this.truncateVersion = truncateVersion;
        this.task = task;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        // Results of any other type, including null, skip the purge but are still delivered.
        if (result instanceof WriteResult) {
            owner.purgeTruncateLog(fileRef.getFile(), (WriteResult) result, backups, truncateVersion, task);
        }
        // The purge call comes first, so it is issued before the wrapped handler sees the result.
        super.deliver(result, policy);
    }
}
