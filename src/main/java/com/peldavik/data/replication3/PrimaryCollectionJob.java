/*
 * Queued form of a collection query, used when the primary's handler was not ready at request
 * time; when run, it queries the named objects under the stored ref on the handler set on the job.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;

import java.util.Collection;

class PrimaryCollectionJob extends PrimaryReplicationJob {
    final ReplicationFileRef lock;
    final Collection targets;
    final ReplicationCoordinator service;

    PrimaryCollectionJob(ReplicationCoordinator service, ReplicatedFile file, Task request, Callback callback, ReplicationFileRef ref, Collection objectNames) {
        super(service, file, request, callback);
        this.service = service;
        this.lock = ref;
        this.targets = objectNames;
    }

    @Override
    void performOperation() {
        // Quorum results return through a CollectionCallback that wraps this job's callback, and
        // the job itself serves as the task for the query.
        getHandler().queryObjects(this.lock, this.targets, new CollectionCallback(this, getCallback()), this);
    }
}
