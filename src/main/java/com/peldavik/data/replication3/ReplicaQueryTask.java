/*
 * Queued form of ReplicaQueryHandler.freeze. It holds the version to check and, when run, calls
 * verifyObjectVersion with the job's handler and callback.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;

class ReplicaQueryTask extends PrimaryReplicationJob {
    
    final long version;
    final ReplicaQueryHandler handler;

    ReplicaQueryTask(ReplicaQueryHandler stage, final ReplicatedFile fileCommand, Task context,
            final Callback callback, long version) {
        super(stage, fileCommand, context, callback);
        this.handler = stage;
        this.version = version;
    }

    @Override
    void performOperation() {
        // The job passes itself as the Task, so the check runs under the job rather than under the
        // original request task.
        handler.verifyObjectVersion(getHandler(), file, version, getCallback(), this);
    }

}
