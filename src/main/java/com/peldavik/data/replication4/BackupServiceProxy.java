/*
 * Implements BackupServiceEndpoint on one StorageDevice, which is its only state. Each file
 * operation asserts that the file is not addressed to this device, checks device access, opens a
 * lease reference through acquireFileRef, and then forwards to a device subsystem wrapped in
 * something that owns that reference. Task-driven operations use ClosingCallback, deferred-policy
 * ones use ResponseSink.ofClosingCallback, and readObject and the two write paths use dedicated
 * callbacks that also receive the reference. Access errors are rewritten by toTargetError in every
 * file operation except readObject.
 */
package com.peldavik.data.replication4;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.ClosingCallback;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;

/**
 * Serves backup requests on the local StorageDevice, giving every operation the same order: check
 * device access, take a lease reference on the file, then hand off to the device with a callback
 * that releases that reference.
 */
class BackupServiceProxy implements BackupServiceEndpoint {
    /**
     * The single device that serves every request; all subsystems (chunk store, lease manager and
     * the operation groups) are reached through it.
     */
    final StorageDevice device;

    BackupServiceProxy(StorageDevice device) {
        this.device = device;
    }

    @Override
    public boolean isBackupAllowed() {
        // Every request is accepted here; whether the device can serve it is decided per call by
        // checkAccess.
        return true;
    }

    @Override
    public boolean isReplicaOwner() {
        // Ownership follows the device's online state, so it can change between calls.
        return device.isOnline();
    }

    /**
     * The device config doubles as this endpoint's identity, and every file operation's assertion
     * compares the request's device target against it.
     */
    @Override
    public DeviceTarget getServiceUuid() {
        return device.getConfig();
    }

    @Override
    public void getReplicaStatus(ReplicatedFile operation, boolean includeDiskInfo,
            PoliciesHandle policies, Callback callback) {
        // Java evaluates this assertion only when assertions are enabled; otherwise a request
        // aimed at the local primary proceeds past this line.
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
            "not a backup operation!";
        // A non-null result means the device cannot serve now, and the caller gets that error
        // without any file reference being taken.
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }


