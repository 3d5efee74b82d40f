/*
 * Gives callers one handle on a volume's metadata: reads, writes, snapshot bookkeeping, journal
 * logging and counters all go through it. Almost every method forwards to the backend `store`, the
 * `fileIndex` accessor or one of the two journals, and passes along the session's transaction,
 * which is null when the session was opened in a non-isolated mode. Methods that change data
 * assert that a transaction exists. A transactional session is used in this order: open it, make
 * the calls, `commit()`, then `close()`; the `closed` flag stops a second close. `forMode` and
 * `tryLinkFile` open sibling sessions that share the same backend and journals but each own a
 * separate transaction.
 */
package com.peldavik.metadata.volume;

import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.database2.IndexOrder;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.IsolationLevel;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.IndexKind;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.policy.PolicyContext;
import com.peldavik.metadata.accounting.CollectionHandler;
import com.peldavik.metadata.accounting.DatabaseAccessor;
import com.peldavik.metadata.accounting.DynamicMetadataCursor;
import com.peldavik.metadata.accounting.FileIdCursor;
import com.peldavik.metadata.volume.index.FileIdHandler;
import com.peldavik.metadata.accounting.UsageAccumulator;
import com.peldavik.metadata.accounting.EntryHandler;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import lombok.SneakyThrows;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EINVAL;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_ENOENT;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_ENOTEMPTY;

/**
 * A session of access to the metadata of one volume.
 *
 * <p>Depending on the {@link IsolationMode} it was opened with, the session either wraps a
 * database transaction or works without one.
 */
public class AccessSession implements Closeable {
  private final VolumeBackend store;
  private final DatabaseAccessor fileIndex;
  private final JournalWriter directoryIndex;
  private final RemoteStubJournal fileIdIndex;
  /**
   * Null for NON_ISOLATED and NON_ISOLATED_LOW_PRIORITY sessions; every backend call below
   * receives this value as is, so reads and writes then run without a transaction.
   */
  private final ErrorClassifier transaction;
  /**
   * Set by commit() or close(); close() checks it so the transaction is closed at most once.
   */
  private boolean closed;

  /**
   * Opens the transaction for the requested mode first, then hands it to the private constructor;
   * the callback goes only to the backend's openTransaction and is ignored for non-isolated modes.
   */
  protected AccessSession(
      VolumeBackend store,
      IsolationMode transactionMode,
      DatabaseAccessor fileIndex,
      JournalWriter directoryIndex,
      RemoteStubJournal fileIdIndex,
      Callback transactionCloseCollback) {
    this(
        store,
        fileIndex,
        directoryIndex,
        fileIdIndex,
        openTransaction(store, transactionMode, transactionCloseCollback));
  }

  @SneakyThrows
  private static ErrorClassifier openTransaction(
      VolumeBackend store, IsolationMode transactionMode, Callback transactionCloseCollback) {
    switch (transactionMode) {
      case ISOLATED:
        return store.openTransaction(
            IsolationLevel.ISOLATED_RW_PRIMARY, transactionCloseCollback);
      case ISOLATED_LOW_PRIORITY:
        return store.openTransaction(
            IsolationLevel.ISOLATED_RW_PRIMARY_LOW_PRIORITY, transactionCloseCollback);
      case NON_ISOLATED:
      case NON_ISOLATED_LOW_PRIORITY:
        return null;
    }
    // Reached only when the switch returns nothing, that is for an enum constant not listed above;
    // a null mode fails earlier, because switching on a null enum throws NullPointerException.
    throw new ErrorResponseException(
        RPC.ErrorType.INTERNAL_SERVER_ERROR, "Invalid transaction mode: " + transactionMode);
  }

  /**
   * Used both by the protected constructor and by forModeWithLock, so sibling sessions share
   * store, accessor and journals while each holds its own transaction.
   */
  private AccessSession(
      VolumeBackend store,
      DatabaseAccessor fileIndex,
      JournalWriter dirIndex,
      RemoteStubJournal fileIdIndex,
      ErrorClassifier transaction) {
    this.store = store;
    this.fileIndex = fileIndex;
    this.directoryIndex = dirIndex;
    this.fileIdIndex = fileIdIndex;
    this.transaction = transaction;
  }

  /**
   * Opens a new session on the same volume in the given transaction mode.
   */
  public AccessSession forMode(IsolationMode transactionMode) {
    return forModeWithLock(transactionMode, null);
  }

  /**
   * Opens a new session on the same volume in the given transaction mode, passing the callback
   * on to the new transaction.
   */
  public AccessSession forModeWithLock(IsolationMode transactionMode, Callback transactionCloseCollback) {
    // Checked only when assertions are enabled; without them a closed session can still create
    // siblings.
    assert !closed : "transaction already closed";
    return new AccessSession(
        store,
        fileIndex,
        directoryIndex,
        fileIdIndex,
        openTransaction(store, transactionMode, transactionCloseCollback));
  }

  public boolean isTransactional() {
    return transaction != null;
  }

  /** Commits the transaction of this session and marks the session closed. */
  @SneakyThrows
  public void commit() {
    // Both asserts run only with assertions enabled, so committing on a non-transactional session
    // otherwise ends in a NullPointerException at transaction.commit().
    assert !closed : "transaction already closed";
    assert transaction != null : "requested commit on non-transactional access session";
    try {
      transaction.commit();
    } finally {
      // The flag is set even when commit throws, so a later close() sees closed and does not call
      // transaction.close().
      closed = true;
    }
  }

  /** Returns whether this session is closed; a non-transactional session always counts as finished. */
  public boolean isFinished() {
    // A non-transactional session has nothing to commit, so it counts as finished from the start.
    if (transaction != null) {
      return closed;
    } else {
      return true;
    }
  }

  public VolumeBackend getStore() {
    return store;
  }

  public ByteString getTenantId() {
    return store.getTenantId();
  }

  public String getTenantIdString() {
    return store.getUuidString();
  }

  public ByteString getVolumeUuidBytes() {
    return store.getVolumeUuid();
  }

  public String getVolumeUuid() {
    return store.getVolumeUuidString();
  }

  public long getDeviceId() {
    return store.getDeviceId();
  }

