/*
 * Builds the protobuf entries of the directory tree index and the file id index. Tree entries
 * carry either full file metadata or only a file id, plus the RPC request id that created or
 * deleted them. File id index entries record a parent id and a file name, optionally with the
 * snapshot version at which the entry was created.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.MRCDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.metadata.IndexKind;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry.Builder;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.FileMetadata;

public class TreeIndexEntries {

    /**
     * Builds a directory tree index entry that indicates the deletion of an
     * inode with the given metadata
     */
    static MRCDATAMODEL.DirectoryTreeIndexEntry buildDeletedEntry(InodeMetadata inodeMetadata,
            long deletedByRpcRequestId) {
        // The inode's index location decides the payload. An inode stored outside the file id
        // index gets its whole FileMetadata copied into the entry, while one in the file id index
        // gets only its id.
        long inodeId = inodeMetadata.getId();
        MRCDATAMODEL.DirectoryTreeIndexEntry.Builder treeIndexEntry = MRCDATAMODEL.DirectoryTreeIndexEntry
                .newBuilder().setDeletedByRpcRequestId(deletedByRpcRequestId);

        if (inodeMetadata.getLocation() != IndexKind.FILE_ID_INDEX) {
            MRCDATAMODEL.FileMetadata fileMetadata = inodeMetadata.toFileMetadata();
            // Checked only with assertions enabled: the converted metadata must carry the same id
            // as the inode, e.g. inode 42 must yield posix attrs id 42.
            assert fileMetadata.getPosixAttrs().getId() == inodeId : String.format("File metadata has inconsistent file Id: (expected %s, but has %s)", inodeId, fileMetadata.getPosixAttrs().getId());
            treeIndexEntry.setMetadata(fileMetadata);
        } else {
            // file id index contains only file id
            treeIndexEntry.setFileId(inodeId);
        }

        return treeIndexEntry.build();
    }

    /**
     * Builds a directory tree index entry that indicates the deletion of an
     * inode with the given metadata
     */
    static MRCDATAMODEL.DirectoryTreeIndexEntry buildDeletedEntryForTree(InodeMetadata inodeMetadata,
            long deletedByRpcRequestId) {
        // Produces the same entry shape as buildDeletedEntry: the deletion request id plus
        // metadata or file id, chosen by the inode's index location.
        long inodeId = inodeMetadata.getId();
        MRCDATAMODEL.DirectoryTreeIndexEntry.Builder treeIndexEntry = MRCDATAMODEL.DirectoryTreeIndexEntry
                .newBuilder().setDeletedByRpcRequestId(deletedByRpcRequestId);

        if (inodeMetadata.getLocation() != IndexKind.FILE_ID_INDEX) {
            MRCDATAMODEL.FileMetadata fileMetadata = inodeMetadata.toFileMetadata();
            assert fileMetadata.getPosixAttrs().getId() == inodeId : String.format("File metadata has inconsistent file Id: (expected %s, but has %s)", inodeId, fileMetadata.getPosixAttrs().getId());
            treeIndexEntry.setMetadata(fileMetadata);
        } else {
            // file id index contains only file id
            treeIndexEntry.setFileId(inodeId);
        }

        return treeIndexEntry.build();
    }

    public static MRCDATAMODEL.DirectoryTreeIndexEntry forMetadata(MRCDATAMODEL.FileMetadata metadata,
            Long createdByRequestId) {
        // Passing a null file id makes buildEntry store the metadata, and a null request id leaves
        // the created-by field unset.
        return buildEntry(null, metadata, createdByRequestId, null);
    }

    public static MRCDATAMODEL.DirectoryTreeIndexEntry forFileId(long fileId,
            Long createdByRequestId) {
        // The long is boxed and so is never null, which means buildEntry always takes the file id
        // branch here.
        return buildEntry(fileId, null, createdByRequestId, null);
    }

    private static MRCDATAMODEL.DirectoryTreeIndexEntry buildEntry(Long fileId, MRCDATAMODEL.FileMetadata fileMetadata,
            Long createdByRequestId, Boolean includesUuid) {
        // At least one payload is required. When both are given, the file id wins and the metadata
        // is dropped.
        assert fileId != null || fileMetadata != null;

        MRCDATAMODEL.DirectoryTreeIndexEntry.Builder treeIndexEntry = MRCDATAMODEL.DirectoryTreeIndexEntry
                .newBuilder();
        if (fileId != null)
            treeIndexEntry.setFileId(fileId);
        else treeIndexEntry.setMetadata(fileMetadata);

        // Only a non-null request id is written, so an absent creator leaves the field unset
        // instead of storing 0.
        if (createdByRequestId != null)
            treeIndexEntry.setCreatedByRpcRequestId(createdByRequestId);

        return treeIndexEntry.build();
    }

    static MRCDATAMODEL.FileIdIndexEntry forParentAndName(long parentId, ByteString fileName) {
        // parentId and fileName are repeated fields. Each call here adds exactly one of each, so
        // the entry holds a single parent link.
        return MRCDATAMODEL.FileIdIndexEntry.newBuilder()
                .addParentId(parentId)
                .addFileName(fileName)
                .build();
    }

    static MRCDATAMODEL.FileIdIndexEntry forParentAndNameAtSnapshot(long parentId, ByteString fileName, long snapshotFileVersion) {
        // Builds the same single parent link as forParentAndName, additionally stamped with the
        // snapshot version at which it was created.
        return MRCDATAMODEL.FileIdIndexEntry.newBuilder()
                .addParentId(parentId)
                .addFileName(fileName)
                .setCreatedAtSnapshotVersion(snapshotFileVersion)
                .build();
    }

}
