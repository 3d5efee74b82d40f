/*
 * Holds the storage logic that replica operation classes build on: opening files for write,
 * writing one object version with version, quota and checksum checks, replaying truncate logs,
 * epoch and fullness checks, and turning exceptions into error responses for a callback. All
 * device, store and service access goes through the StorageStage given at construction. Truncate
 * replay compares the newest received record version with the local log, rejecting a newer local
 * log and skipping an equal one, then applies only the smallest pending truncate and saves the
 * whole received log.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.data.buffer.WriteResult;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.DeviceProfile;
import com.peldavik.data.metadata.FileHandle;
import com.peldavik.data.metadata.FileLoadException;
import com.peldavik.data.metadata.ObjectFileManager;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.metadata.ScrubCrc;
import com.peldavik.data.localstore.StorageException;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.data.localstore.StorageStateException;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.data.dispatch.ObjectLoader;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.health.DeviceFullness;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.Storage.TruncateOperation;
import com.peldavik.rpc.ErrorResponses;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import static com.peldavik.foundation.logging.Logging.LEVEL_DEBUG;
import static com.peldavik.foundation.logging.Logging.isDebug;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.proto.RPC.ErrorType.STORAGE_ERROR;

public abstract class StorageOperations {

    /**
     * Maximum number of truncate records accepted in one request, read through the named constant
     * with a default of 50.
     */
    public final static IntegerConstant truncateLogLimit =
            new IntegerConstant("osd.storage.truncateLog.limit", 50);

    private static final Counter3 truncateLogOverflows = new Counter3(
            "/osd/storage/truncate_log_overflows",
            MetricDescription.Unit.NO_UNIT,
            "Truncate logs that overflowed");

    /**
     * Preallocated and thrown as-is by checkEpoch, so every caller shares this one instance.
     */
    private static final ErrorResponseException staleTruncateError =
            new ErrorResponseException(StorageStage.PRIMARY_EPOCH_OUTDATED_ERROR);

    /**
     * Preallocated and thrown as-is by checkWritable when the device reports full.
     */
    private static final ErrorResponseException retryTruncateError =
            new ErrorResponseException(StorageStage.DEVICE_FULL_ERROR);

    protected final long fileSetId;

    private final StorageStage storage;

    protected StorageOperations(StorageStage storage) {
        this.storage = storage;
        // The value is read once at construction and served by
        // BackupTruncateAndCommitTask.getSchedulingDeadline.
        this.fileSetId = DeviceProfile.getStallLongRunningOperationMillis();
    }

    /**
     * Queued tasks are handed to the stage through sendResponse.
     */
    protected void enqueue(AbstractRpcTask h) {
        storage.sendResponse(h);
    }

    protected SegmentLayout getStorageDevice() {
        return this.storage.getDeviceHandle();
    }

    protected ObjectFileManager getFileStore() {
        return this.storage.getObjectStore();
    }

    protected DeviceFullness getFileSettings() {
        return this.storage.getChecksumService();
    }

    protected ObjectLoader getReplicaTracker() {
        return this.storage.getReplicationService();
    }

    protected DeviceProfile getThrottle() {
        return this.storage.getStorageConfig();
    }

    /**
     * Loads the handle through the file's own loader and only then registers the file id as open,
     * so a load failure propagates before anything is registered.
     */
    protected FileHandle openFileForWrite(ReplicatedFile owner) throws FileLoadException,
            ErrorResponseException, IOException {
        FileHandle handle = owner.loadFileHandle(getFileStore());
        getStorageDevice().registerOpenFile(owner.getFileId());
        return handle;
    }

    protected WriteResult writeObject(
            ReplicatedFile owner, FileHandle handle,
            ObjectWrite write,
            long expectedCurrentOV,
            boolean isBackupWrite, boolean reloadOV, boolean quotaCheck, boolean isRmw,
            boolean readCheckSums, boolean force, long tlogVersion,
            ReusableBuffer data, EcCommitOptions commitOptions)
            throws ErrorResponseException {
        // Callers must pass an expected version below the new one; with assertions off this is not
        // rejected here.
        assert expectedCurrentOV < write.getObjectVersion() :
                "OV must be steadily increasing";

        // With the global skip flag set, nothing is checked or written and a default response is
        // returned carrying the write's version.
        if (StorageStage.skipWrite) {
            return new WriteResult(GlobalTypes.OSDWriteResponse.getDefaultInstance(),
                    write.getObjectVersion());
        }

        assert data != null || readCheckSums;
        assert readCheckSums || data.remaining() <= handle.getMetadata().getObjectSizeBytes() :
                data.remaining() + " > " + handle.getMetadata().getObjectSizeBytes();

        // A checksum-readback write without data counts as size 0 when picking the latency
        // tracker.
        int size = data == null ? 0 : data.remaining();
        HistogramTimer t = getStorageDevice().getWrite4kLatencyTracker(size);
        long currentOV = handle.getObjectVersion(write.getObjectNumber());
        // A stored version equal to or newer than the incoming one makes the write a no-op: for
        // stored 7 and received 7 the write is dropped and the result carries 7.
        if (currentOV >= write.getObjectVersion()) {
            if (isDebug()) {
                logMessage(LEVEL_DEBUG, this,
                        "dropped object write due to outdated version: stored:%d received:%d",
                        currentOV, write.getObjectVersion());
            }
            // Read-modify-write callers still need the handle closed on this early return.
            if (isRmw) {
                handle.notifyClose();
            }
            return new WriteResult(handle.getWriteResponse(), currentOV);
        }

        // A positive expected version must match exactly; expected 4 with stored 3 fails with an
        // object version mismatch.
        if (expectedCurrentOV > 0 && expectedCurrentOV != currentOV) {
            assert currentOV < expectedCurrentOV :
                    "current OV is expected to be outdated here";
            throw new ErrorResponseException(
                    ErrorResponses.objectVersionMismatch(
                            write.getObjectNumber(), expectedCurrentOV, currentOV));
        } else if (expectedCurrentOV == 0 && currentOV > 0) {
            assert write.getObjectVersion() > currentOV : "unhandled outdated write";
            logMessage(LEVEL_DEBUG, this, "implicit delete object (f:%s d:%s o:%d v:%d)",
                    owner.getFileId(), getStorageDevice().getDeviceId(), write.getObjectNumber(), currentOV);
            // Expected version 0 with a stored object deletes that object before the new version
            // is written, passing the repair-overwrite flag from the commit options.
            handle.deleteObject(write.getObjectNumber(),
                    commitOptions != null && commitOptions.isRepairOverwrite());
        }

        // Blocks only writes past the file's last object, and only when quota checking is
        // requested and the file is flagged not appendable.
        if (quotaCheck && owner.isNotAppendable() && handle.getLastObjectNumber() < write.getObjectNumber()) {
            getStorageDevice().recordQuotaLimitExceeded();
            throw new ErrorResponseException(StorageStage.quotaExceededError);
        }

        RequestTrace.logLine("StorageOperations:startWrite");

        if (data != null) {
            // Returns the index of the first block with a mismatching checksum, or -1.
            int block = ScrubCrc.computeCrc(write, data, owner.getLockManager().getCrcType(),
                                            owner.getFileId(), owner.getLockManager().getBlockSizeBytes(),
                                            owner.getLockManager().getPersistentFormat() !=
                              FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH);
            // A mismatch in any block rejects the whole write before the handle writes anything,
            // naming the first bad block.
            if (block != -1) {
                data.checkBufferNotFreed();
                getStorageDevice().recordWrongCrcReceived();
                throw new ErrorResponseException(ErrorResponses.objectChecksumMismatch(
                        "Checksum mismatch writing data to object# %d block# %d",
                        write.getObjectNumber(), block));
            }
        }

        WriteResult wr = handle.write(write,
                isBackupWrite, reloadOV, readCheckSums, force, tlogVersion, commitOptions, data,
                getStorageDevice().getDeviceWriteLatency());
        // The replica's tracked size follows the size reported by the write.
        owner.setSize(wr.getResponse().getSizeInBytes());
        if (isDebug()) {
            logMessage(LEVEL_DEBUG, this, "wrote to disk (f:%s o:%d v:%d d:%s t:%d)", owner,
                    write.getObjectNumber(), write.getObjectVersion(),
                    getStorageDevice().getDeviceId(), tlogVersion);
        }

        if (data != null) {
            // Bytes are recorded only for writes that carry data.
            getStorageDevice().recordWrite(data.remaining());
        }
        // The tracker is stopped only when one was returned for this size.
        if(t != null) {
           t.stop();
        }
        if (isRmw) {
            handle.notifyClose();
        }
        return wr;
    }

    protected boolean checkTruncateVersion(FileHandle handle, long receivedVersion)
            throws ErrorResponseException {
        // Compares the newest local truncate version with the received one: local 5 and received 6
        // returns false so the log is applied, equal versions return true as already applied, and
        // local 7 throws a storage error.
        List<TruncateOperation> localTlog = handle.getTruncateOperations();
        long localVersion =
                localTlog.isEmpty() ? 0 : localTlog.get(localTlog.size() - 1).getVersion();
        if (localVersion < receivedVersion) {
            return false;
        } else if (localVersion > receivedVersion) {
            getStorageDevice().recordRejectLocalTlog();
            throw new ErrorResponseException(STORAGE_ERROR,
                    "Operation rejected: Local truncate version is newer than remote.");
        }
        return true;
    }

    protected GlobalTypes.OSDWriteResponse applyTruncateRecords(
            ReplicatedFile owner, FileHandle handle, List<STORAGESERVICEREPLICATION.TruncateRecord> records) throws StorageException,
            StorageStateException, ErrorResponseException,
            IOException {
        GlobalTypes.OSDWriteResponse tlogResult = null;
        if (records.isEmpty()) {
            return tlogResult;
        }
        // The last record is treated as the newest and alone decides whether the log is new.
        long receivedVersion = records.get(records.size() - 1).getVersion();
        if (checkTruncateVersion(handle, receivedVersion)) {
            return tlogResult;
        }
        // The size limit is checked only after the version check, so an already-applied log of any
        // length is accepted.
        checkTruncateLogLimit(owner, records);

        List<TruncateOperation> localOps = handle.getTruncateOperations();
        final long currentTruncateVersion = localOps.isEmpty()
                                            ? 0 : localOps.get(localOps.size() - 1).getVersion();
        long minSize = Long.MAX_VALUE;
        STORAGESERVICEREPLICATION.TruncateRecord tlog = null;
        // Among records newer than the local log, the one with the smallest file size is applied;
        // because of <= a later record wins ties, so for sizes 100, 40, 40 the third record is
        // chosen.
        for (STORAGESERVICEREPLICATION.TruncateRecord rec : records) {
            if (rec.getVersion() > currentTruncateVersion && rec.getFileSizeInBytes() <= minSize) {
                minSize = rec.getFileSizeInBytes();
                tlog = rec;
            }
        }
        if (tlog != null) {
            tlogResult = applyTruncateRecord(owner, handle, tlog, null);
            // The replica tracker is updated only when the truncate actually reached the requested
            // size.
            if (tlogResult.getSizeInBytes() == tlog.getFileSizeInBytes()) {
                getReplicaTracker().updateFileVersion(owner, tlog.getLastObjectNumber());
            }
        }
        // The whole received log is saved even when no record needed applying.
        handle.saveTruncateLog(records);
        return tlogResult;
    }

    protected GlobalTypes.OSDWriteResponse applyTruncateRecord(ReplicatedFile owner, FileHandle handle,
            STORAGESERVICEREPLICATION.TruncateRecord rec, EcCommitOptions optionsFromCommit)
            throws StorageException, StorageStateException, ErrorResponseException, IOException {
        GlobalTypes.OSDWriteResponse result = handle.getWriteResponse();
        // A non-zero target at or above the current size needs no truncate, so current 100 and
        // target 150 returns the current response; a target of 0 always truncates.
        if (rec.getFileSizeInBytes() != 0 && result.getSizeInBytes() <= rec.getFileSizeInBytes()) {
            return result;
        }
        EcCommitOptions usedOptions = null;
        // Options from a commit are used only if the record carries no commit id (-1) or the same
        // one; without commit options, a commit id on the record builds its own options.
        if (optionsFromCommit != null) {
            ErrorResponses.checkArgument(
                    rec.getEcCommitId() == -1 ||
                    rec.getEcCommitId() == optionsFromCommit.getCommitId(),
                    "Primary shrink options %s incompatible to truncate record %s",
                    optionsFromCommit, rec);
            usedOptions = optionsFromCommit;
        } else if (rec.hasEcCommitId()) {
            usedOptions = new EcCommitOptions(rec.getEcCommitId());
        }

        MetricTimer t = getStorageDevice().getDeviceTruncateLatency();
        t.start();
        result = handle.truncate(rec.getFileSizeInBytes(),
                rec.getTruncateEpoch(), rec.getVersion(),
                rec.getTruncatedObjectVersion(), usedOptions);
        t.stop();
        owner.setSize(result.getSizeInBytes());
        return result;
    }

    protected void checkWritable() throws ErrorResponseException {
        if (getFileSettings().isFull()) {
            getStorageDevice().recordNoSpaceError();
            throw retryTruncateError;
        }
    }

    protected void reportFailure(ReplicatedFile file,
            String label, Throwable error, Callback cb) {
        // Only a missing file releases the handle; if the release throws, deleting stays true and
        // the file is still unregistered.
        if (error instanceof FileNotFoundException) {
            boolean deleting = true;
            try {
                deleting = file.releaseFileHandle(true);
            } catch (Throwable ignore) {
            }
            if (deleting) {
                getStorageDevice().unregisterOpenFile(file.getFileId());
            }
        }
        reportError(file.getFileId(), label, error, cb);
    }

    /**
     * Maps the throwable to the device's error response tagged with identifier and label and
     * passes it to the callback.
     */
    protected void reportError(String identifier,
            String label, Throwable error, Callback cb) {
        cb.onFailure(getStorageDevice().toErrorResponse(identifier, label, error));
    }

    protected static void checkEpoch(int epoch, FileHandle handle) throws ErrorResponseException,
            IOException {
        // Epoch 0 disables the check; request epoch 3 against primary epoch 4 is rejected, while
        // epoch 4 or 5 passes.
        if (epoch != 0 && epoch < handle.getPrimaryEpoch()) {
          throw staleTruncateError;
        }
    }

    /**
     * Returns whether a truncate with a version newer than the written object version
     * ends at or before the written object.
     */
    static boolean hasNewerTruncate(ObjectWrite write, List<TruncateOperation> ops) {
        if (ops.isEmpty()) {
            return false;
        }
        // Scans newest to oldest and stops at the first operation not newer than the write; for a
        // write of version 5 at object 2, operations with versions 8 and 6 are examined and one
        // ending at object 2 or below returns true.
        for (int i = ops.size() - 1; i >= 0; --i) {
            TruncateOperation op = ops.get(i);
            if (op.getVersion() <= write.getObjectVersion()) {
                break;
            }
            if (op.getLastObjectNumber() <= write.getObjectNumber()) {
                return true;
            }
        }
        return false;
    }

    public static void checkTruncateLogLimit(
            ReplicatedFile owner, List<STORAGESERVICEREPLICATION.TruncateRecord> records)
            throws ErrorResponseException {
        // More records than the limit bump the overflow counter and fail with
        // RETRY_OTHER_IMMEDIATELY; exactly the limit is accepted.
        if (records.size() > truncateLogLimit.get()) {
            truncateLogOverflows.add(1);
            throw new ErrorResponseException(
                    ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "(f:%s) Truncate log limit reached; replica set will be re-initialized to compensate",
                    owner.getFileId());
        }
    }
}