  /** The devices of the volume's replica set. */
  @SneakyThrows
  public Collection getDeviceIds() {
    // @SneakyThrows lets a checked exception from the replica-set lookup pass through undeclared.
    return store.getReplicaSet().getDeviceIds();
  }

  /**
   * Obtains file metadata without a snapshot version.
   */
  public InodeMetadata getFile(long fileId) {
    // A null snapshot position asks for the current state; the cast fixes which parameter type the
    // null has.
    return getFileAt(fileId, (LogSequenceNumber) null);
  }

  public InodeMetadata getFileRaw(long fileId) {
    // Reads straight from the backend by id, bypassing the accessor that getFileAt uses.
    return store.getFileById(fileId, transaction);
  }

  /**
   * Obtains file metadata for the given snapshot version.
   */
  @SneakyThrows
  public InodeMetadata getFileAt(long fileId, LogSequenceNumber snapshotVersion) {
    return fileIndex.getFileMetadata(fileId, snapshotVersion, transaction);
  }

  public InodeMetadata getChildFile(long parentId, ByteString childName, long snapshotVersion, Long version) {
    // The long snapshot version goes through toSnapshotVersion first, so 0 reads the current tree.
    return store.getChildFile(parentId, childName, toSnapshotVersion(snapshotVersion), version, transaction);
  }

  public InodeMetadata getChildFileUnchecked(long parentId, ByteString childName, long snapshotVersion, Long version) {
    return store.getChildFileUnchecked(parentId, childName, toSnapshotVersion(snapshotVersion), version, transaction);
  }

  public boolean hasDirectoryTreeEntry(long dirId, ByteString name, long fileId) {
    return store.hasDirectoryTreeEntry(dirId, name, fileId, transaction);
  }

  /**
   * Checks if parent has child.
   */
  public boolean hasChildNamed(long dirId, ByteString name) {
    // A child counts as present whenever a directory tree entry exists under the name, whatever
    // that entry holds.
    return fileIndex.getDirectoryTreeEntry(dirId, name, transaction) != null;
  }

  public EntryCursor getDirectoryEntry(
      long version, LogSequenceNumber snapshotVersion, byte[] indexKey, int batchSize, long keyLimit) {
    // The cursor is created without this session's transaction.
    return store.createFileOperation(version, snapshotVersion, indexKey, batchSize, keyLimit);
  }

  public EntryCursor getIndexEntries(byte[] startKey, byte[] endKey, int batchSize) {
    return store.createRawOperation(startKey, endKey, batchSize);
  }

  public boolean hasDirectoryEntries(long fileId) {
    return fileIndex.hasDirectoryEntries(fileId);
  }

  public DynamicMetadataCursor openDynamicMetadataCursor(long key, boolean replication, long version, CursorOptions options) {
    return fileIndex.openDynamicMetadataCursor(key, replication, version, options);
  }

  public DirectoryTreeIterator iterateDynamicMetadata(byte[] key) {
    return fileIndex.iterateDynamicMetadata(key);
  }

  public FileIdCursor openFileIdCursor(long fileId, long fromSnapshotVersion, FileIdHandler action) {
    // A non-null handler is given this session before the cursor is opened, and the same handler
    // is then passed on to the cursor.
    if (action != null) {
      action.accept(this);
    }
    return store.openFileIdCursor(fileId, fromSnapshotVersion, action);
  }

  public FileIdCursor openFileIdCursorFrom(long startKey, long endKey) {
    return store.openFileIdCursorFrom(startKey, endKey);
  }

  public MRCDATAMODEL.FileIdIndexEntry getFileIdIndexEntry(byte[] indexKey) {
    return store.readFileIdEntry(indexKey, transaction);
  }

  public EntryCursor iterateFileIdEntries(LogSequenceNumber snapshotVersion, long cursor) {
    // Negative cursors are only caught with assertions enabled.
    assert cursor >= 0;
    // Cursor 0 means start from the first entry (null key); any other value becomes an 8-byte
    // big-endian key, e.g. 5 becomes {0,0,0,0,0,0,0,5}.
    byte[] key = (cursor == 0) ? null : Longs.toByteArray(cursor);
    return fileIndex.iterateFileIdEntries(snapshotVersion, key);
  }

  /**
   * Passes the log between the given start and end positions to the handler.
   */
  public void applyLogRange(MRCMANAGEMENT.LogSequenceNumber startPos, MRCMANAGEMENT.LogSequenceNumber endPos, CollectionHandler handler) throws ErrorResponseException {
    // A null bound on either side is passed on as null.
    store.iterateEntries(toLogPosition(startPos), toLogPosition(endPos), handler);
  }

  private static LogSequenceNumber toLogPosition(MRCMANAGEMENT.LogSequenceNumber sequenceNumber) {
    // Keeps a missing protobuf position as null rather than building a position from default field
    // values.
    if (sequenceNumber == null) {
      return null;
    }
    return new LogSequenceNumber(sequenceNumber.getEpochNo(), sequenceNumber.getSequenceNo());
  }

  public long getParentId(long id) throws ErrorResponseException {
    return fileIndex.getParentId(id, transaction);
  }

  public FileMetadata getFileMetadata(long fileId) {
    // A null snapshot position reads the latest metadata.
    return getMetadataAt(fileId, null);
  }

  public FileMetadata getLatestMetadata(long fileId) {
    // Uses the backend's write-path read, with no snapshot position and within this session's
    // transaction.
    return store.getDynamicMetadataForWrite(fileId, null, transaction);
  }

  public FileMetadata getMetadataAt(long fileId, LogSequenceNumber snapshotVersion) {
    // The transaction decides the read path: non-transactional sessions read outside any
    // transaction, transactional ones see their own uncommitted writes.
    if (transaction == null) {
      return store.getDynamicMetadata(fileId, snapshotVersion);
    } else {
      return store.getDynamicMetadataInTransaction(fileId, snapshotVersion, transaction);
    }
  }

  public long getCurrentVersion() throws ErrorResponseException {
    // Read inside the session's transaction, unlike the counters below, which take no transaction.
    return store.getVolumeInfo().getLastVersion(transaction);
  }

