/*
 * Two resumable scans repair a volume's metadata indexes in batches. cleanupFileIdIndex walks file
 * id index entries above a lower bound and hands each to checkFileIdEntry, which classifies it as
 * an InconsistencyKind and may itself rewrite and commit the entry. The entries queued for removal
 * are then removed in one later isolated session. checkDirectoryTree walks directory tree entries
 * from an exclusive start key, fixing root link counts, file id links, deleted links, stale
 * temporary directories and unknown segment creation types, and returns counts with a key to
 * resume from. Both scans read through a non-isolated low-priority session and open an isolated
 * low-priority session from it before writing. The static flags choose which repairs run, and the
 * static counters record repairs and skips across all instances.
 */
package com.peldavik.metadata.cleanup;

import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.database2.IndexRecord;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.volume.index.FileIdEntry;
import com.peldavik.metadata.accounting.FileIdCursor;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.ops.RmdirOperation;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.TreeIndexEntries;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.metadata.index.table.FileIdKeys;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL.FileMetadata.SegmentCreationType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.util.Codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Scans the index of a volume to perform automated cleanup tasks, such as removing file id index
 * entries without a file name.
 */
public class VolumeCleanup {

    /**
     * When enabled, checkFileIdEntry verifies every name of a named entry against the directory
     * tree and prunes the missing ones; the removeMetadataWithoutValidLinks branch runs only while
     * this flag is off.
     */
    static final BooleanConstant checkHardlinks = new BooleanConstant(
            "task.cleanupVolume.checkHardlinks", false);
    /**
     * When disabled, discarded entries without a valid name are reported as DISCARDED_UNCHECKED
     * and kept, instead of being considered for removal.
     */
    static final BooleanConstant checkDiscarded = new BooleanConstant(
            "task.cleanupVolume.checkDiscarded", true);
    /**
     * Off by default, so entries with neither a valid name nor metadata are only counted; when on,
     * the switch in cleanupFileIdIndex carries them on into the tombstone case.
     */
    static final BooleanConstant removeUnlinkedWithoutMetadata = new BooleanConstant(
            "task.cleanupVolume.removeUnlinkedWithoutMetadata", false);
    /**
     * Decides whether entries classified COPY_FILES_TOMBSTONE_REMAINS are queued for removal or
     * only counted.
     */
    static final BooleanConstant removeCopyFileTombstoneRemains = new BooleanConstant(
            "task.cleanupVolume.removeCopyFileTombstoneRemains", true);
    /**
     * Gates the repair of FILE entries whose segment creation type is UNKNOWN, in both the file id
     * index scan and the directory tree scan.
     */
    static final BooleanConstant correctMixedLayoutFiles = new BooleanConstant(
            "task.cleanupVolume.correctMixedLayoutFiles", true);
    /**
     * Together with checkHardlinks off, lets a metadata-less entry with names be removed when none
     * of its names still has a matching directory tree entry.
     */
    static final BooleanConstant removeMetadataWithoutValidLinks = new BooleanConstant(
            "task.cleanupVolume.removeMetadataWithoutValidLinks", true);
    /**
     * Minimum age of both atime and mtime before a tombstone whose file still has a layout counts
     * as removable; see isCopyFileTombstone.
     */
    private static final TimeConstant deleteCopyFileTombstoneAfter = new TimeConstant(
            "task.cleanupVolume.deleteCopyFileTombstoneAfter", 28L, TimeUnit.DAYS);
    /**
     * Minimum time since last modification before a temporary directory found by
     * checkDirectoryTree is removed.
     */
    public static final TimeConstant deletedUnusedTmpDirsAfter = new TimeConstant(
            "task.cleanupVolume.deletedUnusedTmpDirsAfter", 24L, TimeUnit.HOURS);
    private static final int rootFileId = 1;
    /**
     * File id index key of the root directory, file id 1; the root entry is created or rewritten
     * under this key.
     */
    static final byte[] rootKey = FileIdKeys.toKey(rootFileId);
    /**
     * Source of the sessions; each public scan opens its own sessions from it and closes them
     * before returning.
     */
    private final VolumeManager store;
    /**
     * Supplies segment creation parameters when a file's UNKNOWN type is corrected from its
     * existing layout.
     */
    private final FileLayoutFactory segmentCalculator;

    public VolumeCleanup(VolumeManager store, FileLayoutFactory segmentCalculator) {
        this.store = store;
        this.segmentCalculator = segmentCalculator;
    }

