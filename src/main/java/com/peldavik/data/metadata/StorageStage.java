/*
 * Runs the data operations of one storage device: writes, truncates, reads, EC state queries and
 * commits, syncs, closes, deletes and metadata reads. Each public entry point only picks a path
 * from the caller's ExecutionPolicy: it either runs the matching execute method inline with a
 * Callback taken from the ResponseSink, or submits a task object to the partitioned executor. Most
 * execute methods follow the same sequence: start the device busy timer, load the FileHandle
 * through the object store, register the file as open, reject a stale primary epoch, call the
 * FileHandle, copy the returned size into the file, and report through the callback. Exceptions
 * become error responses through failWithFileError or failWithError, and the busy timer is stopped
 * in a finally block. The write paths free their ReusableBuffer in finally, and the block-metadata
 * methods at the end call ObjectFileManager directly on the calling thread.
 */
package com.peldavik.data.metadata;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.Storage;
import com.google.common.base.Preconditions;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.data.EcMetadata;
import com.peldavik.data.ErrorAwareCallback;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.buffer.WriteResult;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.localstore.ops.BackupResetHandler;
import com.peldavik.data.localstore.ops.BackupStorageOperations;
import com.peldavik.data.localstore.ops.BackupWriteOps;
import com.peldavik.data.localstore.ops.FreezeOps;
import com.peldavik.data.localstore.ops.ScrubOperation;
import com.peldavik.data.localstore.ops.SegmentLayout;
import com.peldavik.data.localstore.ops.UpdateEcCommitIdOps;
import com.peldavik.data.replication2.EpochCounter;
import com.peldavik.data.dispatch.ObjectLoader;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.data.replication3.FastWriteVersions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Cancellable;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.PartitionedExecutor;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.health.DeviceFullness;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability.Mode;
import com.peldavik.proto.FILEDATAMODEL.PersistentFormat;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.ReadEcOptions;
import com.peldavik.proto.STORAGESERVICEREPLICATION.TruncateRecord;
import com.peldavik.proto.Storage.FileVersionMetadata;
import com.peldavik.rpc.ErrorResponses;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Executes the storage operations of a single device, either directly or as
 * tasks submitted to the partitioned executor.
 */
public class StorageStage implements StorageOperations {
    /**
     * Configuration switch read from the property named here, with false as its default.
     */
    private static final BooleanConstant skipWriteFlag = new BooleanConstant("data.benchmark.skipWrite", false);
    /**
     * Read once when the class is initialized, so changing the setting later has no effect on this
     * process. When true, executeWrite still loads the handle and checks the primary epoch, then
     * reports success with a default write response and the requested object version, without the
     * space check, CRC verification or disk write.
     */
    public static final boolean skipWrite = skipWriteFlag.get();
    /**
     * Shared response for a logically closing write on a non-appendable file that targets an
     * object past the file's last object; writeToObject and executeTruncateAndWrite both record
     * the quota event on the device before failing with it.
     */
    public static final RPC.RPCHeader.ErrorResponse quotaExceededError = ErrorResponses.getErrorResponse(
            RPC.ErrorType.OUT_OF_QUOTA,
            "Cannot append write to the file because the quota disk space limit has been exceeded.");
    /**
     * Delete counters registered under fixed metric paths with no unit.
     */
    static final Counter3 deleteFailedCounter = new Counter3(
            "/osd/delete/failed",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "counter for failed delete operations");
    static final Counter3 deleteSuccessCounter = new Counter3(
            "/osd/delete/success",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "counter for successful delete operations");
    /**
     * Default of 1000 for the configured batch limit of storage file iteration.
     */
    static final IntegerConstant batchLimitConstant =
            new IntegerConstant("osd.getStorageFiles.batchLimit",
                    1000);

    /**
     * Prefixed to the device id to form the first metric tag in create().
     */
    private static final String deviceIdPrefix = "device-id=";

    /**
     * Each rejection of an initial fast write is built as a retry response, one per precondition
     * that executeInitialFastWrite checks: non-empty file, existing object, prior truncate, and a
     * stored primary epoch.
     */
    static final RPC.RPCHeader.ErrorResponse nonEmptyFastWriteError =
            ErrorResponses.retry("Initial fast write on non-empty file rejected");
    static final RPC.RPCHeader.ErrorResponse existingObjectFastWriteError =
            ErrorResponses.retry("Initial fast write on existing object rejected");
    static final RPC.RPCHeader.ErrorResponse priorTruncateFastWriteError =
            ErrorResponses.retry("Initial fast write on file with prior truncates rejected");
    static final RPC.RPCHeader.ErrorResponse primaryResetFastWriteError =
            ErrorResponses.retry("Initial fast write on file involved in a primary reset rejected");

    /**
     * Runs every operation that is not executed inline; its submit result is what openFileAsync
     * and statFile return as their Cancellable.
     */
    private final PartitionedExecutor executor;
    final DeviceDirectory fileRegistry;
    /**
     * Loads file handles for the execute methods and performs the deletes, metadata reads and
     * block-metadata writes.
     */
    final ObjectFileManager objectStore;
    private final ObjectLoader replicationService;
    /**
     * Per-device bookkeeping used by nearly every execute method: the busy timer around each
     * operation, the open-file registry, latency trackers, counters for writes, reads, CRC, quota
     * and space errors, and the conversion of exceptions into error responses.
     */
    final SegmentLayout deviceHandle;
    /**
     * Consulted only through isFull() in executeWrite, where a full device fails the write before
     * the file is changed.
     */
    private final DeviceFullness checksumService;
    final DeviceProfile storageConfig;
    /**
     * Set from DeviceProfile.getStallLongRunningOperationMillis() at construction, not from a
     * clock.
     */
    final long startTime;
    private final UpdateEcCommitIdOps writeHandler;
    private final FreezeOps deleteHandler;
    private final BackupResetHandler ecHandler;
    private final ScrubOperation readHandler;
    private final BackupStorageOperations truncateHandler;
    private final BackupWriteOps syncHandler;

    /**
     * Package-private; create() builds the ObjectFileManager and then calls this constructor.
     */
    StorageStage(PartitionedExecutor executor,
                 DeviceDirectory fileRegistry,
                 ObjectFileManager objectStore,
                 ObjectLoader replicationService,
                 ScrubCrc scrubCrc,
                 SegmentLayout deviceHandle,
                 DeviceFullness checksumService,
                 DeviceProfile storageConfig) {
        this.executor = executor;
        this.fileRegistry = fileRegistry;
        this.objectStore = objectStore;
        this.replicationService = replicationService;
        this.deviceHandle = deviceHandle;
        this.checksumService = checksumService;
        this.storageConfig = storageConfig;
        this.startTime = DeviceProfile.getStallLongRunningOperationMillis();

        // The handlers are built last, after every field has been assigned, so any field they read
        // from this stage while being constructed is already set. Each handler receives this same
        // instance, and the read handler also receives the CRC helper.
        this.writeHandler = new UpdateEcCommitIdOps(this);
        this.deleteHandler = new FreezeOps(this);
        this.ecHandler = new BackupResetHandler(this);
        this.readHandler = new ScrubOperation(this, scrubCrc);
        this.truncateHandler = new BackupStorageOperations(this);
        this.syncHandler = new BackupWriteOps(this);
    }

    /**
     * Each handler getter returns the single instance built in the constructor.
     */
    public UpdateEcCommitIdOps getWriteHandler() {
        return writeHandler;
    }

    public FreezeOps getDeleteHandler() {
        return deleteHandler;
    }

    public BackupResetHandler getEcHandler() {
        return ecHandler;
    }

    public ScrubOperation getReadHandler() {
        return readHandler;
    }

    public BackupStorageOperations getTruncateHandler() {
        return truncateHandler;
    }

    public BackupWriteOps getSyncHandler() {
        return syncHandler;
    }

    /**
     * Hands the task to the same executor that runs the queued storage operations.
     */
    public void sendResponse(AbstractRpcTask task) {
        executor.submit(task);
    }

    public SegmentLayout getDeviceHandle() {
        return deviceHandle;
    }

    public ObjectFileManager getObjectStore() {
        return objectStore;
    }

    public DeviceFullness getChecksumService() {
        return checksumService;
    }

    public ObjectLoader getReplicationService() {
        return replicationService;
    }

    public DeviceProfile getStorageConfig() {
        return storageConfig;
    }