  /** The id of a new inode created in this session's transaction. */
  public long createInodeId() {
    // Allocation goes through the session's transaction, so the id is tied to that transaction's
    // outcome.
    return store.getVolumeInfo().createInodeId(transaction);
  }

  public long getFileCount() {
    // All the counters from here down come straight from the volume info, with no transaction
    // involved.
    return store.getVolumeInfo().getFileCount();
  }

  public long getUserFileCount(ByteString name) {
    return store.getVolumeInfo().getUserFileCount(name);
  }

  public long getGroupFileCount(ByteString name) {
    return store.getVolumeInfo().getGroupFileCount(name);
  }

  public long getErrorFileCount() {
    return store.getVolumeInfo().getErrorCount();
  }

  public long getDirectoryCount() {
    return store.getVolumeInfo().getDirectoryCount();
  }

  public long getSymlinkCount() {
    return store.getVolumeInfo().getSymlinkCount();
  }

  public long getRetentionExpiredFileCount() {
    return store.getVolumeInfo().getDeleteAfterRetentionFileCount();
  }

  public long getOrphanCount() {
    return store.getVolumeInfo().getUnlinkedFileCount();
  }

  public long getDeviceFileCount(long deviceId) {
    return store.getVolumeInfo().getDeviceFileCount(deviceId);
  }

  public long getUsageBytes() {
    return store.getVolumeInfo().getUsageBytes();
  }

  public long getDeviceBytes(MRCDATAMODEL.DeviceClass deviceClassId) {
    return store.getVolumeInfo().getDeviceBytes(deviceClassId);
  }

  public long getDeviceSecondaryBytes(MRCDATAMODEL.DeviceClass deviceClassId) {
    return store.getVolumeInfo().getDeviceSecondaryBytes(deviceClassId);
  }

  public void putDirectoryEntry(long parentId, ByteString fileName, MRCDATAMODEL.DirectoryTreeIndexEntry value) {
    // An entry may carry inline metadata or a file id, not both; this is checked only with
    // assertions enabled.
    assert !value.hasMetadata() || !value.hasFileId() : value;
    fileIndex.putDirectoryTreeEntry(parentId, fileName, value, transaction);
  }

  public boolean moveMetadataToDirectoryTree(byte[] indexKey, MRCDATAMODEL.FileIdIndexEntry value) {
    return fileIndex.moveMetadataToDirectoryTree(indexKey, value, transaction);
  }

  public long getCatchUpRequiredFileCount() {
    return store.getVolumeInfo().getCatchUpRequiredFileCount();
  }

  public VolumeStatistics getFailureDomainUsage(GLOBALCONFIGURATION.FailureDomainType failureDomainType) {
    return store.getVolumeInfo().getFailureDomainUsage(failureDomainType);
  }

  public void deleteIndexKey(byte[] key) {
    // The key is the raw directory tree key, as built by DirectoryTreeKeys.
    fileIndex.deleteDirectoryTreeEntryByKey(key, transaction);
  }

  public DirectoryTreeIterator getIndexValueIfPresent(byte[] startKey) {
    // This and getIndexValueChecked call the same iterator; they differ in the ascending flag and
    // in the third flag, which is true here and false there.
    return fileIndex.iterateDirectoryTreeEntries(startKey, false, true);
  }

  public DirectoryTreeIterator getIndexValueChecked(byte[] endKey, boolean ascending) {
    return fileIndex.iterateDirectoryTreeEntries(endKey, ascending, false);
  }

  public int getMetadataLayoutVersion() {
    return store.getVolumeInfo().getMetadataLayoutVersion();
  }

  public boolean isAccountingReady() {
    return store.getVolumeInfo().isReady();
  }

  public boolean hasAnySnapshots() {
    return store.getVolumeInfo().hasAnySnapshots();
  }

  public boolean isAccountingSupported() {
    return store.getVolumeInfo().isSupportedByStore();
  }

  public long getCurrentSnapshotVersion() {
    return store.getVolumeInfo().getSnapshotVersion();
  }

  public boolean isVisibleInSnapshots(InodeMetadata file) {
    // The volume info decides visibility from the file's created and deleted snapshot versions.
    return store.getVolumeInfo().isVisibleInRange(file.getCreatedAtSnapshotVersion(), file.getDeletedAtSnapshotVersion());
  }

  public boolean isVisibleAtVersion(long minVersion, long maxVersion) {
    return store.getVolumeInfo().isVisibleAtVersion(minVersion, maxVersion);
  }

  @SneakyThrows
  public void verifySnapshotExists(ByteString snapshotName) {
    // The lookup is by snapshot name; @SneakyThrows lets the checked ENTITY_NOT_FOUND error leave
    // this method undeclared.
    if (store.getVolumeInfo().getSnapshotByKey(snapshotName) == null) {
      throw new ErrorResponseException(
          RPC.ErrorType.ENTITY_NOT_FOUND, "Requested snapshot " + snapshotName.toStringUtf8() + " is unknown");
    }
  }

  public LogSequenceNumber toSnapshotVersion(long snapshotVersion) {
    // Snapshot version 0 maps to a null position, which the reads treat as no snapshot version.
    if (snapshotVersion == 0) {
      return null;
    }
    // A nonzero version is looked up in the volume info, which supplies the log position for that
    // snapshot.
    return store.getVolumeInfo().getSnapshotUsage(snapshotVersion);
  }

  public void verifyVolumeSnapshotVersion(long version) throws ErrorResponseException {
    // Zero or negative means no snapshot and is accepted; a positive version must exist, e.g. 7
    // with no snapshot 7 gives ENOENT.
    if (version <= 0L)
      return;
    if (!store.getVolumeInfo().hasSnapshotVersion(version))
      throw new ErrorResponseException(POSIX_ERROR_ENOENT, "Volume snapshot version " + version + " does not exist");
  }

  public Collection<MRCMANAGEMENT.VolumeSnapshot> getSnapshots() {
    return store.getVolumeInfo().getSnapshots();
  }

  public MRCMANAGEMENT.VolumeSnapshot getSnapshot(ByteString snapshotName) {
    return store.getVolumeInfo().getSnapshotByKey(snapshotName);
  }

