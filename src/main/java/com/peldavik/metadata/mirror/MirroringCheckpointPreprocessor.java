/*
 * Prepares a pulled checkpoint of a mirrored volume so this device can serve it as a mirror.
 * prepare() checks for cancellation and returns early if the root directory already carries the
 * volume name. Otherwise it registers itself as the mirroring manager's connection and runs a
 * fixed chain of retrying transactions against the store from copyForPreprocessing: clear
 * connection entries, remove top-level entries, rewrite file metadata in batches, rewrite
 * accounting, reset usage counters and snapshots, patch the root name, then add replicas. Each
 * step checks the volatile cancel reason. failureDomainFileCount is shared between the accounting
 * transaction and its entry handler.
 */
package com.peldavik.metadata.mirror;

import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.db.replication.async.CheckpointPolicy;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.EntryCursor;
import com.peldavik.metadata.volume.VolumeAccounting;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.metadata.volume.VolumeStatistics;
import com.peldavik.metadata.accounting.AccountingValue;
import com.peldavik.metadata.accounting.DirectoryEntry;
import com.peldavik.metadata.accounting.DynamicMetadataCursor;
import com.peldavik.metadata.accounting.EntryHandler;
import com.peldavik.metadata.accounting.IndexKind;
import com.peldavik.metadata.volume.accounting.MetadataCursorEntry;
import com.peldavik.metrics.Gauge2;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Preprocesses the pulled checkpoint of a mirrored volume */
public class MirroringCheckpointPreprocessor implements CheckpointPolicy, CancellableTask {

    /**
     * Incremented once per prepare() call that runs every step; calls that return early because
     * the root is already patched do not count.
     */
    private static final Gauge2 preprocessedCheckpointsMetric =
            new Gauge2("/metadata/mirroring/num_preprocessed_checkpoints",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of checkpoints preprocessed by this service");

    /** Amount of files preprocessed per transaction */
    private static final IntegerConstant fileBatchSize =
            new IntegerConstant("metadata.mirroringCheckpointPreprocessor.numFilesBatch",
                    20);

    /** Number of preprocessed files between progress log messages */
    private static final LongConstant progressReportInterval =
            new LongConstant("metadata.mirroringCheckpointPreprocessor.numFilesBetweenProgressMessages",
                    100_000L);

    /** Number of retries we allow when adding a replica to the pulled volume */
    private static final IntegerConstant replicaAddRetries =
            new IntegerConstant("metadata.mirroringCheckpointPreprocessor.replicaAddRetries", 20);

    /** Delay between retries when adding a replica to the pulled volume */
    private static final TimeConstant replicaAddRetryDelay =
            new TimeConstant("metadata.mirroringCheckpointPreprocessor.replicaAddRetryDelay", 5000,
                    TimeUnit.MILLISECONDS);

    /**
     * Used only to look up the mirror device id for the rewritten file metadata.
     */
    private final MirrorOperation volumeContext;
    /**
     * Package-private so the inner transactions can read it; the root entry (file id 1) is
     * compared against these bytes to tell whether preprocessing already finished.
     */
    final ByteString rootFileName;
    /**
     * UTF-8 decoding of rootFileName, used only in log and error messages.
     */
    private final String volumeName;
    private final VolumeBackend metadataStore;
    /**
     * Raw list whose elements are unboxed with a (long) cast in addReplicas, so each must be a
     * Long or the cast throws ClassCastException.
     */
    private final List replicaDeviceIds;

    /** File count summed up over the failure domains of the pulled checkpoint */
    long failureDomainFileCount;

    /** Non-null value indicates that preprocessing was asked to be cancelled */
    private volatile String cancelReason;

    /**
     * Creates a new preprocessor
     * rootFileName the name of the volume, the root directory is patched to this name.
     */
    public MirroringCheckpointPreprocessor(MirrorOperation volumeContext,
            String newVolumeName,
            ByteString rootFileName, VolumeBackend metadataStore,
            List replicaDeviceIds) {
        this.volumeContext = volumeContext;
        this.rootFileName = rootFileName;
        // Derived once here; later changes to rootFileName cannot happen because the field is
        // final.
        this.volumeName = rootFileName.toStringUtf8();
        this.metadataStore = metadataStore;
        this.replicaDeviceIds = replicaDeviceIds;
    }

    // synchronous
    @SneakyThrows
    @Override
    public void prepare() {
        // Checked before any store access, so a cancelled task fails with CANCELLED even if the
        // root was already patched.
        throwIfCancelled();

        /** skip preprocessing if the root directory is already patched */
        try {
            // The root is patched after all rewriting steps, so a patched root means those steps
            // committed and the rerun does nothing. Only addReplicas runs after the patch, so a
            // call following a failure in addReplicas skips replica adding as well.
            if (isRootPatched()) {
                return;
            }
        } catch (RetryableException ex) {
            // The check's RetryableException is wrapped; @SneakyThrows lets prepare() throw
            // checked exceptions although the overridden method declares none.
            throw new ErrorResponseException(ex);
        }
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%d) Preprocessing pulled database for volume %s",
                metadataStore.getDeviceId(), volumeName);

