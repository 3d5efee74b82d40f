/*
 * Defers an EC commit id update that needs the truncate log replayed first. The object number,
 * versions, commit id and truncate operations captured at construction are all passed to
 * UpdateEcCommitIdOps.doReplayTruncateAndUpdateEcCommitId. That call happens when the queue runs
 * the task, together with the callback the base task supplies.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.NamedStorageTask;

import java.util.List;

/**
 * Queued form of a commit id update that first replays the truncate log, queued under the file key.
 */
class ReplayTruncateAndUpdateEcCommitIdTask extends NamedStorageTask {
    final UpdateEcCommitIdOps owner;
    final ReplicatedFile file;
    final long objectNumber;
    final long ecObjectVersion;
    final long commitId;
    final long commitVersion;
    /**
     * Raw list passed through unchanged. Unlike UpdateEcCommitIdTask, this task holds the truncate
     * operations themselves instead of a truncate version.
     */
    final List truncateOperations;
    /**
     * Scheduling weight only; getWeight() returns it, and it is not passed to the update.
     */
    final double cost;

    ReplayTruncateAndUpdateEcCommitIdTask(UpdateEcCommitIdOps owner, final String fileKey, ResponseSink sink,
            ReplicatedFile file,
            long objectNumber,
            long ecObjectVersion,
            long commitId,
            long commitVersion,
            List truncateOperations,
            double cost) {
        super(fileKey, sink);
        this.owner = owner;
        this.file = file;
        this.objectNumber = objectNumber;
        this.ecObjectVersion = ecObjectVersion;
        this.commitId = commitId;
        this.commitVersion = commitVersion;
        this.truncateOperations = truncateOperations;
        this.cost = cost;
    }

    @Override
    public void run() {
        owner.doReplayTruncateAndUpdateEcCommitId(file, objectNumber, ecObjectVersion, commitId,
                commitVersion, truncateOperations, getCallback());
    }

    @Override
    public double getWeight() {
        return cost;
    }

    @Override
    public String getDescription() {
        return "replayTruncateAndUpdateEcCommitId";
    }
}