  public void createSnapshot(MRCMANAGEMENT.VolumeSnapshot.Builder versionRecord) {
    // The snapshot entry is written before the snapshot record, and both go into the same
    // transaction so they commit or fail together.
    assert transaction != null;
    store.createSnapshotEntry(versionRecord.getNameBytes(), transaction, this);
    store.addSnapshot(versionRecord, transaction);
  }

  public void updateVolumeAttr(ByteString key, ByteString value, Boolean conditionVersion) {
    store.updateSnapshot(key, value, conditionVersion, transaction);
  }

  public void updateSnapshotRange(long min, long max) {
    store.setDeletedAtSnapshotVersion(min, max, transaction);
  }

  public void deleteMetadataEntries(long dirId) {
    store.deleteMetadataEntries(dirId, FileType.DIRECTORY, transaction);
  }

  public void deleteSnapshot(ByteString name) throws ErrorResponseException {
    MRCMANAGEMENT.VolumeSnapshot snapshot = store.getVolumeInfo().getSnapshotByKey(name);
    // Callers must have checked existence already (for example with verifySnapshotExists);
    // otherwise snapshot.getVersion() below throws.
    assert snapshot != null : "should have been verified that snapshot exists";
    // The entry is removed without the session's transaction, while the volume-info deletion on
    // the next line runs inside it.
    store.removeSnapshotEntry(snapshot.getVersion(), name);
    store.getVolumeInfo().deleteSnapshot(snapshot.getVersion(), transaction);
  }

  public long getSnapshotsDirectoryId() {
    return store.getSnapshotFileId(transaction);
  }

  public void resetDirTree() {
    store.resetDirTree();
  }

  public void updateSnapshot(MRCMANAGEMENT.VolumeSnapshot.Builder snapshot) {
    store.addSnapshot(snapshot, transaction);
  }

  public void completeLayoutUpgrade(UsageAccumulator handler) {
    store.getVolumeInfo().completeLayoutUpgrade(handler, transaction);
  }

  public InodeMetadata[] getFilesForPath(PathConstants currentFolder) {
    // A null snapshot id resolves the path in the current tree.
    return store.resolvePath(currentFolder, null, transaction);
  }

  public InodeMetadata[] getFilesForPathAt(PathConstants currentPath, Long snapshotId) {
    return store.resolvePath(currentPath, snapshotId, transaction);
  }

  public ByteString getPath(InodeMetadata file) {
    // Builds the path leaf first by walking parent ids upward, one getFile read per level.
    InodeMetadata currentFile = file;
    ByteString result = file.getFileName();
    long parentDeviceId = currentFile.getParentId();
    // Ids 1 and below end the walk, so the name of the directory at id 1 never appears. Example: c
    // under 7 (named b), 7 under 3 (named a), 3 under 1 gives a SEPARATOR b SEPARATOR c.
    while (parentDeviceId > 1) {
      currentFile = getFile(parentDeviceId);
      if (currentFile != null) {
        result = currentFile.getFileName().concat(PathConstants.SEPARATOR).concat(result);
      } else {
        // A parent that cannot be read is shown as UNREACHABLE_PARENT, and the walk stops there.
        result = PathConstants.UNREACHABLE_PARENT.concat(PathConstants.SEPARATOR).concat(result);
        break;
      }
      parentDeviceId = currentFile.getParentId();
    }
    return result;
  }

  @SneakyThrows
  public ByteString describeFilePath(long fileId) {
    InodeMetadata file = getFile(fileId);
    // @SneakyThrows lets the ENOENT error through although the method declares no exception.
    if (file == null) {
      throw new ErrorResponseException(POSIX_ERROR_ENOENT, "File %d in volume %s does not exist", fileId, store.getVolumeUuid().toStringUtf8());
    }
    // A deleted-at version of 0 marks a file that is still linked, so its path can be built.
    if (file.getDeletedAtSnapshotVersion() == 0) {
      return getPath(file);
    }
    // An unlinked file has no name, so the message uses the volume uuid and file id, and says
    // whether snapshots still reference it.
    if (!isVisibleInSnapshots(file)) {
      return store.getVolumeUuid().concat(ByteString.copyFromUtf8(":" + fileId + ". There is no filename because it is already unlinked (it will be deleted automatically)."));
    }
    return store.getVolumeUuid()
        .concat(ByteString.copyFromUtf8(":" + fileId + ". There is no filename because it is already unlinked (but is still referenced in snapshots "
            + file.getCreatedAtSnapshotVersion() + " to " + file.getDeletedAtSnapshotVersion() + ")"));
  }

  public long getVersionForPath(PathConstants currentPath) {
    return store.getVersionForPath(currentPath);
  }

  public LogSequenceNumber getLogPositionForPath(PathConstants sourcePath) {
    return store.getLogPositionForPath(sourcePath);
  }

  public LogSequenceNumber getSnapshotLogPosition(Long version) {
    return store.getSnapshotLogPosition(version);
  }

  public boolean hasSnapshot(long version) {
    return store.getVolumeInfo().containsSnapshot(version);
  }

  public List listFileVersions(InodeMetadata file) {
    return store.listFileVersions(file, transaction);
  }

  public InodeMetadata getFileByVersionedPath(long id, ByteString name, long createdAtPointInTime) {
    return store.getFileByVersionedPath(id, name, createdAtPointInTime, toSnapshotVersion(createdAtPointInTime), transaction);
  }

