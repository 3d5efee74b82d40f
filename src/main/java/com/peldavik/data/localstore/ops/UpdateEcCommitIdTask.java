/*
 * Defers an EC commit id update to a queue that orders it by the priority the caller supplies.
 * run() passes the object number, EC object version, truncate version, commit id and commit
 * version to UpdateEcCommitIdOps.doUpdateEcCommitId, with the callback the base task supplies.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.PrioritizedTask;

/**
 * Queued form of a commit id update, ordered by the object number.
 */
class UpdateEcCommitIdTask extends PrioritizedTask {
    final UpdateEcCommitIdOps owner;
    final ReplicatedFile file;
    final long objectNumber;
    final long ecObjectVersion;
    final long truncateVersion;
    final long commitId;
    final long commitVersion;
    /**
     * Scheduling weight returned by getWeight(); it is not passed to the update.
     */
    final double cost;

    UpdateEcCommitIdTask(UpdateEcCommitIdOps owner, final String fileKey, long priority,
            boolean skipQueue, ResponseSink sink,
            ReplicatedFile file,
            long objectNumber,
            long ecObjectVersion,
            long truncateVersion,
            long commitId,
            long commitVersion,
            double cost) {
        // priority and skipQueue go only to PrioritizedTask; this class neither reads nor changes
        // them.
        super(fileKey, priority, skipQueue, sink);
        this.owner = owner;
        this.file = file;
        this.objectNumber = objectNumber;
        this.ecObjectVersion = ecObjectVersion;
        this.truncateVersion = truncateVersion;
        this.commitId = commitId;
        this.commitVersion = commitVersion;
        this.cost = cost;
    }

    @Override
    public void run() {
        owner.doUpdateEcCommitId(file, objectNumber, ecObjectVersion, truncateVersion, commitId,
                commitVersion, getCallback());
    }

    @Override
    public double getWeight() {
        return cost;
    }

    @Override
    public String getDescription() {
        return "updateEcCommitId";
    }
}
