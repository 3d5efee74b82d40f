/*
 * Binds one volume's metadata layout to the index objects built from it (directory tree, file ID,
 * dynamic metadata and error details) and sends reads, writes, deletes and cursors through them to
 * the replicated database. A new volume calls createIndexes. That method attaches the database if
 * it is already set, and otherwise setDatabase attaches it later. An existing volume calls
 * setDatabase and then loadIndexes, which reads the stored layout version. upgradeLayoutVersion
 * writes a higher version and then reloads. Lookups take an ErrorClassifier transaction handle and
 * writes take an IndexWriter2. The index fields stay null until createIndexes or loadIndexes has
 * run, so methods that use them need one of those calls first.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexOrder;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.IndexWriter2;
import com.peldavik.database.transaction.IsolationLevel;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.EntryCursor;
import com.peldavik.metadata.volume.FileErrorDetailsStore;
import com.peldavik.metadata.volume.MetadataLayout;
import com.peldavik.metadata.volume.VolumeAccounting;
import com.peldavik.metadata.index.table.DirectoryTreeIndex;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.metadata.index.table.DynamicFileMetadataIndex;
import com.peldavik.metadata.index.table.FileAccessor;
import com.peldavik.metadata.index.table.FileIdIndex;
import com.peldavik.metadata.index.table.FileIdKeys;
import com.peldavik.metadata.volume.storage.FileIdCursorFilter;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL.FileErrorDetails;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;
import lombok.SneakyThrows;

import java.util.List;

/**
 * Convenience wrapper around the volume database. 
 * Allows to (re)open index instances.
 */
public class DatabaseAccessor {
    /**
     * The isFirst/isSecond/isThirdLayoutKind helpers group these in pairs: 1 with 5, 2 with 6 and
     * 3 with 7. KIND_0 and KIND_4 fall in none of the groups.
     */
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    
    /**
     * Handed to every FileAccessor and to InodeMetadata.fromFileIdIndexEntry. volumeName must also
     * equal the database name checked in setDatabase.
     */
    private final ByteString volumeUuid;
    private final ByteString volumeName;

    /**
     * Null until setDatabase. Once set, setDatabase accepts only the same instance again.
     */
    private ReplicaManager database;
    private DirectoryTreeIndex directoryTreeIndex;
    private FileIdIndex         fileIdIndex;
    /**
     * Package-private so that FileEntryIterator can read it directly. It is rebuilt on each
     * createIndexes or loadIndexes.
     */
    FileAccessor                fileAccessor;
    private DynamicFileMetadataIndex     dynamicMetadataIndex;
    private FileErrorDetailsStore errorDetailsIndex;
    /**
     * Created once. createIndexes or loadIndexes sets its version, and every index object is then
     * taken from it at that version.
     */
    private final MetadataLayout         layout;

    public DatabaseAccessor(ByteString volumeUuid, ByteString volumeName) {
        this.volumeUuid = volumeUuid;
        this.volumeName = volumeName;
        layout = new MetadataLayout();
    }

    /**
     * Can run before or after the indexes are built. Indexes that already exist are re-pointed at
     * the database, and the rest pick it up when createIndexes sees the field set. The assertions
     * reject a second, different database and a database whose name is not this volume's name.
     */
    public void setDatabase(ReplicaManager database) {
        assert this.database == null || this.database == database : "Database already set.";
        assert volumeName.equals(database.getNameBytes()) : volumeName.toStringUtf8() + " != " + database.getName();
        this.database = database;
        if (directoryTreeIndex != null)
            directoryTreeIndex.setBackend(database);
        if (fileIdIndex != null)
            fileIdIndex.setBackend(database);
        if (dynamicMetadataIndex != null)
            dynamicMetadataIndex.setBackend(database);
        if (errorDetailsIndex != null)
            errorDetailsIndex.setStore(database);
    }

    public int getLayoutVersion() {
        return layout.getLayoutVersion();
    }
    
