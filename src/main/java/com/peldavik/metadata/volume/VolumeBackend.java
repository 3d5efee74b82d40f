/*
 * Keeps the metadata of one volume. Inode records live in a directory tree index, keyed by parent
 * id and name, and in a file id index, keyed by file id, which holds back-links to parents and,
 * once an inode has been moved there, its full metadata; files can also carry dynamic metadata. A
 * backend starts as INSTANTIATED (from create or the constructor), must reach INITIALIZED through
 * initialize before normal use, and close moves it to CLOSED. Reads and writes take an
 * ErrorClassifier transaction or an IndexWriter2 batch, so callers group several writes under one
 * commit. Snapshots, versioned names, replication connections and replica-set changes go through
 * the shared VolumeAccounting, the volume database and the mirroring manager.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.common.PathConstants;
import com.peldavik.constants.StringConstant;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.database2.Database;
import com.peldavik.database2.IndexOrder;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database.transaction.BatchKey;
import com.peldavik.database.transaction.IndexWriter2;
import com.peldavik.database.transaction.IsolationLevel;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.BatchUpdate;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.NoOpCallback;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.IndexKind;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.ReplicaSet;
import com.peldavik.metadata.ReplicaSetUpdater;
import com.peldavik.metadata.lucene.LuceneIndexer;
import com.peldavik.metadata.mirror.VolumeMirror;
import com.peldavik.metadata.policy.PolicyContext;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.accounting2.UsageListener;
import com.peldavik.metadata.accounting.AccountingListener;
import com.peldavik.metadata.accounting.CollectionHandler;
import com.peldavik.metadata.accounting.DatabaseAccessor;
import com.peldavik.metadata.accounting.DynamicMetadataCursor;
import com.peldavik.metadata.accounting.FileIdCursor;
import com.peldavik.metadata.volume.storage.FileIdCursorFilter;
import com.peldavik.metadata.accounting.IndexStore;
import com.peldavik.metadata.accounting.StorageContext;
import com.peldavik.metadata.volume.storage.TimestampUpdate;
import com.peldavik.metadata.volume.storage.TimestampUpdateType;
import com.peldavik.metadata.volume.storage.VolumeCounters;
import com.peldavik.metadata.accounting.VolumeDatabase;
import com.peldavik.metadata.index.table.DirectoryTreeIndex;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.metadata.index.table.FileIdKeys;
import com.peldavik.proto.GlobalTypes.AccessControlList;
import com.peldavik.proto.MRCDATAMODEL.AsyncReplicationDestination;
import com.peldavik.proto.MRCDATAMODEL.AsyncReplicationSource;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.ExternalStorageLocation;
import com.peldavik.proto.MRCDATAMODEL.FileCopyStatus;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL.VolumeConnection;
import com.peldavik.proto.MRCDATAMODEL.VolumeConnection.Type;
import com.peldavik.proto.MRCMANAGEMENT.VolumeMode;
import com.peldavik.proto.MRCMANAGEMENT.VolumeSnapshot;
import com.peldavik.proto.POLICIESDATAMODEL.OrdinaryUserPrivilegePolicy;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.VOLUMECONFIGURATION.VolumeConfiguration;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.ByteStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import lombok.SneakyThrows;

/**
 * Backend for a volume.
 */
public class VolumeBackend {
    /**
     * Public UTF-8 prefix constant; no method shown here reads it.
     */
    public static final ByteString peldavikPrefix = ByteString.copyFromUtf8("peldavik.");
    /** character that allows to read a specific version of file and directories */
    private final static StringConstant versionHandleDelimiter =
          new StringConstant("metadata.versionHandleDelimiter", "#");

    /**
     * Single shared predicate used by ensureReplicationSource to find this volume's existing
     * asynchronous replication source connection.
     */
    private static Predicate connectionFilter = new IndexIterator();

    /**
     * Device this backend runs on; it is passed into the log messages as the "(d:…)" value.
     */
    final long deviceId;
    private final ByteString tenantId;
    /**
     * UTF-8 text of the tenant id, cached once in the constructor and returned by getUuidString.
     */
    private final String uuidString;

    /**
     * Accessor for the directory tree index, the file id index and dynamic metadata; almost every
     * read and write below goes through it.
     */
    private final DatabaseAccessor metadataStore;
    /**
     * Volume database used for replica-set records, versioned and plain records, lease handling
     * and log iteration.
     */
    private final VolumeDatabase lockManager;
    private final StorageContext storage;

    /**
     * Accounting state shared with any copy made by copyForPreprocessing; it holds the snapshot
     * list, the volume mode and the connections.
     */
    final VolumeAccounting volume;
    /**
     * Null when the volume has no mirroring, and set to null after stopMirroring(true) succeeds;
     * several methods check for null before using it.
     */
    private VolumeMirror mirroringManager;
    private final SnapshotDirectory dirTreeIndex;
    final ReplicaSetUpdater listener;
    /**
     * True only for copies from copyForPreprocessing. Such copies skip the mirror-connection
     * guard, and close must not be called on them.
     */
    private final boolean preprocessing;
    private final LuceneIndexer mirrorSettings;
    private final ExternalStorageLocations lockRegistry;
    private final JournalWriter fileIndex;
    private final RemoteStubJournal dirIndex;
    private final CopyScheduler volumeRegistry;
    /**
     * Volatile because close and initialize change it under the object lock while isClosed reads
     * it without the lock.
     */
    private volatile VolumeState state;
    private VOLUMECONFIGURATION.VolumeConfiguration configuration;
    /** volume access policy context */
    private PolicyContext policyEngine;
    /**
     * Built from either a privilege policy or the policy engine. The privilege getters near the
     * end dereference it, so one of the two setters must run before them.
     */
    private PrivilegeSettings policySettings;
    /** the delimiter for version handles */
    private char delimiter;

    /**
     * Writes the initial volume state and the root inode entries of a new volume.
     */
    public static void initializeVolume(StorageContext storage, ByteString volumeUuid, ByteString rootUser,
          ByteString rootGroup, ByteString tenantId, int rootMode, GlobalTypes.AccessControlList acl,
          Collection initialEntries) {
        // All initial writes go into one batch, so storage.write stores the layout, counters and
        // root entries together with the caller's initial entries.
        BatchUpdate batch = new BatchUpdate();
        VolumeAccounting.writeInitialLayout(batch);
        VolumeCounters.initialize(1L, batch);
        long now = Clock.currentTimeSeconds();
        // The root is created as a directory with the caller's owner, group, mode and ACL; its
        // times come from the current clock in seconds.
        InodeMetadata rootInode = InodeMetadata.newDirectory(tenantId, volumeUuid, 0L, ByteString.EMPTY, 1L, now,
              rootUser, rootGroup, rootMode, 0L, acl);
        // The indexes are created before storeRootEntries writes into them.
        storage.getDatabaseAccessor().createIndexes();
        storeRootEntries(storage.getDatabaseAccessor(), rootInode, volumeUuid, batch);
        storage.write(batch, initialEntries);
    }

    public static VolumeBackend create(long deviceId,
          ByteString uuid, ByteString tenantId,
          StorageContext storage,
          DeviceSettings settings,
          IndexStore indexStore,
          VolumeSnapshotIndex volumes,
          UsageListener usageUpdater,
          ReplicaSetUpdater listener,
          VolumeMirror manager,
          LuceneIndexer mirrorSettings,
          ExternalStorageLocations lockRegistry,
          CopyScheduler volumeRegistry) {
        // The VolumeAccounting is built on the same database accessor the backend will use. New
        // backends always start non-preprocessing and INSTANTIATED, so initialize must run before
        // use.
        return new VolumeBackend(deviceId, tenantId, storage,
              new VolumeAccounting(uuid, storage.getDatabaseAccessor(), settings,
                    indexStore, volumes, usageUpdater),
              manager, mirrorSettings, false,
              VolumeState.INSTANTIATED, listener, lockRegistry, volumeRegistry);
    }

    VolumeBackend(long deviceId, ByteString tenantId,
          StorageContext storage,
          VolumeAccounting volumeInfo,
          VolumeMirror manager,
          LuceneIndexer mirrorSettings,
          boolean preprocessing,
          VolumeState state,
          ReplicaSetUpdater listener,
          ExternalStorageLocations lockRegistry,
          CopyScheduler volumeRegistry) {

        this.deviceId = deviceId;
        this.tenantId = tenantId;
        // The tenant id is decoded as UTF-8 text here; the assert below only rejects an empty
        // tenant id when assertions are enabled.
        this.uuidString = tenantId.toStringUtf8();
        this.storage = storage;
        this.metadataStore = storage.getDatabaseAccessor();
        this.lockManager =  storage.getVolumeDatabase();
        this.volume = volumeInfo;
        this.mirroringManager = manager;
        this.mirrorSettings = mirrorSettings;
        this.preprocessing = preprocessing;
        this.state = state;
        // The snapshot directory helper and both journals are created per backend instance, so a
        // preprocessing copy gets its own instances while sharing storage and accounting.
        this.dirTreeIndex = new SnapshotDirectory(tenantId, this);
        this.listener = listener;
        this.lockRegistry = lockRegistry;
        this.fileIndex = new JournalWriter(volumeInfo);
        this.dirIndex = new RemoteStubJournal(volumeInfo);
        this.volumeRegistry = volumeRegistry;
        assert (!tenantId.isEmpty()) : "Empty tenant id for volume";
        this.delimiter = getDelimiter();


    }

    /**
     * Create a copy of the {@link VolumeBackend} used for pre-processing.
     */
    public VolumeBackend copyForPreprocessing() {
        // The copy passes null for the indexer, so initialize on the copy skips the runTransaction
        // step, and passes preprocessing=true so checkNotPreprocessing never rejects it.
        return new VolumeBackend(deviceId, tenantId, storage, volume, mirroringManager, null,
              true, state, listener, lockRegistry, volumeRegistry);
    }

    @SneakyThrows
    private void checkNotPreprocessing() {
        // A regular backend is rejected while its mirroring manager still reports a connection.
        // The RETRY error type tells callers to try again later; only the preprocessing copy may
        // work on the volume in that phase.
        if (mirroringManager != null && !preprocessing && mirroringManager.hasConnection()) {
            // @SneakyThrows lets this checked exception escape from a method that declares none,
            // so every caller of this guard can fail with it.
            throw new ErrorResponseException(RPC.ErrorType.RETRY,
                  "Volume %s is still preprocessing the initial checkpoint from its mirror source",
                  volume.getVolumeId().toStringUtf8());
        }
    }