  /**
   * Returns false if the entry was handled and committed in an isolated session, true otherwise.
   */
  public boolean tryLinkFile(byte[] indexKey, long id, boolean isReferenced) {
    // The index key holds both the parent id and the entry name, so they are decoded here instead
    // of being passed in.
    long parent = DirectoryTreeKeys.parentIdOf(indexKey);
    ByteString cursor = DirectoryTreeKeys.nameOf(indexKey);
    // When isReferenced is true the file's parent entry for this name gets removed; when false it
    // gets added. Either way obsolete fields get removed.
    if (isReferenced) {
      // This check runs in the caller's transaction; the change is only attempted in a fresh
      // isolated session.
      if (store.hasObsoleteFields(id, transaction) || store.hasParentEntry(id, cursor, parent, transaction)) {
        try (AccessSession dereference = forMode(IsolationMode.ISOLATED)) {
          // The name may have been removed from the directory since the key was read; if so,
          // nothing is changed and the caller handles the entry.
          if (!dereference.hasChildNamed(parent, cursor)) {
            return true;
          }
          // Because of ||, obsolete fields are removed only when removeParentEntry reports no
          // change. A commit happens only when one of the calls reports a change; otherwise
          // try-with-resources closes the session without committing and the method returns true.
          if (store.removeParentEntry(id, cursor, parent, dereference.transaction) || store.removeObsoleteFields(id, dereference.transaction)) {
            dereference.commit();
            return false;
          }
        }
      }
    } else {
      // This is the reverse case: act when obsolete fields exist or the parent entry is missing.
      if (store.hasObsoleteFields(id, transaction) || !store.hasParentEntry(id, cursor, parent, transaction)) {
        try (AccessSession dereference = forMode(IsolationMode.ISOLATED)) {
          if (!dereference.hasChildNamed(parent, cursor)) {
            return true;
          }
          // Same short-circuit as above: removeObsoleteFields runs only when addParentEntry
          // reports no change.
          if (store.addParentEntry(id, cursor, parent, dereference.transaction) || store.removeObsoleteFields(id, dereference.transaction)) {
            dereference.commit();
            return false;
          }
        }
      }
    }
    return true;
  }

  public boolean hasDirectoryTreeEntries(int layoutVersion) {
    return fileIndex.hasDirectoryTreeEntries(layoutVersion);
  }

  public void updateFileMetadata(InodeMetadata metadata, FileMetadata change, long fileId, ByteString key) {
    // Every writer from here on asserts a transaction, but the check runs only with assertions
    // enabled.
    assert transaction != null : "requested update on non-transactional access session";
    store.storeMetadataInTransaction(metadata, change, fileId, key, transaction);
  }

  public void copyLinks(InodeMetadata metadata, InodeMetadata file) {
    assert transaction != null : "requested update on non-transactional access session";
    store.copyLinks(metadata, file, transaction);
  }

  public void addHardLinkEntry(InodeMetadata metadata, long destParentId, ByteString destFileName, long previousSnapshotVersion) {
    assert transaction != null : "requested update on non-transactional access session";
    store.addHardLinkEntry(metadata, destParentId, destFileName, previousSnapshotVersion, transaction);
  }

  public void replaceHardLinkEntry(InodeMetadata metadata, long oldParentId, ByteString oldFileName, long newParentId, ByteString newFileName, long previousSnapshotVersion) {
    assert transaction != null : "requested update on non-transactional access session";
    store.replaceHardLinkEntry(metadata, oldParentId, oldFileName, newParentId, newFileName, previousSnapshotVersion, transaction);
  }

  public void removeHardLinkEntry(InodeMetadata metadata, long originalParentId, ByteString originalFileName, boolean isDirectory, Long previousSnapshotVersion) {
    assert transaction != null : "requested update on non-transactional access session";
    store.removeHardLinkEntry(metadata, originalParentId, originalFileName, isDirectory, previousSnapshotVersion, transaction);
  }

  public void moveToFileIdIndex(InodeMetadata metadata) {
    assert transaction != null : "requested update on non-transactional access session";
    store.moveToFileIdIndex(metadata, transaction);
  }

  public void updateMetadata(InodeMetadata metadata) {
    assert transaction != null : "requested update on non-transactional access session";
    store.updateMetadata(metadata, transaction);
  }

  public void putFileIdIndexEntry(byte[] indexKey, MRCDATAMODEL.FileIdIndexEntry value) {
    assert transaction != null : "requested update on non-transactional access session";
    fileIndex.putFileIdIndexEntryByKey(indexKey, value, transaction);
  }

  public void putDirectoryTreeEntry(byte[] key, MRCDATAMODEL.DirectoryTreeIndexEntry value) {
    assert transaction != null : "requested update on non-transactional access session";
    fileIndex.putDirectoryTreeEntryByKey(key, value, transaction);
  }

  public void deleteMetadata(InodeMetadata metadata) {
    assert transaction != null : "requested update on non-transactional access session";
    // Only metadata without links may be deleted; the backend is not reached otherwise when
    // assertions are on.
    assert metadata.hasNoLinks() : metadata;
    store.deleteMetadata(metadata, transaction);
  }

  public void deleteIfMarkedDeleted(long fileId, ByteString name) {
    assert transaction != null : "requested update on non-transactional access session";
    store.deleteIfMarkedDeleted(fileId, name, transaction);
  }

  public void putFileMetadata(InodeMetadata metadata, FileMetadata fileMetadata) {
    assert transaction != null : "requested update on non-transactional access session";
    // Keyed by the inode's own id; putFileMetadataById below does the same write for a bare id.
    fileIndex.putDynamicMetadata(metadata.getId(), fileMetadata.buildMetadata(), transaction);
  }

  public void putFileMetadataById(long fileId, FileMetadata fileMetadata) {
    assert transaction != null : "requested update on non-transactional access session";
    fileIndex.putDynamicMetadata(fileId, fileMetadata.buildMetadata(), transaction);
  }

  public void updateRemoteStub(InodeMetadata metadata, FileMetadata fileMetadata, MRCDATAMODEL.RemoteFileStub stub) {
    assert transaction != null : "requested update on non-transactional access session";
    store.setRemoteStub(metadata, fileMetadata, stub, transaction);
  }

  public void clearStubMetadata(InodeMetadata metadata, FileMetadata fileMetadata) {
    assert transaction != null : "requested update on non-transactional access session";
    store.clearRemoteFileStub(metadata, fileMetadata, transaction);
  }

  public void replaceRemoteStub(InodeMetadata metadata, FileMetadata fileMetadata, MRCDATAMODEL.RemoteFileStub stub) {
    assert transaction != null : "requested update on non-transactional access session";
    store.replaceRemoteStub(metadata, fileMetadata, stub, transaction);
  }