    /**
     * Accepts only current <= layoutVersion <= configured latest. For example, with current 6 and
     * configured 8, a value of 7 is written and then loadIndexes reads 7 back. A value of 6 skips
     * the write and only reloads. A value of 5 or 9 fails checkArgument. The write has to happen
     * before loadIndexes, because loadIndexes reads the stored version rather than this argument.
     */
    public void upgradeLayoutVersion(int layoutVersion) {
        ErrorResponses.checkArgument(layoutVersion <= MetadataLayout.getConfiguredLayoutVersion(), 
                "The update directory tree layout version %d exceeds the currently supported latest layout version %d.",
                new Object[]{layoutVersion, MetadataLayout.getConfiguredLayoutVersion()});
        int currentLayoutVersion = layout.getLayoutVersion();
        ErrorResponses.checkArgument(layoutVersion >= currentLayoutVersion, 
                "The current directory tree layout version %d exceeds the update layout version %d.",
                new Object[]{currentLayoutVersion, layoutVersion});
        if (layoutVersion > currentLayoutVersion) {        
            VolumeAccounting.writeMetadataLayoutVersion(this, layoutVersion);
        }
        loadIndexes();
    }

    /**
     * Builds the index objects for a new volume at the configured latest layout version. If the
     * database is already set it is attached here; otherwise setDatabase attaches it later.
     */
    public void createIndexes() {
        // A new volume starts at the configured latest version without reading anything from the
        // database.
        layout.setLayoutVersion(MetadataLayout.getConfiguredLayoutVersion());
        directoryTreeIndex = layout.getLayoutInfo();
        fileIdIndex = layout.getChildIndexLayout();
        fileAccessor = new FileAccessor(directoryTreeIndex, fileIdIndex, volumeUuid, volumeName);
        dynamicMetadataIndex = layout.getInodeIndexLayout();
        errorDetailsIndex = new FileErrorDetailsStore();
        // Reuses setDatabase so that the backend attachment happens in one place.
        if (database != null)
            setDatabase(database);
    }
    
    public void loadIndexes() {
        // Needs the database because the layout version is read from it.
        assert database != null : "Database has not been set: " + volumeName.toStringUtf8();
        int layoutVersion = VolumeAccounting.readMetadataLayoutVersion(this);
        // Stored versions below 6 are handed to FatalErrorHandler as an AssertionError.
        if (layoutVersion < 6) {
            FatalErrorHandler.handle(new AssertionError("Volume " + volumeName.toStringUtf8() + 
                    " is still in 2.x format, which is no longer supported in this release. "
                    + "Please downgrade to 3.22 and finish the upgrade process as described in the manual."));
        }
        
        // The version has to be set before the getters below, so that each index object matches
        // the stored layout.
        layout.setLayoutVersion(layoutVersion);
        directoryTreeIndex = layout.getLayoutInfo();
        directoryTreeIndex.setBackend(database);
        fileIdIndex = layout.getChildIndexLayout();
        fileIdIndex.setBackend(database);
        // Built from the freshly created index objects. Keeping the FileAccessor from before the
        // reload would leave it reading through the old ones.
        fileAccessor = new FileAccessor(directoryTreeIndex, fileIdIndex, volumeUuid, volumeName);
        dynamicMetadataIndex = layout.getInodeIndexLayout();
        dynamicMetadataIndex.setBackend(database);
        errorDetailsIndex = new FileErrorDetailsStore();
        errorDetailsIndex.setStore(database);
    }

    public int getDirectoryTreeIndexId() {
        return directoryTreeIndex.getIndexId();
    }

    public ByteString getVolumeName() {
        return volumeName;
    }
    
    public int getFileIdIndexId() {
        return fileIdIndex.getIndexId();
    }
    
    public int getDynamicMetadataIndexId() {
        return dynamicMetadataIndex.getIndexId();
    }
    
    public ErrorClassifier openTransaction(IsolationLevel isolationLevel, Callback callback) {
        assert database != null : "Database has not been set: " + volumeName.toStringUtf8();
        return database.connect(isolationLevel, callback);
    }
    
    /**
     * Same as openTransaction, but with the isolation level fixed to ISOLATED_RW_PRIMARY.
     */
    public ErrorClassifier openPrimaryTransaction(Callback callback) {
        assert database != null : "Database has not been set: " + volumeName.toStringUtf8();
        return database.connect(IsolationLevel.ISOLATED_RW_PRIMARY, callback);        
    }
    
    /**
     * Goes straight to the database with a null sequence number and no transaction, bypassing the
     * typed index objects.
     */
    public byte[] readRawValue(byte[] key) {
        return database.encodeRequest(0, null, key);
    }
    
