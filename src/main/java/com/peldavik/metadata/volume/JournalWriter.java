/*
 * Turns inode creation, deletion, unlink, size, ownership, flag and placement events into signed
 * usage deltas on a shared VolumeAccounting, each tagged with a MetadataOperation built from the
 * inode id. Create methods add AccountingValue.forInode and their delete counterparts add a
 * negated value, so for directories and special files a create followed by the matching delete
 * nets out. logCreateNode and logDeleteNode pick the method to call from the inode's file type.
 * Ownership and failure-domain changes move the inode's value between keys instead of adding or
 * removing it, and every call passes the caller's ErrorClassifier straight through to the store.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCLOWLEVEL;
import com.google.protobuf.ByteString;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.util.ByteStrings;

import java.util.Collection;

/**
 * Holds nothing but the store reference, so RemoteStubJournal can build a fresh instance over the
 * same store for a single call.
 */
class JournalWriter {

    private final VolumeAccounting store;

    JournalWriter(VolumeAccounting store) {
        this.store = store;
    }

    /**
     * Adds the directory's full forInode value under an addDir operation, with no FileMetadata;
     * logCreateDirectoryAttrs subtracts the same value.
     */
    public void logCreateDirectory(InodeMetadata m,
            ErrorClassifier errorClassifier) {

        // Checked only with assertions enabled; without them a non-directory inode is still booked
        // here as a directory.
        assert m.getFileType().equals(
                com.peldavik.metadata.FileType.DIRECTORY) : "invalid file type : "
                + m.getFileType();

        this.store.applyMetadataUsage(
                MetadataOperation.addDir(m.getId()),
                m, null,
                com.peldavik.metadata.accounting.AccountingValue.forInode(m),
                errorClassifier
        );
    }

    /**
     * Reached from logDeleteNode for directories: records deleteDir and subtracts forInode(m),
     * undoing logCreateDirectory as long as the inode's accounted fields have not changed in
     * between.
     */
    public void logCreateDirectoryAttrs(InodeMetadata m,
            ErrorClassifier errorClassifier) {

        assert m.getFileType().equals(
                com.peldavik.metadata.FileType.DIRECTORY) : "invalid file type : "
                + m.getFileType();

        store.applyMetadataUsage(
                MetadataOperation.deleteDir(m.getId()),
                m, null,
                com.peldavik.metadata.accounting.AccountingValue.forInode(m).negate(),
                errorClassifier
        );
    }

    /**
     * The only create path that hands fm to applyMetadataUsage together with the inode;
     * directories and special files pass null.
     */
    public void logCreateFile(InodeMetadata m, FileMetadata fm,
            ErrorClassifier errorClassifier) {

        assert m.getFileType().equals(
                com.peldavik.metadata.FileType.FILE) : "invalid file type : "
                + m.getFileType();

        this.store.applyMetadataUsage(
                MetadataOperation.addFile(m.getId()),
                m, fm,
                com.peldavik.metadata.accounting.AccountingValue.forInode(m),
                errorClassifier
        );
    }

    /**
     * Records a file deletion under deleteFile. The value comes from forInode with the
     * large flag, not from forInode as in logCreateFile.
     */
    public void logCreateFileFlagged(InodeMetadata m, FileMetadata fm, boolean large,
            ErrorClassifier errorClassifier) {

        assert m.getFileType().equals(
                com.peldavik.metadata.FileType.FILE) : "invalid file type : "
                + m.getFileType();

        // The large flag arrives as logDeleteNode's deleteAfterRetention, so the subtracted value
        // comes from the two-argument forInode and may differ from the one-argument value
        // logCreateFile added.
        store.applyMetadataUsage(
                MetadataOperation.deleteFile(m.getId()),
                m, fm,
                com.peldavik.metadata.accounting.AccountingValue.forInode(m, large).negate(),
                errorClassifier
        );
    }

    /**
     * Covers every type logCreateNode groups as special (symlink, block and character device,
     * FIFO, socket); the assertion relies on isSpecialFile rather than one type.
     */
    public void logCreateSpecialFile(InodeMetadata m, ErrorClassifier errorClassifier) {

        assert m.isSpecialFile() : "invalid file type : "
                + m.getFileType();

        store.applyMetadataUsage(
                MetadataOperation.addSpecialFile(m.getId()),
                m, null,
                com.peldavik.metadata.accounting.AccountingValue.forInode(m),
                errorClassifier
        );
    }