  /**
   * Compares the remote stub of the given file with the given creation timestamp and stub version.
   *
   * <p>Returns <code>null</code> if the file has no dynamic metadata or no stub with a volume connection.
   * If timestamp and version both match, the stub is resolved and recorded and <code>null</code> is returned;
   * otherwise the current stub is returned.
   *
   * @param fileId of the stub to check
   * @param creationTimestamp of the stub to check
   * @param secondaryStubVersion of the stub to check
   * @return the current stub if it does not match, <code>null</code> otherwise
   */
  public MRCDATAMODEL.RemoteFileStub validateStub(long fileId, long creationTimestamp, long secondaryStubVersion) {
    // The read uses no snapshot position, so it sees the latest metadata, inside the transaction
    // if there is one.
    final FileMetadata current = getFileMetadata(fileId);
    if (current.isEmpty()) {
      return null;
    }
    final MRCDATAMODEL.RemoteFileStub metadataStub = current.getRemoteFileStub();
    // A stub without a volume connection id is treated like no stub.
    if (metadataStub == null || !metadataStub.hasVolumeConnectionId()) {
      return null;
    }
    // The stub must match both the creation timestamp and the version; e.g. same timestamp but
    // version 3 against an expected 2 returns the current stub unchanged.
    if (metadataStub.getStubCreationTimestampMs() != creationTimestamp ||
        metadataStub.getStubVersion() != secondaryStubVersion) {
      return metadataStub;
    }
    // Only on a full match is the inode loaded and the stub removed.
    final InodeMetadata inode = getFile(fileId);
    replaceStubAndRecord(inode, current, metadataStub);
    return null;
  }

  /**
   * Removes the stub from the backend metadata first, then records the same removal in the
   * remote-stub journal, both in this session's transaction.
   */
  private void replaceStubAndRecord(InodeMetadata file, FileMetadata current, MRCDATAMODEL.RemoteFileStub metadataStub) {
    store.deleteRemoteStub(file, current, metadataStub, transaction);
    removeRemoteStub(file.getId(), metadataStub);
  }

  public JournalWriter getTreeIndex() {
    // The journals are handed out only to transactional sessions, because their log calls need the
    // transaction.
    assert transaction != null : "requested update on non-transactional access session";
    return directoryIndex;
  }

  public RemoteStubJournal getFileIndex() {
    // This returns the remote-stub journal, not the fileIndex accessor.
    assert transaction != null : "requested update on non-transactional access session";
    return fileIdIndex;
  }

  public void updateCtimeAndMtime(InodeMetadata file, long ctimeAndMtime) {
    store.updateCtimeAndMtime(file, ctimeAndMtime, transaction);
  }

  public void updateAtime(InodeMetadata file, long accessTime) {
    store.updateAtime(file, accessTime, transaction);
  }

  public void deleteFile(InodeMetadata file, FileMetadata fileIndexMetadata, boolean forUpdate) {
    // Only regular files must come with dynamic metadata; other types may pass null and then only
    // the delete is logged.
    assert fileIndexMetadata != null || file.getFileType() != FileType.FILE : "Deletion of file without dynamic metadata " + file;
    // The delete is logged in every case before the stub is checked, so files without stubs still
    // get the journal entry.
    directoryIndex.logDeleteNode(file, fileIndexMetadata, forUpdate, transaction);
    if (fileIndexMetadata == null) {
      return;
    }
    final MRCDATAMODEL.RemoteFileStub stub = fileIndexMetadata.getRemoteFileStub();
    if (stub == null) {
      return;
    }
    // A stub found in the metadata is also recorded as removed in the remote-stub journal.
    removeRemoteStub(file.getId(), stub);
  }

  public void changeFailureDomain(InodeMetadata file, GLOBALCONFIGURATION.FailureDomainType oldType, GLOBALCONFIGURATION.FailureDomainType newType) {
    directoryIndex.logFailureDomainChange(file, oldType, newType, transaction);
  }

  public void logSetGroup(InodeMetadata file, ByteString primaryId, ByteString secondaryId) {
    directoryIndex.logSetGroup(file, primaryId, secondaryId, transaction);
  }

  public void logSetOwner(InodeMetadata file, ByteString primaryId, ByteString secondaryId) {
    directoryIndex.logSetOwner(file, primaryId, secondaryId, transaction);
  }

  public void logOwnershipChange(InodeMetadata file, boolean userChanged, boolean groupChanged, MRCLOWLEVEL.Stat dbStat) {
    directoryIndex.logOwnershipChange(file, userChanged, groupChanged, dbStat, transaction);
  }

  public void logSetFlags(InodeMetadata file, boolean old, boolean isSet) {
    directoryIndex.logSetFlags(file, old, isSet, transaction);
  }

  public void logCreateDirectoryAttrs(InodeMetadata file) {
    directoryIndex.logCreateDirectoryAttrs(file, transaction);
  }

  public void logCreateNode(InodeMetadata file, FileMetadata fileMetadata) {
    directoryIndex.logCreateNode(file, fileMetadata, transaction);
  }

  public void logCreateDirectory(InodeMetadata file) {
    directoryIndex.logCreateDirectory(file, transaction);
  }

  public void logCreateFile(InodeMetadata file, FileMetadata newFileIndexMetadata) {
    directoryIndex.logCreateFile(file, newFileIndexMetadata, transaction);
  }

  public void logAddChildEntries(InodeMetadata file, FileMetadata newFileIndexMetadata, long snapshotVersion, Collection snapshots) {
    directoryIndex.logAddChildEntries(file, newFileIndexMetadata, snapshotVersion, snapshots, transaction);
  }

  public void logUnlinkVolumeFileAttrs(InodeMetadata parent) {
    directoryIndex.logUnlinkVolumeFileAttrs(parent, transaction);
  }

  public void logXattrUpdate(InodeMetadata file, FileMetadata fileMetadata) {
    fileIdIndex.logXattrUpdate(file, fileMetadata, transaction);
  }

  public void logRemoteLinkChange(InodeMetadata file, FileMetadata fileMetadata, long oldSize, Collection entries, MRCDATAMODEL.RemoteFileStub stub) {
    // hasErrorDetails does an extra read of the error-details record in the same transaction, and
    // its result goes to the journal with the change.
    fileIdIndex.logRemoteLinkChange(file, fileMetadata, oldSize, entries, stub, hasErrorDetails(file.getId()), transaction);
  }

  public void replaceStub(long fileId, MRCDATAMODEL.RemoteFileStub oldStub, MRCDATAMODEL.RemoteFileStub newStub) {
    fileIdIndex.replaceRemoteStub(fileId, oldStub, newStub, transaction);
  }