    /**
     * Raw read inside the given transaction, also with a null sequence number.
     */
    public byte[] readRawValueInTransaction(byte[] key, ErrorClassifier txn) {
        return txn.read(0, (LogSequenceNumber)null, key);
    }
    
    public void writeRawValue(byte[] key, byte[] value, IndexWriter2 writer) {
        writer.write(0, key, value);
    }
    
    public InodeMetadata getFileMetadata(long fileId, LogSequenceNumber lsn, ErrorClassifier txn) throws RetryableException {
        return fileAccessor.getFile(fileId, lsn, txn, true);
    }
    
    @SneakyThrows
    public InodeMetadata getFileById(long fileId, ErrorClassifier txn) {
        byte[] key = FileIdKeys.toKey(fileId);
        MRCDATAMODEL.FileIdIndexEntry entry = fileIdIndex.lookupRaw(key, txn);
        if (entry == null) {
            return null;
        }
        // Without inline metadata, FileAccessor resolves the metadata from the entry and its key
        // using a null sequence number. Such an inode is expected to have no overlays.
        if (!entry.hasMetadata()) {
            InodeMetadata metadata = fileAccessor.toInodeMetadata(entry, key, null, txn, true);
            assert metadata == null || !metadata.hasOverlays() : volumeName.toStringUtf8() + " "
                    + "inode with overlay not moved to file ID index: " + metadata;
            return metadata;
        }
        // Follow the overlay of a deleted entry until an entry without a single overlay is reached.
        while (true) {
            // Every entry reached in the chain must carry inline metadata; otherwise checkState
            // raises an error naming that entry's ID.
            ErrorResponses.checkState(entry.hasMetadata(), "overlay %d has no metadata in file id index",
                    new Object[]{FileIdKeys.fromKey(key)});
            // A deletedAtSnapshotVersion of 0 means the entry is not deleted, so the chain stops
            // here.
            if (entry.getMetadata().getDeletedAtSnapshotVersion() == 0L) {
                break;
            }
            List<Long> overlayFileIdList = entry.getMetadata().getOverlayFileIdList();
            if (overlayFileIdList.isEmpty()) {
                break;
            }
            // Two or more overlays are ambiguous, so the caller receives ESTALE and is asked to
            // reopen.
            if (overlayFileIdList.size() > 1) {
                throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ESTALE, "File %s:%d has several overlays concurrently created, please reopen", 
                        volumeName.toStringUtf8(), fileId);
            }
            long overlayId = overlayFileIdList.get(0);
            byte[] overlayKey = FileIdKeys.toKey(overlayId);
            MRCDATAMODEL.FileIdIndexEntry overlayEntry = fileIdIndex.lookupRaw(overlayKey, txn);
            // An overlay flagged as discarded fails the state check instead of being returned.
            ErrorResponses.checkState(!overlayEntry.getMetadata().getOBSOLETEDiscarded(), 
                    "overlay %d of %d is discarded file id index entry", new Object[]{overlayId, 
                    entry.getMetadata().getPosixAttrs().getId()});
            // The key moves together with the entry, so the final conversion receives the key of
            // the overlay that was actually returned.
            key = overlayKey;
            entry = overlayEntry;
        }
        assert entry.hasMetadata() : entry;
        assert !entry.getMetadata().getOBSOLETEDiscarded() : entry;
        return InodeMetadata.fromFileIdIndexEntry(entry, key, volumeUuid, volumeName);
    }
    
    public InodeMetadata getFileByIdAndParent(long fileId, ByteString fileName, LogSequenceNumber lsn, Long parentId, ErrorClassifier txn, boolean lookupDirAtts) {
        RequestTrace.logLine("DatabaseAccessor:getFileByIdAndParent:start");
        return fileAccessor.getFileInDirectory(fileId, fileName, lsn, txn, parentId, lookupDirAtts);
    }
    
    /**
     * A non-positive startInodeId gives a null start key instead of an encoded ID. The limit is
     * enforced by DynamicMetadataCursor, not by the index cursor.
     */
    public DynamicMetadataCursor openDynamicMetadataCursor(long startInodeId,
            boolean inclusive, long limit, CursorOptions options) {
        return new DynamicMetadataCursor(dynamicMetadataIndex.openCursor(null, 
                startInodeId > 0 ? FileIdKeys.toKey(startInodeId) : null, inclusive, options), limit);
    }
    
    public DirectoryTreeIterator iterateDynamicMetadata(byte[] startKey) {
        return dynamicMetadataIndex.openCursor(null, startKey, true, null);
    }
    
    /**
     * Uses the same start-key rule as openDynamicMetadataCursor. The segment filter and the limit
     * are passed to FileIdCursor.
     */
    public FileIdCursor openFileIdCursor(long startInodeId, long limit, FileIdCursorFilter segmentLayout) {
        byte[] startKey = startInodeId > 0 ? FileIdKeys.toKey(startInodeId) : null;
        return new FileIdCursor(fileIdIndex.openCursor(null, startKey, MRCDATAMODEL.FileIdIndexEntry.getDefaultInstance()), limit, segmentLayout);
    }
    
    /**
     * Same as openFileIdCursor, but without a segment filter.
     */
    public FileIdCursor openFileIdCursorFrom(long startInodeId, long limit) {
        byte[] startKey = startInodeId > 0 ? FileIdKeys.toKey(startInodeId) : null;
        return new FileIdCursor(fileIdIndex.openCursor(null, startKey, MRCDATAMODEL.FileIdIndexEntry.getDefaultInstance()), limit);
    }
    
    public MRCDATAMODEL.FileIdIndexEntry getFileIdIndexEntryByKey(byte[] fileKey, ErrorClassifier txn) {
        return fileIdIndex.lookupRaw(fileKey, txn);
    }
    
    public DirectoryTreeIterator iterateDirectoryTreeEntries(byte[] startKey, boolean includeStartKey, boolean reversed) {
        return directoryTreeIndex.openCursor(startKey, includeStartKey, reversed);
    }
    
    /**
     * The index cursor and the FileEntryIterator that converts its records both read at the same
     * referenceKey, so keys and metadata come from one point in the log.
     */
    public EntryCursor iterateFileIdEntries(final LogSequenceNumber referenceKey, byte[] startKey) {
        DirectoryTreeIterator entryIterator = fileIdIndex.openCursor(referenceKey, startKey, MRCDATAMODEL.FileIdIndexEntry.getDefaultInstance());
        return new FileEntryIterator(this, entryIterator, referenceKey);
    }

    /**
     * FileOperation takes numInodes before the two start keys and the limit last, which is a
     * different order from this method's parameters.
     */
    public EntryCursor createFileOperation(final LogSequenceNumber referenceKey, byte[] startKey, byte[] sourceStartKey, int limit, long numInodes) {
        return new FileOperation(directoryTreeIndex, fileAccessor, referenceKey, numInodes, startKey, sourceStartKey, limit);
    }
    
    /**
     * True if a scan of the directory tree index from this directory's encoded ID yields any
     * record. The try-with-resources closes the iterator on both paths.
     */
    public boolean hasDirectoryEntries(long directoryId) {
        byte[] dirKey = FileIdKeys.toKey(directoryId);
        try (DirectoryTreeIterator dirIt = directoryTreeIndex.scan(null, dirKey, null, true);) {
            return dirIt.hasNext();
        }
    }
    
    /**
     * ID 1 returns 0 without a lookup. For any other ID, the file ID entry must exist and list
     * exactly one parent; otherwise an IO_ERROR reports corrupted metadata.
     */
    public long getParentId(long directoryId, ErrorClassifier txn) throws ErrorResponseException {
        if (directoryId == 1) {
            return 0;
        }
        MRCDATAMODEL.FileIdIndexEntry parentDirEntry = getFileIdIndexEntry(directoryId, txn);
        if (parentDirEntry == null || parentDirEntry.getParentIdCount() != 1) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "corrupted metadata: cannot retrieve parent ID of directory " + directoryId);
        }
        return parentDirEntry.getParentId(0);
    }
    
    /**
     * The ID-based methods encode the key themselves. The ByKey variants below expect a key that
     * has already been encoded.
     */
    public MRCDATAMODEL.FileIdIndexEntry getFileIdIndexEntry(long fileId, ErrorClassifier txn) {
        return fileIdIndex.lookup(fileId, txn);
    }
    
    public void putFileIdIndexEntry(long fileId, MRCDATAMODEL.FileIdIndexEntry entry, IndexWriter2 writer) {
        fileIdIndex.put(fileId, entry, writer);
    }
    
    public void putFileIdIndexEntryByKey(byte[] fileKey, MRCDATAMODEL.FileIdIndexEntry entry, IndexWriter2 writer) {
        assert fileKey != null;
        fileIdIndex.putRaw(fileKey, entry, writer);
    }
    
    public void deleteFileIdIndexEntry(long fileId, IndexWriter2 writer) {
        fileIdIndex.delete(fileId, writer);
    }
    
    public void deleteFileIdIndexEntryByKey(byte[] fileKey, IndexWriter2 writer) {
        fileIdIndex.deleteRaw(fileKey, writer);
    }

    /**
     * Passes a null sequence number, so the lookup is not pinned to a log position.
     */
    public MRCDATAMODEL.DirectoryTreeIndexEntry getDirectoryTreeEntry(long parentId, ByteString fileName, ErrorClassifier txn) {
        return directoryTreeIndex.lookupByKey(parentId, fileName, null, txn);
    }
    
    /**
     * matchDeletedByRequest post-filters the raw lookup using the given request ID.
     */
    public MRCDATAMODEL.DirectoryTreeIndexEntry getDirectoryTreeEntryByKey(byte[] fileKey, LogSequenceNumber referenceKey, Long requestId, ErrorClassifier txn) {
        return DirectoryTreeIndex.matchDeletedByRequest(directoryTreeIndex.lookup(fileKey, referenceKey, txn), requestId);
    }
    
    public void putDirectoryTreeEntry(long parentId, ByteString fileName, MRCDATAMODEL.DirectoryTreeIndexEntry entry, IndexWriter2 writer) {
        // A directory entry may carry inline metadata or a file ID, but not both.
        assert !entry.hasMetadata() || !entry.hasFileId();
        directoryTreeIndex.putByKey(parentId, fileName, entry, writer);
    }
    
    /**
     * Asserted preconditions: exactly one parent, exactly one non-empty name, and inline metadata.
     * Returns false without writing when the directory entry is missing, already holds metadata,
     * or points to a different file ID; the last case is logged at warning level. On success the
     * metadata moves across. The directory entry gets it in place of its file ID, then the file ID
     * entry is rewritten without it, and both writes go through the same transaction.
     */
    public boolean moveMetadataToDirectoryTree(byte[] fileKey, MRCDATAMODEL.FileIdIndexEntry entry, ErrorClassifier txn) {
        assert entry.getParentIdCount() == 1;
        assert entry.getFileNameCount() == 1 && !entry.getFileName(0).isEmpty();
        assert entry.hasMetadata();
        long parentId = entry.getParentId(0);
        ByteString fileName = entry.getFileName(0);
        MRCDATAMODEL.FileMetadata metadata = entry.getMetadata();
        byte[] dtreeKey = DirectoryTreeKeys.toKey(parentId, fileName);
        MRCDATAMODEL.DirectoryTreeIndexEntry dentEntry = DirectoryTreeIndex.matchDeletedByRequest(directoryTreeIndex.lookup(dtreeKey, null, txn), null);
        if (dentEntry == null || dentEntry.hasMetadata()) {
            return false;
        }
        if (metadata.getPosixAttrs().getId() != dentEntry.getFileId()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Directory tree index entry %d:%s points to file id %d, "
                    + "which doesn't match the metadata from the file id index: %s", parentId, fileName.toStringUtf8(), 
                    dentEntry.getFileId(), metadata);
            return false;
        }
        directoryTreeIndex.put(dtreeKey, 
                dentEntry.toBuilder().clearFileId().setMetadata(metadata).build(), txn);
        fileIdIndex.putRaw(fileKey, entry.toBuilder().clearMetadata().build(), txn);
        return true;
    }
    
    /**
     * Returns true when the query at this layout's database version yields a record.
     */
    public boolean hasDirectoryTreeEntries(int layoutVersion) {
        // Converts the layout version to its database layout version and returns true if a query
        // against that version yields any DirectoryTreeIndexEntry. The try-with-resources closes
        // the iterator.
        int dbLayoutVersion = MetadataLayout.toDbLayoutVersion(layoutVersion);
        try (DirectoryTreeIterator it = database.queryWithFlagsAndCallback(
                dbLayoutVersion, null, null, false, 
                null, false, true, 
                MRCDATAMODEL.DirectoryTreeIndexEntry.getDefaultInstance(), null);) {
            return it.hasNext();
        }
    }
    
    public void putDirectoryTreeEntryByKey(byte[] fileKey, MRCDATAMODEL.DirectoryTreeIndexEntry dentEntry, IndexWriter2 writer) {
        assert fileKey != null;
        directoryTreeIndex.put(fileKey, dentEntry, writer);
    }
    
    public void deleteDirectoryTreeEntry(long parentId, ByteString fileName, IndexWriter2 writer) {
        directoryTreeIndex.deleteByKey(parentId, fileName, writer);
    }
    
    public void deleteDirectoryTreeEntryByKey(byte[] fileKey, IndexWriter2 writer) {
        directoryTreeIndex.delete(fileKey, writer);
    }
    
    /**
     * Returns whether error details are stored for the inode, without changing them.
     */
    public boolean hasErrorDetails(long ino, ErrorClassifier txn) {
        return errorDetailsIndex.getDetails(ino, txn) != null;
    }
    
    public MRCDATAMODEL.FileErrorDetails getErrorDetails(long ino, ErrorClassifier txn) {
        return errorDetailsIndex.getDetails(ino, txn);
    }
    
    /**
     * Scans error-detail keys from the given inode key within the transaction.
     */
    public DirectoryTreeIterator iterateErrorDetails(byte[] lastFileInode, ErrorClassifier txn) {
        return errorDetailsIndex.scanKeys(lastFileInode, txn);
    }
    
    /**
     * Reads at the given sequence number without a transaction. The assertion rejects IDs of 0 or
     * less, and the result is wrapped together with its inode ID.
     */
    public FileMetadata getDynamicMetadata(long inodeId, LogSequenceNumber referenceKey) {
        assert inodeId > 0 : "Illegal file Id: " + inodeId;
        return new FileMetadata(inodeId, dynamicMetadataIndex.lookup(inodeId, referenceKey));
    }
    
    /**
     * Same as getDynamicMetadata, but read through the active transaction.
     */
    public FileMetadata getDynamicMetadataInTransaction(long inodeId, LogSequenceNumber logSequenceNumber, ErrorClassifier activeTransaction) {
        assert inodeId > 0 : "Illegal file Id: " + inodeId;
        return new FileMetadata(inodeId, dynamicMetadataIndex.lookupVia(inodeId, logSequenceNumber, activeTransaction));
    }
    
    /**
     * Uses lookupOrCreate so that a writer receives metadata even when the inode has none stored
     * yet.
     */
    public FileMetadata getDynamicMetadataForWrite(long inodeId, LogSequenceNumber referenceKey, ErrorClassifier victim) {
        assert inodeId > 0 : "Illegal file Id: " + inodeId;
        return new FileMetadata(inodeId, dynamicMetadataIndex.lookupOrCreate(inodeId, referenceKey, victim));
    }
    
    public void putDynamicMetadata(long inodeId, MRCDATAMODEL.DynamicFileMetadata metadata, IndexWriter2 writer) {
        dynamicMetadataIndex.put(inodeId, metadata, writer);
    }
    
    /**
     * Removes the dynamic metadata and the error details through the same writer, so both
     * deletions are committed together.
     */
    public void deleteFile(long inodeId, IndexWriter2 writer) {
        dynamicMetadataIndex.delete(inodeId, writer);
        FileErrorDetailsStore.removeDetails(inodeId, writer);
    }

    /** Deletes only the dynamic metadata of the inode; unlike deleteFile, its error details stay. */
    public void deleteDynamicMetadata(long inodeId, IndexWriter2 writer) {
        dynamicMetadataIndex.delete(inodeId, writer);
    }
    
    /**
     * Treats KIND_1 and KIND_5 as one group; the next two helpers pair 2 with 6 and 3 with 7.
     */
    public static boolean isFirstLayoutKind(int layoutKind) {
        return layoutKind == KIND_5 || layoutKind == KIND_1;
    }
    
    public static boolean isSecondLayoutKind(int layoutKind) {
        return layoutKind == KIND_6 || layoutKind == KIND_2;
    }
    
    public static boolean isThirdLayoutKind(int layoutKind) {
        return layoutKind == KIND_7 || layoutKind == KIND_3;
    }
    
    public ReplicaManager getDatabase() {
        return database;
    }
    
    public MetadataLayout getLayoutManager() {
        return layout;
    }

    /**
     * Returns the database partition for the layout's current database layout version.
     */
    public IndexOrder getDirectoryTreeDatabase() {
        return database.getPartition(layout.getDbLayoutVersion());
    }
}