    /**
     * Picks inline or queued execution for a data write. A write counts as cancellable when
     * disableCompressionOnThisWrite is set, the options carry the all-objects-restored flag, or
     * logEntryVersion is positive. Example: under a shared policy, a write with logEntryVersion 0
     * and no flags runs inline, while the same write with logEntryVersion 5 is queued. An
     * exclusive policy always runs it inline.
     */
    @Override
    public void writeBlock(ReplicatedFile file,
                           ObjectWrite objectWrite,
                           long expectedObjectVersion,
                           boolean replace,
                           boolean close,
                           boolean logicalClose,
                           boolean disableCompressionOnThisWrite,
                           boolean truncate,
                           boolean sync,
                           long logEntryVersion,
                           ReusableBuffer bufferNullable,
                           EcCommitOptions replicationOptions,
                           int replicationMasterEpoch,
                           ResponseSink sink,
                           ExecutionPolicy policy) {
        RequestTrace.logLine("StorageStage:write");

        // Only a truncating write may come without a buffer; any other write must carry at least
        // one byte for an object with a positive version.
        assert bufferNullable != null || truncate;
        assert truncate || bufferNullable.remaining() > 0;
        assert !objectWrite.isEmpty();
        assert objectWrite.getObjectVersion() > 0;

        // The isDebug guard keeps the argument boxing and formatting off the normal path.
        if (Logging.isDebug()) {
            String messageFormat = "storage write file (f:%s o:%d v:%d exp:%d)";
            Logging.logMessage(Logging.LEVEL_DEBUG, this, messageFormat,
                    file.getFileId(), objectWrite.getObjectNumber(),
                    objectWrite.getObjectVersion(), expectedObjectVersion);
        }

        boolean cancellable = disableCompressionOnThisWrite || hasFastWriteFlag(replicationOptions) || logEntryVersion > 0;
        // Runs inline when exclusive, or when shared and not cancellable; every other case is
        // queued with an ErrorAwareCallback that carries the cancellable flag.
        if (policy.isExclusive() || (!cancellable && policy.isShared())) {
            executeWrite(file, objectWrite, expectedObjectVersion, replace, close, logicalClose,
                    disableCompressionOnThisWrite, truncate, sync, logEntryVersion,
                    bufferNullable, replicationOptions, replicationMasterEpoch,
                    sink.asCallback(policy));
        } else {
            // A null buffer, which is allowed only for truncation, is counted as size 0 so the
            // task can be sized without dereferencing it.
            long bufferSize = bufferNullable == null ? 0 : bufferNullable.remaining();
            executor.submit(new WriteTask(this, new ErrorAwareCallback(sink, cancellable), file,
                    objectWrite, expectedObjectVersion, replace, close, logicalClose, disableCompressionOnThisWrite, truncate, sync,
                    logEntryVersion, bufferNullable, replicationOptions, replicationMasterEpoch, bufferSize, cancellable));
        }
    }

    /**
     * Body of a write on the executing thread. Once the handle is loaded and the epoch accepted,
     * it fails on a full device and otherwise hands the checks and the disk write to
     * writeToObject. The buffer belongs to this method: it is freed in finally on every path,
     * including the early returns and failures, so callers must not touch it after the call.
     */
    void executeWrite(ReplicatedFile file,
                              ObjectWrite objectWrite,
                              long expectedObjectVersion,
                              boolean replace,
                              boolean close,
                              boolean logicalClose,
                              boolean disableCompressionOnThisWrite,
                              boolean truncate,
                              boolean sync,
                              long logEntryVersion,
                              ReusableBuffer bufferNullable,
                              EcCommitOptions replicationOptions,
                              int replicationMasterEpoch,
                              Callback callback) {
        String messageFormat = "storage write execute file (f:%s o:%d v:%d exp:%d)";
        Logging.logMessage(Logging.LEVEL_DEBUG, this, messageFormat,
                file.getFileId(), objectWrite.getObjectNumber(),
                objectWrite.getObjectVersion(), expectedObjectVersion);
        try {
            deviceHandle.startBusyTimer();
            // Loading the handle can throw for a missing file; the catch below then releases and
            // unregisters the handle in failWithFileError.
            FileHandle fileHandle = file.loadFileHandle(objectStore);
            deviceHandle.registerOpenFile(file.getFileId());
            // The epoch check comes before the benchmark shortcut and the space check, so a stale
            // primary is rejected even when writes are skipped.
            if (rejectIfStaleEpoch(replicationMasterEpoch, fileHandle, callback)) {
                return;
            }
            if (StorageStage.skipWrite) {
                // Skip the actual write for benchmark purposes
                callback.onSuccess(
                        new WriteResult(GlobalTypes.OSDWriteResponse.getDefaultInstance(),
                                objectWrite.getObjectVersion()));
                return;
            }

            // A full device is recorded as a no-space event and the write fails without touching
            // the object.
            if (checksumService.isFull()) {
                deviceHandle.recordNoSpaceError();
                callback.onFailure(DEVICE_FULL_ERROR);
                return;
            }
            writeToObject(file, fileHandle, objectWrite, expectedObjectVersion, replace, close,
                    logicalClose, disableCompressionOnThisWrite, truncate, sync, logEntryVersion,
                    bufferNullable, replicationOptions, callback);
        } catch (Throwable e) {
            failWithFileError(file, "write", e, callback);
        } finally {
            // Stopping the timer and freeing the buffer here covers the returns inside the try as
            // well as the exceptional paths.
            deviceHandle.stopBusyTimer();
            BufferPool.free(bufferNullable);
        }
    }