    /**
     * Checks the consistency of the file id index entries and removes the ones that are no longer
     * referenced by the directory tree.
     */
    public com.peldavik.metadata.cleanup.FileMetadata cleanupFileIdIndex(ByteString volumeId, int limit, long exclusiveLowerBound) {
        // The fields of this object serve as per-kind counters filled by the switch below; size
        // takes the cursor's count at the end.
        com.peldavik.metadata.cleanup.FileMetadata statistics = new com.peldavik.metadata.cleanup.FileMetadata();
        // Stays null while nothing is queued, which lets the method return without opening a write
        // session.
        Collection<Long> unlinkedFileIds = null;

        try (AccessSession volume = store.openOnlineVolume(volumeId,
                IsolationMode.NON_ISOLATED_LOW_PRIORITY)) {
            // Only the first batch, the one starting at 0, makes sure the root entry exists, so
            // later batches of the same scan skip this read.
            if (exclusiveLowerBound == 0) {
                MRCDATAMODEL.FileIdIndexEntry rootEntry = volume.getFileIdIndexEntry(rootKey);
                if (rootEntry == null) {
                    try (AccessSession serializedWrite = volume
                            .forMode(IsolationMode.ISOLATED_LOW_PRIORITY)) {
                        // Read again inside the isolated session, since another writer may have
                        // created the root after the unisolated read; only a still missing entry
                        // is written.
                        rootEntry = serializedWrite.getFileIdIndexEntry(rootKey);
                        if (rootEntry == null) {

                            MRCDATAMODEL.FileIdIndexEntry inodeRootEntry = MRCDATAMODEL.FileIdIndexEntry
                                    .newBuilder().addParentId(0).addFileName(volumeId).build();
                            serializedWrite.putFileIdIndexEntry(rootKey, inodeRootEntry);
                            serializedWrite.commit();

                            rootDirectoryCorrectedMetric.increment();
                        }
                    }
                }
            }
            // Opened with the batch's lower bound and limit; a null entry ends the loop early.
            try (FileIdCursor iterator = volume
                    .openFileIdCursor(exclusiveLowerBound, limit, null)) {
                while (iterator.hasNext()) {
                    FileIdEntry currentFile = iterator.nextEntry();
                    if (currentFile == null) {
                        break;
                    }
                    byte[] fileKey = currentFile.getKey();
                    // checkFileIdEntry may commit repairs itself; entries it marks for removal are
                    // only collected here.
                    InconsistencyKind result = checkFileIdEntry(fileKey, currentFile.getIndexEntry(),
                            volume);

                    switch (result) {
                        // An entry that vanished before the isolated re-read is neither counted
                        // under a kind nor removed, but still counts as processed below.
                        case CONCURRENTLY_DELETED:

                            break;
                        case SINGLE_LINK:
                            statistics.ownerId++;
                            break;
                        case SINGLE_LINK_REPAIRED:
                            statistics.groupId++;
                            break;
                        case ORPHANED:
                            statistics.modeBits++;
                            break;
                        case MULTI_LINK:
                            statistics.linkCount++;
                            break;
                        case MISSING_LINK:
                        case INCOMPLETE:
                            statistics.accessTime++;
                            break;
                        case UNDERLAY:
                            statistics.uidValue++;
                            break;
                        // No break follows the if: with removal enabled the entry goes on into the
                        // tombstone case, so it also increments modifyTime and is queued only if
                        // removeCopyFileTombstoneRemains is on as well.
                        case UNLINKED_WITHOUT_METADATA:
                            if (!removeUnlinkedWithoutMetadata.get()) {
                                statistics.accessTime++;
                                break;
                            }
                        // Without a break after the if, an enabled setting falls through to
                        // UNLINKED and queues the file id.
                        case COPY_FILES_TOMBSTONE_REMAINS:
                            statistics.modifyTime++;
                            if (!removeCopyFileTombstoneRemains.get()) {
                                statistics.accessTime++;
                                break;
                            }
                        case UNLINKED:
                            if (unlinkedFileIds == null) {
                                unlinkedFileIds = new ArrayList<>();
                            }
                            // The key is turned back into a file id, since removal works by id.
                            unlinkedFileIds.add(FileIdKeys.fromKey(fileKey));
                            break;
                        case DISCARDED:
                        case DISCARDED_UNCHECKED:
                            statistics.gidValue++;
                            break;
                        case FILE_LAYOUT_CORRECTED:
                            statistics.flags++;
                            break;
                        // Any kind not listed above stops the scan with an exception.
                        default:
                            throw new UnsupportedOperationException("Unsupported result " + result);
                    }
                    // Counts each entry that reached the switch, whatever its kind.
                    statistics.objectId++;
                }
                // Taken after the loop so it covers everything the cursor read in this batch.
                statistics.size = iterator.getCount();
            }

        }
        // The unisolated session is already closed before any removal starts.
        if (unlinkedFileIds == null) {
            return statistics;
        }
        // All queued removals run in one isolated session with a single commit after the loop;
        // parentId counts each removal call.
        try (AccessSession volume = store
                .openOnlineVolume(volumeId, IsolationMode.ISOLATED_LOW_PRIORITY)) {
            for (Long id : unlinkedFileIds) {
                volume.removeFile(id);
                statistics.parentId++;
            }
            volume.commit();
        }
        return statistics;
    }

    /**
     * Directory tree root entry that only refers to file id 1; written when the file id index
     * already holds a directory inode for the root, so no metadata has to be rebuilt.
     */
    private static final MRCDATAMODEL.DirectoryTreeIndexEntry rootEntry = TreeIndexEntries
            .forFileId(rootFileId, null);
    /**
     * Builds a root entry carrying full directory metadata with the defaults below, for when no
     * directory inode for the root can be found.
     */
    static MRCDATAMODEL.DirectoryTreeIndexEntry createRootEntry(
            ByteString volumeId, ByteString volumeName) {
        InodeMetadata root = InodeMetadata.newDirectory(volumeId, volumeName, 0, ByteString.EMPTY,
                rootFileId, rootMtime, rootOwner, rootGroup, rootPermissions, 0, null);
        return TreeIndexEntries.forMetadata(root.toFileMetadata(), null);
    }
    /* Defaults for a recreated root directory: owner and group root, permission bits 777 */
    private static final long rootMtime = 1514761200;
    private static final ByteString rootOwner = ByteString.copyFromUtf8("root");
    private static final ByteString rootGroup = ByteString.copyFromUtf8("root");
    private static final int rootPermissions = 0777;

