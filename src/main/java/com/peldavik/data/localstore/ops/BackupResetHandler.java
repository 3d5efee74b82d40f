/*
 * Applies primary and backup reset, backup initialization and replica status requests to the
 * on-disk state of a replicated file. Each public request method either runs its worker directly
 * on the calling thread, when the execution policy is exclusive, or enqueues a task holding the
 * same arguments keyed by the file id. Every worker brackets its work with the device busy timer,
 * opens a file handle, applies epochs, truncate records, truncate epoch, EC state and freeze, and
 * reports through the callback. A reset that lists missing objects applies only epoch and truncate
 * records in its initiate step; the complete step applies the rest.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.data.EcMetadata;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.FileHandle;
import com.peldavik.data.metadata.FileLoadException;
import com.peldavik.data.localstore.MetadataException;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaState.Builder;

import java.io.IOException;

public class BackupResetHandler extends StorageOperations {

    public BackupResetHandler(StorageStage stage) {
        super(stage);
    }

    /**
     * Runs computeReplicaStatus directly when the policy is exclusive; otherwise queues a task
     * that carries the file, the epoch flag and the sink.
     */
    public void requestReplicaStatus(
            ReplicatedFile file,
            boolean incremntPrimaryEpoch,
            ResponseSink responseQueue,
            ExecutionPolicy executionPolicy) {
        if (executionPolicy.isExclusive()) {
            computeReplicaStatus(file, incremntPrimaryEpoch,
                    responseQueue.asCallback(executionPolicy));
        } else {
            enqueue(new ReplicaStatusTask(this, file.getFileId(),
                    responseQueue, file, incremntPrimaryEpoch));
        }
    }

    /**
     * Returns the replica state built by the file handle, or ReplicaState's default instance when
     * the file cannot be opened and no epoch increment was asked for. Any other exception goes to
     * reportFailure, so the callback gets exactly one success or failure.
     */
    void computeReplicaStatus(ReplicatedFile file,
            boolean incremntPrimaryEpoch, Callback responseQueue) {
        try {
            getStorageDevice().startBusyTimer();
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "getReplicaStatus (f:%s)",
                        file.getFileId());
            }

            /*
             * If the file cannot be opened, the error is passed on when the primary epoch is to
             * be incremented; otherwise it is logged and no file handle is used.
             */
            FileHandle fileHandle = null;
            try {
                fileHandle = openFileForWrite(file);
            } catch (IOException | ErrorResponseException | FileLoadException e) {
                if (incremntPrimaryEpoch) {
                    throw e;
                }
                getStorageDevice().logFileError(file.getFileId(), "getReplicaStatus", e);
            }
            // Holds because a failed open with the epoch flag set has already rethrown.
            assert fileHandle != null || !incremntPrimaryEpoch
                    : "File not opened but primary epoch incrementation requested";

            /* No handle to create a replica state message -> return empty response. */
            if (fileHandle == null) {
                responseQueue.onSuccess(STORAGESERVICEREPLICATION.ReplicaState.getDefaultInstance());
                return;
            }

            // The latency timer covers only building the state and the success call, and stops
            // even if either throws.
            final MetricTimer timer = getStorageDevice().getReplicaStateLatency();
            try {

                final STORAGESERVICEREPLICATION.ReplicaState.Builder builder =
                        fileHandle.buildReplicaState(incremntPrimaryEpoch);

                // Lock state from the replicated file data is attached only while set-lock
                // operations are pending on the file.
                if (file.hasPendingSetLocks()) {
                    builder.setLocks(file.getFileData().getReplicatedState());
                }

                responseQueue.onSuccess(builder.build());
            } finally {
                timer.stop();
            }
        } catch (Exception e) {
            reportFailure(file, "getReplicaStatus", e, responseQueue);
        } finally {
            getStorageDevice().stopBusyTimer();
        }
    }

    /**
     * Updates the state of the file excluding the actual object versions.
     */
    public void requestPrimaryReset(
            ReplicatedFile file,
            STORAGESERVICEREPLICATION.BackupResetState update,
            ResponseSink responseQueue,
            ExecutionPolicy executionPolicy) {
        if (executionPolicy.isExclusive()) {
            initiatePrimaryReset(file, update, responseQueue.asCallback(executionPolicy));
        } else {
            enqueue(new PrimaryResetTask(this, file.getFileId(), responseQueue, file, update));
        }
    }

    /**
     * Updates the state of the file excluding the actual object versions.
     */
    void initiatePrimaryReset(
             ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState update,
             Callback responseQueue) {
        try {
            getStorageDevice().startBusyTimer();
            FileHandle fileHandle = openFileForWrite(file);
            boolean dirty = false;
            // The epoch is checked against the handle before it is stored, so a rejected epoch
            // throws before anything on the handle changes.
            if (update.hasPrimaryEpoch()) {
                checkEpoch(update.getPrimaryEpoch(), fileHandle);
                fileHandle.setPrimaryEpoch(update.getPrimaryEpoch());
                dirty = true;
            }
            // A non-null result from applyTruncateRecords marks the handle dirty, which later
            // makes applyPrimaryResetState fetch a write response and update the file size.
            dirty |= applyTruncateRecords(file, fileHandle, update.getTruncateLogList())
                    != null;

            // With missing objects listed, truncate epoch, EC state and freeze are not applied
            // here; completePrimaryReset applies them later with dirty forced to true.
            if (update.getMissingObjectsList().isEmpty()) {
                applyPrimaryResetState(file, fileHandle, update, dirty);
            }

            responseQueue.onSuccess(null);
        } catch (Exception e) {
            reportFailure(file, "intiatePrimaryReset", e, responseQueue);
        } finally {
            getStorageDevice().stopBusyTimer();
        }
    }

    /**
     * Updates the state of the file excluding the actual object versions.
     */
    public void requestCompletePrimaryReset(
             ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState update,
            int primaryEpoch,
             ResponseSink responseQueue, ExecutionPolicy executionPolicy) {
        if (executionPolicy.isExclusive()) {
            completePrimaryReset(file, update, primaryEpoch, responseQueue.asCallback(executionPolicy));
        } else {
            enqueue(new CompletePrimaryResetTask(this, file.getFileId(), responseQueue, file, update,
                    primaryEpoch));
        }
    }

    /**
     * Checks the epoch the caller passes, not one from the update, then applies the remaining
     * reset state and always fetches a write response unless the update freezes the file.
     */
    void completePrimaryReset(
            ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState update,
             int primaryEpoch, Callback responseQueue) {
        try {
            getStorageDevice().startBusyTimer();
            FileHandle fileHandle = openFileForWrite(file);
            checkEpoch(primaryEpoch, fileHandle);
            applyPrimaryResetState(file, fileHandle, update, true);
            responseQueue.onSuccess(null);
        } catch (Exception e) {
            reportFailure(file, "completePrimaryReset", e, responseQueue);
        } finally {
            getStorageDevice().stopBusyTimer();
        }
    }

    public void requestBackupReset(
            ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState update,
            ResponseSink responseQueue, ExecutionPolicy executionPolicy) {
        if (executionPolicy.isExclusive()) {
            initiateBackupReset(file, update, responseQueue.asCallback(executionPolicy));
        } else {
            enqueue(new BackupResetTask(this, file.getFileId(), responseQueue, file, update));
        }
    }

    /**
     * Updates the state of the file excluding the actual object versions.
     */
    final void initiateBackupReset(
            ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState update,
            Callback responseQueue) {
        try {
            getStorageDevice().startBusyTimer();
            // On a failed open the file on disk may be deleted and recreated, so a backup can be
            // reset even when its stored data cannot be loaded.
            FileHandle fileHandle = openFileForReset(file);
            boolean dirty = false;
            if (update.hasPrimaryEpoch()) {
                fileHandle.setPrimaryEpoch(update.getPrimaryEpoch());
                dirty = true;
            }
            dirty |= applyTruncateRecords(file, fileHandle, update.getTruncateLogList())
                    != null;

            if (update.getMissingObjectsList().isEmpty()) {
                applyBackupResetState(file, fileHandle, update, dirty);
            }

            responseQueue.onSuccess(null);
        } catch (Exception e) {
            reportFailure(file, "initiateBackupReset", e, responseQueue);
        } finally {
            getStorageDevice().stopBusyTimer();
        }
    }

    public void requestCompleteBackupReset(
            ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState update,
            ResponseSink responseQueue, ExecutionPolicy executionPolicy) {
        if (executionPolicy.isExclusive()) {
            completeBackupReset(file, update, responseQueue.asCallback(executionPolicy));
        } else {
            enqueue(new CompleteBackupResetTask(this, file.getFileId(), responseQueue, file, update));
        }
    }

    /**
     * Updates the state of the file excluding the actual object versions.
     */
    final void completeBackupReset(
            ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState update,
             Callback responseQueue) {
        try {
            getStorageDevice().startBusyTimer();
            FileHandle fileHandle = openFileForWrite(file);
            applyBackupResetState(file, fileHandle, update, true);
            responseQueue.onSuccess(null);
        } catch (Exception e) {
            reportFailure(file, "completeBackupReset", e, responseQueue);
        } finally {
            getStorageDevice().stopBusyTimer();
        }
    }

    public void requestBackupInitialization(
            ReplicatedFile file,
            STORAGESERVICEREPLICATION.BackupInitializationState state,
            ResponseSink responseQueue, ExecutionPolicy executionPolicy) {
        if (executionPolicy.isExclusive()) {
            initializeBackup(file, state, responseQueue.asCallback(executionPolicy));
        } else {
            enqueue(new BackupInitializationTask(this, file.getFileId(), responseQueue, file, state));
        }
    }

    /**
     * Applies the full initialization state in one step: checked primary epoch, truncate records,
     * truncate epoch and EC state. No write response is fetched, so the cached file size is not
     * updated here.
     */
    void initializeBackup(
            ReplicatedFile file,
            STORAGESERVICEREPLICATION.BackupInitializationState state,
            Callback responseQueue) {
        try {
            getStorageDevice().startBusyTimer();
            FileHandle fileHandle = openFileForWrite(file);

            if (state.hasPrimaryEpoch()) {
                checkEpoch(state.getPrimaryEpoch(), fileHandle);
                fileHandle.setPrimaryEpoch(state.getPrimaryEpoch());
            }
            // The result is ignored because no dirty tracking is done during initialization.
            applyTruncateRecords(file, fileHandle, state.getTruncateLogList());

            if (state.hasTruncateEpoch()) {
                applyTruncateEpoch(fileHandle, state.getTruncateEpoch());
            }
            if (state.hasReplicatedEcState()) {
                fileHandle.applyEcState(new EcMetadata(state.getReplicatedEcState()), true);
            }

            responseQueue.onSuccess(null);
        } catch (Exception e) {
            reportFailure(file, "initializeBackup", e, responseQueue);
        } finally {
            getStorageDevice().stopBusyTimer();
        }
    }

    /**
     * This is similiar to #openFileForWrite, with one difference: In case the attempt to open a file
     * handle fails, the file on disk is removed, and opening is attempted another time.
     */
    private FileHandle openFileForReset(ReplicatedFile file)
            throws FileLoadException, ErrorResponseException, IOException {
        // Retries at most once: if the load after deletion also throws, that second exception
        // propagates; if deletion returns false, the original exception is rethrown.
        FileHandle fileHandle = null;
        try {
            fileHandle = file.loadFileHandle(getFileStore());
        } catch (IOException | FileLoadException | ErrorResponseException e) {
            if (getFileStore().delete(file.getFileId(), file.getLockManager().getPersistentFormat())) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) File %s could not be opened and was removed for backup"
                        + " reset, because %s",
                        getStorageDevice().getDeviceId(), file.getFileId(), e);
                fileHandle = file.loadFileHandle(getFileStore());
            } else {
                throw e;
            }
        }

        // The device lists the file as open after every reset open, whether or not the file was removed.
        getStorageDevice().registerOpenFile(file.getFileId());

        return fileHandle;
    }

    /**
     * Sets dirty when the truncate epoch advances or EC state is applied; a freeze clears it, so a
     * frozen file never fetches a write response here. Example: an update whose truncate epoch is
     * not newer, with no EC state and no freeze, and dirty false on entry, ends with no write
     * response.
     */
    private void applyPrimaryResetState(
            ReplicatedFile file, FileHandle fileHandle, STORAGESERVICEREPLICATION.BackupResetState update,
            boolean dirty) throws MetadataException {

        if (update.hasTruncateEpoch()) {
            dirty |= applyTruncateEpoch(fileHandle, update.getTruncateEpoch());
        }

        if (update.hasReplicatedEcState()) {
            // The primary passes true to applyEcState, while the backup path below passes false.
            fileHandle.applyEcState(new EcMetadata(update.getReplicatedEcState()), true);
            dirty = true;
        }

        if (update.getFreeze()) {
            fileHandle.freeze();
            dirty = false;
        }

        if (dirty) {
            completeWriteResponse(file, fileHandle);
        }
    }

    /**
     * Identical in flow to applyPrimaryResetState, apart from the false flag to applyEcState.
     */
    private void applyBackupResetState(
            ReplicatedFile file, FileHandle fileHandle, STORAGESERVICEREPLICATION.BackupResetState update,
            boolean dirty) throws MetadataException {

        if (update.hasTruncateEpoch()) {
            dirty |= applyTruncateEpoch(fileHandle, update.getTruncateEpoch());
        }

        if (update.hasReplicatedEcState()) {
            fileHandle.applyEcState(new EcMetadata(update.getReplicatedEcState()), false);
            dirty = true;
        }

        if (update.getFreeze()) {
            fileHandle.freeze();
            dirty = false;
        }

        if (dirty) {
            completeWriteResponse(file, fileHandle);
        }
    }

    /**
     * Returns whether the handle's truncate epoch advanced; only an advance is counted on the
     * device.
     */
    private boolean applyTruncateEpoch(FileHandle fileHandle, long truncateEpoch) {
        final boolean updated = fileHandle.advanceTruncateEpoch(truncateEpoch);
        if (updated) {
            getStorageDevice().recordTruncateEpoch();
        }
        return updated;
    }

    /**
     * The device write-latency timer measures only getWriteResponse. The response's size updates
     * the file's size; callers shown here ignore the returned response.
     */
    private GlobalTypes.OSDWriteResponse completeWriteResponse(ReplicatedFile file, FileHandle fileHandle) {
        MetricTimer metric = getStorageDevice().getDeviceWriteLatency();
        GlobalTypes.OSDWriteResponse response = fileHandle.getWriteResponse();
        metric.stop();
        file.setSize(response.getSizeInBytes());
        return response;
    }

}
