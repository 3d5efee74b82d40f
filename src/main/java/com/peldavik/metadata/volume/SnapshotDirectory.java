/*
 * Finds, caches and creates the .snapshots directory entry under the volume's root inode 1.
 * getSnapshotFileId looks the entry up once and caches its inode id, and reset clears that cache.
 * ensureSnapshotDirectory returns the existing directory, or creates, stores and logs a new one.
 * All three synchronize on the instance, so the cached id and creation are not changed
 * concurrently.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.IndexWriter2;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.proto.RPC.POSIXErrno;
import lombok.SneakyThrows;

/** Representation of the .snapshots directory in a volume's root directory. */
class SnapshotDirectory {

    private static final int directoryMode = 00555; // r-xr-xr-x for all user

    private final ByteString parentName;
    private final VolumeBackend metadataStore;
    /**
     * Cached inode id: -1 means not yet looked up, -2 means looked up and found missing or not a
     * directory named .snapshots, and any other value is the directory's id.
     */
    private long snapshotFileId;

    SnapshotDirectory(ByteString parentName, VolumeBackend metadataStore) {
        this.parentName = parentName;
        this.metadataStore = metadataStore;
        this.snapshotFileId = -1;
    }

    synchronized long getSnapshotFileId(ErrorClassifier errorClassifier) {
        InodeMetadata snapshotInode = null;

        if (snapshotFileId == -1) {
            snapshotInode = findSnapshotDirectory(errorClassifier);
            // A miss is cached as -2, so later calls skip the lookup until reset or
            // ensureSnapshotDirectory sets a real id.
            snapshotFileId = snapshotInode != null && isSnapshotDirectory(snapshotInode)
                   ? snapshotInode.getId() : -2;
        }

        assert snapshotFileId != -1 : snapshotInode;
        return snapshotFileId;
    }

    synchronized void reset() {
        snapshotFileId = -1;
    }

    @SneakyThrows
    synchronized InodeMetadata ensureSnapshotDirectory(
            InodeMetadata parent, ErrorClassifier errorClassifier, AccessSession accessSession) {

        InodeMetadata snapshotDirectory = findSnapshotDirectory(errorClassifier);
        if (snapshotDirectory != null) {
            // A file, or an entry of another type, at that name blocks creation and surfaces as
            // EEXIST instead of being overwritten.
            if (!isSnapshotDirectory(snapshotDirectory)) {
                throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EEXIST, "The path /.snapshots already exists and has the " +
                        "wrong type. Please remove /.snapshots file or directory.");
            } else {
                snapshotFileId = snapshotDirectory.getId();
                return snapshotDirectory;
            }
        }

        // The new directory's version is a fresh inode id allocated through the volume info.
        long newFileVersion = metadataStore.getVolumeInfo().createInodeId(errorClassifier);
        snapshotDirectory = createSnapshotDirectory(parentName, metadataStore.getVolumeUuid(), newFileVersion, parent);
        assert isSnapshotDirectory(snapshotDirectory) : snapshotDirectory;

        // The errorClassifier passed here must be an IndexWriter2, or the cast throws
        // ClassCastException. The entry is stored under the root inode 1 with no dynamic metadata.
        metadataStore.storeMetadataWithWriter(snapshotDirectory, (FileMetadata) null, 1L, PathConstants.SNAPSHOT_DIRECTORY_NAME, (IndexWriter2) errorClassifier);
        accessSession.logCreateDirectory(snapshotDirectory);

        // Updating the cache here also replaces a -2 left by an earlier failed lookup, so
        // getSnapshotFileId returns the new id without another lookup.
        snapshotFileId = snapshotDirectory.getId();
        return snapshotDirectory;
    }

    private InodeMetadata findSnapshotDirectory(ErrorClassifier errorClassifier) {
        return metadataStore.getChildFile(1L, PathConstants.SNAPSHOT_DIRECTORY_NAME, null, null, errorClassifier);
    }

    /**
     * Owner, group, Windows attributes and ACL are copied from the parent. The mode is always
     * 0555, and the timestamp is the current time in seconds.
     */
    static InodeMetadata createSnapshotDirectory(ByteString volumeName, ByteString volumeUuid, long snapshotPartitionVersion, InodeMetadata parent) {
        return InodeMetadata.newDirectory(volumeName, volumeUuid, 1L,
                PathConstants.SNAPSHOT_DIRECTORY_NAME,
                snapshotPartitionVersion,
                Clock.currentTimeSeconds(),
                parent.getOwner(),
                parent.getGroup(),
                directoryMode,
                parent.getWindowsAttributes(),
                parent.getAcl()
        );
    }

    static boolean isSnapshotDirectory(InodeMetadata inodeMetadata) {
        // An inode with a null file name counts as not the snapshot directory rather than
        // throwing.
        return inodeMetadata.getFileType() == FileType.DIRECTORY
                && inodeMetadata.getFileName() != null
                && inodeMetadata.getFileName().equals(PathConstants.SNAPSHOT_DIRECTORY_NAME);
    }
}