    public void logCreateSpecialFileAttrs(InodeMetadata m, ErrorClassifier errorClassifier) {

        assert m.isSpecialFile() : "invalid file type : "
                + m.getFileType();

        // Exact reverse of logCreateSpecialFile: deleteSpecialFile with the negated forInode
        // value.
        store.applyMetadataUsage(
                MetadataOperation.deleteSpecialFile(m.getId()),
                m, null,
                com.peldavik.metadata.accounting.AccountingValue.forInode(m).negate(),
                errorClassifier
        );
    }

    /**
     * fileMetadata is used only for FILE, so it may be null for other types; any enum value not
     * listed throws UnsupportedOperationException before the store is touched.
     */
    public void logCreateNode(InodeMetadata inode, FileMetadata fileMetadata,
            ErrorClassifier errorClassifier) {
        com.peldavik.metadata.FileType type = inode.getFileType();
        switch (type) {
        case FILE:
            logCreateFile(inode, fileMetadata, errorClassifier);
            break;
        case DIRECTORY:
            logCreateDirectory(inode, errorClassifier);
            break;
        case SYMLINK:
        case BLOCK_DEVICE:
        case CHARACTER_DEVICE:
        case FIFO_FILE:
        case SOCKET_FILE:
            logCreateSpecialFile(inode, errorClassifier);
            break;
        default:
            throw new UnsupportedOperationException("Unknown type for create: " + type);
        }
    }

    /**
     * Mirror of logCreateNode; deleteAfterRetention matters only for files, where it becomes the
     * large flag of logCreateFileFlagged.
     */
    public void logDeleteNode(InodeMetadata inode, FileMetadata fileMetadata,
            boolean deleteAfterRetention, ErrorClassifier errorClassifier) {
        com.peldavik.metadata.FileType type = inode.getFileType();
        switch (type) {
        case FILE:
            logCreateFileFlagged(inode, fileMetadata, deleteAfterRetention, errorClassifier);
            break;
        case DIRECTORY:
            logCreateDirectoryAttrs(inode, errorClassifier);
            break;
        case SYMLINK:
        case BLOCK_DEVICE:
        case CHARACTER_DEVICE:
        case FIFO_FILE:
        case SOCKET_FILE:
            logCreateSpecialFileAttrs(inode, errorClassifier);
            break;
        default:
            throw new UnsupportedOperationException("Unknown type for delete: " + type);
        }
    }

    /**
     * Counts a file with no links left into the VOLUME_UNLINKED_FILES index under the single
     * SNAPSHOT_KEY, so all such files share one total; logUnlinkVolumeFileAttrs subtracts the same
     * forInode value.
     */
    public void logUnlinkVolumeFile(InodeMetadata inode, ErrorClassifier errorClassifier) {
        assert inode.getFileType() == com.peldavik.metadata.FileType.FILE: inode;
        assert inode.hasNoLinks(): inode;

        store.addUsageByKey(
                MetadataOperation.addUnlinkedFile(inode.getId()),
                com.peldavik.metadata.accounting.IndexKind.VOLUME_UNLINKED_FILES,
                VolumeAccounting.SNAPSHOT_KEY,
                com.peldavik.metadata.accounting.AccountingValue.forInode(inode),
                errorClassifier
        );
    }

    public void logUnlinkVolumeFileAttrs(InodeMetadata inode, ErrorClassifier errorClassifier) {
        assert inode.getFileType() == com.peldavik.metadata.FileType.FILE: inode;
        assert inode.hasNoLinks(): inode;

        store.addUsageByKey(
                MetadataOperation.removeUnlinkedFile(inode.getId()),
                com.peldavik.metadata.accounting.IndexKind.VOLUME_UNLINKED_FILES,
                VolumeAccounting.SNAPSHOT_KEY,
                com.peldavik.metadata.accounting.AccountingValue.forInode(inode).negate(),
                errorClassifier);
    }

    /**
     * Combines the inode's forInode value with forBlocks(fromOffset, entries) into one delta and
     * passes it to applyFileUsage along with owner, group, failure domain and the
     * deleted-and-unlinked state.
     */
    public void logAddChildEntries(InodeMetadata inode, FileMetadata fm,
            long fromOffset, Collection entries,
            ErrorClassifier errorClassifier) {

        assert inode.getFileType().equals(
                com.peldavik.metadata.FileType.FILE) : "invalid file type : "
                + inode.getFileType();

        com.peldavik.metadata.accounting.AccountingValue u
                = com.peldavik.metadata.accounting.AccountingValue.combine(
                com.peldavik.metadata.accounting.AccountingValue.forInode(inode),
                com.peldavik.metadata.accounting.AccountingValue.forBlocks(fromOffset, entries));
        // An empty combined value means there is nothing to book, so no updateFileSize operation
        // is written at all.
        if (u.isEmpty()) {
            return;
        }

        store.applyFileUsage(
                MetadataOperation.updateFileSize(inode.getId()),
                inode.getOwner(),
                inode.getGroup(),
                fm.getFailureDomainType(),
                inode.isDeletedAndUnlinked(),
                u,
                errorClassifier);
    }

