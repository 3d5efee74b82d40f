/*
 * Runs truncate-log replay, optional commit, and truncate-then-write requests on a backup replica.
 * Each public entry point either runs the work inline when the execution policy is exclusive,
 * adapting the response sink to a callback, or wraps the same arguments in a queued task whose run
 * method calls back into the matching do-method. Every do-method starts the device busy timer,
 * opens the file for write, rejects requests from an older primary epoch and replays the truncate
 * records. Any exception goes through reportFailure to the callback, and the busy timer is stopped
 * in a finally block.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.FileHandle;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;

/**
 * Applies truncates, commits and writes received by a backup replica.
 */
public class BackupStorageOperations extends StorageOperations {

    public BackupStorageOperations(StorageStage storage) {
        super(storage);
    }

    public void backupTruncate(ReplicatedFile owner, List<STORAGESERVICEREPLICATION.TruncateRecord> records,
            int epoch, ResponseSink responseSink, ExecutionPolicy executionPolicy) {
        // With an exclusive policy the work runs synchronously on the calling thread; otherwise a
        // task keyed by the file id is handed to the storage stage through enqueue and runs later.
        if (executionPolicy.isExclusive()) {
            doBackupTruncate(owner, records, epoch, responseSink.asCallback(executionPolicy));
        } else {
            enqueue(new BackupTruncateAsyncTask(this, owner.getFileId(), responseSink, owner,
                    records, epoch));
        }
    }

    void doBackupTruncate(ReplicatedFile owner,
            List<STORAGESERVICEREPLICATION.TruncateRecord> records, int epoch, Callback responseSink) {
        try {
            getStorageDevice().startBusyTimer();
            FileHandle handle = openFileForWrite(owner);
            // Checked before any record is applied, so a request stamped with an older primary
            // epoch changes nothing; epoch 0 skips the check.
            checkEpoch(epoch, handle);
            GlobalTypes.OSDWriteResponse result = applyTruncateRecords(owner, handle, records);
            // applyTruncateRecords returns null when the list is empty or its newest version is
            // already applied locally, and then the handle's current write response is reported
            // instead.
            responseSink.onSuccess(result != null ? result : handle.getWriteResponse());
        } catch (Exception e) {
            reportFailure(owner, "backupTruncate", e, responseSink);
        }
        finally {
            // Runs on success and failure alike, pairing the startBusyTimer call above.
            getStorageDevice().stopBusyTimer();
        }
    }

    public void backupTruncateAndCommit(ReplicatedFile owner, List<STORAGESERVICEREPLICATION.TruncateRecord> records,
            long expectedVersion, boolean flush, boolean forceWrite, int epoch,
            ResponseSink responseSink, ExecutionPolicy executionPolicy) {
        if (executionPolicy.isExclusive()) {
            doBackupTruncateAndCommit(owner, records, expectedVersion, flush, forceWrite, epoch,
                    responseSink.asCallback(executionPolicy));
        } else {
            enqueue(new BackupTruncateAndCommitTask(this, owner.getFileId(), responseSink, owner,
                    records, expectedVersion, flush, forceWrite, epoch));
        }
    }

    final void doBackupTruncateAndCommit(ReplicatedFile owner,
            List<STORAGESERVICEREPLICATION.TruncateRecord> records,
            long expectedVersion, boolean flush, boolean forceWrite, int epoch,
            Callback responseSink) {
        try {
            getStorageDevice().startBusyTimer();
            FileHandle handle = openFileForWrite(owner);
            checkEpoch(epoch, handle);
            GlobalTypes.OSDWriteResponse result = applyTruncateRecords(owner, handle, records);
            // A COMMIT_ID_MISMATCH from the commit is swallowed, so the request still succeeds
            // with the truncate result or the current write response; any other error reaches
            // reportFailure.
            try {
                result = handle.commit(expectedVersion, flush, forceWrite);
            } catch (ErrorResponseException e) {
                if (e.getErrorType() != ErrorType.COMMIT_ID_MISMATCH) {
                    throw e;
                }
            }
            responseSink.onSuccess(result != null ? result : handle.getWriteResponse());
        } catch (Exception e) {
            reportFailure(owner, "backupTruncateAndCommit", e, responseSink);
        }
        finally {
            getStorageDevice().stopBusyTimer();
        }
    }