  public void removeRemoteStub(long fileId, MRCDATAMODEL.RemoteFileStub stub) {
    fileIdIndex.removeRemoteStub(fileId, stub, transaction);
  }

  public void logSetOpenFlag(long fileId, boolean referenced) {
    fileIdIndex.logSetOpenFlag(fileId, referenced, transaction);
  }

  public void logSetCounter(long fileId, FileMetadata metadata, boolean setOrClear) {
    fileIdIndex.logSetCounter(fileId, metadata, setOrClear, transaction);
  }

  public void unregisterMirror(ByteString uuid) throws ErrorResponseException {
    store.unregisterMirror(uuid, transaction);
  }

  public void acknowledgeMirror(ByteString lastSnapshot, ByteString snapshotUuid, MRCDATAMODEL.LogSequenceNumber beforeSeq) throws ErrorResponseException {
    store.acknowledgeMirror(lastSnapshot, snapshotUuid, beforeSeq, transaction);
  }

  public Collection listReplicas() {
    return store.listReplicas(transaction);
  }

  public Set getPrivilegedGroups() {
    return store.getPrivilegedGroups();
  }

  public boolean canChgrp() {
    return store.canChgrp();
  }

  public boolean canSetSuid() {
    return store.canSetSuid();
  }

  public boolean canChown() {
    return store.canChown();
  }

  public int getCreateMode(int defaultCreateMode) {
    return store.getCreateMode(defaultCreateMode);
  }

  public int getDirectoryMode(int defaultDirectoryMode) {
    return store.getDirectoryMode(defaultDirectoryMode);
  }

  public PolicyContext getPolicyEngine() {
    return store.getPolicyEngine();
  }

  public boolean hasErrorDetails(long id) {
    return fileIndex.hasErrorDetails(id, transaction);
  }

  public MRCDATAMODEL.FileErrorDetails getFileErrorDetails(long fileId) {
    return fileIndex.getErrorDetails(fileId, transaction);
  }

  public DirectoryTreeIterator iterateErrorDetails(byte[] lastFileInode) {
    return fileIndex.iterateErrorDetails(lastFileInode, transaction);
  }

  public void setErrorDetails(long fileId, MRCDATAMODEL.FileErrorDetails.ErrorCode errorCode, long timestamp, String message) {
    // Builds the error-details record from code, timestamp and message and writes it through the
    // static FileErrorDetailsStore within this transaction.
    FileErrorDetailsStore.writeDetails(
        fileId,
        MRCDATAMODEL.FileErrorDetails.newBuilder().setErrorCode(errorCode).setTimestampS(timestamp).setDetails(message).build(),
        transaction
    );
  }

  public void clearFileError(long fileId) {
    FileErrorDetailsStore.removeDetails(fileId, transaction);
  }

  public void reflinkFile(InodeMetadata src, long fileId) throws ErrorResponseException {
    // The checks run in order and the first one that fails decides the error; e.g. a directory
    // target of size 0 fails with "Target not a file".
    if (fileId < 1) {
      throw new ErrorResponseException(POSIX_ERROR_EINVAL, "Invalid file id");
    }
    InodeMetadata target = getFile(fileId);
    if (target == null) {
      throw new ErrorResponseException(POSIX_ERROR_ENOENT, "Target does not exist");
    }
    if (target.getId() == src.getId()) {
      throw new ErrorResponseException(POSIX_ERROR_EINVAL, "No reflink to self");
    }
    if (target.getFileType() != FileType.FILE) {
      throw new ErrorResponseException(POSIX_ERROR_EINVAL, "Target not a file");
    }
    // Only an empty target with exactly one link and no existing underlay or overlay can take the
    // source's data.
    if (target.getSize() != 0) {
      throw new ErrorResponseException(POSIX_ERROR_ENOTEMPTY, "Target already has data");
    }
    if (target.getNlinks() != 1) {
      throw new ErrorResponseException(POSIX_ERROR_EINVAL, "Target has too many links");
    }
    if (target.hasUnderlayFileId()) {
      throw new ErrorResponseException(POSIX_ERROR_EINVAL, "Target has underlay already");
    }
    if (target.isOverlaid()) {
      throw new ErrorResponseException(POSIX_ERROR_EINVAL, "Target has overlay already");
    }
    if (src.isOverlaid()) {
      throw new ErrorResponseException(POSIX_ERROR_EINVAL, "Source has overlay already");
    }
    target.linkUnderlay(src);
    // The limit is the larger of the source's size and its own limit; e.g. size 4096 with limit
    // 8192 gives 8192.
    target.setReadThroughLimit(Math.max(src.getSize(), src.getReadThroughLimit()));
    // Both inodes must be in the file-id index before they are updated, so any that are not get
    // moved there first.
    if (src.getLocation() != IndexKind.FILE_ID_INDEX) {
      moveToFileIdIndex(src);
    }
    if (target.getLocation() != IndexKind.FILE_ID_INDEX) {
      moveToFileIdIndex(target);
    }
    // The target, which now holds the underlay link, is written before the source.
    updateMetadata(target);
    updateMetadata(src);
  }

  public IndexOrder getDbIndex() {
    return store.getDbIndex();
  }

  public GLOBALCONFIGURATION.ExternalStorageLocation getExternalStorageLocation(int volumeConnectionId) {
    // Resolves the connection id to its external storage location uuid, then looks that uuid up in
    // the lock registry.
    MRCDATAMODEL.VolumeConnection connection = getVolumeConnection(volumeConnectionId);
    return store.getLockRegistry().getExternalStorageLocationByUuid(connection.getExternalStorageLocation().getExternalStorageLocationUuidBytes());
  }

  public GLOBALCONFIGURATION.ExternalStorageLocation getExternalStorageLocationByUuid(ByteString uuidBytes) {
    return store.getLockRegistry().getExternalStorageLocationByUuid(uuidBytes);
  }

  public int ensureReplicationSource(List nodeUuids, ByteString storageProfileBytes, String dataClassId) {
    return store.ensureReplicationSource(nodeUuids, storageProfileBytes, dataClassId, transaction);
  }