    /**
     * Called when an inode's owner(s) change.
     */
    public void logOwnershipChange(InodeMetadata inode,
            boolean userChanged, boolean groupChanged,
            MRCLOWLEVEL.Stat dbStat,
            ErrorClassifier errorClassifier) {

        // Only files carry owner and group usage here; other types return before dbStat is read.
        if (!inode.getFileType().equals(
                com.peldavik.metadata.FileType.FILE)) {
            return;
        }

        // current values
        ByteString currentUser = inode.getOwner();
        ByteString currentGroup = inode.getGroup();

        // dbStat holds the stored ids; comparing them with the inode's current ids drops flags
        // whose value did not really change, e.g. userChanged true with equal user ids becomes
        // false.
        ByteString statUser = dbStat.getOBSOLETEUserIdBytes();
        ByteString statGroup = dbStat.getOBSOLETEGroupIdBytes();

        // only log a change if the stored value differs
        userChanged = userChanged && !currentUser.equals(statUser);
        groupChanged = groupChanged && !currentGroup.equals(statGroup);

        // The current id goes in as primaryId and the stored id as secondaryId.
        if (userChanged) {
            logSetOwner(inode, currentUser, statUser, errorClassifier);
        }
        if (groupChanged) {
            logSetGroup(inode, currentGroup, statGroup, errorClassifier);
        }
    }

    /**
     * Moves the inode's forInode value through chownUsage between primaryId and secondaryId; it
     * repeats the file-type check so direct callers get the same filtering as logOwnershipChange.
     */
    public void logSetOwner(InodeMetadata inode, ByteString primaryId,
            ByteString secondaryId, ErrorClassifier errorClassifier) {

        if (!inode.getFileType().equals(
                com.peldavik.metadata.FileType.FILE)) {
            return;
        }

        // nothing to move for an empty id
        if (ByteStrings.isNullOrEmpty(secondaryId)) {
            // Only secondaryId is checked; a null or empty primaryId still reaches chownUsage.
            return;
        }

        store.chownUsage(
                MetadataOperation.chown(inode.getId()),
                primaryId,
                secondaryId,
                com.peldavik.metadata.accounting.AccountingValue.forInode(inode),
                errorClassifier);
    }

    /**
     * Same as logSetOwner but through chgrpUsage with a chgrp operation.
     */
    public void logSetGroup(InodeMetadata inode, ByteString primaryId,
            ByteString secondaryId, ErrorClassifier errorClassifier) {

        if (!inode.getFileType().equals(
                com.peldavik.metadata.FileType.FILE)) {
            return;
        }

        // nothing to move for an empty id
        if (ByteStrings.isNullOrEmpty(secondaryId)) {
            return;
        }

        store.chgrpUsage(
                MetadataOperation.chgrp(inode.getId()),
                primaryId,
                secondaryId,
                com.peldavik.metadata.accounting.AccountingValue.forInode(inode),
                errorClassifier);
    }

    /**
     * Adjusts the raw DELETE_AFTER_RETENTION_KEY counter by one per real transition: old false and
     * isSet true gives +1, true to false gives -1, and equal values return without writing an
     * operation.
     */
    public void logSetFlags(InodeMetadata inode, boolean old, boolean isSet,
            ErrorClassifier errorClassifier) {
        if (old == isSet) {
            return;
        }
        long delta = isSet ? 1L : -1L;

        store.addRawUsage(
                MetadataOperation.updateDeleteAfterRetention(inode.getId()),
                VolumeAccounting.DELETE_AFTER_RETENTION_KEY,
                delta,
                errorClassifier);
    }

    /**
     * Unlike the ownership methods this does not check the file type; it moves forInode(inode)
     * from oldType to newType, and RemoteStubJournal passes null as oldType for a first placement.
     */
    public void logFailureDomainChange(InodeMetadata inode,
            GLOBALCONFIGURATION.FailureDomainType oldType,
            GLOBALCONFIGURATION.FailureDomainType newType,
            ErrorClassifier errorClassifier) {

        store.moveFailureDomainUsage(
                MetadataOperation.updatePlacement(
                        inode.getId()), oldType, newType,
                com.peldavik.metadata.accounting.AccountingValue.forInode(inode),
                errorClassifier);
    }
}