        // The lease reference is taken only after the access check passes, so the early return
        // above has nothing to release.
        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        // A null reference means acquireFileRef has already reported the failure to the callback,
        // so returning here leaves the callback completed exactly once.
        if (replicaReference == null) {
            return;
        }
        // The closing sink releases the reference when the result or error is delivered, so the
        // reference is held only for the duration of the query.
        device.getChunkStore().getEcHandler().requestReplicaStatus(
                replicaReference.getFile(), includeDiskInfo,
                ResponseSink.ofClosingCallback(replicaReference, callback),
                ExecutionPolicy.deferred());
    }

    /**
     * Delegates to the device's delete operations once access and the lease reference succeed.
     */
    @Override
    public void backupResetState(ReplicatedFile operation, STORAGESERVICEREPLICATION.ReplicaState replicaState,
            Callback callback, Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        // Background-only operations assert a background task; foreground callers must use the
        // deferred-policy paths instead.
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }

        // ClosingCallback bundles the reference with the caller's callback; Task-driven subsystems
        // receive this form, while ChunkStore calls receive ResponseSink.ofClosingCallback.
        device.getDeleteOperations().setReplicaState(replicaReference.getFile(), replicaState,
                new ClosingCallback(replicaReference, callback), task);
    }

    @Override
    public void forceBackupReset(
            ReplicatedFile operation, 
            STORAGESERVICEREPLICATION.BackupResetState resetState,
            Callback callback, Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }
        // Same shape as backupResetState, but forwards the BackupResetState to forceBackupReset on
        // the delete operations.
        device.getDeleteOperations().forceBackupReset(replicaReference.getFile(), resetState,
                new ClosingCallback(replicaReference, callback), task);
    }

    @Override
    public void initializeBackup(
            ReplicatedFile operation,
            STORAGESERVICEREPLICATION.BackupInitializationState initializationState,
            Callback callback, Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }

        // The initialization state is forwarded as received; the reference is released through the
        // ClosingCallback.
        device.getDeleteOperations().initializeBackup(
                replicaReference.getFile(), initializationState,
                new ClosingCallback(replicaReference, callback), task);
    }

    /**
     * Runs without a Task and with no background assertion, completing through a deferred
     * ExecutionPolicy like the other ChunkStore-backed paths.
     */
    @Override
    public void initialFastWrite(
            ReplicatedFile operation,
            ObjectWrite objectWrite,
            boolean createMark,
            boolean replaceFuture,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            PoliciesHandle policies,
            Callback callback) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }

        // The store is given a view of the buffer rather than the caller's buffer, so the caller
        // keeps ownership of its own buffer.
        device.getChunkStore().writeBlockData(
                replicaReference.getFile(),
                objectWrite,
                createMark,
                replaceFuture,
                true,
                dataBuffer.createViewBuffer(),
                options,
                ResponseSink.ofClosingCallback(replicaReference, callback),
                ExecutionPolicy.deferred());
    }

    /**
     * Reads the truncate log for one object through the lock operations, under a background task.
     */
    @Override
    public void getTruncateLog(ReplicatedFile operation, long objectId,
            Callback callback, Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }

        device.getLockOperations().getTruncateLog(
                replicaReference.getFile(), objectId, 
                new ClosingCallback(replicaReference, callback), task);
    }

    /**
     * The parameters here bind by position to the interface's deleteMark and localParticipant.
     */
    @Override
    public void backupECCommit(
            ReplicatedFile operation,
            long objectId,
            boolean createMark,
            boolean replaceFuture,
            int objectIndex,
            PoliciesHandle policies,
            Callback callback,
            Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        // Participant and index values start at 1; zero or a negative value is rejected by the
        // assertion.
        assert objectIndex > 0;
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }

        // The EC commit goes through the device's read operations, and the index is forwarded
        // unchanged.
        device.getReadOperations().commitEc(
                replicaReference.getFile(),
                objectId,
                createMark,
                replaceFuture,
                objectIndex,
                new ClosingCallback(replicaReference, callback),
                task);
    }

    /**
     * Forwards old and new commit ids, minObjectSize and the write offset to read operations
     * without checking them here.
     */
    @Override
    public void backupUpdateEcObjectCommitId(
            ReplicatedFile operation,
            long objectId,
            long commitId,
            long oldCommitId,
            long minObjectSize,
            long writeOffsetBytes,
            int localParticipant,
            Callback callback,
            Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        // The same positive-participant rule as backupWrite applies; a value of 0 trips the
        // assertion.
        assert localParticipant > 0;
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }

        device.getReadOperations().backupUpdateEcObjectCommitId(
                replicaReference.getFile(),
                objectId,
                commitId,
                oldCommitId,
                minObjectSize,
                writeOffsetBytes,
                localParticipant,
                new ClosingCallback(replicaReference, callback),
                task);
    }

    /**
     * Installs the lock list through the sync operations; unlike setTruncateLog, no index is
     * checked.
     */
    @Override
    public void setFileLockList(ReplicatedFile operation,
            STORAGESERVICEREPLICATION.ReplicatedFileLockList fileLockList,
            PoliciesHandle policies, Callback callback, Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }
        device.getSyncOperations().setFileLockList(
                replicaReference.getFile(), fileLockList,
                new ClosingCallback(replicaReference, callback), task);
    }

    /**
     * Forwards the raw log list with its index to the lock operations after the usual access and
     * reference steps.
     */
    @Override
    public void setTruncateLog(
            ReplicatedFile operation,
            int truncateIndex,
            List log,
            PoliciesHandle policies,
            Callback callback,
            Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        // Index values start at 1, so truncateIndex 0 is rejected when assertions are enabled.
        assert truncateIndex > 0;
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }
        device.getLockOperations().setTruncateLog(
                replicaReference.getFile(),
                truncateIndex,
                log,
                new ClosingCallback(replicaReference, callback),
                task);
    }

    /**
     * Both the list and the index are validated only by assertions, so with assertions disabled an
     * empty list reaches truncateShrink.
     */
    @Override
    public void backupTruncateShrink(
            ReplicatedFile operation,
            List truncateList,
            EcCommitOptions options,
            int objectIndex,
            PoliciesHandle policies,
            Callback callback,
            Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        // An empty truncate list is a caller error, not a no-op.
        assert !truncateList.isEmpty();
        assert objectIndex > 0;
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }
        // The options and index pass through unchanged to the lock operations' truncateShrink.
        device.getLockOperations().truncateShrink(
                replicaReference.getFile(),
                truncateList,
                options,
                objectIndex,
                new ClosingCallback(replicaReference, callback),
                task);
    }

    /**
     * The reference is not wrapped here but handed to BackupReadCallback, which closes it and
     * compares the object version against versionBound.
     */
    @Override
    public void readObject(ReplicatedFile operation, long objectId, long versionBound,
            Callback callback) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        // Unlike every other method, this passes the access error through unchanged, without
        // mapping it to a target error.
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(deviceUnavailableError);
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }

        // With an object size of 4194304 bytes, the read asks for offset 0 and length 4194304;
        // BackupReadCallback then returns the data only if its version is at least versionBound.
        final ReplicatedFile replicaFile = replicaReference.getFile();
        // The whole object is requested: offset 0 and a length of one full object size. The long
        // size is narrowed to int, so sizes above Integer.MAX_VALUE would wrap.
        device.getChunkStore().readEc(
                replicaFile, 
                objectId, 0, 
                (int) replicaFile.getLockManager().getObjectSizeBytes(), 
                true, true, null, 0,
                new BackupReadCallback(this, versionBound, callback, replicaReference),
                ExecutionPolicy.deferred());
    }

    /**
     * The Task-driven write path; the write view and the reference both go to
     * BufferReleasingCallback.
     */
    @Override
    public void backupWrite(
            ReplicatedFile operation,
            ObjectWrite objectWrite,
            long associatedCommitId,
            long minObjectGeneration,
            long writeOffsetBytes,
            boolean writeCreatesJournalMark,
            boolean writeClearsJournalMark,
            boolean firstObjectWrite,
            boolean replaceFuture,
            boolean syncImmediately,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            int localParticipant,
            PoliciesHandle policies,
            Callback callback,
            Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        assert localParticipant > 0;
        // A foreground task fails this assertion when assertions are enabled, so callers must
        // schedule this write on a background task.
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }

        // A write may carry no data buffer; in that case null is passed through and there is no
        // view to release.
        final ReusableBuffer writeViewBuffer = (dataBuffer == null) ? 
                null : dataBuffer.createViewBuffer();
        // BufferReleasingCallback receives the view, which is null when no data buffer was given,
        // together with the caller's callback and the reference.
        device.getObjectOperations().backupWrite(
                replicaReference.getFile(),
                objectWrite,
                associatedCommitId,
                minObjectGeneration,
                writeOffsetBytes,
                writeCreatesJournalMark,
                writeClearsJournalMark,
                replaceFuture,
                syncImmediately,
                writeViewBuffer,
                options,
                localParticipant,
                new BufferReleasingCallback(this, writeViewBuffer, callback, replicaReference),
                task);
    }

    /**
     * Like backupWrite but routed through the lock operations, which combine the write with the
     * truncate list.
     */
    @Override
    public void backupWriteWithTruncate(
            ReplicatedFile operation,
            long objectId,
            long associatedCommitId,
            long minObjectGeneration,
            List truncateList,
            ObjectWrite objectWrite,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            int localParticipant,
            PoliciesHandle policies,
            Callback callback,
            Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        assert localParticipant > 0;
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }
        // Unlike backupWrite, this path requires a non-null data buffer.
        final ReusableBuffer writeViewBuffer = dataBuffer.createViewBuffer();
        // WriteBufferReleasingCallback receives the same view that the write received, so the
        // buffer handed to the callback matches the data written.
        device.getLockOperations().backupWriteAndTruncate(
                replicaReference.getFile(),
                objectId,
                associatedCommitId,
                minObjectGeneration,
                truncateList,
                objectWrite,
                writeViewBuffer,
                options,
                localParticipant,
                new WriteBufferReleasingCallback(this, writeViewBuffer, callback, replicaReference),
                task);
    }

    /**
     * Flushes the file through the chunk store; it takes no Task and has no background assertion.
     */
    @Override
    public void backupSyncFile(ReplicatedFile operation, PoliciesHandle policies,
            Callback callback) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }

        device.getChunkStore().flushFile(
                replicaReference.getFile(),
                ResponseSink.ofClosingCallback(replicaReference, callback),
                ExecutionPolicy.deferred());
    }

    /**
     * Freezes the file through the truncate operations at the given positive truncateIndex.
     */
    @Override
    public void backupFreezeFile(ReplicatedFile operation, int truncateIndex, PoliciesHandle policies,
            Callback callback, Task task) {
        assert !operation.getDeviceTarget().equals(device.getConfig()) :
                "not a backup operation!";
        assert truncateIndex > 0;
        assert task.isBackground();
        final RPCHeader.ErrorResponse deviceUnavailableError = device.checkAccess();
        if (deviceUnavailableError != null) {
            callback.onFailure(toTargetError(deviceUnavailableError));
            return;
        }

        final ReplicationFileRef replicaReference = acquireFileRef(operation, callback);
        if (replicaReference == null) {
            return;
        }

        device.getTruncateOperations().freezeFile(
                replicaReference.getFile(),
                truncateIndex, 
                new ClosingCallback(replicaReference, callback),
                task);
    }

    /**
     * Returns null only after onFailure has been called, so callers must return without touching
     * the callback again.
     */
    private ReplicationFileRef acquireFileRef(ReplicatedFile operation, Callback callback) {
        // Only ErrorResponseException is caught; any other exception from openForRequest
        // propagates out of the calling operation.
        try {
            // The reference returned here must later be closed by whichever wrapper the caller
            // hands to the device.
            final ReplicationFileRef result =
                    device.getLeaseManager().openForRequest(operation);
            // The lease manager reports failures by throwing, never by returning null.
            assert result != null : operation + " must not fail creating a reference";
            return result;
        } catch (ErrorResponseException exception) {
            // The failure goes straight to the callback unmapped, so lease errors bypass
            // toTargetError.
            callback.onFailure(exception.getErrorResponse());
            return null;
        }
    }

    /**
     * The caller sees an unknown target as a target that does not exist; every other error type
     * passes through unchanged.
     */
    private static RPCHeader.ErrorResponse toTargetError(RPCHeader.ErrorResponse deviceUnavailableError) {
        // For example, UNKNOWN_RPC_TARGET with message m becomes RPC_TARGET_DOES_NOT_EXIST with
        // the same message m.
        if (deviceUnavailableError.getErrorType() == RPC.ErrorType.UNKNOWN_RPC_TARGET) {
            return ErrorResponses.getErrorResponse(RPC.ErrorType.RPC_TARGET_DOES_NOT_EXIST,
                    deviceUnavailableError.getErrorMessage());
        }
        // Any other type, such as an unavailable-device error, is returned as the same object.
        return deviceUnavailableError;
    }
}