    public AccessSession openSession(IsolationMode isolationMode, Callback txnCallback) {
        checkNotPreprocessing();
        // The session shares this backend's accessor and both journals, so writes made through the
        // session use the same indexes as direct calls.
        return new AccessSession(this, isolationMode, metadataStore, fileIndex, dirIndex, txnCallback);
    }

    public AccessSession openSession(IsolationMode isolationMode,
          MRCMANAGEMENT.VolumeMode checkMode, Callback txnCallback) {
        checkNotPreprocessing();
        // A null mode skips the mode check, so this overload then behaves like the one above.
        if (checkMode != null) {
            checkMode(checkMode);
        }
        return new AccessSession(this, isolationMode, metadataStore, fileIndex, dirIndex, txnCallback);
    }

    @SneakyThrows
    void checkMode(MRCMANAGEMENT.VolumeMode checkMode) {
        // An OFFLINE volume only rejects requests that need ONLINE, with a retryable error. An
        // ONLINE volume rejects any requested mode other than ONLINE. Every other current mode is
        // an internal error. Example: current ONLINE, requested OFFLINE gives the "not in mode
        // OFFLINE for maintenance" error.
        MRCMANAGEMENT.VolumeMode currentMode = volume.getMode();
        switch (currentMode) {
            case OFFLINE:
                if (checkMode == MRCMANAGEMENT.VolumeMode.ONLINE) {
                    throw new ErrorResponseException(RPC.ErrorType.RETRY, "volume offline");
                }
                break;
            case ONLINE:
                if (checkMode != MRCMANAGEMENT.VolumeMode.ONLINE) {
                    throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                          "volume not in mode " + checkMode.toString() + " for maintenance");
                }
                break;
            default:
                throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, "unknown volume mode");
        }
    }

    public ErrorClassifier openTransaction(IsolationLevel isolation,
          Callback txnCallback) {
        checkNotPreprocessing();
        // A null callback is replaced by the shared no-op callback, so the accessor never receives
        // null.
        return metadataStore.openTransaction(isolation,
              txnCallback == null ? NoOpCallback.instance() : txnCallback);
    }

    public ErrorClassifier openPrimaryTransaction(Callback txnCallback) {
        checkNotPreprocessing();
        // Same as openTransaction but the isolation level is fixed to ISOLATED_RW_PRIMARY.
        return metadataStore.openTransaction(IsolationLevel.ISOLATED_RW_PRIMARY,
                txnCallback == null ? NoOpCallback.instance() : txnCallback);
    }

    public InodeMetadata getFile(long fileId) {
        // Reads outside any transaction at the latest position. A RetryableException is handed to
        // the fatal error handler and then rethrown unchecked, so callers never see a retryable
        // failure from this overload.
        try {
            return metadataStore.getFileMetadata(fileId, null, null);
        } catch (RetryableException e) {
            FatalErrorHandler.handle(e);
            throw new RuntimeException(e);
        }
    }

    public InodeMetadata getFile(long fileId, ErrorClassifier txn) {
        // A null log position means the latest state.
        return getFileAt(fileId, (LogSequenceNumber) null, txn);
    }

    @SneakyThrows
    public InodeMetadata getFileAt(long fileId, LogSequenceNumber position, ErrorClassifier txn) {
        return metadataStore.getFileMetadata(fileId, position, txn);
    }

    public InodeMetadata getFileById(long fileId, ErrorClassifier txn) {
        return metadataStore.getFileById(fileId, txn);
    }

    public InodeMetadata getChildFile(long parentId, ByteString childName, LogSequenceNumber pos, Long version,
            ErrorClassifier txn) {
        return lookupChildFile(parentId, childName, pos, version, false, txn);
    }

    public InodeMetadata getChildFileForWrite(long parentId, ByteString childName,
            LogSequenceNumber pos, Long version, ErrorClassifier txn) {
        return lookupChildFile(parentId, childName, pos, version, true, txn);
    }

    @SneakyThrows
    private InodeMetadata lookupChildFile(long parentId, ByteString childName, LogSequenceNumber pos, Long version,
            boolean forWrite, ErrorClassifier txn) {
        final InodeMetadata result = metadataStore.getFileByIdAndParent(parentId,
                childName, pos, version, txn, forWrite);
        // A live child with id 1 under the snapshot directory is a snapshot's link to the volume
        // root. The snapshot is then looked up by the child name, and its version is stamped on
        // the returned root so later reads see that snapshot.
        if (result != null
                && result.getDeletedByRpcRequestId() == null
                && result.getId() == 1L
                && parentId == dirTreeIndex.getSnapshotFileId(txn)) {
            MRCMANAGEMENT.VolumeSnapshot snapshot = volume.getSnapshotByKey(childName);
            // snapshot has been deleted
            if (snapshot == null) {
                // The link outlived its snapshot, so the lookup fails with ENOENT and the message
                // asks for manual removal.
                throw new ErrorResponseException(ErrorResponses.errnoError(
                        RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                        "Snapshot " + childName.toStringUtf8() + " not found, please delete snapshot directory manually"));
            }
            result.setSnapshotVersion(snapshot.getVersion());
        }
        return result;
    }

    /**
     * Unlike getChildFile, this skips the snapshot-link handling, so a snapshot entry comes back
     * as the plain root inode.
     */
    public InodeMetadata getChildFileUnchecked(long parentId, ByteString childName, LogSequenceNumber pos, Long version, ErrorClassifier txn) {
        return metadataStore.getFileByIdAndParent(parentId, childName, pos, version, txn, false);
    }

    /**
     * Returns the dynamic metadata of a file.
     */
    public FileMetadata getDynamicMetadata(long fileId,
            LogSequenceNumber position) {
        return metadataStore.getDynamicMetadata(fileId, position);
    }

    /**
     * Returns the dynamic metadata of a file within the given transaction.
     */
    public FileMetadata getDynamicMetadataInTransaction(long fileId,
            LogSequenceNumber position, ErrorClassifier txn) {
        return metadataStore.getDynamicMetadataInTransaction(fileId, position, txn);
    }

    /**
     * Returns the dynamic metadata of a file for write operations.
     */
    public FileMetadata getDynamicMetadataForWrite(long fileId,
            LogSequenceNumber position, ErrorClassifier txn) {
        return metadataStore.getDynamicMetadataForWrite(fileId, position, txn);
    }

    public EntryCursor createFileOperation(long parentId, LogSequenceNumber pos, byte[] key,
          int partialLength, long previousSnapshotVersion) {
        // The key must belong to parentId; the parent id is then turned into the file id key that
        // the accessor's cursor uses to scope the directory.
        DirectoryTreeKeys.checkKey(parentId, key);
        byte[] fileId = FileIdKeys.toKey(parentId);
        return metadataStore.createFileOperation(pos,
              fileId, key, partialLength, previousSnapshotVersion);
    }

    /**
     * Lists the entries (accounting.DirectoryEntry) of a directory from startKey on (null: from the
     * first), at most limit of them (0: all), as seen at the snapshot version (0: the volume's
     * current one) and at the log position (null: the latest).
     */
    public EntryCursor listDirectory(long dirId, LogSequenceNumber pos, byte[] startKey, int limit,
          long snapshotVersion) {
        // Example: limit 0 becomes Integer.MAX_VALUE, so all entries are listed; snapshotVersion 0
        // becomes the volume's current snapshot version.
        return metadataStore.createFileOperation(pos, FileIdKeys.toKey(dirId), startKey,
              limit == 0 ? Integer.MAX_VALUE : limit,
              snapshotVersion == 0 ? volume.getSnapshotVersion() : snapshotVersion);
    }

    public EntryCursor createRawOperation(byte[] fileId, byte[] key, int partialLength) {
        // Raw operations always read at the latest log position with the current snapshot version.
        final long previousSnapshotVersion = volume.getSnapshotVersion();
        return metadataStore.createFileOperation(null,
              fileId, key, partialLength, previousSnapshotVersion);
    }

    public DynamicMetadataCursor openDynamicMetadataCursor(long fileId,
          boolean findFileStubsOnly,
          long maxSnapshotVersion,
          CursorOptions cursorOptions) {
        return metadataStore.openDynamicMetadataCursor(fileId,
              findFileStubsOnly, maxSnapshotVersion, cursorOptions);
    }

    public FileIdCursor openFileIdCursor(long lowerBoundExclusive,
                                             long upperBoundExclusive,
                                             FileIdCursorFilter pageFilters) {
        return metadataStore.openFileIdCursor(lowerBoundExclusive, upperBoundExclusive, pageFilters);
    }

    public FileIdCursor openFileIdCursorFrom(long lowerBoundExclusive, long upperBoundExclusive) {
        return metadataStore.openFileIdCursorFrom(lowerBoundExclusive, upperBoundExclusive);
    }

    MRCDATAMODEL.FileIdIndexEntry readFileIdEntry(byte[] fileIdKey, ErrorClassifier txn) {
        // File id index lookups by raw key are refused while the volume is still preprocessing its
        // mirror checkpoint.
        checkNotPreprocessing();
        return metadataStore.getFileIdIndexEntryByKey(fileIdKey, txn);
    }

    public EntryCursor iterateFileIdEntries(LogSequenceNumber position, long lowerBound) {
        assert (lowerBound >= 0);
        // A lower bound of 0 means start from the first entry. Any other value becomes an 8-byte
        // big-endian key, for example 5 becomes 00 00 00 00 00 00 00 05, matching the file id key
        // order.
        byte[] key = (lowerBound == 0) ? null : Longs.toByteArray(lowerBound);
        return metadataStore.iterateFileIdEntries(position, key);
    }

    /**
     * Returns the file id of the parent directory.
     */
    public long getParentDirectoryId(long fileId, ErrorClassifier txn) throws ErrorResponseException {
        // The root (id 1) has no parent directory; 0 is the parent id under which the root entry
        // is stored.
        if (fileId == 1L) {
            return 0;
        }

        final MRCDATAMODEL.FileIdIndexEntry entry = metadataStore.getFileIdIndexEntry(fileId, txn);
        // Only an entry with exactly one back-link gives a parent. A missing entry, or one with
        // several links such as a hard-linked file, is reported as corrupted metadata.
        if (entry != null && entry.getParentIdCount() == 1) {
            return entry.getParentId(0);
        }
        throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                "corrupted metadata: cannot retrieve parent ID of directory " + fileId);
    }

    public InodeMetadata[] resolvePath(PathConstants path, Long snapshotVersion, ErrorClassifier txn) {
        assert (!path.isSnapshotPath());
        assert (path.getComponent(0).equals(getVolumeUuid()))
              : "Resolver expects path to start with volume uuid " + getVolumeUuid();

        // A null or zero snapshot version resolves against the latest state; otherwise every
        // lookup reads at that snapshot's log position.
        final LogSequenceNumber snapshotPosition = getSnapshotLogPosition(snapshotVersion);
        // The result has one slot per path component and slot 0 is the root. Example: path vol/a/b
        // gives three slots; if "a" is missing, slot 1 stays null, the array is returned at once
        // and slot 2 is never filled.
        final InodeMetadata[] result = new InodeMetadata[path.getComponentCount()];
        result[0] = getFileAt(1L, snapshotPosition, txn);
        long parentId = 1L;
        for (int i = 1; i < result.length; i++) {
            result[i] = getChildFile(parentId, path.getComponent(i), snapshotPosition, null, txn);
            if (result[i] == null
                  || ((i < result.length - 1)
                  && result[i].getFileType() != FileType.DIRECTORY)) { // non-terminal elements must be directories
                // A non-directory in the middle of the path is treated like a missing one. A
                // non-directory in the last slot is kept.
                result[i] = null;
                return result;
            } else {
                parentId = result[i].getId();
            }
        }
        return result;
    }

    /**
     * Returns true if the tree entry exists and points to the provided file id.
     */
    boolean hasDirectoryTreeEntry(long parentId, ByteString fileName, long checkFileId, ErrorClassifier txn) {
        // The raw tree entry is passed through matchDeletedByRequest with a null request id before
        // being checked. A match counts whether the entry points to the file id or embeds metadata
        // whose POSIX id equals it.
        final MRCDATAMODEL.DirectoryTreeIndexEntry validEntry =
              DirectoryTreeIndex.matchDeletedByRequest(
                    metadataStore.getDirectoryTreeEntry(parentId, fileName, txn), null);
        return validEntry != null &&
               (validEntry.getFileId() == checkFileId
                     || validEntry.getMetadataOrBuilder().getPosixAttrsOrBuilder().getId() == checkFileId);
    }

    /**
     * Checks if the entry points to a file which has obsolete fields.
     */
    boolean hasObsoleteFields(long id, ErrorClassifier txn) {
        final MRCDATAMODEL.FileIdIndexEntry entry = metadataStore.getFileIdIndexEntry(id, txn);
        return hasObsoleteFields(entry);
    }

    boolean hasParentEntry(long checkFileId, ByteString checkName, long checkParentId, ErrorClassifier txn) {
        final MRCDATAMODEL.FileIdIndexEntry entry = metadataStore.getFileIdIndexEntry(checkFileId, txn);
        return containsParentEntry(entry, checkName, checkParentId);
    }

    /**
     * @return true if an update was performed.
     */
    boolean removeObsoleteFields(long id, ErrorClassifier txn) {
        final MRCDATAMODEL.FileIdIndexEntry entry = metadataStore.getFileIdIndexEntry(id, txn);
        if (!hasObsoleteFields(entry)) {
            return false;
        }
        // The obsolete name and parent fields are cleared and the rest of the entry is written
        // back unchanged.
        final MRCDATAMODEL.FileIdIndexEntry.Builder newEntry = entry.toBuilder();
        // remove obsolete fields
        newEntry.getMetadataBuilder()
        .clearOBSOLETEFileName()
        .clearOBSOLETEParentFileId();
        metadataStore.putFileIdIndexEntry(id, newEntry.build(), txn);
        return true;
    }

    /**
     * @return true if an update was performed.
     */
    boolean addParentEntry(long checkFileId, ByteString checkName, long checkParentId, ErrorClassifier txn) {
        final MRCDATAMODEL.FileIdIndexEntry existingFileIdIndexEntry = metadataStore.getFileIdIndexEntry(checkFileId, txn);
        // Adding a pair that is already present writes nothing and returns false, so repeated
        // calls do not duplicate back-links.
        if (containsParentEntry(existingFileIdIndexEntry, checkName, checkParentId)) {
            return false;
        }
        // With no existing entry a fresh one is built that holds only the new back-link.
        final MRCDATAMODEL.FileIdIndexEntry.Builder newEntry = existingFileIdIndexEntry == null
              ? MRCDATAMODEL.FileIdIndexEntry.newBuilder()
              : existingFileIdIndexEntry.toBuilder();
        newEntry.addParentId(checkParentId).addFileName(checkName);
        // The link count is kept equal to the number of back-links, but only when the entry
        // carries full metadata (POSIX id above 0). Example: one existing parent plus this one
        // sets nlinks to 2.
        if (newEntry.getMetadata().getPosixAttrs().getId() > 0) {
            newEntry.getMetadataBuilder()
                  .getPosixAttrsBuilder()
                  .setNlinks(newEntry.getParentIdCount());
        }
        // Any rewrite also drops the obsolete fields, the same as removeObsoleteFields does.
        if (hasObsoleteFields(existingFileIdIndexEntry)) {
            newEntry.getMetadataBuilder().clearOBSOLETEFileName().clearOBSOLETEParentFileId();
        }
        metadataStore.putFileIdIndexEntry(checkFileId, newEntry.build(), txn);
        return true;
    }

    /**
     * @return true if an update was performed.
     */
    boolean removeParentEntry(long checkFileId, ByteString checkName, long checkParentId, ErrorClassifier txn) {
        final MRCDATAMODEL.FileIdIndexEntry existingFileIdIndexEntry = metadataStore.getFileIdIndexEntry(checkFileId, txn);
        if (!containsParentEntry(existingFileIdIndexEntry, checkName, checkParentId)) {
            return false;
        }
        // When the only back-link is removed, the whole file id entry is deleted, including any
        // metadata it carried.
        if (existingFileIdIndexEntry.getParentIdCount() == 1) {
            metadataStore.deleteFileIdIndexEntry(checkFileId, txn);
        } else {
            final MRCDATAMODEL.FileIdIndexEntry.Builder newEntry = existingFileIdIndexEntry.toBuilder();
            // The back-link lists are rebuilt without every pair that matches both parent and
            // name. Example: pairs (7,"a"), (9,"b") minus (7,"a") leaves (9,"b") and nlinks 1.
            newEntry.clearFileName().clearParentId();
            for (int i = 0; i < existingFileIdIndexEntry.getParentIdCount(); i++) {
                if (existingFileIdIndexEntry.getParentId(i) != checkParentId
                        || !existingFileIdIndexEntry.getFileName(i).equals(checkName)) {
                      newEntry.addParentId(existingFileIdIndexEntry.getParentId(i))
                            .addFileName(existingFileIdIndexEntry.getFileName(i));
                }
            }
            if (newEntry.getMetadata().getPosixAttrs().getId() > 0) {
                newEntry.getMetadataBuilder()
                      .getPosixAttrsBuilder()
                      .setNlinks(newEntry.getParentIdCount());
            }
            if (hasObsoleteFields(existingFileIdIndexEntry)) {
                newEntry.getMetadataBuilder().clearOBSOLETEFileName().clearOBSOLETEParentFileId();
            }
            metadataStore.putFileIdIndexEntry(checkFileId, newEntry.build(), txn);
        }
        return true;
    }

    static boolean hasObsoleteFields(MRCDATAMODEL.FileIdIndexEntry existingFileIdIndexEntry) {
        // A missing entry counts as having no obsolete fields, so callers can pass a lookup result
        // without checking it for null.
        if (existingFileIdIndexEntry == null) {
            return false;
        }
        return existingFileIdIndexEntry.getMetadata().hasOBSOLETEFileName()
              || existingFileIdIndexEntry.getMetadata().hasOBSOLETEParentFileId();
    }

    static boolean containsParentEntry(MRCDATAMODEL.FileIdIndexEntry existingFileIdIndexEntry, ByteString checkName, long checkParentId) {
        if (existingFileIdIndexEntry == null) {
            return false;
        }
        // Parent ids and file names are parallel lists; a pair matches only when both values sit
        // at the same position.
        for (int i = 0; i < existingFileIdIndexEntry.getParentIdCount(); i++) {
            if (existingFileIdIndexEntry.getParentId(i) == checkParentId
                  && existingFileIdIndexEntry.getFileName(i).equals(checkName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the metadata of the root inode also in the file id index.
     */
    private static void storeRootEntries(DatabaseAccessor accessor, InodeMetadata rootInode, ByteString volumeUuidBytes,
          IndexWriter2 batchWriter) {
        // Only an inode not yet stored in any index may be written here.
        assert (rootInode.getLocation() == IndexKind.UNKNOWN);

        // The root's tree entry sits under parent 0 and is keyed by the volume uuid, the same key
        // rootKey builds. Its file id index entry holds the back-link to that place.
        accessor.putDirectoryTreeEntry(0, volumeUuidBytes,
              TreeIndexEntries.forMetadata(rootInode.toFileMetadata(), rootInode.getCreatedByRpcRequestId()),
              batchWriter);
        RequestTrace.logLine("VolumeBackend:storeMetadata:updateDirectoryTreeIndex");
        final MRCDATAMODEL.FileIdIndexEntry newFileIdIndexEntry = TreeIndexEntries.forParentAndName(0, volumeUuidBytes);
        accessor.putFileIdIndexEntry(rootInode.getId(), newFileIdIndexEntry, batchWriter);
        RequestTrace.logLine("VolumeBackend:storeMetadata:updateFileIdIndex");
    }

    /**
     * Stores these metadata entries which are
     * required to represent an existing file in the indexes:
     * <ul>
     *   <li>directory tree index entry</li>
     *   <li>file id index entry</li>
     *   <li>dynamic metadata</li>
     * </ul>
     */
    void storeNewMetadata(InodeMetadata inode, FileMetadata fileMetadata, long parentId, ByteString fileName,
        long previousSnapshotVersion, IndexWriter2 batchWriter) {
        // New metadata must not be stored yet, and the directory tree index can hold at most one
        // link per inode.
        assert (inode.getLocation() == IndexKind.UNKNOWN);
        assert (inode.getFileNames().size() <= 1) : "Too many links to store at the DIR TREE INDEX: " + inode;

        final MRCDATAMODEL.DirectoryTreeIndexEntry newEntryMetadata =
              TreeIndexEntries.forMetadata(inode.toFileMetadata(), inode.getCreatedByRpcRequestId());
        metadataStore.putDirectoryTreeEntry(parentId, fileName, newEntryMetadata, batchWriter);
        RequestTrace.logLine("VolumeBackend:storeMetadata:updateDirectoryTreeIndex");
        // Directory back-links also record the snapshot version in force before the write; file
        // back-links do not.
        final MRCDATAMODEL.FileIdIndexEntry newFileIdIndexEntry = (inode.getFileType() == FileType.DIRECTORY)
                ? TreeIndexEntries.forParentAndNameAtSnapshot(parentId, fileName, previousSnapshotVersion)
                : TreeIndexEntries.forParentAndName(parentId, fileName);
        metadataStore.putFileIdIndexEntry(inode.getId(), newFileIdIndexEntry, batchWriter);
        RequestTrace.logLine("VolumeBackend:storeMetadata:updateFileIdIndex");

        // Dynamic metadata is written only when present and non-empty, and only files may carry
        // it.
        if (fileMetadata != null && !fileMetadata.isEmpty()) {
            assert(inode.getFileType() == FileType.FILE)
                : "Unexpected dynamic metadata - only files contain dynamic file metadata: " + inode;
            metadataStore.putDynamicMetadata(inode.getId(), fileMetadata.buildMetadata(), batchWriter);
            RequestTrace.logLine("VolumeBackend:storeMetadata:updateDynamicMetadata");
        }
    }

    public void storeMetadataInTransaction(InodeMetadata inode, FileMetadata fileMetadata, long parentId, ByteString fileName, ErrorClassifier txn) {
        // The current snapshot version is read just before the write and passed on as the previous
        // version for directory back-links.
        final long previousSnapshotVersion = volume.getSnapshotVersion();
        storeNewMetadata(inode, fileMetadata, parentId, fileName, previousSnapshotVersion, txn);
    }

    void storeMetadataWithWriter(InodeMetadata inode, FileMetadata fileMetadata, long parentId, ByteString fileName,
          IndexWriter2 batchWriter) {
        final long previousSnapshotVersion = volume.getSnapshotVersion();
        storeNewMetadata(inode, fileMetadata, parentId, fileName, previousSnapshotVersion, batchWriter);
    }

    /**
     * Stores updated inode metadata at the index location of the existing metadata.
     */
    public void updateStoredMetadata(InodeMetadata existing, InodeMetadata inode, FileMetadata fileMetadata, ErrorClassifier txn) {
        // Metadata already in the file id index is rewritten there in place. Otherwise it is
        // written again into the tree at its single existing parent and name, which also rewrites
        // the back-link entry.
        if (existing.getLocation() == IndexKind.FILE_ID_INDEX) {
            final MRCDATAMODEL.FileIdIndexEntry newFileIdIndexEntry = inode.toFileIdIndexEntry();
            // A null file id entry from the inode leaves the stored one untouched.
            if (newFileIdIndexEntry != null) {
                metadataStore.putFileIdIndexEntry(inode.getId(), newFileIdIndexEntry, txn);
            }

            if (fileMetadata != null && !fileMetadata.isEmpty()) {
                assert (inode.getFileType() == FileType.FILE);
                metadataStore.putDynamicMetadata(inode.getId(), fileMetadata.buildMetadata(), txn);
            }
        } else {
            assert (existing.getFileNames().size() <= 1) : "Too many links to store at the DIR TREE INDEX: " + existing;

            storeMetadataInTransaction(inode, fileMetadata, existing.getParentId(), existing.getFileName(), txn);
        }
    }

    /**
     * Moves a file into the file id index.
     */
    void moveToFileIdIndex(InodeMetadata inode, IndexWriter2 batchWriter) {
        // The tree key is read from the inode before the inode's own location is switched in the
        // last step. The tree entry is replaced by a pointer to the file id, and the full metadata
        // goes into the file id index.
        final MRCDATAMODEL.DirectoryTreeIndexEntry deletedFileId =
              TreeIndexEntries.forFileId(inode.getId(), inode.getCreatedByRpcRequestId());
        final MRCDATAMODEL.FileIdIndexEntry move = inode.toFileIdIndexEntry();

        metadataStore.putDirectoryTreeEntryByKey(inode.getIndexKey(), deletedFileId, batchWriter);
        metadataStore.putFileIdIndexEntry(inode.getId(), move, batchWriter);
        inode.moveToFileIdIndex();
    }

    /**
     * Points all links of the existing inode to the stored inode.
     */
    void copyLinks(InodeMetadata existingInode, InodeMetadata storedInode, IndexWriter2 batchWriter) {
        assert (storedInode.getParentIds().equals(existingInode.getParentIds()))
              : "Links not yet copied to new metadata: " + storedInode + " vs " + existingInode;
        assert (storedInode.getFileNames().equals(existingInode.getFileNames()))
              : "Links not yet copied to new metadata: " + storedInode + " vs " + existingInode;
        assert (storedInode.getNlinks() == existingInode.getNlinks())
              : "Link count inconsistent: " + storedInode + " vs " + existingInode;

        // Parent ids and file names are walked in step; the asserts above ensure both lists have
        // the same length as the stored inode's lists.
        final Iterator<Long> parentIdit = existingInode.getParentIds().iterator();
        final Iterator<ByteString> fileNameit = existingInode.getFileNames().iterator();

        while (parentIdit.hasNext()) {
            final long parentId = parentIdit.next();
            final ByteString fileName = fileNameit.next();
            final byte[] key = DirectoryTreeKeys.toKey(parentId, fileName);
            final MRCDATAMODEL.DirectoryTreeIndexEntry entry = TreeIndexEntries.forFileId(storedInode.getId(), storedInode.getCreatedByRpcRequestId());
            // Each existing link is redirected to the stored inode's id, so a lookup by any of its
            // names now reaches the stored inode.
            metadataStore.putDirectoryTreeEntryByKey(key, entry, batchWriter);
        }

        // file id index entry update
        existingInode.clearLinks();
        final MRCDATAMODEL.FileIdIndexEntry entry = storedInode.toFileIdIndexEntry();
        metadataStore.putFileIdIndexEntryByKey(FileIdKeys.toKey(storedInode.getId()), entry, batchWriter);
    }

    public void addHardLinkEntry(InodeMetadata inode, long destParentId, ByteString destFileName, Long previousSnapshotVersion,
          IndexWriter2 batchWriter) {
        assert (inode.getLocation() != IndexKind.UNKNOWN);
        // An inode that still sits in the tree index is first moved to the file id index, because
        // the tree index holds at most one link per inode and the new link is only a pointer.
        if (inode.getLocation() != IndexKind.FILE_ID_INDEX) {
            moveToFileIdIndex(inode, batchWriter);
        }
        // add to directory tree index
        final MRCDATAMODEL.DirectoryTreeIndexEntry fileIdName = TreeIndexEntries.forFileId(inode.getId(), previousSnapshotVersion);
        metadataStore.putDirectoryTreeEntry(destParentId, destFileName, fileIdName, batchWriter);
        inode.addHardLink(destParentId, destFileName);
    }

    /**
     * @param previousSnapshotVersion when !=null, a deleted entry is written at the old path
     *  instead of removing the old entry.
     */
    public void replaceHardLinkEntry(InodeMetadata inode,
          long oldParentId, ByteString oldFileName,
          long newParentId, ByteString newFileName,
          Long previousSnapshotVersion, ErrorClassifier txn) {
        // delete old link depending on inode data
        if (previousSnapshotVersion!=null) {
            final MRCDATAMODEL.DirectoryTreeIndexEntry newOldEntry = TreeIndexEntries.buildDeletedEntryForTree(inode, previousSnapshotVersion);
            metadataStore.putDirectoryTreeEntry(oldParentId, oldFileName, newOldEntry, txn);
        } else {
            metadataStore.deleteDirectoryTreeEntry(oldParentId, oldFileName, txn);
        }
        inode.replaceHardLink(oldParentId, oldFileName, newParentId, newFileName);

        // When snapshots exist, a non-directory that still sits in the tree index is moved to the
        // file id index and written there, so the new name below becomes a pointer entry.
        if (volume.hasAnySnapshots() && inode.getFileType() != FileType.DIRECTORY &&
              inode.getLocation() == IndexKind.DIRECTORY_TREE_INDEX) {
            // move to file id index
            inode.moveToFileIdIndex();
            final MRCDATAMODEL.FileIdIndexEntry move = inode.toFileIdIndexEntry();
            metadataStore.putFileIdIndexEntry(inode.getId(), move, txn);
        }

        // create new link depending on inode data
        if (inode.getLocation() == IndexKind.DIRECTORY_TREE_INDEX) {
            assert (inode.getFileNames().size() <= 1) : "Too many links to store at the DIR TREE INDEX: " + inode;
            final byte[] dirTreeNewKey = DirectoryTreeKeys.toKey(newParentId, newFileName);
            final MRCDATAMODEL.FileIdIndexEntry entry = inode.getFileType() == FileType.DIRECTORY
                    ? TreeIndexEntries.forParentAndNameAtSnapshot(newParentId, newFileName, volume.getSnapshotVersion())
                    : TreeIndexEntries.forParentAndName(newParentId, newFileName);
            inode.setDirectoryIndexKey(dirTreeNewKey);
            metadataStore.putFileIdIndexEntry(inode.getId(), entry, txn);
        } else {
            assert (inode.getLocation() == IndexKind.FILE_ID_INDEX);
            final MRCDATAMODEL.DirectoryTreeIndexEntry entry = TreeIndexEntries.forFileId(inode.getId(), (Long) null);
            metadataStore.putDirectoryTreeEntry(newParentId, newFileName, entry, txn);
        }
    }

    /**
     * Deletes the directory tree entry if it is marked as deleted.
     */
    public void deleteIfMarkedDeleted(long fileid, ByteString filename, ErrorClassifier txn) {
        final MRCDATAMODEL.DirectoryTreeIndexEntry entry = metadataStore.getDirectoryTreeEntry(fileid, filename, txn);
        // A non-zero deleting request id marks the entry as deleted; only such entries are
        // removed, and live or missing entries are left alone.
        if (entry != null && entry.getDeletedByRpcRequestId() != 0) {
            metadataStore.deleteDirectoryTreeEntry(fileid, filename, txn);
        }
    }

    void setDeletedAtSnapshotVersion(long inodeId, long previousSnapshotVersion, ErrorClassifier txn) {
        final MRCDATAMODEL.FileIdIndexEntry oldEntry = metadataStore.getFileIdIndexEntry(inodeId, txn);

        // The entry must be a plain back-link without metadata. A metadata-carrying entry fails
        // the check, and so does a missing one, whose call throws.
        Preconditions.checkArgument(!oldEntry.hasMetadata(),
              "file id %s does not point to a directory backlink file id index entry %s", inodeId, oldEntry);

        final MRCDATAMODEL.FileIdIndexEntry newEntry = oldEntry.toBuilder()
              .setDeletedAtSnapshotVersion(previousSnapshotVersion)
              .build();

        metadataStore.putFileIdIndexEntry(inodeId, newEntry, txn);
    }


    /**
     * @param previousSnapshotVersion when !=null, it will be used to create a deleted entry in the old path,
     *                      along with writing the data in the tombstone value.
     */
    public void removeHardLinkEntry(InodeMetadata inodeMetadata, long originalParentId, ByteString originalFileName,
                                    boolean isDirectory, Long previousSnapshotVersion, ErrorClassifier txn) {
        // The in-memory links are updated first, so the deleted entry built below reflects the
        // inode without the removed name.
        inodeMetadata.removeHardLink(originalParentId, originalFileName);
        if (previousSnapshotVersion!=null) {
            final MRCDATAMODEL.DirectoryTreeIndexEntry entry = TreeIndexEntries.buildDeletedEntry(inodeMetadata, previousSnapshotVersion);
            metadataStore.putDirectoryTreeEntry(originalParentId, originalFileName, entry, txn);
        } else {
            metadataStore.deleteDirectoryTreeEntry(originalParentId, originalFileName, txn);
        }
        // A non-directory that loses a link is marked as living in the file id index; this only
        // changes the inode object and writes nothing.
        if (inodeMetadata.getFileType() != FileType.DIRECTORY && inodeMetadata.getLocation() != IndexKind.FILE_ID_INDEX) {
            inodeMetadata.moveToFileIdIndex();
        }
    }

    public void updateMetadata(InodeMetadata inode, ErrorClassifier txn) {
        // The inode must already be stored, because the write reuses its index key; creating new
        // metadata goes through the store methods.
        if (inode.getLocation() == IndexKind.UNKNOWN) {
            throw new UnsupportedOperationException("Can't use updateMetadata to create metadata of "
                + this.getVolumeUuid().toStringUtf8() + ":" + inode.getParentId() + "/" + inode.getFileName());
        }

        if (inode.getLocation() == IndexKind.DIRECTORY_TREE_INDEX) {
            final MRCDATAMODEL.DirectoryTreeIndexEntry newEntryMetadata =
                  TreeIndexEntries.forMetadata(inode.toFileMetadata(), inode.getCreatedByRpcRequestId());
            metadataStore.putDirectoryTreeEntryByKey(inode.getIndexKey(), newEntryMetadata, txn);
        } else {
            assert (inode.getLocation() == IndexKind.FILE_ID_INDEX);
            final MRCDATAMODEL.FileIdIndexEntry fileIdIndexEntry = inode.toFileIdIndexEntry();
            metadataStore.putFileIdIndexEntryByKey(inode.getIndexKey(), fileIdIndexEntry, txn);
        }
    }

    public void storeDynamicMetadata(long fileId, FileMetadata meta, IndexWriter2 batchBuilder) {
        assert (batchBuilder != null);
        metadataStore.putDynamicMetadata(fileId, meta.buildMetadata(), batchBuilder);
    }

    public void setRemoteStub(InodeMetadata inode, FileMetadata meta,
            MRCDATAMODEL.RemoteFileStub stub, ErrorClassifier txn) {
        // The stub's external size is copied to the inode before the dynamic metadata is stored;
        // the inode record itself is not written here.
        assert (stub!=null);
        meta.setRemoteFileStub(stub);
        inode.setRemoteFileStubSize(stub.getExternalFileSize());
        storeDynamicMetadata(inode.getId(), meta, txn);
    }

    public void clearRemoteFileStub(InodeMetadata inodeContext, FileMetadata meta, ErrorClassifier txn) {
        meta.clearRemoteFileStub();
        inodeContext.setRemoteFileStubSize(0);
        storeDynamicMetadata(inodeContext.getId(), meta, txn);
    }

    public void deleteRemoteStub(InodeMetadata inodeContext, FileMetadata meta,
            MRCDATAMODEL.RemoteFileStub fileStub, ErrorClassifier txn) {
        meta.clearRemoteFileStub();
        // Both the stub and the local file state are cleared, and the assert checks that other
        // dynamic metadata remains.
        meta.clearLocalFileState();
        assert (!meta.isEffectivelyEmpty()) : "Empty dynamic metadata after deletion of stub: " + fileStub
              .toString();
        // Dynamic metadata is written first, then the inode record with its stub size cleared.
        storeDynamicMetadata(inodeContext.getId(), meta, txn); // write dynamic metadata
        inodeContext.clearRemoteFileStubSize();
        updateMetadata(inodeContext, txn); // write inode metadata
    }

    public void replaceRemoteStub(InodeMetadata inode, FileMetadata meta,
            MRCDATAMODEL.RemoteFileStub stub, ErrorClassifier txn) {
        assert (stub!=null);
        meta.replaceRemoteFileStub(stub);
        storeDynamicMetadata(inode.getId(), meta, txn);
        inode.setRemoteFileStubSize(stub.getExternalFileSize());
    }

    @SneakyThrows
    public void shutdown() {
        // The backend is closed before its storage is shut down.
        close();
        storage.shutdown();
    }

    public void addDevice(long deviceId, long replicaVersion, Callback callback) {
        try {
            // The device is added to the loaded replica set and the change is recorded as a
            // versioned record. A failure to load the set goes to the callback, so the method
            // never throws.
            ReplicaSet replicaSet = getReplicaSet();
            replicaSet.addDevice(deviceId, replicaVersion);
            lockManager.putVersionedRecord(deviceId, replicaVersion, replicaSetCallback(replicaSet, callback));
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
        }
    }

    public void removeDevice(long deviceId, long replicaVersion, Callback callback) {
        try {
            ReplicaSet replicaSet = getReplicaSet();
            // Mirrors addDevice: the device is dropped from the loaded set and its versioned
            // record deleted; errors go to the callback.
            replicaSet.removeDevice(deviceId, replicaVersion);
            lockManager.deleteVersionedRecord(deviceId, replicaVersion, replicaSetCallback(replicaSet, callback));
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
        }
    }

    private Callback replicaSetCallback(final ReplicaSet replicaSet, final Callback callback) {
        return new ReplicaSetCallback(this, replicaSet, callback);
    }

    public ReplicaSet getReplicaSet() throws ErrorResponseException {
        return lockManager.getReplicaSet(true);
    }

    public ReplicaSet getLockedRoot() throws ErrorResponseException {
        return lockManager.getReplicaSet(false);
    }

    public void unlockVolume() throws ErrorResponseException {
        lockManager.syncDatabase();
    }

    public void lockVolume() throws ErrorResponseException {
        lockManager.releaseDatabase();
    }

    public void putRecord(String key, Callback callback) {
        lockManager.putRecord(key, callback);
    }

    public void deleteRecord(String key, Callback callback) {
        lockManager.deleteRecord(key, callback);
    }

    /**
     * Set ctime and mtime of the inode metadata.
     */
    public void updateCtimeAndMtime(InodeMetadata inode, long ctimeAndMtime, ErrorClassifier txn) {
        // The timestamp change is queued as a batch on the transaction rather than written at
        // once; its key depends on which index holds the inode.
        txn.addBatch(new TimestampUpdate(metadataStore, buildBatchKey(inode), TimestampUpdateType.CTIME_AND_MTIME,
              ctimeAndMtime));
    }

    /**
     * Set access time of the inode metadata.
     */
    public void updateAtime(InodeMetadata inode, long accessTime, ErrorClassifier txn) {
        txn.addBatch(new TimestampUpdate(metadataStore, buildBatchKey(inode), TimestampUpdateType.ATIME,
              accessTime));
    }

    private BatchKey buildBatchKey(InodeMetadata inode) {
        final int indexId;
        // The index id is chosen by the inode's location. An inode not yet stored cannot be keyed,
        // and that case throws.
        switch (inode.getLocation()) {
            case DIRECTORY_TREE_INDEX:
                indexId = metadataStore.getDirectoryTreeIndexId();
                break;
            case FILE_ID_INDEX:
                indexId = metadataStore.getFileIdIndexId();
                break;
            default:
                assert (inode.getLocation() == IndexKind.UNKNOWN) : "Unsupported: " + inode.getLocation();
                throw new UnsupportedOperationException("Unsupported file metadata database index location: "
                        + inode.getLocation());
        }
        assert (inode.getIndexKey() != null);
        return new BatchKey(indexId, inode.getIndexKey());
    }

    /**
     * Return the version currently exposed by a {@link PathConstants}, if it exists.
     * @throws com.peldavik.foundation.ErrorResponseException
     */
    @SneakyThrows
    public long getVersionForPath(PathConstants path) {
        // A snapshot path returns the named snapshot's version or fails with ENTITY_NOT_FOUND; any
        // other path returns the volume's current snapshot version.
        if (path.isSnapshotPath()) {
            final ByteString key = path.getSnapshotName();
            MRCMANAGEMENT.VolumeSnapshot snapshot = volume.getSnapshotByKey(key);
            if (snapshot == null) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                      "Snapshot " + key.toStringUtf8() + " does not exist");
            }
            return snapshot.getVersion();
        }
        return volume.getSnapshotVersion();
    }

    LogSequenceNumber getLogPositionForPath(PathConstants path) {
        if (path.isSnapshotPath()) {
            return volume.getSnapshotUsageByKey(path.getSnapshotName());
        }
        return null;
    }

    public LogSequenceNumber getSnapshotLogPosition(Long version) {
        // Null and 0 both mean the latest state, so reads get a null position; any other value is
        // mapped to that snapshot's log position.
        if (version == null || version == 0) {
            return null; // uses current log position
        } else {
            return volume.getSnapshotUsage(version);
        }
    }

    public long getSnapshotFileId(ErrorClassifier txn) {
        return dirTreeIndex.getSnapshotFileId(txn);
    }


    void resetDirTree() {
        dirTreeIndex.reset();
    }

    public void addSnapshot(MRCMANAGEMENT.VolumeSnapshot.Builder snapshotBuilder, ErrorClassifier txn) {
        volume.addSnapshot(snapshotBuilder, txn);
    }

    public void updateSnapshot(ByteString key, ByteString commentBytes, Boolean isPinned, ErrorClassifier txn) {
        final MRCMANAGEMENT.VolumeSnapshot existingSnapshot = volume.getSnapshotByKey(key);
        // A missing snapshot fails here before any change is made.
        ErrorResponses.checkFound(existingSnapshot, "Snapshot %s does not exist", key.toStringUtf8());

        // Null comment or pin arguments leave those fields as they are.
        MRCMANAGEMENT.VolumeSnapshot.Builder builder = existingSnapshot.toBuilder();
        if (commentBytes != null) {
            builder.setCommentBytes(commentBytes);
        }
        if (isPinned != null) {
            builder.setPinned(isPinned);
        }
        // update needs to update the existing version
        volume.recordSnapshot(existingSnapshot.getVersion(), builder.build(), txn);
    }

    @SneakyThrows
    void createSnapshotEntry(ByteString key, ErrorClassifier txn, AccessSession session) {
        // The snapshot appears as a hard link from the snapshot directory to the root (id 1) under
        // the snapshot key, which lookupChildFile then recognizes; the root is moved to the file
        // id index on its first such link.
        final InodeMetadata volumeRoot = metadataStore.getFileMetadata(1L, null, txn);
        assert(volumeRoot != null) : volume.getVolumeId().toStringUtf8();
        InodeMetadata snapshotDir = dirTreeIndex.ensureSnapshotDirectory(volumeRoot, txn,
              session);
        addHardLinkEntry(volumeRoot, snapshotDir.getId(), key, null, txn);
    }

    public void removeSnapshotEntry(long volumeRootId, ByteString key) throws ErrorResponseException {
        try {
            // Runs in its own primary transaction and commits it. A retryable failure becomes an
            // internal error, so nothing is retried here.
            ErrorClassifier txn = metadataStore.openPrimaryTransaction(NoOpCallback.instance());
            final long snapshotDirectoryFileId = dirTreeIndex.getSnapshotFileId(txn);
            assert (snapshotDirectoryFileId != -2L)
                  : ".snapshots directory should exist";
            metadataStore.deleteDirectoryTreeEntry(snapshotDirectoryFileId, key, txn);
            txn.commit();
        } catch (RetryableException e) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
        }
    }

    long getLastVersion(ErrorClassifier txn) throws ErrorResponseException {
        return volume.getLastVersion(txn);
    }

    public synchronized void close() throws ErrorResponseException {
        // Preprocessing copies share accounting with the main backend and must not close it.
        assert (!preprocessing) : "Do not close backends for preprocessing: " + volume.getVolumeId().toStringUtf8();
        dirTreeIndex.reset();
        volumeRegistry.onVolumeDeleted(getVolumeUuidString());

        try {
            // Mirroring is stopped without disconnecting. A failure is only logged, and the
            // finally block still marks the backend CLOSED.
            stopMirroring(false);
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Error while stopping mirroring for volume %s: %s",
                    deviceId, getVolumeUuid().toStringUtf8(), e);
        } finally {
            // Accounting is closed only if initialize had completed; an INSTANTIATED backend goes
            // straight to CLOSED.
            if (state == VolumeState.INITIALIZED) {
                volume.close();
            }
            state = VolumeState.CLOSED;
        }
    }

    /**
     * Check if the volume is closed.
     */
    public boolean isClosed() {
        return state == VolumeState.CLOSED;
    }

    /**
     * Stop the mirroring connection of this volume.
     * @param disconnect if true, the mirroring manager is released after stopping.
     */
    public void stopMirroring(boolean disconnect) throws ErrorResponseException {
        // Returns early when there is no manager or it is not mirroring.
        if (mirroringManager == null) {
            return;
        }

        if (!mirroringManager.isMirroring()) {
            return;
        }

        if (!disconnect) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Stopping mirroring for volume %s",
                    deviceId, getVolumeUuid().toStringUtf8());
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Stopping and disconnecting mirroring for volume %s",
                    deviceId, getVolumeUuid().toStringUtf8());
        }
        // The manager is dropped only after a successful stop with disconnect; afterwards
        // hasMirroring returns false and checkNotPreprocessing no longer blocks.
        if (mirroringManager.stop(disconnect)) {
            if (disconnect) {
                mirroringManager = null;
            }
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Stopped mirroring for volume %s",
                    deviceId, getVolumeUuid().toStringUtf8());
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%d) Could not stop mirroring for volume %s because it was not connected",
                    deviceId, getVolumeUuid().toStringUtf8());
        }
    }

    public boolean isMirroringActive() throws ErrorResponseException {
        return mirroringManager != null && mirroringManager.isMirrorActive();
    }

    public void flushVolume() {
        lockManager.forceReturnLease();
    }

    public void deleteMetadata(InodeMetadata removeNextMetadata, IndexWriter2 batchWriter) {
        assert (batchWriter != null);
        if (removeNextMetadata.getFileType() == FileType.FILE) {
            assert (removeNextMetadata.getFileType() != FileType.FILE || removeNextMetadata.hasNoLinks())
               : "Don't delete files that are still in the current dirtree: " + removeNextMetadata;
        }
        // Deletes the file id index entry, and for files also the dynamic metadata. Tree entries
        // are not touched, so callers remove those separately.
        deleteMetadataEntries(removeNextMetadata.getId(), removeNextMetadata.getFileType(), batchWriter);
    }

    public void deleteMetadataEntries(long fileId, FileType fileType, IndexWriter2 batchWriter) {
        assert (batchWriter != null);
        metadataStore.deleteFileIdIndexEntry(fileId, batchWriter);
        // only delete dynamic metadata in case of files
        if (fileType == FileType.FILE) {
            metadataStore.deleteFile(fileId, batchWriter);
        }
    }


    /**
     * Lists the current version of the file and its underlay versions.
     */
    public List listFileVersions(InodeMetadata inode, ErrorClassifier txn) {
        // The current version always comes first, with an empty name and a creation time of 0.
        final List result = new ArrayList();
        // add current version entry
        result.add(new SnapshotVersion(Long.toString(inode.getId()), "",
              0L, inode.getSize(), inode.getPosixAttrs().getMtime()));
        long underlayFileId = inode.getUnderlayFileId();
        // The underlay chain is followed until an id of 0 or below or a missing entry. Discarded
        // entries are skipped but their underlay link is still followed.
        while (underlayFileId > 0L) {
            final MRCDATAMODEL.FileIdIndexEntry underlayFileEntry = metadataStore.getFileIdIndexEntry(underlayFileId, txn);
            if (underlayFileEntry == null) {
                break;
            }
            if (underlayFileEntry.getMetadata().getOBSOLETEDiscarded()) {
                underlayFileId = underlayFileEntry.getMetadata().getUnderlayFileId();
                continue;
            }
            final MRCDATAMODEL.FileMetadata metadata = underlayFileEntry.getMetadata();
            long createdAtMillis = 0L;
            long createdAtSnapshotVersion = 0L;
            String createdAtSnapshotName = null;
            // A snapshot name and time are attached only when the entry has a deletion version and
            // the value derived from its creation version is positive and below the current
            // snapshot version; otherwise the version is listed with a null name and time 0.
            if (metadata.getDeletedAtSnapshotVersion() > 0) {
                createdAtSnapshotVersion = volume.getDeletionVersion(
                      metadata.getCreatedAtSnapshotVersion());
            }
            if (createdAtSnapshotVersion > 0 && createdAtSnapshotVersion < volume.getSnapshotVersion()) {
                final MRCMANAGEMENT.VolumeSnapshot snapshot = volume.getSnapshot(createdAtSnapshotVersion);
                assert(snapshot != null) : String.format("snapshot version %s not found (fileId=%s)",
                      createdAtSnapshotVersion, underlayFileId);
                createdAtMillis = snapshot.getCreatedAtTimestampMillis();
                createdAtSnapshotName = snapshot.getName();
            }
            result.add(new SnapshotVersion(Long.toString(metadata.getPosixAttrs().getId()),
                  createdAtSnapshotName, createdAtMillis,
                  metadata.getPosixAttrs().getSize(), metadata.getPosixAttrs().getMtime()));
            underlayFileId = metadata.getUnderlayFileId();
        }

        return result;
    }

    @SneakyThrows
    public InodeMetadata getFileByVersionedPath(long parentFileId, ByteString filenameWithVersion,
          long version, LogSequenceNumber pos, ErrorClassifier txn) {
        final ByteString filename;
        final int fileId;

        int idx = -1;
        ByteString fn = null;
        // Scans backwards, so the last delimiter splits the name. Example with delimiter '#':
        // "a#b#42" gives name "a#b" and id 42, while "a#" or "a#x" fail parsing and yield ENOENT.
        for (int i = filenameWithVersion.size() - 1; i >= 0; i--) {
            final byte b = filenameWithVersion.byteAt(i);
            if (b == delimiter) {
                try {
                    idx = Integer.parseInt(filenameWithVersion.substring(i + 1).toStringUtf8());
                } catch (NumberFormatException e) {
                    // e.g. the file name ends with the delimiter
                    throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "file or directory does not exist");
                }
                fn = filenameWithVersion.substring(0, i);
                break;
            }
        }
        // A name without any delimiter cannot carry a version handle and is reported as missing.
        if (fn == null) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "file or directory does not exist");
        }
        filename = fn;
        fileId = idx;
        final InodeMetadata existing = findUnderlayFile(parentFileId, filename, fileId, version, pos, txn);

        if (existing == null) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "file or directory does not exist");
        }
        return existing;
    }

    /**
     * Get the delimiter between file name and file id in versioned file names.
     *
     * @return the delimiter
     */
    public static char getDelimiter() {
        // Only the first character of the configured value is used.
        return versionHandleDelimiter.get().charAt(0);
    }

    /**
     * Finds the file with the given file id among the named file and its underlay versions.
     */
    private InodeMetadata findUnderlayFile(long parentFileId, ByteString filename,
            long fileID, long snapshotVersion, LogSequenceNumber pos, ErrorClassifier txn) {
        final InodeMetadata existing = getChildFile(parentFileId, filename, pos, null, txn);
        if (existing == null) {
            return null;
        } else if (existing.getId() == fileID) {
            return existing;
        }

        long underlay = existing.getUnderlayFileId();
        while (underlay > 0L) {
            MRCDATAMODEL.FileIdIndexEntry entry = metadataStore.getFileIdIndexEntry(underlay, txn);
            if (entry == null) {
                break;
            }
            // A discarded underlay is never returned even when its id matches; the search
            // continues down the chain.
            if (!entry.getMetadata().getOBSOLETEDiscarded() && underlay == fileID) {
                return InodeMetadata.fromFileIdIndexEntry(entry,
                        FileIdKeys.toKey(underlay), tenantId, metadataStore.getVolumeName());
            }
            underlay = entry.getMetadata().getUnderlayFileId();
        }
        return null;
    }

    /**
     * Ensure the connection is created to sync changes via async replication.
     */
    public int ensureReplicationSource(
          List replicaTargets,
          ByteString lockRegistryUuidByteString,
          String sourceVolumeUuid,
          ErrorClassifier txn) {
        MRCDATAMODEL.VolumeConnection connection = volume.findConnection(connectionFilter);
        if (connection != null) {
            // An existing source connection that still uses the external storage location field is
            // rewritten once into the asynchronous replication source form and saved in the
            // caller's transaction.
            assert (connection.getConnectionType() == MRCDATAMODEL.VolumeConnection.Type.ASYNC_REPLICATION_SOURCE);
            if (connection.hasExternalStorageLocation()) {
                // convert old data model to new one
                MRCDATAMODEL.AsyncReplicationSource.Builder asyncSource = MRCDATAMODEL.AsyncReplicationSource.newBuilder()
                        .setRemoteVolumeUuid(sourceVolumeUuid);
                // A non-empty location uuid wins; otherwise the targets list is used, and with
                // neither, only the remote volume uuid is set.
                if (!ByteStrings.isNullOrEmpty(lockRegistryUuidByteString)) {
                    asyncSource.setExternalStorageLocationUuidBytes(lockRegistryUuidByteString);
                } else if (!replicaTargets.isEmpty()) {
                    //set of replication targets
                    asyncSource.addAllRemoteRegistryTarget(replicaTargets);
                }
                MRCDATAMODEL.VolumeConnection updatedConnection = connection.toBuilder()
                        .clearExternalStorageLocation()
                        .setAsyncReplicationSource(asyncSource)
                        .build();
                VolumeAccounting.writeConnection(txn, updatedConnection);

                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Converting mirror metadata of volume %s from %s to %s",
                        deviceId, volume.getVolumeId().toStringUtf8(), TextFormat.shortDebugString(connection),
                        TextFormat.shortDebugString(updatedConnection));
                connection = updatedConnection;
            }

            // An existing connection keeps its identifier and no new one is allocated.
            return connection.getIdentifier();
        }

        // New identifiers are one above the current maximum. Example: connections 1 and 3 give 4.
        // Two concurrent callers can pick the same number, and writeNewConnection checks for that.
        int newIdentifier = volume.getMaxConnectionId() + 1;
        assert (newIdentifier > 0);
        MRCDATAMODEL.AsyncReplicationSource.Builder asyncSource = MRCDATAMODEL.AsyncReplicationSource.newBuilder()
                .setRemoteVolumeUuid(sourceVolumeUuid);
        if (!ByteStrings.isNullOrEmpty(lockRegistryUuidByteString)) {
            asyncSource.setExternalStorageLocationUuidBytes(lockRegistryUuidByteString);
        } else if (!replicaTargets.isEmpty()) {
            //set of replication targets
            asyncSource.addAllRemoteRegistryTarget(replicaTargets);
        }
        writeNewConnection(MRCDATAMODEL.VolumeConnection.newBuilder()
              .setConnectionType(MRCDATAMODEL.VolumeConnection.Type.ASYNC_REPLICATION_SOURCE)
              .setIdentifier(newIdentifier)
              .setAsyncReplicationSource(asyncSource)
              .build(), txn);
        return newIdentifier;
    }

    public int getOrCreateExternalLocationId(
          ByteString externalLocationUuid, ErrorClassifier txn) {
        // Reuses the connection that matches the given location uuid; otherwise it allocates the
        // next identifier as ensureReplicationSource does.
        MRCDATAMODEL.VolumeConnection connection = volume.findConnection(new SegmentLayout(this,
              externalLocationUuid));
        if (connection != null) {
            return connection.getIdentifier();
        }

        int newIdentifier = volume.getMaxConnectionId() + 1;
        assert (newIdentifier > 0);
        writeNewConnection(MRCDATAMODEL.VolumeConnection.newBuilder()
                .setConnectionType(MRCDATAMODEL.VolumeConnection.Type.EXTERNAL_STORAGE_LOCATION)
                .setIdentifier(newIdentifier)
                .setExternalStorageLocation(MRCDATAMODEL.ExternalStorageLocation.newBuilder()
                        .setExternalStorageLocationUuidBytes(externalLocationUuid))
                .build(), txn);
        return newIdentifier;
    }

    @SneakyThrows
    private void writeNewConnection(MRCDATAMODEL.VolumeConnection volumeConnection,
                                    ErrorClassifier txn) {
        assert (volumeConnection.getIdentifier() > 0);
        // ensure not overwriting an existing connection
        if (volume.getConnection(volumeConnection.getIdentifier()) != null) {
            throw new RetryableException("VolumeConnection "
                  + volumeConnection.getIdentifier() + " was allocated concurrently. Abort for retry.");
        }
        VolumeAccounting.writeConnection(txn, volumeConnection);
    }

    public void putFileCopyStatus(String transferTokenId, MRCDATAMODEL.FileCopyStatus fileCopyStatus, ErrorClassifier txn) {
        VolumeAccounting.putFileCopyStatus(transferTokenId, fileCopyStatus, txn);
    }

    public MRCDATAMODEL.FileCopyStatus getFileCopyStatus(String transferTokenId, ErrorClassifier txn) throws RetryableException {
        return volume.getFileCopyStatus(transferTokenId, txn);
    }

    public void forEachFileCopyStatus(FileCopyStatusVisitor visitor) {
        volume.forEachFileCopyStatus(visitor);
    }

    public void setLockedRegistry(String transferTokenId, ErrorClassifier txn) {
        // Deletes the file copy status entry stored for this transfer token.
        VolumeAccounting.deleteFileCopyStatus(transferTokenId, txn);
    }

    public MRCMANAGEMENT.LogSequenceNumber getLastProcessedLsn(AccountingListener updateListener) {
        LogSequenceNumber pos = volume.getUsageSummary().getLastProcessedLsn(updateListener);
        // A null position from the usage summary comes back as null.
        return toProto(pos);
    }

    public void commitConnections() {
        volume.getUsageSummary().commit();
    }

    /**
     * @param rowFilter
     * @return null or a matching row
     */
    public MRCDATAMODEL.VolumeConnection findConnection(Predicate rowFilter) {
        return volume.findConnection(rowFilter);
    }

    /**
     * Initialize the volume if not already CLOSED.
     * Repeated calls have no effect if already initialized.
     */
    public synchronized void initialize() throws ErrorResponseException {
        final String uuid = volume.getVolumeId().toStringUtf8();
        assert (state != VolumeState.CLOSED) : "Already closed: " + uuid;
        if (state == VolumeState.INSTANTIATED) {
            try {
                // Runs only from INSTANTIATED, so repeated calls are no-ops. A failure closes the
                // accounting and rethrows with the state unchanged, which lets startMirroring's
                // caller retry later.
                storage.open();
                volume.reset();
                metadataStore.loadIndexes();
                volumeRegistry.onRegistryUpdate(this);
            } catch (ErrorResponseException e) {
                volume.close();
                throw e;
            }

            // The indexer's transaction runs only after the indexes are loaded; preprocessing
            // copies have no indexer and skip it.
            if (mirrorSettings != null) {
                lockManager.runTransaction(mirrorSettings);
            }
            state = VolumeState.INITIALIZED;
        }
    }

    /** Reloads the volume's accounting state from its database. */
    public void reload() {
        volume.reset();
    }

    /**
     * Check the volumes state is INITIALIZED.
     */
    public synchronized void checkInitialized() {
        assert (state != VolumeState.CLOSED) : "Already closed: " + volume.getVolumeId().toStringUtf8();
        assert (state == VolumeState.INITIALIZED) : "Missing initialization: " + volume.getVolumeId().toStringUtf8();
        // Besides the asserted state checks, this reloads the accounting state on each call.
        volume.loadState();
    }

    /**
     * Start the mirroring connection of this volume.
     */
    synchronized void startMirroring() {
        assert (mirroringManager != null) : "Missing mirroringManager: " + volume.getVolumeId().toStringUtf8();
        // Mirroring is started before initialize. An UNKNOWN_RPC_TARGET failure is swallowed
        // without a log line; other failures are logged and the backend stays INSTANTIATED.
        IndexEntryCursor mirroringCallback = new IndexEntryCursor(this);
        boolean started = mirroringManager.start(mirroringCallback);
        assert (started) : "Failed to start mirroring: " + volume.getVolumeId().toStringUtf8();

        try {
            this.initialize();
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Successfully initialized mirrored volume %s",
                    deviceId, volume.getVolumeId().toStringUtf8());
        } catch (ErrorResponseException e) {
            if (e.getErrorType() != RPC.ErrorType.UNKNOWN_RPC_TARGET) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Initializing mirrored volume %s failed, will be retried. Reason: %s.",
                        deviceId, volume.getVolumeId().toStringUtf8(), e);
            }
        }
    }

    public void iterateEntries(LogSequenceNumber from, LogSequenceNumber to, CollectionHandler callback)
            throws ErrorResponseException {
        lockManager.iterateEntries(from, to, callback);
    }

    int getDirTreeCount() {
        return metadataStore.getDirectoryTreeIndexId();
    }

    int getLayoutVersion() {
        return metadataStore.getLayoutVersion();
    }

    @SneakyThrows
    void upgradeLayoutVersion(int requestedVersion) {
        final MRCMANAGEMENT.VolumeMode mode = volume.getMode();
        // Layout upgrades are refused while the volume is ONLINE, and metrics are exported after a
        // successful upgrade.
        if (mode == MRCMANAGEMENT.VolumeMode.ONLINE) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                  "invalid volume mode %s for updating the directory tree index layout version", mode);
        }
        metadataStore.upgradeLayoutVersion(requestedVersion);
        volume.exportAttributeMetrics();
    }

    public void enableSnapshots() throws ErrorResponseException {
        ((Database) metadataStore.getDatabase()).setSnapshotsEnabled(true);
    }

    static MRCMANAGEMENT.LogSequenceNumber toProto(LogSequenceNumber position) {
        if (position == null) {
            return null;
        }
        // Only epoch and sequence numbers are carried over. fromProto below rebuilds the value
        // with the epoch first, matching the constructor order used in acknowledgeMirror.
        return MRCMANAGEMENT.LogSequenceNumber.newBuilder()
              .setSequenceNo(position.getSequenceNo())
              .setEpochNo(position.getEpochNo())
              .build();
    }

    public static LogSequenceNumber fromProto(MRCMANAGEMENT.LogSequenceNumber position) {
        if (position == null) {
            return null;
        }
        return new LogSequenceNumber(position.getEpochNo(), position.getSequenceNo());
    }

    public boolean hasMirroring() {
        return mirroringManager != null;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public ByteString getVolumeUuid() {
        return volume.getVolumeId();
    }

    public String getVolumeUuidString() {
        return volume.getVolumeUuid();
    }

    public ByteString getTenantId() {
        return tenantId;
    }

    /**
     * @see #getTenantId()
     */
    public String getUuidString() {
        return uuidString;
    }

    public VolumeAccounting getVolumeInfo() {
        return volume;
    }

    public VolumeMirror getMirroringManager() {
        return mirroringManager;
    }

    StorageContext getFileStorage() {
        return storage;
    }

    JournalWriter getFileIndex() {
        return fileIndex;
    }

    RemoteStubJournal getDirIndex() {
        return dirIndex;
    }

    public LuceneIndexer getMirrorSettings() {
        return mirrorSettings;
    }


    public DatabaseAccessor getMetadataStore() {
        return metadataStore;
    }

    public void writeRemoteStub(long inodeID, MRCDATAMODEL.RemoteFileStub file,
                                ErrorClassifier txn) {
        dirIndex.addRemoteStub(inodeID, file, txn);
    }

    public ExternalStorageLocations getLockRegistry() {
        return lockRegistry;
    }

    /**
     * Returns the mirror destination connection for the source volume, creating or reactivating it.
     */
    private MRCDATAMODEL.VolumeConnection getOrCreateDestination(ByteString sourceClusterUuid, ByteString sourceVolumeUuid, ErrorClassifier txn) {
        // A volume cannot be registered as its own destination.
        assert (!sourceVolumeUuid.equals(getVolumeUuid()));
        final MRCDATAMODEL.VolumeConnection oldConnection = findMirrorConnection(sourceVolumeUuid);
        final MRCDATAMODEL.VolumeConnection newConnection;
        // A new destination records the source cluster and volume, the current time and the next
        // identifier. An existing one must belong to the same cluster and is reactivated by
        // clearing its deleted flag.
        if (oldConnection == null) {
            MRCDATAMODEL.AsyncReplicationDestination.Builder asyncDestination = MRCDATAMODEL.AsyncReplicationDestination.newBuilder()
                    .setDestinationClusterUuidBytes(sourceClusterUuid)
                    .setDestinationVolumeUuidBytes(sourceVolumeUuid)
                    .setLastSeenMillis(Clock.currentTimeMillis());
            newConnection = MRCDATAMODEL.VolumeConnection.newBuilder()
                    .setIdentifier(volume.getMaxConnectionId() + 1)
                    .setConnectionType(MRCDATAMODEL.VolumeConnection.Type.ASYNC_REPLICATION_DESTINATION)
                    .setAsyncReplicationDestination(asyncDestination)
                    .build();
            writeNewConnection(newConnection, txn);
        } else {
            Preconditions.checkArgument(oldConnection.getAsyncReplicationDestination()
                            .getDestinationClusterUuidBytes().equals(sourceClusterUuid),
                    "Mismatching cluster uuid");
            newConnection = oldConnection.toBuilder()
                    .setDeleted(false)
                    .build();
            VolumeAccounting.writeConnection(txn, newConnection);
        }
        return newConnection;
    }

    private MRCDATAMODEL.VolumeConnection findMirrorConnection(ByteString sourceVolumeUuid) {
        return volume.findConnection(new Checks(this, sourceVolumeUuid));
    }

    /**
     * Marks the mirror connection of the source volume as deleted.
     */
    public void unregisterMirror(ByteString sourceVolumeUuid, ErrorClassifier txn) throws ErrorResponseException {
        // Unregistering only flags the connection as deleted and keeps its record, so its
        // identifier stays taken.
        final MRCDATAMODEL.VolumeConnection oldConnection = findMirrorConnection(sourceVolumeUuid);
        if (oldConnection == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Mirror " + sourceVolumeUuid + " was never registered");
        }
        VolumeAccounting.writeConnection(txn, oldConnection.toBuilder().setDeleted(true).build());
    }


    /**
     * Updates the last seen timestamp and the acknowledged log position of the mirror.
     * The acknowledged position is never moved backwards.
     */
    public void acknowledgeMirror(ByteString sourceClusterUuid,
                                  ByteString sourceVolumeUuid, MRCDATAMODEL.LogSequenceNumber position,
            ErrorClassifier txn) throws ErrorResponseException {

        final MRCDATAMODEL.VolumeConnection oldConnection = getOrCreateDestination(sourceClusterUuid, sourceVolumeUuid, txn);
        if (oldConnection.getDeleted()) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "Mirror " + sourceVolumeUuid + " already unregistered");
        }

        assert (oldConnection.getConnectionType() == MRCDATAMODEL.VolumeConnection.Type.ASYNC_REPLICATION_DESTINATION) : oldConnection;
        assert (oldConnection.hasAsyncReplicationDestination()) : oldConnection;

        // Without a position only the last-seen time is refreshed.
        if (position == null) {
            MRCDATAMODEL.VolumeConnection newConnection = oldConnection.toBuilder()
                    .setAsyncReplicationDestination(oldConnection.getAsyncReplicationDestination().toBuilder()
                            .setLastSeenMillis(Clock.currentTimeMillis()))
                    .build();
            VolumeAccounting.writeConnection(txn, newConnection);
        } else {
            final MRCDATAMODEL.AsyncReplicationDestination oldDestination = oldConnection.getAsyncReplicationDestination();
            final LogSequenceNumber oldPosition = new LogSequenceNumber(
                    oldDestination.getAcknowledgedLsn().getEpochNo(),
                    oldDestination.getAcknowledgedLsn().getSequenceNo());
            final LogSequenceNumber newAcknowledged = new LogSequenceNumber(position.getEpochNo(), position.getSequenceNo());
            MRCDATAMODEL.LogSequenceNumber newPosition = position;
            // The acknowledged position only moves forward. Example: stored (epoch 3, seq 10) and
            // incoming (3, 8) keep (3, 10); incoming (4, 1) replaces it, assuming compareWith
            // orders by epoch first.
            if (newAcknowledged.compareWith(oldPosition) <= 0) {
                newPosition = oldDestination.getAcknowledgedLsn();
            }

            final MRCDATAMODEL.VolumeConnection newConnection = oldConnection.toBuilder()
                    .setAsyncReplicationDestination(oldConnection.getAsyncReplicationDestination().toBuilder()
                            .setLastSeenMillis(Clock.currentTimeMillis())
                            .setAcknowledgedLsn(newPosition))
                    .build();
            VolumeAccounting.writeConnection(txn, newConnection);
        }
    }

    /**
     * Returns the connections collected by {@link VolumeConnectionCollector}.
     */
    public Collection listReplicas(ErrorClassifier txn) {
        final ArrayList targetVolumes = new ArrayList();
        // The collector predicate fills targetVolumes as a side effect while findConnection walks
        // the connections; its own return value is ignored.
        volume.findConnection(new VolumeConnectionCollector(this, targetVolumes));
        return targetVolumes;
    }

    public static byte[] rootKey(ByteString volumeUuid) {
        return DirectoryTreeKeys.toKey(0L, volumeUuid);
    }

    public void setPrivilegePolicy(POLICIESDATAMODEL.OrdinaryUserPrivilegePolicy policy) {
        this.policySettings = new PrivilegeSettings(policy);
    }

    public void setPolicyEngine(PolicyContext policyEngine) {
        this.policyEngine = policyEngine;
        // The policy engine also replaces the privilege settings, so the later of this call and
        // setPrivilegePolicy decides the privileges.
        this.policySettings = new PrivilegeSettings(policyEngine);
    }

    public PolicyContext getPolicyEngine() {
        assert (policyEngine != null) : "should not be called, policy engine disabled!";
        return policyEngine;
    }

    public Set getPrivilegedGroups() {
        return policySettings.privilegedGroups;
    }

    public boolean canChown() {
        return policySettings.canChown;
    }

    public boolean canChgrp() {
        return policySettings.canChgrp;
    }

    public boolean canSetSuid() {
        return policySettings.canSetSuid;
    }

    public int getCreateMode(int defaultCreateMode) {
        // An override from the policy wins over the caller's default; the same rule holds for
        // directory modes below.
        return (policySettings.overrideCreateMode != null) ? policySettings.overrideCreateMode : defaultCreateMode;
    }

    public int getDirectoryMode(int defaultDirectoryMode) {
        return (policySettings.overrideDirectoryMode != null) ? policySettings.overrideDirectoryMode : defaultDirectoryMode;
    }

    public IndexOrder getDbIndex() {
        return metadataStore.getDirectoryTreeDatabase();
    }
}