    /**
     * Checks versions, quota and checksums, writes one object and reports the outcome through the
     * callback exactly once per path. It neither frees the buffer nor manages the busy timer;
     * executeWrite and executeInitialFastWrite do both. Checks run in this order: outdated
     * version, expected-version mismatch, implicit delete, quota, CRC.
     */
    private void writeToObject(ReplicatedFile file,
                               FileHandle fileHandle,
                               ObjectWrite objectWrite,
                               long expectedObjectVersion,
                               boolean replace,
                               boolean close,
                               boolean logicalClose,
                               boolean disableCompressionOnThisWrite,
                               boolean truncate,
                               boolean sync,
                               long logEntryVersion,
                               ReusableBuffer bufferNullable,
                               EcCommitOptions replicationOptions,
                               Callback callback) {
        // The payload must start at position 0 and fit into one object of the file's configured
        // object size, and the incoming object version must be above the expected one.
        assert bufferNullable != null || truncate;
        assert truncate || bufferNullable.position() == 0;
        assert truncate || bufferNullable.remaining() <= fileHandle.getMetadata().getObjectSizeBytes()
                : bufferNullable.remaining() + " > " + fileHandle.getMetadata().getObjectSizeBytes();
        assert expectedObjectVersion < objectWrite.getObjectVersion() : "OV must be steadily increasing";

        // The latency tracker is picked by payload size and may be null; it is stopped only after
        // a successful disk write, so rejected writes are not measured.
        MetricTimer writeTimer = deviceHandle.getWrite4kLatencyTracker(
                (bufferNullable == null ? 0 : bufferNullable.remaining()));
        long currentObjectVersion = fileHandle.getObjectVersion(objectWrite.getObjectNumber());
        // Only a stored version strictly above the incoming one counts as outdated; equal versions
        // go on to the later checks. Example: stored 7, incoming 5.
        if (currentObjectVersion > objectWrite.getObjectVersion()) {
            // pending write has outdated object version. drop pending write
            // and report the latest object version
            if (expectedObjectVersion != -1L) {
                callback.onFailure(
                        ErrorResponses.objectVersionMismatch(objectWrite.getObjectNumber(), expectedObjectVersion, currentObjectVersion));
                return;
            }
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "dropped object write due to outdated version: stored:%d received:%d", currentObjectVersion, objectWrite.getObjectVersion());
            // The drop path also runs notifyClose when the flag is set, matching the success path
            // at the end.
            if (disableCompressionOnThisWrite) {
                fileHandle.notifyClose();
            }
            callback.onSuccess(new WriteResult(fileHandle.getWriteResponse(), currentObjectVersion));
            return;
        }
        // A positive expected version must equal the stored one. Example: expected 4, stored 3,
        // incoming 6 fails with a mismatch naming 4 and 3.
        if (expectedObjectVersion > 0 && expectedObjectVersion != currentObjectVersion) {
            assert currentObjectVersion < expectedObjectVersion : "current OV is expected"
                    + " to be outdated here";
            callback.onFailure(
                    ErrorResponses.objectVersionMismatch(objectWrite.getObjectNumber(), expectedObjectVersion, currentObjectVersion));
            return;
        }
        // Expected 0 means the caller assumes no object exists. Example: stored 3, incoming 6
        // deletes the stored object first and then writes version 6; the repair-overwrite flag
        // from the options is passed to the delete.
        if (expectedObjectVersion == 0 && currentObjectVersion > 0) {
            assert objectWrite.getObjectVersion() >= currentObjectVersion : "unhandled outdated write";
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "implicit delete object (f:%s d:%s o:%d v:%d)",
                    file.getFileId(), deviceHandle.getDeviceId(),
                    objectWrite.getObjectNumber(), currentObjectVersion);
            // implicitly delete outdated object
            fileHandle.deleteObject(objectWrite.getObjectNumber(),
                    replicationOptions != null && replicationOptions.isRepairOverwrite());
        }
        // Example: last object number 3 on a non-appendable file; a logically closing write to
        // object 4 fails with the quota error, while a write to object 3 passes.
        if (logicalClose && file.isNotAppendable() && fileHandle.getLastObjectNumber() < objectWrite.getObjectNumber()) {
            deviceHandle.recordQuotaLimitExceeded();
            callback.onFailure(quotaExceededError);
            return;
        }

        RequestTrace.logLine("StorageOperations:startWrite");
        // computeCrc returns -1 when every block matches and otherwise the number of the first
        // failing block, which goes into the error; on a mismatch nothing is written. The last
        // argument is true for every persistent format except the V3 4K-block-length header
        // format.
        if (bufferNullable != null) {
            // verify the checksums of the received data before writing it to disk
            int crcMismatchBlockNumber = ScrubCrc.computeCrc(objectWrite, bufferNullable,
                    file.getLockManager().getCrcType(),
                    file.getFileId(),
                    file.getLockManager().getBlockSizeBytes(),
                    file.getLockManager().getPersistentFormat() !=
                            FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH);
            if (crcMismatchBlockNumber != -1) {
                // Asserts the buffer is still live before the failure is reported; the buffer
                // itself is freed later by the caller.
                bufferNullable.checkBufferNotFreed();
                deviceHandle.recordWrongCrcReceived();
                callback.onFailure(
                        ErrorResponses.objectChecksumMismatch("Checksum mismatch in written data to object " +
                                objectWrite.getObjectNumber() + " block " + crcMismatchBlockNumber));
                return;
            }
        }

        // perform write
        WriteResult writeResult =
                fileHandle.write(objectWrite,
                        replace, close, truncate, sync,
                        logEntryVersion, replicationOptions, bufferNullable,
                        deviceHandle.getDeviceWriteLatency());
        // The cached file size follows the size the write response reports, so a write that does
        // not extend the file leaves it unchanged.
        file.setSize(writeResult.getResponse().getSizeInBytes());
        if (Logging.isDebug()) {
            String messageFormat = "wrote to disk (f:%s o:%d v:%d d:%s t:%d)";
            Logging.logMessage(Logging.LEVEL_DEBUG, this, messageFormat, file,
                    objectWrite.getObjectNumber(), objectWrite.getObjectVersion(),
                    deviceHandle.getDeviceId(), logEntryVersion);
        }
        if (bufferNullable != null) {
            // limit() equals the payload length here because the buffer position was asserted to
            // be 0.
            deviceHandle.recordWrite(bufferNullable.limit());
        }

        if (writeTimer != null) {
            writeTimer.stop();
        }

        // The close notification is issued before the success callback, so the caller hears of
        // success only after it.
        if (disableCompressionOnThisWrite) {
            fileHandle.notifyClose();
        }
        callback.onSuccess(writeResult);
    }

    /**
     * Unlike writeBlock, only an exclusive policy runs inline here; a shared policy is queued like
     * any other. The task is sized by the buffer's limit, and a buffer is always required.
     */
    @Override
    public void truncateAndWrite(ReplicatedFile file,
                                 long expectedObjectVersion,
                                 boolean logicalClose,
                                 long truncateFileVersion,
                                 long truncateEpoch,
                                 List truncateLog,
                                 ObjectWrite objectWrite,
                                 ReusableBuffer buffer,
                                 EcCommitOptions replicationOptions,
                                 boolean closeFile,
                                 int replicationMasterEpoch,
                                 ResponseSink sink,
                                 ExecutionPolicy policy) {
        RequestTrace.logLine("StorageStage:truncateAndWrite");

        assert buffer != null;
        assert buffer.remaining() > 0;
        assert !objectWrite.isEmpty();
        assert objectWrite.getObjectVersion() > 0;

        if (Logging.isDebug()) {
            String messageFormat = "storage truncate and write file (f:%s o:%d v:%d exp:%d)";
            Logging.logMessage(Logging.LEVEL_DEBUG, this, messageFormat,
                    file.getFileId(), objectWrite.getObjectNumber(),
                    objectWrite.getObjectVersion(), expectedObjectVersion);
        }

        if (policy.isExclusive()) {
            executeTruncateAndWrite(file, expectedObjectVersion, logicalClose, truncateFileVersion,
                    truncateEpoch, truncateLog, objectWrite, buffer, replicationOptions,
                    closeFile, replicationMasterEpoch, sink.asCallback(policy));
        } else {
            long bufferSize = buffer.limit();
            executor.submit(new TruncateAndWriteTask(
                    this, file.getFileId(), sink, file, expectedObjectVersion, logicalClose, truncateFileVersion,
                    truncateEpoch, truncateLog, objectWrite, buffer, replicationOptions, closeFile, replicationMasterEpoch, bufferSize));
        }
    }

    /**
     * Writes the new end-of-file object and truncates in one FileHandle call, then saves the
     * truncate log. The buffer is freed in finally on every path. The order differs from
     * writeToObject: the outdated-version drop comes first, then the quota check, then the
     * expected-version checks, so a quota violation wins over a version mismatch.
     */
    final void executeTruncateAndWrite(ReplicatedFile file,
                                       long expectedObjectVersion,
                                       boolean logicalClose,
                                       long truncateFileVersion,
                                       long truncateEpoch,
                                       List truncateLog,
                                       ObjectWrite objectWrite,
                                       ReusableBuffer buffer,
                                       EcCommitOptions replicationOptions,
                                       boolean closeFile,
                                       int replicationMasterEpoch,
                                       Callback callback) {
        String messageFormat = "storage truncate and write execute file (f:%s o:%d v:%d exp:%d)";
        Logging.logMessage(Logging.LEVEL_DEBUG, this, messageFormat,
                file.getFileId(), objectWrite.getObjectNumber(),
                objectWrite.getObjectVersion(), expectedObjectVersion);

        try {
            deviceHandle.startBusyTimer();
            FileHandle fileHandle = file.loadFileHandle(objectStore);
            deviceHandle.registerOpenFile(file.getFileId());
            if (rejectIfStaleEpoch(replicationMasterEpoch, fileHandle, callback)) {
                return;
            }

            assert buffer != null;
            assert buffer.position() == 0;
            assert buffer.limit() <= fileHandle.getMetadata().getObjectSizeBytes() :
                    buffer.limit() + " > " + fileHandle.getMetadata().getObjectSizeBytes();

            // avoid saving older object versions
            long storedOV = fileHandle.getObjectVersion(objectWrite.getObjectNumber());
            if (storedOV > objectWrite.getObjectVersion()) {
                // pending write has outdated object version. drop pending write
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "dropped object write due to outdated version: stored:%d received:%d", storedOV, objectWrite.getObjectVersion());
                // A dropped write still reports success, but with null rather than a WriteResult,
                // so callers must accept a null value on this path.
                if (closeFile) {
                    fileHandle.notifyClose();
                }
                callback.onSuccess(null);
                return;
            }

            if (logicalClose && file.isNotAppendable() && fileHandle.getLastObjectNumber() < objectWrite.getObjectNumber()) {
                deviceHandle.recordQuotaLimitExceeded();
                callback.onFailure(quotaExceededError);
                return;
            }

            // Expected -1 skips both version checks; 0 deletes any stored object before writing; a
            // positive value must equal the stored version, e.g. expected 5 against stored 4
            // fails.
            if (expectedObjectVersion > -1L) {
                if (expectedObjectVersion > 0 && expectedObjectVersion != storedOV) {
                    callback.onFailure(
                            ErrorResponses.objectVersionMismatch(
                                    objectWrite.getObjectNumber(), expectedObjectVersion, storedOV));
                    return;
                }

                if (expectedObjectVersion == 0 && storedOV > 0) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "implicit delete object (f:%s d:%s o:%d v:%d)",
                            file.getFileId(), deviceHandle.getDeviceId(),
                            objectWrite.getObjectNumber(), storedOV);
                    fileHandle.deleteObject(objectWrite.getObjectNumber(),
                            replicationOptions != null && replicationOptions.isRepairOverwrite());
                }
            }

            RequestTrace.logLine("StorageOperations:startWriteAndTruncate");
            // verify the checksums of the received data before writing it to disk
            int crcMismatchBlockNumber = ScrubCrc.computeCrc(objectWrite, buffer,
                    file.getLockManager().getCrcType(),
                    file.getFileId(),
                    file.getLockManager().getBlockSizeBytes(),
                    file.getLockManager().getPersistentFormat() !=
                            FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH);
            if (crcMismatchBlockNumber != -1) {
                buffer.checkBufferNotFreed();
                deviceHandle.recordWrongCrcReceived();
                String errorMessage = "Checksum mismatch in truncate new EoF object# %d block# %d";
                callback.onFailure(
                        ErrorResponses.objectChecksumMismatch(errorMessage, objectWrite.getObjectNumber(), crcMismatchBlockNumber));
                return;
            }

            // Rejects an oversized truncate log before anything on disk changes; the exception
            // reaches the catch below.
            com.peldavik.data.localstore.ops.StorageOperations.checkTruncateLogLimit(file, truncateLog);
            // An empty log is timed as a plain device write, a non-empty one as a truncate.
            MetricTimer truncateTimer = truncateLog.isEmpty() ?
                    deviceHandle.getDeviceWriteLatency() : deviceHandle.getDeviceTruncateLatency();
            truncateTimer.start();
            GlobalTypes.OSDWriteResponse response = fileHandle.truncateAndWrite(
                    truncateFileVersion, truncateEpoch, objectWrite, buffer, replicationOptions);
            truncateTimer.stop();
            // The size comes from the combined truncate-and-write response.
            file.setSize(response.getSizeInBytes());

            // The log is saved only after the data is on disk, and only when it has entries.
            if (!truncateLog.isEmpty()) {
                fileHandle.saveTruncateLog(truncateLog);
            }
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG,
                        this, "wrote to disk (f:%s o:%d v:%d d:%s)", file, objectWrite.getObjectNumber(),
                        objectWrite.getObjectVersion(), deviceHandle.getDeviceId());
            }
            deviceHandle.recordWrite(buffer.limit());

            if (closeFile) {
                fileHandle.notifyClose();
            }
            callback.onSuccess(response);
        } catch (Throwable e) {
            failWithFileError(file, "truncateAndWrite", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
            BufferPool.free(buffer);
        }
    }

    /**
     * Dispatch for an initial fast write: it counts as cancellable only when the options carry the
     * all-objects-restored flag. Inline or queued is chosen as in writeBlock.
     */
    @Override
    public void writeBlockData(ReplicatedFile file,
                               ObjectWrite objectWrite,
                               boolean sync,
                               boolean disableCompressionOnThisWrite,
                               boolean close,
                               ReusableBuffer buffer,
                               EcCommitOptions replicationOptions,
                               ResponseSink sink,
                               ExecutionPolicy policy) {
        RequestTrace.logLine("StorageStage:initialFastWrite");

        assert buffer != null;
        assert buffer.remaining() > 0;

        if (Logging.isDebug()) {
            String messageFormat = "storage initial fast write file (f:%s o:%d v:%d)";
            Logging.logMessage(Logging.LEVEL_DEBUG, this, messageFormat, file.getFileId(), objectWrite.getObjectNumber(),
                    objectWrite.getObjectVersion());
        }

        boolean cancellable = hasFastWriteFlag(replicationOptions);
        if (policy.isExclusive() || (!cancellable && policy.isShared())) {
            executeInitialFastWrite(file, objectWrite, sync, disableCompressionOnThisWrite, close,
                    buffer, replicationOptions, sink.asCallback(policy));
        } else {
            long bufferSize = buffer.remaining();
            executor.submit(new InitialFastWriteTask(this, new ErrorAwareCallback(sink, cancellable), file,
                    objectWrite, sync, disableCompressionOnThisWrite, close, buffer, replicationOptions,
                    bufferSize, cancellable));
        }
    }

    /**
     * Accepts a first write only into a file that is fully fresh, then writes it through
     * writeToObject without a version check. Each failed precondition answers with its own retry
     * error. The buffer is freed in finally, and the success callback is wrapped in a
     * ForwardingCallback bound to this stage.
     */
    void executeInitialFastWrite(ReplicatedFile file,
                                         ObjectWrite objectWrite,
                                         boolean sync,
                                         boolean disableCompressionOnThisWrite,
                                         boolean close,
                                         ReusableBuffer buffer,
                                         EcCommitOptions replicationOptions,
                                         Callback callback) {
        if (Logging.isDebug()) {
            String messageFormat = "storage initial fast write execute file  (f:%s o:%d v:%d)";
            Logging.logMessage(Logging.LEVEL_DEBUG, this, messageFormat,
                    file.getFileId(), objectWrite.getObjectNumber(), objectWrite.getObjectVersion());
        }

        long objectVersion = objectWrite.getObjectVersion();
        // This check runs before the try block, so an invalid version throws
        // IllegalArgumentException to the caller, and the callback is not invoked.
        Preconditions.checkArgument(FastWriteVersions.isValidVersion(objectVersion),
                "Initial fast write with invalid version: " + objectVersion);

        try {
            deviceHandle.startBusyTimer();
            FileHandle fileHandle = file.loadFileHandle(objectStore);
            deviceHandle.registerOpenFile(file.getFileId());

            RequestTrace.logLine("StorageOperations:fileOpen");
            FileSizeResponseBuilder sizeResponse = fileHandle.getSizeResponse();
            // The cached size is refreshed from the handle even when the write is then rejected.
            file.setSize(sizeResponse.writeResponse.getSizeInBytes());

            // an initial fast write is only accepted on an empty file
            if (sizeResponse.writeResponse.getSizeInBytes() > 0) {
                callback.onFailure(nonEmptyFastWriteError);
                return;
            }
            // A file with a stored primary epoch above 0 has taken part in a primary reset and is
            // rejected.
            if (fileHandle.getPrimaryEpoch() > 0) {
                callback.onFailure(primaryResetFastWriteError);
                return;
            }

            long currentObjectVersion = fileHandle.getObjectVersion(objectWrite.getObjectNumber());
            if (currentObjectVersion > 0) {
                // When the stored version's primary-epoch part is 0, the object was left by
                // another initial fast write, so the device records a concurrent initial fast
                // write and logs an error. The write is rejected either way.
                if (EpochCounter.primaryEpochOf(currentObjectVersion) == 0) {
                    deviceHandle.recordConcurrentInitialFastWrite();
                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                            "Initial fast write failed because of a preceding"
                                    + " initial fast write (f:%s;o:%d;ov:%d).",
                            file.getFileId(), objectWrite.getObjectNumber(),
                            currentObjectVersion);
                }
                callback.onFailure(existingObjectFastWriteError);
                return;
            }
            // A positive truncate epoch in the metadata marks a prior truncate, which rejects the
            // write even on an empty file.
            if (fileHandle.getMetadata().getTruncateEpoch() > 0) {
                // Previous truncate on an empty file
                callback.onFailure(priorTruncateFastWriteError);
                return;
            }

            // The arguments fix replace, logicalClose, truncate and the log entry version to off
            // or zero, so writeToObject skips its quota check; expected -1 turns an
            // outdated-version conflict into a success carrying the stored version.
            writeToObject(file, fileHandle, objectWrite, -1L /*do not check OV*/,
                    false, close, false, disableCompressionOnThisWrite, false, sync,
                    0L, buffer, replicationOptions, new ForwardingCallback(this, callback));
        } catch (Throwable e) {
            failWithFileError(file, "initialFastWrite", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
            BufferPool.free(buffer);
        }
    }

    /**
     * Reads run inline under a shared policy and are queued otherwise, the reverse of the write
     * entry points, which check exclusivity first.
     */
    @Override
    public void readEc(ReplicatedFile file,
                       long firstBlockOffset,
                       long size,
                       int readTimeoutMillis,
                       boolean updateAtime,
                       boolean disableCompressionOnThisRead,
                       STORAGESERVICE.ReadEcOptions readOptions,
                       int replicationMasterEpoch,
                       ResponseSink sink,
                       ExecutionPolicy policy) {
        if (policy.isShared()) {
            executeRead(file, firstBlockOffset, size, readTimeoutMillis, updateAtime, false,
                    disableCompressionOnThisRead, readOptions, null, replicationMasterEpoch, sink.asCallback(policy));
        } else {
            executor.submit(new ReadEcTask(this, file.getFileId(), firstBlockOffset, true, sink, file,
                    firstBlockOffset, size, readTimeoutMillis, updateAtime,
                    disableCompressionOnThisRead, readOptions, replicationMasterEpoch));
        }
    }

    /**
     * Reads a range of the file into a ChunkBuffer handed to the callback. It frees nothing
     * itself. Checksum failures on disk are logged, counted and answered with a checksum-mismatch
     * error, while other failures go through failWithFileError.
     */
    void executeRead(ReplicatedFile file,
                             long firstBlockOffset,
                             long size,
                             int readTimeoutMillis,
                             boolean updateAtime,
                             boolean concurrent,
                             boolean disableCompressionOnThisRead,
                             STORAGESERVICE.ReadEcOptions readOptions,
                             GlobalTypes.OSDWriteResponse defaultResponse,
                             int replicationMasterEpoch,
                             Callback callback) {
        try {
            deviceHandle.startBusyTimer();
            // The read tracker is taken from the timeout value, may be null, and is stopped only
            // on success.
            HistogramTimer readTimer = deviceHandle.getRead4kLatencyTracker(readTimeoutMillis);
            FileHandle fileHandle = file.loadFileHandle(objectStore);
            deviceHandle.registerOpenFile(file.getFileId());
            if (rejectIfStaleEpoch(replicationMasterEpoch, fileHandle, callback)) {
                return;
            }
            Logging.logMessage(Logging.LEVEL_DEBUG,
                    this, "read (f:%s o:%d)", file, firstBlockOffset);
            // size is narrowed to int, so callers must keep it within int range; larger values
            // would wrap.
            ChunkBuffer chunk = fileHandle.read(
                    firstBlockOffset, (int) size, readTimeoutMillis, updateAtime,
                    concurrent, disableCompressionOnThisRead, readOptions, defaultResponse, deviceHandle.getDeviceReadLatency());
            // The bytes counted for the device are those remaining in the returned chunk.
            final long bufferSize = chunk.getRemaining();
                    deviceHandle.recordRead(bufferSize);

            if (readTimer != null) {
                readTimer.stop();
            }
            assert chunk != null;
            callback.onSuccess(chunk);
        } catch (ChecksumException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Corrupted object on disk (f:%s o:%d v:%d, block:%d, expected/actual checksum: %d/%d)",
                    file, firstBlockOffset, e.getObjectVersion(), e.getBlockNumber(),
                    e.getExpectedChecksum(), e.getActualChecksum());
            deviceHandle.recordCrcError();
            callback.onFailure(ErrorResponses.objectChecksumMismatch(e.toString()));
        } catch (Throwable e) {
            failWithFileError(file, "read", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
        }
    }

    /**
     * correctFileSize selects a size-and-version answer without reading data; otherwise the read
     * goes through executeRead.
     */
    @Override
    public void readWithResponse(ReplicatedFile file,
                                 long firstBlockOffset,
                                 long size,
                                 int readTimeoutMillis,
                                 boolean updateAtime,
                                 boolean correctFileSize,
                                 boolean disableCompressionOnThisRead,
                                 GlobalTypes.OSDWriteResponse defaultResponse,
                                 FILEDATAMODEL.FileAccessCapability.Mode capabilityMode,
                                 ResponseSink sink,
                                 ExecutionPolicy policy) {
        if (policy.isShared()) {
            executeReadWithResponse(file, firstBlockOffset, size, readTimeoutMillis, updateAtime,
                    correctFileSize, disableCompressionOnThisRead, defaultResponse, capabilityMode, sink.asCallback(policy));
        } else {
            executor.submit(new ReadTask(this, file.getFileId(), firstBlockOffset, true, sink, file,
                    firstBlockOffset, size, readTimeoutMillis, updateAtime,
                    correctFileSize, disableCompressionOnThisRead, defaultResponse, capabilityMode));
        }
    }

    /**
     * With correctFileSize the result carries no data, only the object version at firstBlockOffset
     * and the current write response, after the file size is refreshed. Otherwise the call becomes
     * a concurrent executeRead with no EC read options and epoch 0, which disables the stale-epoch
     * check.
     */
    final void executeReadWithResponse(ReplicatedFile file,
                                       long firstBlockOffset,
                                       long size,
                                       int readTimeoutMillis,
                                       boolean updateAtime,
                                       boolean correctFileSize,
                                       boolean disableCompressionOnThisRead,
                                       GlobalTypes.OSDWriteResponse defaultResponse,
                                       FILEDATAMODEL.FileAccessCapability.Mode capabilityMode,
                                       Callback callback) {
        if (correctFileSize) {
            try {
                deviceHandle.startBusyTimer();
                FileHandle fileHandle = file.loadFileHandle(objectStore);
                deviceHandle.registerOpenFile(file.getFileId());

                // Frozen files accept only READ_ONLY_FROZEN capabilities, and READ_ONLY_FROZEN is
                // refused on a file that is not frozen; both cases throw and reach
                // failWithFileError.
                if (fileHandle.isFrozen() &&
                        capabilityMode != FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY_FROZEN) {
                    throw new ErrorResponseException(RPC.ErrorType.FILE_IS_FROZEN,
                            "File %s is frozen and can only be accessed "
                                    + "using a capability of mode %s.",
                            file.getFileId(),
                            FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY_FROZEN);
                }

                if (!fileHandle.isFrozen() &&
                        capabilityMode == FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY_FROZEN) {
                    throw new ErrorResponseException(RPC.ErrorType.FILE_IS_NOT_FROZEN,
                            "File %s is not frozen, but assumed frozen by the client.",
                            file.getFileId());
                }

                GlobalTypes.OSDWriteResponse writeResponse = fileHandle.getWriteResponse();
                file.setSize(writeResponse.getSizeInBytes());

                callback.onSuccess(
                        new ChunkBuffer(fileHandle.getObjectVersion(firstBlockOffset), writeResponse));
            } catch (Throwable e) {
                failWithFileError(file, "inconsistentRead", e, callback);
            } finally {
                deviceHandle.stopBusyTimer();
            }
        } else {
            executeRead(file, firstBlockOffset, size, readTimeoutMillis, updateAtime, true,
                    disableCompressionOnThisRead, null, defaultResponse, 0, callback);
        }
    }

    /**
     * Runs executeGetEcState, inline when exclusive and queued otherwise.
     */
    @Override
    public void setClosed(ReplicatedFile file,
                          boolean forceComputeLastObjectSize,
                          int replicationMasterEpoch,
                          ResponseSink sink,
                          ExecutionPolicy policy) {
        if (policy.isExclusive()) {
            executeGetEcState(file, forceComputeLastObjectSize, replicationMasterEpoch,
                    sink.asCallback(policy));
        } else {
            executor.submit(new EcStateTask(this, file.getFileId(), sink, file, forceComputeLastObjectSize, replicationMasterEpoch));
        }
    }

    /**
     * Answers the callback with the file's EC metadata after the epoch check;
     * forceComputeLastObjectSize is passed straight to the handle.
     */
    void executeGetEcState(ReplicatedFile file,
                                   boolean forceComputeLastObjectSize,
                                   int replicationMasterEpoch,
                                   Callback callback) {
        try {
            deviceHandle.startBusyTimer();
            FileHandle fileHandle = file.loadFileHandle(objectStore);
            deviceHandle.registerOpenFile(file.getFileId());
            if (rejectIfStaleEpoch(replicationMasterEpoch, fileHandle, callback)) {
                return;
            }
            EcMetadata metadata = fileHandle.getEcState(forceComputeLastObjectSize);
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "retrieved EC state (%s) for file (f:%s)", metadata, file);
            callback.onSuccess(metadata);
        } catch (Throwable e) {
            failWithFileError(file, "getEcState", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
        }
    }

    /**
     * Runs executeCommitEcState, inline when exclusive and queued otherwise.
     */
    @Override
    public void updateBlock(ReplicatedFile file,
                            long ecFileSizeInBytes,
                            boolean logicalClose,
                            boolean recardinalize,
                            int replicationMasterEpoch,
                            ResponseSink sink,
                            ExecutionPolicy policy) {
        if (policy.isExclusive()) {
            executeCommitEcState(file, ecFileSizeInBytes, logicalClose, recardinalize,
                    replicationMasterEpoch, sink.asCallback(policy));
        } else {
            executor.submit(new CommitEcStateTask(this, file.getFileId(), sink, file, ecFileSizeInBytes, logicalClose, recardinalize, replicationMasterEpoch));
        }
    }

    /**
     * Commits the EC state with the given file size and flags after the epoch check; the handle's
     * return value becomes the callback result.
     */
    void executeCommitEcState(ReplicatedFile file,
                                      long ecFileSizeInBytes,
                                      boolean logicalClose,
                                      boolean recardinalize,
                                      int replicationMasterEpoch,
                                      Callback callback) {
        try {
            deviceHandle.startBusyTimer();
            FileHandle fileHandle = file.loadFileHandle(objectStore);
            deviceHandle.registerOpenFile(file.getFileId());
            if (rejectIfStaleEpoch(replicationMasterEpoch, fileHandle, callback)) {
                return;
            }
            callback.onSuccess(
                    fileHandle.commitEcState(ecFileSizeInBytes, logicalClose, recardinalize));
        } catch (Throwable e) {
            failWithFileError(file, "commitEcState", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
        }
    }

    /**
     * Runs executeReserveSpace inline under a shared policy and queues it otherwise.
     */
    @Override
    public void reserveSpace(ReplicatedFile file,
                             long currentObjectVersion,
                             long objectNumber,
                             long requestedCommitId,
                             long objectSize,
                             int replicationMasterEpoch,
                             ResponseSink sink,
                             ExecutionPolicy policy) {
        if (policy.isShared()) {
            executeReserveSpace(file, currentObjectVersion, objectNumber, requestedCommitId,
                    objectSize, replicationMasterEpoch, sink.asCallback(policy));
        } else {
            executor.submit(new UpdateCommitIdTask(this, file.getFileId(), currentObjectVersion, false, sink, file,
                    currentObjectVersion, objectNumber, requestedCommitId, objectSize, replicationMasterEpoch));
        }
    }

    /**
     * After the epoch check, updates the EC commit id of one object from its current version to
     * the requested id and size, then answers success with null.
     */
    void executeReserveSpace(ReplicatedFile file,
                                     long currentObjectVersion,
                                     long objectNumber,
                                     long requestedCommitId,
                                     long objectSize,
                                     int replicationMasterEpoch,
                                     Callback callback) {
        try {
            deviceHandle.startBusyTimer();
            FileHandle fileHandle = file.loadFileHandle(objectStore);
            deviceHandle.registerOpenFile(file.getFileId());
            if (rejectIfStaleEpoch(replicationMasterEpoch, fileHandle, callback)) {
                return;
            }
            fileHandle.updateEcObjectCommitId(currentObjectVersion,
                    objectNumber, requestedCommitId, objectSize);
            callback.onSuccess(null);
        } catch (Throwable e) {
            failWithFileError(file, "localUpdateEcObjectCommitId", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
        }
    }

    /**
     * Runs executeSyncFile, inline when exclusive and queued otherwise.
     */
    @Override
    public void flushFile(ReplicatedFile file,
                          ResponseSink sink,
                          ExecutionPolicy policy) {
        if (policy.isExclusive()) {
            executeSyncFile(file, sink.asCallback(policy));
        } else {
            executor.submit(new SyncTask(this, file.getFileId(), sink, file));
        }
    }

    /**
     * Syncs the file through its handle and answers with the sync response after copying its size
     * into the file. The sync latency timer is stopped only when the sync returns normally.
     */
    void executeSyncFile(ReplicatedFile file, Callback callback) {
        try {
            deviceHandle.startBusyTimer();
            FileHandle fileHandle = file.loadFileHandle(objectStore);
            deviceHandle.registerOpenFile(file.getFileId());
            MetricTimer syncTimer = deviceHandle.getSyncLatency();
            GlobalTypes.OSDWriteResponse response = fileHandle.sync();
            syncTimer.stop();
            file.setSize(response.getSizeInBytes());
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "synced file (f:%s)", file);
            callback.onSuccess(response);
        } catch (Throwable e) {
            failWithFileError(file, "sync", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
        }
    }

    /**
     * Runs executeNotifyCloseFile, inline when exclusive and queued otherwise.
     */
    @Override
    public void closeFile(ReplicatedFile file,
                          ResponseSink sink,
                          ExecutionPolicy policy) {
        if (policy.isExclusive()) {
            executeNotifyCloseFile(file, sink.asCallback(policy));
        } else {
            executor.submit(new NotifyCloseTask(this, file.getFileId(), sink, file));
        }
    }

    /**
     * Uses the handle already attached to the file instead of loading one, so a file that was
     * never opened answers success with null at once, without touching the busy timer.
     */
    final void executeNotifyCloseFile(final ReplicatedFile file, Callback callback) {
        final FileHandle fileHandle = file.getFileHandle();
        if (fileHandle == null) {
            callback.onSuccess(null);
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "notifyCloseFile called for unknown file (f:%s)", file.getFileId());
            }
            return;
        }

        try {
            deviceHandle.startBusyTimer();
            GlobalTypes.OSDWriteResponse closeResponse = fileHandle.notifyClose();
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "notify close (f:%s)",
                        file.getFileId());
            }
            callback.onSuccess(closeResponse);
        } catch (Throwable e) {
            failWithFileError(file, "notifyCloseFile", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
        }
    }

    /**
     * Runs executeCloseFile. Inline execution returns Cancellable.NOOP because nothing is left to
     * cancel; the queued path returns the executor's handle.
     */
    @Override
    public Cancellable openFileAsync(ReplicatedFile file,
                                     ResponseSink sink,
                                     ExecutionPolicy policy) {
        if (policy.isExclusive()) {
            executeCloseFile(file, sink.asCallback(policy));
            return Cancellable.NOOP;
        } else {
            return executor.submit(new CloseFileTask(this, file.getFileId(), sink, file));
        }
    }

    /**
     * Releases the file handle without the flag that executeDeleteOpenFile passes, and drops the
     * file from the open registry when a handle was released. The close timer is taken before the
     * try block and stopped in finally on every path.
     */
    final void executeCloseFile(ReplicatedFile file, Callback callback) {
        MetricTimer closeTimer = deviceHandle.getFileCloseLatency();
        try {
            deviceHandle.startBusyTimer();
            if (file.releaseFileHandle(false)) {
                deviceHandle.unregisterOpenFile(file.getFileId());
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "close (f:%s)", file.getFileId());
            } else {
                // When no handle was released, the assertion expects the registry to already list
                // the file as closed.
                assert !deviceHandle.isFileOpen(file.getFileId());
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "closeFile called for unknown file (f:%s)",
                        file.getFileId());
            }
            callback.onSuccess(null);
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "close was incomplete (f:%s) %s", file.getFileId(), e);
            deviceHandle.unregisterOpenFile(file.getFileId());
            failWithError(file.getFileId(), "closeFile", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
            closeTimer.stop();
        }
    }

    /**
     * The sink is wrapped with the file id before use, and the method then releases the handle and
     * deletes the file through executeDeleteOpenFile.
     */
    @Override
    public Cancellable statFile(ReplicatedFile file,
                                ResponseSink sink,
                                ExecutionPolicy policy) {
        ResponseSink statSink = wrapWithFile(file.getFileId(), sink);
        if (policy.isExclusive()) {
            executeDeleteOpenFile(file, statSink.asCallback(policy));
            return Cancellable.NOOP;
        } else {
            return executor.submit(new DeleteOpenFileTask(this, file.getFileId(), statSink, file));
        }
    }

    /**
     * Releases any open handle with the true flag, unregisters the file, then deletes it from the
     * object store. The busy timer is started before the try block, so the finally block stops a
     * timer that was surely started.
     */
    void executeDeleteOpenFile(ReplicatedFile file, Callback callback) {
        MetricTimer deviceTimer = deviceHandle.getDeleteInternalLatency();
        deviceHandle.startBusyTimer();
        try {
            try {
                if (file.releaseFileHandle(true)) {
                    deviceHandle.unregisterOpenFile(file.getFileId());
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "closed file for deletion (f:%s)",
                            file.getFileId());
                } else {
                    assert !deviceHandle.isFileOpen(file.getFileId());
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "deleting closed file (f:%s)",
                            file.getFileId());
                }
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "close file for deletion was incomplete (f:%s) %s", file.getFileId(), e);
                deviceHandle.unregisterOpenFile(file.getFileId());
                throw e;
            }

            // The delete result is recorded for the device and returned as the success value, so
            // false arrives through onSuccess, not as a failure.
            boolean success = objectStore.delete(file.getFileId(), file.getLockManager().getPersistentFormat());
            deviceHandle.recordDelete(success);
            callback.onSuccess(success);
        } catch (Throwable e) {
            failWithError(file.getFileId(), "deleteOpenFile", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
            deviceTimer.stop();
        }
    }

    /**
     * Runs executeDeleteClosedFile with the sink wrapped by file id, inline when exclusive and
     * queued otherwise.
     */
    @Override
    public void writePersistentFormat(String fileId, FILEDATAMODEL.PersistentFormat persistentFormat, ResponseSink sink, ExecutionPolicy policy) {
        ResponseSink deleteSink = wrapWithFile(fileId, sink);
        if (policy.isExclusive()) {
            executeDeleteClosedFile(fileId, persistentFormat, deleteSink.asCallback(policy));
        } else {
            executor.submit(new DeleteClosedFileTask(this, fileId, deleteSink, fileId, persistentFormat));
        }
    }

    /**
     * Deletes a file by id without loading a handle. A file still listed as open is refused with a
     * retry error, so the caller can repeat once it is closed.
     */
    void executeDeleteClosedFile(String fileId, FILEDATAMODEL.PersistentFormat persistentFormat, Callback callback) {
        MetricTimer deviceTimer = deviceHandle.getDeleteInternalLatency();
        try {
            deviceHandle.startBusyTimer();
            if (deviceHandle.isFileOpen(fileId)) {
                callback.onFailure(ErrorResponses.retry("storage file " + fileId + " is still in use"));
            } else {
                boolean success = objectStore.delete(fileId, persistentFormat);
                deviceHandle.recordDelete(success);
                callback.onSuccess(success);
            }
        } catch (Throwable e) {
            failWithError(fileId, "deletedClosedFile", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
            deviceTimer.stop();
        }
    }

    /**
     * Always queued, whatever the caller's context, with the given batch limit and iterator.
     */
    @Override
    public void iterateStorageFiles(ShardIterator iterator,
                                    int batchLimit,
                                    Callback callback) {
        executor.submit(new FileIterationShard(this, callback, batchLimit, iterator));
    }

    private static final String shardLabel = "(FileIterationShard)";

    /**
     * Runs executeSetPrimaryEpoch, inline when exclusive and queued otherwise.
     */
    @Override
    public void removeFile(ReplicatedFile file,
                           int replicationMasterEpoch,
                           ResponseSink sink,
                           ExecutionPolicy policy) {
        if (policy.isExclusive()) {
            executeSetPrimaryEpoch(file, replicationMasterEpoch, sink.asCallback(policy));
        } else {
            executor.submit(new SetPrimaryEpochTask(this, file.getFileId(), sink, file, replicationMasterEpoch));
        }
    }

    /**
     * Stores the caller's primary epoch on the file after the stale-epoch check, so an epoch below
     * the stored one is refused and an equal or higher one is written. Success is reported before
     * the debug log line.
     */
    void executeSetPrimaryEpoch(ReplicatedFile file,
                                        int replicationMasterEpoch,
                                        Callback callback) {
        SingleFileMetadataStore metadataStore = null;
        try {
            deviceHandle.startBusyTimer();
            FileHandle fileHandle = file.loadFileHandle(objectStore);
            deviceHandle.registerOpenFile(file.getFileId());
            if (rejectIfStaleEpoch(replicationMasterEpoch, fileHandle, callback)) {
                return;
            }

            fileHandle.setPrimaryEpoch(replicationMasterEpoch);
            callback.onSuccess(null);
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "stored primary epoch (f:%s me:%d)",
                    file, replicationMasterEpoch);

        } catch (Throwable e) {
            failWithFileError(file, "setPrimaryEpoch", e, callback);
        } finally {
            try {
                if (metadataStore != null) metadataStore.close();
            } catch (Exception e) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
            }
            deviceHandle.stopBusyTimer();
        }
    }

    /**
     * Runs executeTruncateAndSaveLog, inline when exclusive and queued otherwise.
     */
    @Override
    public void replayTruncate(ReplicatedFile file,
                               STORAGESERVICEREPLICATION.TruncateRecord writtenRecord,
                               List truncateLog,
                               EcCommitOptions replicationOptions,
                               int replicationMasterEpoch,
                               ResponseSink sink,
                               ExecutionPolicy policy) {
        if (policy.isExclusive()) {
            executeTruncateAndSaveLog(file, writtenRecord, truncateLog,
                    replicationOptions, replicationMasterEpoch, sink.asCallback(policy));
        } else {
            executor.submit(new TruncateAndSaveLogTask(this, file.getFileId(), sink, file, writtenRecord, truncateLog, replicationOptions, replicationMasterEpoch));
        }
    }

    /**
     * Replays a truncate record and always saves the truncate log afterwards. The truncate runs
     * only when it shrinks the file or empties it; otherwise only the log is stored and the
     * callback receives null.
     */
    void executeTruncateAndSaveLog(ReplicatedFile file,
                                           STORAGESERVICEREPLICATION.TruncateRecord writtenRecord,
                                           List truncateLog,
                                           EcCommitOptions replicationOptions,
                                           int replicationMasterEpoch,
                                           Callback callback) {
        try {
            // A missing log is always an argument error, and EC options are accepted only together
            // with a truncate record.
            ErrorResponses.checkArgument(truncateLog != null, "TruncateAndSaveLog is missing a truncatelog.");
            ErrorResponses.checkArgument(replicationOptions == null || writtenRecord != null,
                    "Truncate shrink EC options are only supported for the primary truncate shrink.");
            deviceHandle.startBusyTimer();
            FileHandle fileHandle = file.loadFileHandle(objectStore);
            deviceHandle.registerOpenFile(file.getFileId());
            if (rejectIfStaleEpoch(replicationMasterEpoch, fileHandle, callback)) {
                return;
            }

            com.peldavik.data.localstore.ops.StorageOperations.checkTruncateLogLimit(file, truncateLog);
            GlobalTypes.OSDWriteResponse osdWriteResponse = null;
            // Example: current size 10 MiB and record size 4 MiB truncates; current 4 MiB and
            // record 10 MiB skips the truncate; record size 0 always truncates, even on an empty
            // file.
            if (writtenRecord != null &&
                    (writtenRecord.getFileSizeInBytes() == 0 ||
                            fileHandle.getSizeResponse().writeResponse.getSizeInBytes() >
                                    writtenRecord.getFileSizeInBytes())) {
                EcCommitOptions truncateOptions = null;
                // Options given by the caller must match the record's commit id unless the record
                // holds -1; without options, a record that carries a commit id gets options built
                // from it, otherwise none are passed.
                if (replicationOptions != null) {
                    ErrorResponses.checkArgument(writtenRecord.getEcCommitId() == -1 ||
                            writtenRecord.getEcCommitId() ==
                                    replicationOptions.getCommitId(),
                            "Primary shrink options %s incompatible to truncate record %s",
                            replicationOptions, writtenRecord);
                    truncateOptions = replicationOptions;
                } else if (writtenRecord.hasEcCommitId()) {
                    truncateOptions = new EcCommitOptions(writtenRecord.getEcCommitId());
                }
                MetricTimer timer = deviceHandle.getDeviceTruncateLatency();
                timer.start();
                 osdWriteResponse = fileHandle.truncate(
                        writtenRecord.getFileSizeInBytes(),
                        writtenRecord.getTruncateEpoch(),
                        writtenRecord.getVersion(),
                        writtenRecord.getTruncatedObjectVersion(),
                        truncateOptions);
                timer.stop();
                file.setSize(osdWriteResponse.getSizeInBytes());
            }
            // Saved whether or not a truncate ran, after the truncate so the log never precedes
            // the size change.
            fileHandle.saveTruncateLog(truncateLog);
            callback.onSuccess(osdWriteResponse);
        } catch (Throwable e) {
            failWithFileError(file, "truncateAndSaveLog", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
        }
    }

    /**
     * Runs executeTruncateExtend, inline when exclusive and queued otherwise.
     */
    @Override
    public void truncateFile(ReplicatedFile file,
                             long currentObjectVersion,
                             long firstBlockOffset,
                             long objectNumber,
                             long size,
                             EcCommitOptions replicationOption,
                             int replicationMasterEpoch,
                             ResponseSink sink,
                             ExecutionPolicy policy) {
        if (policy.isExclusive()) {
            executeTruncateExtend(file, currentObjectVersion, firstBlockOffset, objectNumber,
                    size, replicationOption, replicationMasterEpoch, sink.asCallback(policy));
        } else {
            executor.submit(new TruncateExtendTask(this, file.getFileId(), sink, file,
                    currentObjectVersion, firstBlockOffset, objectNumber, size, replicationOption, replicationMasterEpoch));
        }
    }

    /**
     * Extends the file to the given size after the epoch check and answers with the ChunkBuffer
     * the handle returns. The cached size is set straight to the requested size, and the assertion
     * checks it against the handle's write response. Checksum failures are answered as in
     * executeRead.
     */
    void executeTruncateExtend(ReplicatedFile file,
                                       long currentObjectVersion,
                                       long firstBlockOffset,
                                       long objectNumber,
                                       long size,
                                       EcCommitOptions replicationOption,
                                       int replicationMasterEpoch,
                                       Callback callback) {
        try {
            deviceHandle.startBusyTimer();
            FileHandle fileHandle = file.loadFileHandle(objectStore);
            deviceHandle.registerOpenFile(file.getFileId());
            if (rejectIfStaleEpoch(replicationMasterEpoch, fileHandle, callback)) {
                return;
            }

            Logging.logMessage(Logging.LEVEL_DEBUG, this, "truncate extend to %d (f:%s)", size, file);
            MetricTimer timer = deviceHandle.getDeviceTruncateLatency();
            timer.start();
            ChunkBuffer buffer =
                    fileHandle.truncateExtend(currentObjectVersion, firstBlockOffset,
                            objectNumber, size, replicationOption);
            timer.stop();
            file.setSize(size);

            assert buffer != null;
            assert fileHandle.getWriteResponse().getSizeInBytes() == size;

            callback.onSuccess(buffer);
        } catch (ChecksumException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Corrupted object on disk (f:%s o:%d v:%d, block:%d, expected/actual checksum: %d/%d)",
                    file, e.getObjectNumber(), e.getObjectVersion(), e.getBlockNumber(),
                    e.getExpectedChecksum(), e.getActualChecksum());
            deviceHandle.recordCrcError();
            callback.onFailure(ErrorResponses.objectChecksumMismatch(e.toString()));
        } catch (Throwable e) {
            failWithFileError(file, "truncateExtend", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
        }
    }

    /**
     * Runs executeGetFileMetadata inline under a shared policy and queues it otherwise; the method
     * reads metadata and writes nothing.
     */
    @Override
    public void writeFileMetadata(final String fileId,
                                  final FILEDATAMODEL.PersistentFormat persistentFormat,
                                  final ResponseSink sink,
                                  final ExecutionPolicy policy) {
        if (policy.isShared()) {
            executeGetFileMetadata(fileId, persistentFormat, sink.asCallback(policy));
        } else {
            executor.submit(new WriteFileMetadataTask(
                    this, fileId, -20L, false, sink,
                    fileId, persistentFormat));
        }
    }

    /**
     * Reads the stored metadata of a file by id and format without loading a handle or touching
     * the open registry. A null result and a missing file both answer entity-not-found.
     */
    void executeGetFileMetadata(final String fileId,
                              final FILEDATAMODEL.PersistentFormat persistentFormat,
                              final Callback callback) {
        try {
            deviceHandle.startBusyTimer();
            final Storage.FileVersionMetadata metadata = this.objectStore.readMetadata(fileId, persistentFormat);
            if (metadata == null) {
                callback.onFailure(
                        ErrorResponses.entityNotFound(
                                "No metadata for file (f:" + fileId + ")"));
            } else {
                callback.onSuccess(metadata);
            }
        } catch (FileNotFoundException e) {
            callback.onFailure(
                    ErrorResponses.entityNotFound(
                            "No metadata for file (f:" + fileId + ")"));
        } catch (IOException e) {
            callback.onFailure(ErrorResponses.getErrorResponse(
                    RPC.ErrorType.ENTITY_UNREADABLE,
                    "Reading metadata for file (f:" + fileId + ") failed: " + e));
        } catch (Throwable e) {
            failWithError(fileId, "getFileMetadata", e, callback);
        } finally {
            deviceHandle.stopBusyTimer();
        }
    }

    /**
     * Builds the object store with device-scoped metric tags and wires the stage. Example: device
     * id "d1" with qualifier "q" gives the tags "device-id=d1" and "q" and the infix
     * "device-id=d1,q".
     */
    public static StorageStage create(DeviceDirectory fileRegistry,
                                      String deviceId,
                                      DeviceProfile storageConfig,
                                      ScrubCrc scrubCrc,
                                      PartitionedExecutor executor,
                                      ObjectLoader replicationService,
                                      SegmentLayout deviceHandle,
                                      DeviceFullness checksumService) {
        String[] additionalTags = { deviceIdPrefix + deviceId, storageConfig.getMetricQualifier() };
        String metricInfix = String.join(",", additionalTags);
        ObjectFileManager objectStore = new ObjectFileManager(fileRegistry,
                storageConfig.getDeviceClass(), additionalTags, metricInfix);
        return new StorageStage(executor, fileRegistry, objectStore, replicationService, scrubCrc,
                deviceHandle, checksumService, storageConfig);
    }

    /**
     * Always queued with the given callback, size and options.
     */
    @Override
    public void completeWrite(ReplicatedFile file,
                              long expectedObjectVersion,
                              long timeoutToFinalizeWrites,
                              long size,
                              EcCommitOptions replicationOptions,
                              Callback callback) {
        executor.submit(new CompleteWriteTask(this, callback, file, expectedObjectVersion, timeoutToFinalizeWrites, callback, size, replicationOptions));
    }

    /**
     * The block-metadata methods run synchronously on the calling thread, each building a fresh
     * handle from the object store for the path and record.
     */
    @Override
    public void storeBlock(String metadataPath,
                           BlockMetadataRecord blockRecord,
                           long blockLength,
                           int blockIndex,
                           long primaryEpoch) {
        objectStore.create(metadataPath, blockRecord)
                .storeBlock(blockLength, blockIndex, primaryEpoch);
    }

    /**
     * Passes the block length to bumpMarkerByte with the V1 metadata-file format; IOException
     * propagates to the caller.
     */
    @Override
    public void deleteBlock(String metadataPath, long blockLength) throws IOException {
        objectStore.bumpMarkerByte(metadataPath, FILEDATAMODEL.PersistentFormat.V1_METADATA_FILE,
                blockLength);
    }

    @Override
    public void storeBlockEntry(String metadataPath, BlockMetadataRecord blockRecord,
                                long blockLength, int blockIndex) {
        objectStore.create(metadataPath, blockRecord)
                .storeBlockEntry(blockLength, blockIndex);
    }

    @Override
    public void writeBlockMetadata(String metadataPath, BlockMetadataRecord blockRecord)
            throws IOException {
        objectStore.create(metadataPath, blockRecord).writeBlockMetadata();
    }

    @Override
    public void storeBlockWithVersion(String metadataPath, BlockMetadataRecord blockRecord,
                                      long blockLength) {
        objectStore.create(metadataPath, blockRecord).storeBlockWithVersion(blockLength);
    }

    /**
     * Null options count as not set, so plain writes are never marked cancellable by this test.
     */
    public static boolean hasFastWriteFlag(EcCommitOptions replicationOptions) {
        return replicationOptions != null && replicationOptions.isAllObjectsRestored();
    }

    /**
     * For a missing file, releases the handle with the true flag and unregisters the file, so
     * later calls reload it instead of reusing a stale handle. Every error, missing file or not,
     * then goes through failWithError.
     */
    private void failWithFileError(ReplicatedFile file, String action, Throwable t,
                                   Callback callback) {
        if (t instanceof FileNotFoundException) {
            boolean closed = true;
            // closed starts as true, so if the release itself throws, the file is still
            // unregistered and the original error is the one reported.
            try {
                closed = file.releaseFileHandle(true);
            } catch (Throwable ignored) {
                // the original error is reported below
            }
            if (closed) {
                deviceHandle.unregisterOpenFile(file.getFileId());
            }
        }
        failWithError(file.getFileId(), action, t, callback);
    }

    /**
     * The device handle turns the file id, action name and throwable into the RPC error response
     * given to the callback.
     */
    private void failWithError(String fileId, String action, Throwable t, Callback callback) {
        callback.onFailure(deviceHandle.toErrorResponse(fileId, action, t));
    }

    /**
     * Epoch 0 disables the check. Example: caller epoch 3 against stored 5 fails with the
     * outdated-epoch error and returns true, which ends the calling execute method; caller 5
     * against stored 3, or equal epochs, pass.
     */
    private boolean rejectIfStaleEpoch(int myPrimaryEpoch, FileHandle fileHandle, Callback callback)
            throws IOException {
        if (myPrimaryEpoch != 0 && myPrimaryEpoch < fileHandle.getPrimaryEpoch()) {
            callback.onFailure(PRIMARY_EPOCH_OUTDATED_ERROR);
            return true;
        }
        return false;
    }

    /**
     * Both delete entry points wrap their sink with the file id through this helper before
     * choosing inline or queued execution.
     */
    private static ResponseSink wrapWithFile(final String fileId, final ResponseSink sink) {
        return new DeleteClosedFileCallback(sink, fileId);
    }
}