  public int getOrCreateExternalLocationId(ByteString externalLocationUuid) {
    return store.getOrCreateExternalLocationId(externalLocationUuid, transaction);
  }

  public void setLogPosition(MRCDATAMODEL.LogSequenceNumber pos) {
    // The position is written in this transaction, while getLogPosition reads it without one.
    store.getVolumeInfo().setLastProcessedUpdate(transaction, pos);
  }

  public MRCDATAMODEL.LogSequenceNumber getLogPosition() {
    return store.getVolumeInfo().getLastProcessedUpdate();
  }

  @Override
  public void close() {
    // Safe to call more than once and after commit(), since commit already set closed; for a
    // non-transactional session it only sets the flag.
    if (!closed) {
      if (transaction != null) {
        transaction.close();
      }
      closed = true;
    }
  }

  public MRCDATAMODEL.DirectoryTreeIndexEntry getRootEntry() {
    // The root entry is keyed under parent id 0 with the volume uuid bytes. putRootEntry uses the
    // same key.
    byte[] key = DirectoryTreeKeys.toKey(0, getVolumeUuidBytes());
    return store
        .getMetadataStore()
        .getDirectoryTreeEntryByKey(key, null, null, transaction);
  }

  public void putRootEntry(MRCDATAMODEL.DirectoryTreeIndexEntry value) {
    byte[] key = DirectoryTreeKeys.toKey(0, getVolumeUuidBytes());
    putDirectoryTreeEntry(key, value);
  }

  public boolean hasEntryChanged(byte[] key, MRCDATAMODEL.DirectoryTreeIndexEntry expectedValue) {
    assert transaction != null: "non-transactional entry change check has no merit";
    // The read uses this session's transaction, so the check sees the session's own earlier
    // writes.
    MRCDATAMODEL.DirectoryTreeIndexEntry currentValue = store
        .getMetadataStore()
        .getDirectoryTreeEntryByKey(key, null, null, transaction);
    // A missing entry always counts as changed; otherwise protobuf equality decides.
    return (currentValue == null) ? true : !expectedValue.equals(currentValue);
  }

  public boolean hasMirroring() {
    return store.hasMirroring();
  }

  public void addHardLinkRef(long fileId, long count) {
    // Like the other hard-link reference writers that take hasErrorDetails, this passes the
    // error-details presence with the change.
    fileIdIndex.addHardLinkRef(fileId, count, hasErrorDetails(fileId), transaction);
  }

  public void addHardLinkRefs(long fileId, Collection list, boolean newReplica) {
    fileIdIndex.addHardLinkRefs(fileId, list, newReplica, transaction);
  }

  public void removeHardLinkRefs(long fileId, List entries, boolean skipConnectionId) {
    fileIdIndex.removeHardLinkRefs(fileId, entries, skipConnectionId, transaction);
  }

  public void removeHardLinkRef(long fileId, long volumeConnectionId) {
    fileIdIndex.removeHardLinkRef(fileId, volumeConnectionId, hasErrorDetails(fileId), transaction);
  }

  public void logMapUpdate(long fileId, Map oldIndexData, Map indexData) {
    fileIdIndex.logMapUpdate(fileId, oldIndexData, indexData, hasErrorDetails(fileId), transaction);
  }

  public void logUnlinkVolumeFile(InodeMetadata file) {
    // Only inodes that have no links left may be logged as unlinked; checked with assertions
    // enabled.
    assert file.hasNoLinks() : file;
    directoryIndex.logUnlinkVolumeFile(file, transaction);
  }

  public void logCreateSpecialFile(InodeMetadata file) {
    directoryIndex.logCreateSpecialFile(file, transaction);
  }

  public void removeFile(long fileId) {
    // The dynamic metadata is read first (latest version, with no transaction passed), because
    // removeFileEntry must log it before deleting it; the file itself is deleted last.
    removeFileEntry(fileId, fileIndex.getDynamicMetadata(fileId, (LogSequenceNumber) null));
    fileIndex.deleteFile(fileId, transaction);
  }

  public void removeFileEntry(long fileId, FileMetadata metadata) {
    // The journal entry is written before the dynamic metadata is deleted, in the same
    // transaction.
    fileIdIndex.logXattrSet(fileId, metadata, hasErrorDetails(fileId), transaction);
    fileIndex.deleteDynamicMetadata(fileId, transaction);
  }

  public void applyUsageUpdate(EntryHandler handler) {
    store.getVolumeInfo().applyUsageUpdate(handler);
  }

  public void checkInitialized() {
    store.checkInitialized();
  }

  public void checkTransactionState() throws ErrorResponseException {
    // This method, setReadVersion and addIndexRecord call the transaction directly, so they need a
    // transactional session; otherwise they throw NullPointerException.
    transaction.checkpoint();
  }

  public void setReadVersion(LogSequenceNumber version) {
    transaction.setCheckpoint(version);
  }

  public void setVolumeMode(MRCMANAGEMENT.VolumeMode mode, boolean persist, int reqLayoutVersion) {
    // The mode change goes to the volume info without the session's transaction; the volume info
    // does its own checks against the required layout version.
    store.getVolumeInfo().setModeChecked(mode, persist, reqLayoutVersion);
  }

  public MRCMANAGEMENT.VolumeMode getVolumeMode() {
    return store.getVolumeInfo().getMode();
  }

  public void dropSnapshots() {
    // Unlike setVolumeMode, dropping snapshots and updating the last access run inside the
    // session's transaction.
    store.getVolumeInfo().dropSnapshots(transaction);
  }

  public void updateLastAccess(long version) {
    store.getVolumeInfo().updateLastAccess(version, transaction);
  }

  public void addIndexRecord(IndexRecord2 record) {
    transaction.writeRecord(record);
  }

  public MRCDATAMODEL.VolumeConnection getVolumeConnection(long volumeConnectionId) {
    // Connection lookups read the volume info's cached connections; no transaction is involved.
    return store.getVolumeInfo().getConnection(volumeConnectionId);
  }

  public MRCDATAMODEL.VolumeConnection findVolumeConnection(Predicate filter) {
    return store.getVolumeInfo().findConnection(filter);
  }

  public int getMaxConnectionId() {
    return store.getVolumeInfo().getMaxConnectionId();
  }
}