    /**
     * Checks the consistency between the directory tree index and the file meta-data index.
     */
    @SneakyThrows
    public ExtentRecord checkDirectoryTree(ByteString volumeId, boolean deleteIfOnlyDeletedLinks,
            int limit, byte[] exclusivePrefixKeyStart) {
        // Remains the key of the last entry read unless the iterator is exhausted or returns null;
        // null then tells the caller the scan is complete.
        byte[] lastKey = null;
        // fix counts false results of tryLinkFile, cleanup counts deleteIfMarkedDeleted commits,
        // correction counts layout repairs.
        int entryCount = 0, fix = 0, cleanup = 0, correction = 0;
        try (AccessSession tx = store.openOnlineVolume(volumeId,
                IsolationMode.NON_ISOLATED_LOW_PRIORITY)) {
            // A null start key marks the first batch, the only one that checks the root entry.
            if (exclusivePrefixKeyStart == null) {

                MRCDATAMODEL.DirectoryTreeIndexEntry entry = tx.getRootEntry();
                MRCDATAMODEL.FileIdIndexEntry rootInode = tx.getFileIdIndexEntry(rootKey);
                // True when the file id index holds a root inode whose metadata has the directory
                // bit.
                boolean indoded = (rootInode != null) && isDirectoryMode(rootInode.getMetadata());
                // Repairs when the tree has no root entry, or when neither the tree entry nor the
                // file id index shows a directory. Example: entry missing and indoded true writes
                // the plain reference entry; entry present as a non-directory with indoded false
                // writes fresh default metadata.
                if ((entry == null) || (!isDirectoryMode(entry.getMetadata()) && !indoded)) {
                    try (AccessSession serializedWrite = tx
                            .forMode(IsolationMode.ISOLATED_LOW_PRIORITY)) {
                        if (indoded) {
                            serializedWrite.putRootEntry(rootEntry);
                        } else {
                            serializedWrite.putRootEntry(createRootEntry(serializedWrite.getTenantId(),
                                    serializedWrite.getVolumeUuidBytes()));
                        }
                        serializedWrite.commit();
                        rootDirectoryCorrectedMetric.increment();
                    }
                }
            }
            try (DirectoryTreeIterator indexIterator = tx
                    .getIndexValueIfPresent(exclusivePrefixKeyStart)) {
                // The limit counts entries read, including ones later skipped, so entryCount never
                // exceeds limit.
                while (indexIterator.hasNext() && entryCount < limit) {
                    IndexRecord iterationEntry = indexIterator.next();
                    // A null record ends the scan as if exhausted, so lastKey is cleared.
                    if (iterationEntry == null) {
                        lastKey = null;
                        break;
                    }
                    entryCount++;
                    byte[] currentKey = iterationEntry.getKey();
                    // Set before parsing so that a skipped entry still advances the resume point.
                    lastKey = currentKey;

                    MRCDATAMODEL.DirectoryTreeIndexEntry currentEntry;
                    try {
                        currentEntry = (MRCDATAMODEL.DirectoryTreeIndexEntry) iterationEntry
                                .parseValue(MRCDATAMODEL.DirectoryTreeIndexEntry.getDefaultInstance());
                    } catch (ErrorResponseException ex) {
                        // Fatal errors abort the scan; any other parse error only skips this
                        // entry.
                        if (ErrorClassifier.isFatal(ex)) {
                            throw ex;
                        }
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                                "Skipping directory tree index entry, unable to parse value for key '%s'",
                                new String(currentKey, StandardCharsets.UTF_8));
                        hardlinkSkippedMetric.increment();
                        continue;
                    }
                    // Root entries, whether matched by file id or by inline metadata id, only get
                    // their link count checked and skip the remaining repairs.
                    if ((currentEntry.getFileId() == rootFileId)
                            || (currentEntry.getMetadata().getPosixAttrs()
                                    .getId() == rootFileId)) {
                        correctDirectoryLinkCount(currentKey, currentEntry, tx);
                        continue;
                    }

                    boolean isDeletedLink = currentEntry.hasDeletedByRpcRequestId();
                    // Entries without inline metadata that refer to a file id above the root are
                    // checked for their file id index link; isDeletedLink is passed so that links
                    // marked deleted are handled too.
                    if (!currentEntry.hasMetadata() && currentEntry.getFileId() > 1) {
                        try {
                            // A false result counts as a fix, recorded in the deleted metric for
                            // links marked deleted and in the added metric otherwise.
                            if (!tx.tryLinkFile(iterationEntry.getKey(), currentEntry.getFileId(),
                                    isDeletedLink)) {
                                fix++;
                                if (isDeletedLink) {
                                    hardlinkDeletedMetric.increment();
                                } else {
                                    hardlinkAddedMetric.increment();
                                }
                            }
                        } catch (Exception caught) {
                            // tryLinkFile's errors come undeclared (SneakyThrows).
                            if (!(caught instanceof ErrorResponseException)) {
                                // Anything that is not an ErrorResponseException is rethrown;
                                // non-fatal response errors are logged, and the rest of the loop
                                // body still runs for this entry.
                                throw caught;
                            }
                            ErrorResponseException ex = (ErrorResponseException) caught;
                            if (ErrorClassifier.isFatal(ex)) {
                                throw ex;
                            }
                            Logging.logError(Logging.LEVEL_WARN, this, ex,
                                    "Skipping directory tree index entry due to error: '%s' - > %s",
                                    new String(iterationEntry.getKey(), StandardCharsets.UTF_8),
                                    TextFormat.shortDebugString(currentEntry));
                            hardlinkSkippedMetric.increment();
                        }
                    }
                    // With deleteIfOnlyDeletedLinks set, any entry carrying a deleting request id
                    // is handed to deleteIfMarkedDeleted and none of the later checks run for it.
                    if (deleteIfOnlyDeletedLinks && isDeletedLink) {

                        long parentId = DirectoryTreeKeys.parentIdOf(currentKey);
                        ByteString fileName = DirectoryTreeKeys.nameOf(currentKey);
                        try (AccessSession serializedWrite = tx
                                .forMode(IsolationMode.ISOLATED_LOW_PRIORITY)) {
                            serializedWrite.deleteIfMarkedDeleted(parentId, fileName);
                            serializedWrite.commit();
                        }
                        // Incremented after every such commit, regardless of what
                        // deleteIfMarkedDeleted did.
                        cleanup++;

                    } else {
                        // A mode of 0 gives no file type, so the entry is logged and left alone.
                        if (currentEntry.hasMetadata()
                                && currentEntry.getMetadata().getPosixAttrs().getMode() == 0) {
                            Logging.logMessage(Logging.LEVEL_WARN, this,
                                    "Unexpected file metadata entry with invalid mode %s",
                                    TextFormat.shortDebugString(currentEntry));
                            continue;
                        }
                        // Only temporary directories whose mtime is set and old enough are
                        // removed.
                        if (currentEntry.hasMetadata()
                                && InodeMetadata.fileTypeOf(currentEntry.getMetadata().getPosixAttrs().getMode())
                                        == FileType.DIRECTORY
                                && currentEntry.getMetadata().getIsTmpFileOrDirectory()
                                && isStaleTmpDirectory(currentEntry)) {
                            try (AccessSession serializedWrite = tx
                                    .forMode(IsolationMode.ISOLATED_LOW_PRIORITY)) {
                                long parentId = DirectoryTreeKeys.parentIdOf(currentKey);
                                ByteString fileName = DirectoryTreeKeys.nameOf(currentKey);
                                // The child is read in the isolated session at its current
                                // snapshot version before the directory entry is removed.
                                RmdirOperation.removeDirectoryEntry(serializedWrite, parentId,
                                        fileName, serializedWrite.getChildFile(parentId, fileName,
                                                serializedWrite.getCurrentSnapshotVersion(), null), null);
                                serializedWrite.commit();
                            } catch (Exception ex) {
                                // A non-empty directory is left in place (the session's errors
                                // come undeclared)
                                if (!(ex instanceof ErrorResponseException)
                                        || ((ErrorResponseException) ex).getPosixErrno() != POSIXErrno.POSIX_ERROR_ENOTEMPTY) {
                                    // Every other failure, including exceptions that are not
                                    // response errors, ends the scan.
                                    throw ex;
                                }
                            }
                        }
                        // Applies only to regular files whose segment creation type is UNKNOWN;
                        // directories and other types pass through.
                        if (correctMixedLayoutFiles.get() && currentEntry.hasMetadata()
                                && InodeMetadata.fileTypeOf(currentEntry.getMetadata().getPosixAttrs().getMode())
                                        == FileType.FILE
                                && currentEntry.getMetadata().getSegmentCreationType() == SegmentCreationType.UNKNOWN) {
                            try (AccessSession serializedWrite = tx
                                    .forMode(IsolationMode.ISOLATED_LOW_PRIORITY)) {
                                // If the stored entry no longer matches what the iterator read,
                                // the entry is left for a later scan and the session closes
                                // without a commit.
                                if (serializedWrite.hasEntryChanged(currentKey, currentEntry)) {
                                    continue;
                                }

                                // The inode is built from the entry as read, with parent id and
                                // name taken from the tree key.
                                InodeMetadata inode = InodeMetadata.fromDirectoryTreeIndexEntry(currentEntry,
                                        currentKey, DirectoryTreeKeys.parentIdOf(currentKey),
                                        DirectoryTreeKeys.nameOf(currentKey),
                                        serializedWrite.getTenantId(), volumeId);
                                if (applySegmentCreationParameters(inode, serializedWrite)) {
                                    assert inode
                                            .getSegmentCreationType() != SegmentCreationType.UNKNOWN;
                                    // Only the metadata is replaced; other fields of the tree
                                    // entry are kept.
                                    serializedWrite.putDirectoryTreeEntry(currentKey,
                                            currentEntry.toBuilder()
                                                    .setMetadata(inode.toFileMetadata()).build());
                                    serializedWrite.commit();
                                    correction++;
                                } else {
                                    fileLayoutCorrectionSkippedMetric.increment();
                                }
                            }
                        }
                    }
                }
                // If the loop stopped on the limit but nothing is left, lastKey is cleared too, so
                // the caller is not sent into an empty batch.
                if (!indexIterator.hasNext()) {
                    lastKey = null;
                }
            }
        }
        // The four counters go into the result with lastKey, which is null once the tree has been
        // fully scanned.
        return new ExtentRecord(entryCount, fix, cleanup, correction, lastKey);
    }

    /**
     * Verifies if the file id index entry is consistent with the directory tree.
     */
    InconsistencyKind checkFileIdEntry(byte[] key, MRCDATAMODEL.FileIdIndexEntry entry,
            AccessSession volume) {
        long fileId = FileIdKeys.fromKey(key);
        // Keys that decode to zero or a negative id cannot name a file and are always classed for
        // removal.
        if (fileId <= 0) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "File metadata entry '%s' has an invalid file id index "
                            + "key (%s=> file id %d) and will therefore be removed",
                    entry, Codec.toHex(key), FileIdKeys.fromKey(key));
            return InconsistencyKind.UNLINKED;
        }

        // The root is checked apart from other files: it must have exactly one parent entry, and
        // its first name must be the volume uuid.
        if (fileId == rootFileId) {

            if ((entry.getParentIdCount() == 1)
                    && entry.getFileName(0).equals(volume.getVolumeUuidBytes())) {
                return InconsistencyKind.SINGLE_LINK;
            }
            // Otherwise its names are replaced by parent 0 and the volume uuid in an isolated
            // session, keeping the metadata of the stored entry.
            try (AccessSession serializedWrite = volume
                    .forMode(IsolationMode.ISOLATED_LOW_PRIORITY)) {
                assert Arrays.equals(key, rootKey);

                serializedWrite.putFileIdIndexEntry(key,
                        volume.getFileIdIndexEntry(key).toBuilder().clearParentId().addParentId(0)
                                .clearFileName().addFileName(volume.getVolumeUuidBytes()).build());
                serializedWrite.commit();
                rootDirectoryCorrectedMetric.increment();
                return InconsistencyKind.SINGLE_LINK_REPAIRED;
            }
        }

        // Entries with no usable name are removed, kept as orphans or repaired, depending on their
        // metadata.
        if (!hasValidFileName(entry)) {
            if (!entry.hasMetadata()) {
                return InconsistencyKind.UNLINKED_WITHOUT_METADATA;
            }
            if (entry.getMetadata().getOBSOLETEDiscarded()) {
                if (!checkDiscarded.get()) {
                    return InconsistencyKind.DISCARDED_UNCHECKED;
                }

                // Only a transactional session decides removal here; otherwise
                // checkFileIdEntryByKey re-reads and re-checks the entry in an isolated session.
                if (volume.isTransactional()) {
                    return InconsistencyKind.UNLINKED;
                }
                return checkFileIdEntryByKey(key, volume);
            }

            // The previous version file id is cleared before the comparison so that it alone does
            // not keep an otherwise empty record alive.
            MRCDATAMODEL.FileMetadata noMetadata = entry.getMetadata().toBuilder()
                    .clearOBSOLETEPreviousVersionFileId().build();
            // Equality with either template means the metadata holds nothing beyond what the
            // templates set, so the entry is removed.
            if (blankFileMetadata.equals(noMetadata) || minimalFileMetadata.equals(noMetadata)) {
                return InconsistencyKind.UNLINKED;
            }
            try {

                InodeMetadata inode = InodeMetadata.fromFileIdIndexEntry(entry, key,
                        volume.getTenantId(), volume.getVolumeUuidBytes());
                // A positive link count with no names means links were lost; the entry is kept and
                // reported.
                if (inode.getNlinks() > 0) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Unlinked file id index entry"
                                    + " with link count > 0 but no links: %s",
                            entry);
                    return InconsistencyKind.MISSING_LINK;
                }
                assert inode.getNlinks() == 0 : inode;

                // Tombstones are classified before the legacy and purge checks.
                if (isCopyFileTombstone(entry, volume)) {
                    if (volume.isTransactional()) {
                        return InconsistencyKind.COPY_FILES_TOMBSTONE_REMAINS;
                    } else {
                        return checkFileIdEntryByKey(key, volume);
                    }
                }
                // A legacy inode not yet marked deleted and unlinked is upgraded in place: it
                // takes the current snapshot version as its deletion point, loses its obsolete
                // name and parent fields, and is committed before the purge check.
                if (inode.hasLegacyLink() && !inode.isDeletedAndUnlinked()) {
                    if (!volume.isTransactional()) {
                        return checkFileIdEntryByKey(key, volume);
                    }
                    // ensure the rest of the persistent state is also appropriately set for this
                    // legacy inode.
                    MRCDATAMODEL.FileIdIndexEntry.Builder upgraded = entry.toBuilder();
                    upgraded.getMetadataBuilder().setDeletedAtSnapshotVersion(volume.getCurrentSnapshotVersion())
                            .clearOBSOLETEFileName().clearOBSOLETEParentFileId();
                    entry = upgraded.build();
                    volume.putFileIdIndexEntry(key, entry);
                    volume.commit();
                }
                // Correctly removes orphans
                if ((inode.getFileType() == FileType.FILE) && inode.isPurgeable(volume)
                        && (volume.getFileMetadata(inode.getId()).getFileLayout() == null)) {
                    // Reached only for purgeable regular files without a layout; every other
                    // nameless entry with metadata ends as ORPHANED.
                    return InconsistencyKind.UNLINKED;
                }

                return InconsistencyKind.ORPHANED;

            } catch (Throwable ex) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Unlinked file id index entry"
                                + " with incomplete file metadata: %s != %s, because %s",
                        entry, blankFileMetadata, ex);
                // Any throwable in the block above, from building the inode to the legacy
                // upgrade's commit, is reported as INCOMPLETE and the entry is kept.
                return InconsistencyKind.INCOMPLETE;
            }
        }

        // Without inline metadata and without hardlink checking, a single name for which
        // hasDirectoryTreeEntry returns true keeps the entry. If no name does, the entry is removed. With no
        // names at all, linkFound stays true.
        if (removeMetadataWithoutValidLinks.get() && !checkHardlinks.get()
                && !entry.hasMetadata()) {
            boolean linkFound = true;

            // Only entries with a valid name reach this loop, so at least one name is checked.
            for (int index = 0; index < entry.getFileNameCount(); index++) {
                if (volume.hasDirectoryTreeEntry(entry.getParentId(index), entry.getFileName(index), fileId)) {
                    linkFound = false;
                    break;
                }
            }
            if (linkFound) {
                return InconsistencyKind.UNLINKED;
            }
        } else if (checkHardlinks.get()) {
            // Each set bit marks the index of a name whose directory tree entry is missing.
            BitSet linkFound = new BitSet();

            for (int index = 0; index < entry.getFileNameCount(); index++) {
                if (!volume.hasDirectoryTreeEntry(entry.getParentId(index), entry.getFileName(index), fileId)) {
                    // Outside a transaction the first missing name hands the whole entry to
                    // checkFileIdEntryByKey for an isolated re-check.
                    if (!volume.isTransactional()) {
                        return checkFileIdEntryByKey(key, volume);
                    }

                    linkFound.set(index);
                }
            }

            if (!linkFound.isEmpty()) {
                assert volume.isTransactional();
                List<Long> validParentIds = new ArrayList<>();
                List<ByteString> validFileNames = new ArrayList<>();
                // parentId and fileName are parallel lists; the kept pairs are rebuilt in their
                // original order.
                for (int index = 0; index < entry.getFileNameCount(); index++) {
                    if (!linkFound.get(index)) {
                        validParentIds.add(entry.getParentId(index));
                        validFileNames.add(entry.getFileName(index));
                    }
                }
                MRCDATAMODEL.FileIdIndexEntry.Builder updatedEntry = entry.toBuilder()
                        .clearParentId().addAllParentId(validParentIds).clearFileName()
                        .addAllFileName(validFileNames);

                // The link count drops by the number of missing names, floored at 0: nlinks 3 with
                // one missing name becomes 2, and nlinks 1 with two missing names becomes 0.
                if (updatedEntry.getMetadata().getPosixAttrs().getNlinks() > 0) {

                    int linksWithoutMissing = Math.max(0,
                            updatedEntry.getMetadata().getPosixAttrs().getNlinks()
                                    - linkFound.cardinality());
                    updatedEntry.getMetadataBuilder().getPosixAttrsBuilder()
                            .setNlinks(linksWithoutMissing);
                }
                MRCDATAMODEL.FileIdIndexEntry newEntry = updatedEntry.build();

                volume.putFileIdIndexEntry(key, newEntry);
                // The kind comes from the rewritten entry: a tombstone first, then by remaining
                // names, with none giving ORPHANED, one SINGLE_LINK and more MULTI_LINK.
                InconsistencyKind foundEntry =
                        isCopyFileTombstone(newEntry, volume)
                                ? InconsistencyKind.COPY_FILES_TOMBSTONE_REMAINS
                                : validParentIds.isEmpty() ? InconsistencyKind.ORPHANED
                                        : validParentIds.size() == 1
                                                ? InconsistencyKind.SINGLE_LINK
                                                : InconsistencyKind.MULTI_LINK;
                // Committed after classification, so the write and the reported kind come from the
                // same session.
                volume.commit();
                return foundEntry;
            }
        }

        // Tombstone check for entries whose names all still resolve or were not checked.
        if (isCopyFileTombstone(entry, volume)) {
            if (volume.isTransactional()) {
                return InconsistencyKind.COPY_FILES_TOMBSTONE_REMAINS;
            } else {
                return checkFileIdEntryByKey(key, volume);
            }
        }

        if (!hasValidFileName(entry)) {
            return InconsistencyKind.ORPHANED;
        }

        // A mode of 0 is logged and classified only by name count, skipping the repairs below.
        if (entry.hasMetadata() && entry.getMetadata().getPosixAttrs().getMode() == 0) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Unexpected file metadata entry with invalid mode %s",
                    TextFormat.shortDebugString(entry));
            return entry.getFileNameCount() > 1 ? InconsistencyKind.MULTI_LINK
                    : InconsistencyKind.SINGLE_LINK;
        }
        if (correctMixedLayoutFiles.get() && entry.hasMetadata()
                && InodeMetadata.fileTypeOf(entry.getMetadata().getPosixAttrs().getMode()) == FileType.FILE
                && entry.getMetadata().getSegmentCreationType() == SegmentCreationType.UNKNOWN) {
            // The layout repair writes, so outside a transaction it is deferred to the isolated
            // re-check.
            if (!volume.isTransactional()) {
                return checkFileIdEntryByKey(key, volume);
            }

            InodeMetadata inode = InodeMetadata.fromFileIdIndexEntry(entry, key,
                    volume.getTenantId(), volume.getVolumeUuidBytes());
            // When no layout with segments exists, the entry is left as is and the following
            // checks still run.
            if (applySegmentCreationParameters(inode, volume)) {
                volume.putFileIdIndexEntry(key,
                        entry.toBuilder().setMetadata(inode.toFileMetadata()).build());
                volume.commit();
                return InconsistencyKind.FILE_LAYOUT_CORRECTED;
            } else {
                fileLayoutCorrectionSkippedMetric.increment();
            }
        }

        // Entries with several names keep their metadata in the file id index.
        if (entry.getFileNameCount() > 1) {
            return InconsistencyKind.MULTI_LINK;
        }

        // Single-link metadata without underlay or overlay ids is moved into its directory tree
        // entry by moveMetadataToDirectoryTree. A false result leaves the entry and reports it as INCOMPLETE.
        if (entry.hasMetadata()
                && ((entry.getMetadata().getUnderlayFileId() == 0)
                && (entry.getMetadata().getOverlayFileIdCount() == 0))) {
            assert entry.getMetadata().getPosixAttrs().getId() > 0 :
                    "Invalid file metadata for entry: " + entry;

            // Outside a transaction the move is made only after the isolated re-read in
            // checkFileIdEntryByKey.
            if (volume.isTransactional()) {

                if (volume.moveMetadataToDirectoryTree(key, entry)) {

                    volume.commit();
                    return InconsistencyKind.SINGLE_LINK_REPAIRED;
                } else {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Single linked file id index entry "
                                    + "metadata could not be moved to its directory tree"
                                    + "index: %s",
                            entry);
                    return InconsistencyKind.INCOMPLETE;
                }

            } else {

                return checkFileIdEntryByKey(key, volume);

            }

        }

        // Single-link entries without metadata, or with an underlay or overlay id, stay as they
        // are.
        return InconsistencyKind.SINGLE_LINK;
    }

    /**
     * Re-reads the entry in an isolated low-priority session and runs checkFileIdEntry again on
     * the fresh value, so a repair or removal decision rests on the stored state rather than the
     * unisolated read; an entry gone by then yields CONCURRENTLY_DELETED. Callers reach it only
     * from non-transactional sessions, as the assertion states.
     */
    private InconsistencyKind checkFileIdEntryByKey(byte[] key, AccessSession volume) {
        assert !volume.isTransactional();
        try (AccessSession serializedWrite = volume
                .forMode(IsolationMode.ISOLATED_LOW_PRIORITY)) {
            MRCDATAMODEL.FileIdIndexEntry verifiedEntry = serializedWrite
                    .getFileIdIndexEntry(key);
            if (verifiedEntry == null) {
                return InconsistencyKind.CONCURRENTLY_DELETED;
            }
            return checkFileIdEntry(key, verifiedEntry, serializedWrite);
        }
    }

    /**
     * Decides whether a tombstone's metadata can be dropped. The flag must be set, with a non-zero
     * inode id and zero links. A tombstone whose file has no layout qualifies at once; otherwise
     * one not deleted at a snapshot version qualifies once both atime and mtime are set and old
     * enough.
     */
    private boolean isCopyFileTombstone(MRCDATAMODEL.FileIdIndexEntry entry, AccessSession volume) {
        if (!entry.getMetadata().getCopyFileTombstone()
                || entry.getMetadata().getPosixAttrs().getId() == 0) {
            return false;
        }

        if (entry.getMetadata().getPosixAttrs().getNlinks() > 0) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Copy files tombstone with nlinks > 0"
                            + " is invalid. No automatic cleanup possible."
                            + " File metadata index entry: %s",
                    entry);
            return false;
        }

        // A file with no layout makes the tombstone removable regardless of its age or snapshot
        // version.
        if (volume.getFileMetadata(entry.getMetadata().getPosixAttrs().getId())
                .getFileLayout() == null) {
            return true;
        }
        // Entries deleted at a snapshot version are kept
        if (entry.getMetadata().getDeletedAtSnapshotVersion() > 0) {
            return false;
        }
        // Example: currentTimeSeconds 3,000,000 and a threshold of 2,419,200 from getInS give
        // oldEnough 580,800; atime 500,000 with mtime 0 still fails, because an unset time never
        // qualifies.
        long oldEnough = Clock.currentTimeSeconds() - deleteCopyFileTombstoneAfter.getInS();
        if (entry.getMetadata().getPosixAttrs().getAtime() != 0
                && entry.getMetadata().getPosixAttrs().getAtime() <= oldEnough
                && entry.getMetadata().getPosixAttrs().getMtime() != 0
                && entry.getMetadata().getPosixAttrs().getMtime() <= oldEnough) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Deleting metadata of copy file tombstone remains with a file layout. "
                            + "Cleanup data devices is advised. "
                            + "File metadata index entry: %s",
                    entry);
            return true;
        }
        return false;

    }

    /**
     * Fills in the segment creation type of an inode still UNKNOWN from the layout stored for its
     * id. Returns false, changing nothing, when there is no layout or it has no segments;
     * otherwise it returns true after updateSegmentCreationParameters or the fallback has set the
     * parameters.
     */
    private boolean applySegmentCreationParameters(InodeMetadata inode, AccessSession volume) {
        assert inode.getSegmentCreationType() == SegmentCreationType.UNKNOWN;
        assert volume.isTransactional();
        FileMetadata oldVersionOfFile = volume.getFileMetadata(inode.getId());
        if (oldVersionOfFile.getFileLayout() == null
                || oldVersionOfFile.getFileLayout().getSegmentList().isEmpty()) {
            return false;
        }
        // The first segment's length is the initial size, and the second segment, if any, is
        // passed along as well. Example: a single segment of length 1048576 passes a null second
        // segment and 1048576.
        long initialSegmentSize = oldVersionOfFile.getFileLayout().getSegment(0).getLength();
        MRCDATAMODEL.Segment secondSegment = null;
        if (oldVersionOfFile.getFileLayout().getSegmentCount() > 1) {
            secondSegment = oldVersionOfFile.getFileLayout().getSegment(1);
        }
        segmentCalculator.updateSegmentCreationParameters(inode, secondSegment, initialSegmentSize);
        // If the first pass leaves the type UNKNOWN, parameters are computed from the store; a
        // null result selects uniform segment creation.
        if (inode.getSegmentCreationType() == SegmentCreationType.UNKNOWN) {
            MRCDATAMODEL.FileMetadata.SegmentCreationParameters fallbackParameters = segmentCalculator
                    .computeSubsequentSegmentParameters(inode, volume.getStore(),
                            initialSegmentSize);
            if (fallbackParameters == null) {
                inode.setUniformSegmentCreation();
            } else {
                inode.setSegmentCreationParameters(fallbackParameters);
            }
        }
        return true;
    }

    /**
     * A name list that is empty, or that holds a single empty name, is not a link; any other list
     * counts as named without checking the directory tree. Example: names [""] give false, and
     * ["a", ""] give true.
     */
    private static boolean hasValidFileName(MRCDATAMODEL.FileIdIndexEntry entry) {
        if (entry.getFileNameList().isEmpty()) {
            return false;
        }
        if ((entry.getFileNameCount() == 1) && entry.getFileName(0).isEmpty()) {
            // A single empty file name below parent 0 is not a valid link
            assert entry.getParentIdCount() == 1;
            assert entry.getParentId(0) == 0;
            return false;
        }
        return true;
    }

    /**
     * An mtime of 0 or below never counts as stale; otherwise the directory is stale once its age
     * reaches deletedUnusedTmpDirsAfter, so with the 24 hour default an age of exactly 24 hours
     * already qualifies.
     */
    private static boolean isStaleTmpDirectory(MRCDATAMODEL.DirectoryTreeIndexEntry entry) {
        long lastModifiedAt = entry.getMetadata().getPosixAttrs().getMtime();
        return lastModifiedAt > 0
                && Clock.currentTimeSeconds() - lastModifiedAt >= deletedUnusedTmpDirsAfter.getInS();
    }

    /**
     * Sets the link count of the root's tree entry to 1 when it carries metadata with any other
     * count; entries without metadata are left alone. Outside a transaction it opens an isolated
     * session, gives up if the entry changed since it was read, and repeats the check with that
     * session.
     */
    private static void correctDirectoryLinkCount(byte[] key,
            MRCDATAMODEL.DirectoryTreeIndexEntry entry, AccessSession volume) {
        assert ((entry.getFileId() == rootFileId) ||
                (entry.getMetadata().getPosixAttrs().getId() == rootFileId));

        MRCDATAMODEL.DirectoryTreeIndexEntry.Builder correctedEntry = null;
        // Correct the link count of the root directory entry
        if (entry.hasMetadata() && (entry.getMetadata().getPosixAttrs().getNlinks() != 1)) {
            if (!volume.isTransactional()) {
                try (AccessSession serializedWrite = volume
                        .forMode(IsolationMode.ISOLATED_LOW_PRIORITY)) {
                    if (serializedWrite.hasEntryChanged(key, entry)) {
                        // The entry changed in the meantime
                        return;
                    }
                    correctDirectoryLinkCount(key, entry, serializedWrite);
                    return;
                }
            } else {
                correctedEntry = entry.toBuilder();
                correctedEntry.getMetadataBuilder().getPosixAttrsBuilder().setNlinks(1);
            }
        }
        // Only the transactional path reaches the write, and the metric counts each committed
        // correction.
        if (correctedEntry != null) {
            assert volume.isTransactional();
            volume.putDirectoryTreeEntry(key, correctedEntry.build());
            volume.commit();
            rootDirectoryCorrectedMetric.increment();
        }
    }

    /**
     * Tests the S_IFDIR bit of the mode; any non-zero result of the AND counts as a directory.
     */
    private static boolean isDirectoryMode(MRCDATAMODEL.FileMetadata entry) {
        return (entry.getPosixAttrs().getMode()
                & GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR.getNumber()) > 0;
    }

    /**
     * Template of the emptiest metadata, with the obsolete name and parent id set explicitly to
     * empty and 0.
     */
    static final MRCDATAMODEL.FileMetadata blankFileMetadata = MRCDATAMODEL.FileMetadata
            .newBuilder().setPosixAttrs(MRCDATAMODEL.PosixAttributes.newBuilder().setNlinks(0))
            .setSystemAttrs(MRCDATAMODEL.SystemAttributes.getDefaultInstance())
            .setOBSOLETEFileName(ByteString.EMPTY)
            .setOBSOLETEParentFileId(0L).setDeletedAtSnapshotVersion(0L)
            .build();
    /**
     * The same template without the two obsolete fields; equality with either one makes a nameless
     * entry UNLINKED.
     */
    static final MRCDATAMODEL.FileMetadata minimalFileMetadata = MRCDATAMODEL.FileMetadata
            .newBuilder().setPosixAttrs(MRCDATAMODEL.PosixAttributes.newBuilder().setNlinks(0))
            .setSystemAttrs(MRCDATAMODEL.SystemAttributes.getDefaultInstance())
            .setDeletedAtSnapshotVersion(0L).build();

    /**
     * Incremented for tree entries whose value cannot be parsed and for non-fatal tryLinkFile
     * errors.
     */
    private static final Counter3 hardlinkSkippedMetric = new Counter3(
            "/maintenance/cleanup_volume/check_hardlink_skipped", NO_UNIT,
            "Number of directory tree entries skipped");

    /**
     * Incremented when tryLinkFile returns false for a link not marked deleted.
     */
    private static final Counter3 hardlinkAddedMetric = new Counter3(
            "/maintenance/cleanup_volume/check_hardlink_added", NO_UNIT,
            "Number of directory tree entries with added file id index links");

    /**
     * Incremented when tryLinkFile returns false for a link marked deleted.
     */
    private static final Counter3 hardlinkDeletedMetric = new Counter3(
            "/maintenance/cleanup_volume/check_hardlink_deleted", NO_UNIT,
            "Number of directory tree entries with deleted file id index links");

    /**
     * Incremented in both scans when no usable layout is found for a FILE of UNKNOWN type.
     */
    private static final Counter3 fileLayoutCorrectionSkippedMetric = new Counter3(
            "/maintenance/cleanup_volume/file_layout_correction_skipped", NO_UNIT,
            "Number of entries with UNKNOWN segment creation type skipped");

    /**
     * Incremented by each of the four root repairs: creating the file id root, rewriting its
     * names, writing the tree root entry and fixing the root link count.
     */
    private static final Counter3 rootDirectoryCorrectedMetric = new Counter3(
            "/maintenance/cleanup_volume/root_directory_corrected", NO_UNIT,
            "Number of volume root directory tree entries corrected");
}