        // The registration is undone in the finally block, which covers every exit after this
        // point; the early return above never registers.
        metadataStore.getMirroringManager().setConnection(this);

        try {
            long numFiles;
            // Initialized before the first step and again after the last one.
            metadataStore.initialize();
            // Steps run strictly in this order, each as its own retried transaction, so a failure
            // leaves earlier steps committed and later ones not run.
            clearDeviceEntries();
            removeTopLevelFiles();
            // Counts only regular files, not every entry the cursors visited.
            numFiles = preprocessFiles();
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%d) Preprocessed %d files from pulled database for volume %s",
                    metadataStore.getDeviceId(), numFiles, volumeName);
            writeFailureDomainAccounting();
            // Runs after the accounting rewrite; it zeroes the volume-level usage and
            // per-device-class byte counters and removes all snapshots.
            resetAccountingAndSnapshots();

            // The future is handed to the patch transaction as its callback, and get() blocks this
            // thread on it before the check below.
            RpcFuture future = RpcFuture.create();
            patchRootDirectory(future);
            future.get();
            // Only evaluated with assertions enabled; the message shows the root inode read back.
            assert isRootPatched() : metadataStore.getFile(1L, null);

            // Replicas are added only after the root carries the volume name.
            addReplicas();

            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%d) Metadata preprocessing of of new volume mirror %s is complete",
                    metadataStore.getDeviceId(), volumeName);

            preprocessedCheckpointsMetric.increment();

            metadataStore.initialize();
        } catch (ErrorResponseException ex) {
            // Already-typed errors, including CANCELLED from throwIfCancelled, pass through
            // unchanged; the other two kinds are wrapped.
            throw ex;
        } catch (RetryableException ex) {
            throw new ErrorResponseException(ex);
        } catch (RuntimeException ex) {
            throw new ErrorResponseException(ex);
        } finally {
            // Runs on success and on every exception thrown after the connection was set.
            metadataStore.getMirroringManager().clearConnection();
        }
    }

    /**
     * This method resets the usage counters and removes snapshots from the volume copy
     * of a pulled checkpoint
     */
    private void resetAccountingAndSnapshots() throws ErrorResponseException {
        // Both transactions use the same store object and are retried independently; counters are
        // reset before snapshots are deleted.
        VolumeBackend copy = metadataStore.copyForPreprocessing();
        new ResetAccountingCounters(copy).executeWithRetry();

        new DeleteVolumeSnapshots(copy).executeWithRetry();
    }

    /**
     * Deletes all connection entries from the volume copy of a pulled checkpoint
     */
    private void clearDeviceEntries() throws ErrorResponseException {
        VolumeBackend copy = metadataStore.copyForPreprocessing();
        new ClearDeviceEntries(copy).executeWithRetry();
        // With assertions enabled, checks that the deletions leave the maximum connection id at
        // zero.
        assert copy.getVolumeInfo().getMaxConnectionId() == 0;
    }

    /**
     * Removes the entries found in the top level directory
     */
    private void removeTopLevelFiles() throws ErrorResponseException {
        VolumeBackend copy = metadataStore.copyForPreprocessing();
        new RemoveTopLevelFiles(copy).executeWithRetry();
    }

    /**
     * Update all pulled file metadata files from a checkpoint.
     * @return Returns the number of files that were preprocessed
     */
    private long preprocessFiles() throws ErrorResponseException {
        throwIfCancelled();
        VolumeBackend copy = metadataStore.copyForPreprocessing();
        // Passed to RewriteFileMirrorMetadata as mirrorKind and stored in every offline file
        // descriptor.
        final int mirrorDeviceId = volumeContext.getMirrorDeviceId(copy);
        // One-element arrays let the inner transaction update counts that this loop reads after
        // each batch.
        final long[] fileCount = new long[1];
        // Holds the last file id visited; each new cursor opens at the position the previous batch
        // reached.
        final long[] processedCount = new long[1];
        final long batchSize = fileBatchSize.get();

        // Ends only when a freshly opened cursor has no entry; each pass opens, drains and closes
        // one cursor.
        while (true) {
            try (DynamicMetadataCursor cursor = copy.openDynamicMetadataCursor(
                        processedCount[0], false, batchSize, null)) {
                // Checked once per batch, so cancellation takes effect between batches, not inside
                // one.
                throwIfCancelled();
                if (!cursor.hasNext()) {
                    break;
                }
                new RewriteFileMirrorMetadata(copy, cursor, processedCount, mirrorDeviceId, fileCount)
                    .executeWithRetry();

                if (fileCount[0] % progressReportInterval.get() == 0) {
                    Logging.logMessage(Logging.LEVEL_INFO, MirroringCheckpointPreprocessor.this,
                                    "(d:%d) Preprocessed %d files from pulled database for volume %s.",
                                    copy.getDeviceId(), fileCount[0], volumeName);
                }
            }
        }
        // Directories, other file types and ids with no metadata are visited but not counted.
        return fileCount[0];
    }

    private void writeFailureDomainAccounting() throws ErrorResponseException {
        VolumeBackend volumeCopy = metadataStore.copyForPreprocessing();
        // Reset here and again inside each transaction attempt, so a retry does not add domain
        // counts twice.
        failureDomainFileCount = 0;
        try {
            new WriteFailureDomainAccounting(volumeCopy).executeWithRetry();
        } catch (ErrorResponseException ex) {
            // Any error from the retried transaction is logged and rethrown as
            // INTERNAL_SERVER_ERROR wrapping the original exception.
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Cancelled preprocessing of pulled volume %s because " +
                    "of unexpected exception: %s", volumeName, ex);
            throw new ErrorResponseException(
                    RPC.ErrorType.INTERNAL_SERVER_ERROR, ex);
        }
    }

    /** Patch the root directory with the name of the volume */
    private void patchRootDirectory(Callback patchTarget) throws ErrorResponseException {
        VolumeBackend volumeCopy = metadataStore.copyForPreprocessing();
        // The callback is forwarded to the transaction opening, which is how prepare() waits on
        // the patch.
        new PatchRootDirectory(volumeCopy, patchTarget).executeWithRetry();
    }

    /** Returns {@code true} if the root dir is patched */
    private boolean isRootPatched() throws RetryableException {
        // The root directory is file id 1; the byte-wise name match against rootFileName is the
        // "already done" marker for prepare().
        return metadataStore.copyForPreprocessing().getFile(1L, null)
            .getFileName().equals(rootFileName);
    }

    /**
     * add mirroring replicas if it is not the mirror device itself, retrying while the
     * pulled volume is not yet in sync or adding the replica fails
     */
    private void addReplicas() throws ErrorResponseException {
        VolumeBackend volumeCopy = metadataStore.copyForPreprocessing();
        for (Object replicaDeviceIdObject : replicaDeviceIds) {
            // Unboxes the list element; a non-Long element throws ClassCastException here.
            long replicaDeviceId = (long) replicaDeviceIdObject;
            // The device running the preprocessing is not added as its own replica.
            if (replicaDeviceId != volumeCopy.getDeviceId()) {

                int retriesLeft = replicaAddRetries.get();

                /** retry loop for checking if volume is in sync and for adding the replica.
                 * Up to "retries" retries with a delay between them  */
                while (retriesLeft >= 0) {
                    RpcFuture checkSyncFuture = RpcFuture.create();
                    // The replica id as a decimal string is the record key; a failure of this
                    // future is treated as "not yet in sync".
                    volumeCopy.putRecord(Long.toString(replicaDeviceId), checkSyncFuture);
                    try {
                        checkSyncFuture.get();
                    } catch (ErrorResponseException e) {
                        Logging.logMessage(Logging.LEVEL_INFO, this,
                                "(d:%d) Pulled volume %s not yet in sync for adding " +
                                        "replica %d: %s%s",
                                volumeCopy.getDeviceId(), volumeName,
                                replicaDeviceId, e.getMessage(),
                                retriesLeft > 0 ? ", will retry in " +
                                        replicaAddRetryDelay.getInMs() + " milliseconds." :
                                        ", aborting after " + replicaAddRetries.get() +
                                        " retries.");
                        // Post-decrement compares before lowering: at 0 there is no sleep and
                        // retriesLeft becomes -1, which ends the loop.
                        if (retriesLeft-- > 0) {
                            try {
                                // A sleeping thread that is interrupted restores its interrupt
                                // flag and fails the whole step instead of retrying.
                                Thread.sleep(replicaAddRetryDelay.getInMs());
                            } catch (InterruptedException interruptedException) {
                                Thread.currentThread().interrupt();
                                throw new ErrorResponseException(ErrorResponses.internalError(
                                        "Service interrupted " +
                                                "during checkIfInSyncForReplicaAddOnPreprocessing"));
                            }
                        }
                        // Proceed with next iteration
                        continue;
                    }

                    RpcFuture future = RpcFuture.create();
                    // A completed future means the device was added and the loop breaks with
                    // retriesLeft still non-negative.
                    volumeCopy.addDevice(replicaDeviceId, -1L, future);
                    try {
                        future.get();
                        Logging.logMessage(Logging.LEVEL_INFO, this,
                                "(d:%d) Added replica device %d to pulled volume %s.",
                                volumeCopy.getDeviceId(), replicaDeviceId, volumeName);
                        // No errors -> break from loop
                        break;
                    } catch (ErrorResponseException e) {
                        Logging.logMessage(Logging.LEVEL_INFO, this,
                                "(d:%d) Could not add replica device %d to pulled volume %s: %s%s",
                                volumeCopy.getDeviceId(), replicaDeviceId, volumeName,
                                e.getMessage(),
                                retriesLeft > 0 ? ", will retry in " +
                                        replicaAddRetryDelay.getInMs() + " milliseconds." :
                                        ", aborting after " + replicaAddRetries.get() +
                                        " retries.");
                        // Same countdown as the sync path; the final failure leaves retriesLeft at
                        // -1 without sleeping.
                        if (retriesLeft-- > 0) {
                            try {
                                Thread.sleep(replicaAddRetryDelay.getInMs());
                            } catch (InterruptedException interruptedException) {
                                Thread.currentThread().interrupt();
                                throw new ErrorResponseException(ErrorResponses.internalError(
                                        "Service interrupted " +
                                                "during addReplica"));
                            }
                        }
                        // Proceed with next iteration
                    }
                }
                // Reached with a negative value only when every attempt failed, since success
                // breaks out earlier.
                if (retriesLeft < 0) {
                    throw new ErrorResponseException(ErrorResponses.internalError(
                            "Could not add replica device " + replicaDeviceId +
                                    " to pulled volume " + volumeName));
                }
            }
        }
    }

    /** Throws an error if this task was cancelled */
    @SneakyThrows
    final void throwIfCancelled() {
        // Any non-null reason aborts the current step; @SneakyThrows lets callers such as the
        // transaction bodies throw it without declaring it.
        if (cancelReason != null) {
            throw new ErrorResponseException(RPC.ErrorType.CANCELLED, cancelReason);
        }
    }

    @Override
    public void cancel(String reason) {
        // A null reason leaves the task uncancelled; a later call replaces the stored reason.
        cancelReason = reason;
    }

    @Override
    public boolean isCancelRequested() {
        return cancelReason != null;
    }

    @Override
    public String getCancelReason() {
        // Returns null while no cancellation was requested.
        return cancelReason;
    }

    /** Reset accounting counters of the copy of a pulled check point */
    class ResetAccountingCounters extends RetryingTransaction {
        /**
         * Shadows the outer metadataStore, so inside these transaction classes the name refers to
         * the store passed in, not the outer one.
         */
        final VolumeBackend metadataStore;

        ResetAccountingCounters(VolumeBackend metadataStore) {
            this.metadataStore = metadataStore;
        }

        @Override
        public Void execute() throws RetryableException {
            // Checked on every attempt, so a retry after cancellation stops.
            throwIfCancelled();
            /** Reset the usage counters of the volumeInfo object */
            try (ErrorClassifier transaction = metadataStore.openPrimaryTransaction((Callback) null)) {
                // Volume usage and both byte counters of every DeviceClass value are zeroed in one
                // transaction and committed together.
                metadataStore.getVolumeInfo().setUsageBytes(0, transaction);
                for (MRCDATAMODEL.DeviceClass deviceClass : MRCDATAMODEL.DeviceClass.values()) {
                    metadataStore.getVolumeInfo().setDeviceBytes(deviceClass, 0, transaction);
                    metadataStore.getVolumeInfo().setDeviceSecondaryBytes(deviceClass, 0, transaction);
                }
                transaction.commit();
                // Void transactions return null as their result.
                return null;
            }
        }
    }

    /** Delete all snapshots from the copy of a pulled checkpoint */
    class DeleteVolumeSnapshots extends RetryingTransaction {
        final VolumeBackend metadataStore;

        DeleteVolumeSnapshots(VolumeBackend metadataStore) {
            this.metadataStore = metadataStore;
        }

        @Override
        public Void execute() throws RetryableException {
            throwIfCancelled();
            try (ErrorClassifier transaction = metadataStore.openPrimaryTransaction((Callback) null)) {
                // Snapshots are read from the volume info and each is deleted by its version
                // within the same transaction.
                for (MRCMANAGEMENT.VolumeSnapshot snapshot : metadataStore.getVolumeInfo().getSnapshots()) {
                    assert snapshot != null;
                    metadataStore.getVolumeInfo().deleteSnapshot(snapshot.getVersion(), transaction);
                }
                transaction.commit();
            }
            return null;
        }
    }

    /** Deletes all connection entries from the volume copy of a pulled checkpoint. */
    class ClearDeviceEntries extends RetryingTransaction {
        final VolumeBackend metadataStore;

        ClearDeviceEntries(VolumeBackend metadataStore) {
            this.metadataStore = metadataStore;
        }

        @Override
        public Void execute() throws RetryableException {
            throwIfCancelled();
            try (ErrorClassifier transaction = metadataStore.openPrimaryTransaction((Callback) null)) {
                // The bound is read once and the loop is inclusive, so ids 0 through max are
                // deleted: max+1 deletions, and id 0 is deleted even when max is 0.
                int maxConnectionId = metadataStore.getVolumeInfo().getMaxConnectionId();
                for (int i = 0; i <= maxConnectionId; i++) {
                    // Deletion goes through the static VolumeAccounting call with the transaction,
                    // not through metadataStore.
                    VolumeAccounting.deleteConnection(i, transaction);
                }
                transaction.commit();
            }
            return null;
        }
    }

    /**
     * Removes the entries found in the top level directory
     */
    class RemoveTopLevelFiles extends RetryingTransaction {
        final VolumeBackend metadataStore;

        RemoveTopLevelFiles(VolumeBackend metadataStore) {
            this.metadataStore = metadataStore;
        }

        @Override
        public Void execute() throws ErrorResponseException {
            throwIfCancelled();

            long topLevelDirId;
            try (ErrorClassifier transaction = metadataStore.openPrimaryTransaction((Callback) null)) {
                // A short transaction used only to read the id; it closes without a commit.
                topLevelDirId = metadataStore.getSnapshotFileId(transaction);
            }
            // The -2L result is treated as "no top-level directory", and the step succeeds without
            // changes.
            if (topLevelDirId == -2L) {
                // no top level directory found
                return null;
            }

            try (EntryCursor cursor = metadataStore.listDirectory(topLevelDirId, null, null, 0, 0)) {
                while (cursor.hasNext()) {
                    // Each cursor element is cast to DirectoryEntry; a different type would throw
                    // ClassCastException.
                    DirectoryEntry entry = (DirectoryEntry) cursor.next();
                    InodeMetadata metadata = entry.getMetadata();
                    // With assertions enabled, each entry must have metadata with inode id 1 and a
                    // non-zero parent id.
                    assert metadata != null && metadata.getId() == 1L
                            && entry.getParentId() != 0;

                    // Removal is keyed by parent 0 and the entry's name and runs outside any
                    // transaction opened here.
                    metadataStore.removeSnapshotEntry(0L, entry.getFileName());
                }
            }
            return null;
        }
    }

    /**
     * Rewrites the metadata of the files of one cursor batch as offline files
     * of the mirror device
     */
    class RewriteFileMirrorMetadata extends RetryingTransaction {
        final VolumeBackend metadataStore;
        final DynamicMetadataCursor cursor;
        final long[] processedCount;
        /**
         * The mirror device id from preprocessFiles, stored in each offline file descriptor.
         */
        final int mirrorKind;
        final long[] fileCountHolder;
        /**
         * Kept as a field so a retried attempt sees the entries drained on the first attempt; the
         * cursor is empty by then.
         */
        final List<MetadataCursorEntry> entries = new ArrayList<>();

        RewriteFileMirrorMetadata(VolumeBackend metadataStore,
                                  DynamicMetadataCursor cursor,
                                  long[] processedCount,
                                  int mirrorKind, long[] fileCountHolder) {
            this.metadataStore = metadataStore;
            this.cursor = cursor;
            this.processedCount = processedCount;
            this.mirrorKind = mirrorKind;
            this.fileCountHolder = fileCountHolder;
        }

        @Override
        public Void execute() throws RetryableException {
            // Entries are buffered once, so a retried transaction rewrites the same batch.
            while (cursor.hasNext()) {
                entries.add(cursor.nextEntry());
            }
            try (ErrorClassifier transaction = metadataStore.openPrimaryTransaction((Callback) null)) {
                // Counted locally and added to the shared total only after commit, so failed
                // attempts never inflate it.
                long preprocessedFileCount = 0;
                for (MetadataCursorEntry entry : entries) {
                    assert entry != null:
                        "Iterator failed, did not have next entry. This should never happen.";

                    InodeMetadata metadata = metadataStore.getFile(entry.getFileId(), transaction);
                    // Advanced for every entry, including non-files and missing metadata, so the
                    // next cursor starts after this whole batch.
                    processedCount[0] = entry.getFileId();
                    // Only regular files are rewritten; a null inode or a directory is skipped and
                    // not counted.
                    if (metadata != null && metadata.getFileType() == FileType.FILE) {
                        ++preprocessedFileCount;
                        MRCDATAMODEL.FileMetadata.Builder builder = metadata.toFileMetadata().toBuilder();
                        // The sanitizer edits the builder in place, using rootFileName.
                        MirrorLogApplier.sanitizeMetadata(rootFileName, builder);

                        // The new inode is built from the sanitized record with the old database
                        // key and volume name; links are copied from the old inode.
                        InodeMetadata updatedMetadata = InodeMetadata.fromMetadata(
                                builder.build(), metadata.getDbKey(), metadata.getVolumeName());
                        updatedMetadata.setLinks(
                                metadata.getParentIds(), metadata.getFileNames());
                        // Sets the stub size on the old inode object, which is then passed as the
                        // first argument of the update.
                        metadata.setRemoteFileStubSize(metadata.getSize());
                        // Describes the file as offline on the mirror device with the same id and
                        // size.
                        FileMetadata fileMetadata = FileMetadata.createOfflineFile(
                                mirrorKind, entry.getFileId(), metadata.getSize());

                        // Metadata update and remote stub write share the transaction, so both
                        // commit or neither does.
                        metadataStore.updateStoredMetadata(metadata, updatedMetadata, fileMetadata, transaction);
                        metadataStore.writeRemoteStub(entry.getFileId(), fileMetadata.getRemoteFileStub(), transaction);
                    }
                }
                transaction.commit();
                // Example: a batch of 20 entries with 18 regular files and 2 directories adds 18.
                fileCountHolder[0] += preprocessedFileCount;
                return null;
            }
        }
    }

    /**
     * Write accounting values for the target site of a mirror:
     * the file counts of all failure domains are summed up into a single
     * failure-domain entry.
     */
    class WriteFailureDomainAccounting extends RetryingTransaction {
        final VolumeBackend metadataStore;

        WriteFailureDomainAccounting(VolumeBackend metadataStore) {
            this.metadataStore = metadataStore;
        }

        @Override
        public Void execute() throws RetryableException {
            // The transaction is opened before the cancel check, so a cancelled attempt still
            // closes it through try-with-resources.
            try (ErrorClassifier transaction = metadataStore.openPrimaryTransaction((Callback) null)) {
                throwIfCancelled();
                // Reset per attempt so a retried transaction starts the sum from zero.
                failureDomainFileCount = 0;
                // The handler rewrites each statistics entry through this transaction and
                // accumulates failure-domain file counts.
                metadataStore.getVolumeInfo().applyUsageUpdate(
                        new AccountingEntryWriter(transaction));
                // Written after all entries were visited; the key is the FAILURE_DOMAIN prefix
                // plus the four big-endian bytes of -1. Example: domains with 30 and 12 files
                // yield one entry holding 42.
                metadataStore.getVolumeInfo().applyRawUsage(
                        IndexKind.FAILURE_DOMAIN.addPrefixToKey(Ints.toByteArray(-1)),
                        new AccountingValue(failureDomainFileCount), transaction);
                transaction.commit();
                return null;
            }
        }

        /** Reads all accounting statistics of the pulled checkpoint and writes them for the current site */
        class AccountingEntryWriter implements EntryHandler {
            /**
             * The enclosing transaction; every rewrite made by handle() joins it.
             */
            final ErrorClassifier transaction;

            AccountingEntryWriter(ErrorClassifier transaction) {
                this.transaction = transaction;
            }

            @Override
            public void handle(IndexKind indexKind, byte[] key, VolumeStatistics value) {
                // Nothing to rewrite for empty values
                if (AccountingValue.EMPTY.equals(value)) {
                    return;
                }
                switch (indexKind) {
                    case DEVICE:
                        // device usage is reset
                        metadataStore.getVolumeInfo().applyRawUsage(key, AccountingValue.EMPTY, transaction);
                        break;
                    case FAILURE_DOMAIN:
                        // usage is reset, the file count is summed up for the single
                        // failure-domain entry
                        metadataStore.getVolumeInfo().applyRawUsage(key, AccountingValue.EMPTY, transaction);
                        // Adds to the outer field, which the enclosing execute() writes out once
                        // the walk ends.
                        MirroringCheckpointPreprocessor.this.failureDomainFileCount +=
                                value.getFileCount();
                        break;
                    case USER:
                    case GROUP:
                    case VOLUME_UNLINKED_FILES:
                        // User, group and unlinked-file entries are rewritten as a value built
                        // from the file count alone.
                        metadataStore.getVolumeInfo().applyRawUsage(key,
                                new AccountingValue(value.getFileCount()), transaction);
                        break;
                    case EXTERNAL:
                        // skip external accounting during preprocessing.
                        break;
                    default:
                        // Any kind not listed aborts the attempt with an unchecked exception.
                        throw new UnsupportedOperationException(
                                "Unsupported accounting type: " + indexKind);
                }
            }
        }
    }

    /** Patches the name of the root directory to the name of the volume */
    class PatchRootDirectory extends RetryingTransaction {
        /**
         * Shadows the outer store; patchTarget is the callback prepare() waits on.
         */
        final VolumeBackend metadataStore;
        final Callback patchTarget;

        PatchRootDirectory(VolumeBackend metadataStore, Callback patchTarget) {
            this.metadataStore = metadataStore;
            this.patchTarget = patchTarget;
        }

        @Override
        public Void execute() throws RetryableException {
            throwIfCancelled();

            // The callback is bound to this transaction, which is how the caller's future learns
            // the outcome.
            try (ErrorClassifier transaction = metadataStore.openPrimaryTransaction(patchTarget)) {
                InodeMetadata rootDirectory =
                        metadataStore.getFile(1L, transaction);
                // With assertions enabled a second patch fails; prepare() avoids one through
                // isRootPatched.
                assert !rootDirectory.getFileName().equals(rootFileName) :
                        "Root dir already patched: " + rootDirectory;
                // Moves the root's link under parent 0 from its pulled name to rootFileName.
                metadataStore.replaceHardLinkEntry(rootDirectory, 0, rootDirectory.getFileName(),
                        0, rootFileName, null, transaction);
                // Persists the root inode in the same transaction as the link change before
                // committing.
                metadataStore.updateMetadata(rootDirectory, transaction);
                transaction.commit();
                return null;
            }
        }
    }
}
