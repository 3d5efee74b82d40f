/*
 * Handles write requests on a backup replica: each public entry point either runs the work at once
 * on the calling thread, when the execution policy allows it, or packs its arguments into a task
 * and enqueues it with a cost estimated by the throttle, the task later calling the matching do*
 * method. Both do* methods bracket their work with the storage device busy timer, open the file
 * for writing, check the epoch and write through writeObject, reporting the resulting object
 * version or a failure through a callback. backupWrite also checks the truncate version and
 * answers with a retry error when the log is outdated, while the replay variant instead applies
 * the supplied truncate records before writing.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ErrorAwareCallback;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.FileHandle;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;

public class BackupWriteOps extends StorageOperations {

    public BackupWriteOps(StorageStage storageStage) {
        super(storageStage);
    }

    /**
     * Performs a backup write, either directly or as an enqueued task,
     * depending on the execution policy.
     *
     * @param file
     *            the file that is written
     * @param writeData
     *            the ObjectWrite
     * @param objectStart
     *            the byte offset of the write in the object
     * @param epoch
     *            the file epoch
     * @param data
     *            the written data
     * @param sink
     *            where to send the response to
     */
    public void backupWrite(ReplicatedFile file, ObjectWrite writeData,
            long objectStart, boolean cancelPending, boolean truncate,
            boolean createFile, boolean flagged, int epoch, long truncateVersion, long truncateDoneVersion,
            ReusableBuffer data, final EcCommitOptions ecCommitOptions,
            ResponseSink sink, ExecutionPolicy policy) {
        // A write counts as metadata-only when the commit options carry the fast-write flag or a
        // truncateDoneVersion above zero is given; for example truncateDoneVersion 5 makes it
        // metadata-only even when data is present.
        boolean metadataOnly = StorageStage.hasFastWriteFlag(ecCommitOptions) || truncateDoneVersion > 0;
        // An exclusive policy always runs inline; a shared policy runs inline only for writes that
        // are not metadata-only, so a metadata-only write under a shared policy, or any write
        // under another policy, is enqueued.
        if (policy.isExclusive() || (!metadataOnly && policy.isShared())) {
            doBackupWrite(file, writeData, objectStart, cancelPending,
                    truncate, createFile, flagged, epoch, truncateVersion, truncateDoneVersion, data, ecCommitOptions, sink.asCallback(policy));
        } else {
            // A null buffer counts as zero bytes, so the throttle still yields a cost for writes
            // without data.
            long proposedSize = (data == null ? 0 : data.remaining());
            double cost = getThrottle().estimateWriteMillis(proposedSize);
            // The task's deadline argument is 0 for metadata-only writes and the object number
            // otherwise.
            long deadline = (metadataOnly ? 0 : writeData.getObjectNumber());

            // The sink is wrapped together with the metadataOnly flag, and the task receives the
            // cost and deadline computed above.
            enqueue(new BackupWriteTask(this, new ErrorAwareCallback(sink, metadataOnly), file, writeData, objectStart, cancelPending, truncate, createFile, flagged, epoch, truncateVersion, truncateDoneVersion, data, ecCommitOptions, deadline, metadataOnly, cost));
        }
    }

    /**
     * Built once and reused for every outdated-log reply; it is a retry-type error response.
     */
    private static final RPC.RPCHeader.ErrorResponse OUTDATED_LOG_ERROR = ErrorResponses
            .retry("Backup truncate log outdated.");

    /**
     * Steps run in a fixed order: busy timer, writability check, open, epoch check, truncate
     * version check, write; an exception from any of them goes to reportFailure with this
     * operation's name.
     */
    void doBackupWrite(ReplicatedFile file, ObjectWrite writeData,
            long objectStart, boolean cancelPending, boolean truncate,
            boolean createFile, boolean flagged, int epoch, long truncateVersion, long truncateDoneVersion,
            ReusableBuffer data, final EcCommitOptions ecCommitOptions,
            Callback<Long, RPC.RPCHeader.ErrorResponse> callback) {
        try {
            getStorageDevice().startBusyTimer();
            checkWritable();
            FileHandle fileOps = openFileForWrite(file);
            checkEpoch(epoch, fileOps);
            // When the truncate version check fails, nothing is written and the error goes to the
            // callback; the finally block still stops the busy timer on this early return.
            if (!checkTruncateVersion(fileOps, truncateVersion)) {
                // The truncate log is outdated.
                callback.onFailure(OUTDATED_LOG_ERROR);
                return;
            }
            // The value handed to onSuccess is the object version taken from writeObject's result.
            long bytesWritten = writeObject(file, fileOps, writeData,
                    objectStart, cancelPending, truncate, true, false,
                    createFile, flagged, truncateDoneVersion, data, ecCommitOptions).getObjectVersion();
            callback.onSuccess(bytesWritten);
        } catch (Exception e) {
            reportFailure(file, "backupWrite", e, callback);
        } finally {
            getStorageDevice().stopBusyTimer();
        }
    }

    public void backupReplayTruncateAndWrite(ReplicatedFile file,
            ObjectWrite writeData, long objectStart, boolean cancelPending,
            boolean truncate, boolean createFile, boolean flagged,
            List truncateOperations,
            long truncateDoneVersion, ReusableBuffer data,
            final EcCommitOptions ecCommitOptions, final int epoch,
            ResponseSink sink, ExecutionPolicy policy) {
        // Unlike backupWrite, only an exclusive policy runs inline here; a shared policy always
        // enqueues, whether or not the write carries data.
        if (policy.isExclusive()) {
            doBackupReplayTruncateAndWrite(file, writeData, objectStart,
                cancelPending, truncate, createFile, flagged,
                truncateOperations, truncateDoneVersion, data, ecCommitOptions,
                epoch, sink.asCallback(policy));
            return;

        }

        // The cost is estimated from the buffer's remaining bytes, with null data counting as
        // zero.
        long proposedSize = data == null ? 0 : data.remaining();
        double cost = getThrottle().estimateWriteMillis(proposedSize);

        enqueue(new BackupReplayTruncateAndWriteTask(this, file.getFileId(), sink, file,
            writeData, objectStart, cancelPending, truncate, createFile,
            flagged, truncateOperations, truncateDoneVersion, data,
            ecCommitOptions, epoch, cost));
    }

    /**
     * Unlike doBackupWrite, this path neither calls checkWritable nor compares truncate versions;
     * the truncate records are applied after the epoch check and before writeObject.
     */
    void doBackupReplayTruncateAndWrite(ReplicatedFile file,
            ObjectWrite writeData, long objectStart, boolean cancelPending,
            boolean truncate, boolean createFile, boolean flagged,
            List truncateOperations,
            long truncateDoneVersion, ReusableBuffer data,
            final EcCommitOptions ecCommitOptions, final int epoch,
            Callback<Long, RPC.RPCHeader.ErrorResponse> callback) {
        try {
            getStorageDevice().startBusyTimer();
            FileHandle fileOps = openFileForWrite(file);
            checkEpoch(epoch, fileOps);
            applyTruncateRecords(file, fileOps, truncateOperations);
            long bytesWritten = writeObject(file, fileOps, writeData,
                    objectStart, cancelPending, truncate, true, false,
                    createFile, flagged, truncateDoneVersion, data, ecCommitOptions).getObjectVersion();
            callback.onSuccess(bytesWritten);
        } catch (Exception e) {
            reportFailure(file, "backupReplayTruncateAndWrite", e, callback);
        } finally {
            getStorageDevice().stopBusyTimer();
        }
    }

}
