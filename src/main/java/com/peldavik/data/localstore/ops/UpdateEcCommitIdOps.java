/*
 * Sets the EC commit id and commit version of one object of a file, either inline under an
 * exclusive policy or through an enqueued task that later calls the matching do* method. Both do*
 * methods compare the object's stored version with the expected EC version: a newer stored version
 * counts as success with no change, an older one raises an OBJECT_VERSION_MISMATCH error, and only
 * an exact match writes the commit id. updateEcCommitId first checks the truncate version and
 * answers false when it does not match, whereas the replay variant applies the given truncate
 * records instead and answers null on success.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.FileHandle;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;

import java.util.List;

public class UpdateEcCommitIdOps extends StorageOperations {

    public UpdateEcCommitIdOps(StorageStage storageStage) {
        super(storageStage);
    }

    /**
     * As in the other ops, an exclusive policy runs inline, and any other
     * policy queues.
     */
    public void updateEcCommitId(ReplicatedFile file, long objectNumber,
                            long ecObjectVersion, long truncateVersion, long commitId,
                            long commitVersion, ResponseSink sink, ExecutionPolicy policy) {
        if (policy.isExclusive()) {
            doUpdateEcCommitId(file, objectNumber, ecObjectVersion, truncateVersion, commitId, commitVersion, sink.asCallback(policy));
        } else {
            // Commit-id updates carry no payload, so the throttle is asked for the cost of a
            // zero-byte write.
            long proposedSize = 0;
            double cost = getThrottle().estimateWriteMillis(proposedSize);
            enqueue(new UpdateEcCommitIdTask(this, file.getFileId(), objectNumber, false, sink, file, objectNumber, ecObjectVersion, truncateVersion, commitId, commitVersion, cost));
        }
    }

    /**
     * The Boolean result is false only for a truncate version mismatch; every other outcome is
     * true or a failure.
     */
    void doUpdateEcCommitId(ReplicatedFile file, long objectNumber, long ecObjectVersion, long truncateVersion, long commitId, long commitVersion, Callback<Boolean, RPC.RPCHeader.ErrorResponse> callback) {
        try {
            getStorageDevice().startBusyTimer();
            FileHandle fileOps = openFileForWrite(file);
            // A stale truncate version is reported as a success with value false rather than as an
            // error, and the finally block still stops the busy timer.
            if (!checkTruncateVersion(fileOps, truncateVersion)) {
                callback.onSuccess(false);
                return;
            }

            // For example with expected version 5: stored 7 answers true unchanged, stored 3
            // throws the mismatch error, which the catch below turns into a failure, and stored 5
            // updates the commit id.
            long version = fileOps.getObjectVersion(objectNumber);
            if (version > ecObjectVersion) {
                // A newer EC version has already been processed. Everything is good.
                callback.onSuccess(true);

            } else if (version < ecObjectVersion) {
                // This EC version is unknown.
                throw new ErrorResponseException(RPC.ErrorType.OBJECT_VERSION_MISMATCH, "o#:%d expected:%d actual:%d", objectNumber, ecObjectVersion, version);

            } else {
                // We are processing the exact same EC version as expected.
                fileOps.updateEcCommitId(objectNumber, ecObjectVersion, commitId, commitVersion);
                callback.onSuccess(true);
            }

        } catch (Exception e) {
            // Catches the version mismatch thrown above as well as open or update failures, and
            // reports them under this operation name.
            reportFailure(file, "backupUpdateEcObjectCommitId", e, callback);
        } finally { getStorageDevice().stopBusyTimer(); }
    }

    /**
     * Same inline-or-enqueue choice as updateEcCommitId, with the truncate records carried into
     * the task.
     */
    public void replayTruncateAndUpdateEcCommitId(ReplicatedFile file, long objectNumber, long ecObjectVersion, long commitId, long commitVersion,  List truncateOperations, ResponseSink sink, ExecutionPolicy policy) {
        if (policy.isExclusive()) {
            doReplayTruncateAndUpdateEcCommitId(file, objectNumber, ecObjectVersion, commitId, commitVersion, truncateOperations, sink.asCallback(policy));
        } else {
            long proposedSize = 0;
            double cost = getThrottle().estimateWriteMillis(proposedSize);
            enqueue(new ReplayTruncateAndUpdateEcCommitIdTask(this, file.getFileId(), sink, file, objectNumber, ecObjectVersion, commitId, commitVersion, truncateOperations, cost));
        }
    }

    void doReplayTruncateAndUpdateEcCommitId(ReplicatedFile file, long objectNumber, long ecObjectVersion, long commitId, long commitVersion,  List truncateOperations, Callback<Boolean, RPC.RPCHeader.ErrorResponse> callback) {
        try {
            getStorageDevice().startBusyTimer();
            FileHandle fileOps = openFileForWrite(file);
            // Truncate records are applied before the version is read, so the comparison below
            // uses the version after the replay.
            applyTruncateRecords(file, fileOps, truncateOperations);

            long version = fileOps.getObjectVersion(objectNumber);
            if (version > ecObjectVersion) {
                // A newer EC version has already been processed. Everything is good.
                callback.onSuccess(null);

            } else if (version < ecObjectVersion) {
                // This EC version is unknown.
                throw new ErrorResponseException(RPC.ErrorType.OBJECT_VERSION_MISMATCH, "o#:%d expected:%d actual:%d", objectNumber, ecObjectVersion, version);

            } else {
                // We are processing the exact same EC version as expected.
                fileOps.updateEcCommitId(objectNumber, ecObjectVersion, commitId, commitVersion);
                // This variant signals success with null instead of a Boolean value.
                callback.onSuccess(null);
            }

        } catch (Exception e) {
            reportFailure(file, "backupReplayTruncateAndUpdateEcObjectCommitId", e, callback);
        } finally {
            getStorageDevice().stopBusyTimer();
        }
    }
}