    public void backupTruncateAndWrite(ReplicatedFile owner, long expectedCurrentOV, long truncateSize,
            long truncateEpoch,
            List<STORAGESERVICEREPLICATION.TruncateRecord> tlogs,
            ObjectWrite write,
            ReusableBuffer data, EcCommitOptions commitOptions,
            int epoch,
            ResponseSink responseSink,
            ExecutionPolicy executionPolicy) {
        if (executionPolicy.isExclusive()) {
            doBackupTruncateAndWrite(owner, expectedCurrentOV, truncateSize, truncateEpoch, tlogs,
                    write,
                    data, commitOptions, epoch, responseSink.asCallback(executionPolicy));
        } else {
            // The cost estimate is computed from the bytes remaining in the buffer at enqueue time
            // and travels with the task.
            double writeEstimate = getThrottle().estimateWriteMillis(data.remaining());
            enqueue(new BackupTruncateTask(this, owner.getFileId(), responseSink, owner,
                    expectedCurrentOV, truncateSize, truncateEpoch,
                    tlogs, write, data, commitOptions, epoch,
                    writeEstimate));
        }
    }

    final void doBackupTruncateAndWrite(ReplicatedFile owner, long expectedCurrentOV,
            long truncateSize,
            long truncateEpoch,
            List<STORAGESERVICEREPLICATION.TruncateRecord> tlogs, ObjectWrite write,
            ReusableBuffer data, EcCommitOptions commitOptions, int epoch, Callback responseSink) {
        try {
            getStorageDevice().startBusyTimer();
            FileHandle handle = openFileForWrite(owner);
            checkEpoch(epoch, handle);
            // The truncate result is discarded here; only the write's response is returned.
            applyTruncateRecords(owner, handle, tlogs);
            // Only the newest record, the last in the list, is matched against the write.
            STORAGESERVICEREPLICATION.TruncateRecord tlog =
                    tlogs.isEmpty() ? null : tlogs.get(tlogs.size() - 1);
            long expOV = expectedCurrentOV;
            // The expected object version is overridden only when that record has the same
            // truncate epoch as this write; otherwise the caller's expectedCurrentOV stands.
            if (tlog != null && truncateEpoch == tlog.getTruncateEpoch()) {
                if (tlog.getLastObjectNumber() < 0) {
                    // A negative last object number is only valid for a truncate to zero
                    ErrorResponses
                            .checkArgument(tlog.getFileSizeInBytes() == 0,
                                    "Backup truncate and write invalid truncate to zero s:%d",
                                    tlog.getFileSizeInBytes());
                    // Expected version 0 makes writeObject delete any stored copy of the object
                    // before writing.
                    expOV = 0;
                } else {
                    ErrorResponses.checkArgument(
                            tlog.getLastObjectNumber() == write.getObjectNumber(),
                            "Backup truncate and write are not addressing the same last object t:%d != w:%d",
                            tlog.getLastObjectNumber(), write.getObjectNumber());
                    // For example, with expectedCurrentOV 3 and a record version 5 the check
                    // passes and the write then expects version 5; a record version of 3 or less
                    // is rejected.
                    ErrorResponses.checkArgument(
                            expectedCurrentOV < tlog.getVersion(),
                            "Backup truncate and write invalid last object version o#:%d t_v:%d <= expected %d",
                            tlog.getLastObjectNumber(), tlog.getVersion(),
                            expectedCurrentOV);
                    expOV = tlog.getVersion();
                }
            }
            // Backup writes skip version reload, quota check, read-modify-write handling and
            // checksum readback; the truncate epoch is passed as the tlogVersion argument.
            responseSink.onSuccess(writeObject(owner, handle, write,
                    expOV,
                    /* isBackupWrite */true, /* reloadOV */false, /* quotaCheck */false,
                    /* isRmw */ false,
                    /* readCheckSums */ false,
                    /* force */ false,
                    truncateEpoch,
                    data,
                    commitOptions).getResponse());
        } catch (Exception e) {
            reportFailure(owner, "backupTruncateAndWrite", e, responseSink);
        }
        finally {
            getStorageDevice().stopBusyTimer();
        }
    }
}
