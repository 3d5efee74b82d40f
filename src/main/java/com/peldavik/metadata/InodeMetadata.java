/*
 * Holds one inode's metadata as a read-only base proto plus lazily created local overrides, and
 * merges the two into a FileMetadata proto on demand. An instance is either read from storage (a
 * bare proto, a file id index entry or a directory tree index entry, the latter two also recording
 * where it came from) or built by a factory for a file, directory, symlink or special file, which
 * fills posix and system attribute builders directly. Getters prefer a local value and fall back
 * to the base proto; setters copy a base section into a builder on first write. Hard links live in
 * two parallel lists outside the FileMetadata proto.
 */
package com.peldavik.metadata;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.metadata.index.table.FileIdKeys;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema.CodingMethod;
import com.peldavik.proto.FILEDATAMODEL.FileEncryptionContext;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat.Extensions;
import com.peldavik.proto.GlobalTypes.AccessControlList;
import com.peldavik.proto.GlobalTypes.SYSTEM_V_FCNTL;
import com.peldavik.proto.GlobalTypes.XAttr;
import com.peldavik.proto.MRCDATAMODEL.DeviceClass;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.FileMetadata.SegmentCreationParameters;
import com.peldavik.proto.MRCDATAMODEL.FileMetadata.SegmentCreationType;
import com.peldavik.proto.MRCDATAMODEL.FileRetentionLock;
import com.peldavik.proto.MRCDATAMODEL.StorageLayout;
import com.peldavik.proto.MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord;
import com.peldavik.proto.MRCLOWLEVEL.HardLink;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.proto.MRCLOWLEVEL.XAttrs;
import com.peldavik.proto.POLICIESDATAMODEL.FileRetentionPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FileRetentionPolicy.RetentionProperty;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.util.ByteStrings;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Inode metadata, either newly created or read from a metadata proto buffer object.
 * Changes are kept in builders and merged into a new proto by {@link #toFileMetadata()}.
 *
 * <p>The class is not thread safe.
 */

public class InodeMetadata {

    // Inodes with no link are not removed immediately, they are kept for a grace period.
    static final TimeConstant expiryOnUnlink
            = new TimeConstant("metadata.file.expiryOnUnlink", 28, TimeUnit.DAYS);
    /**
     * Default grace period of 48 hours; isUnlinkExpired uses it instead of expiryOnUnlink for copy
     * file tombstones, and isWithinTombstoneWindow compares against it in milliseconds.
     */
    static final TimeConstant tombstoneExpiry
            = new TimeConstant("metadata.file.tombstoneExpiry", 48, TimeUnit.HOURS);
    /**
     * Default 12 hours: an inode marked as tmp file or directory whose atime and mtime are both
     * older than this counts as expired, which lets isPurgeable skip the snapshot visibility check
     * and makes isLinkedExpiredTmpFile true.
     */
    static final TimeConstant tmpFileExpiry
            = new TimeConstant("metadata.file.tmpFileOrDirectoryExpiration", 12, TimeUnit.HOURS);

    /**
     * Octal rwx for user, group and others; modeForFileType requires exactly this value for
     * symlinks, and the symlink constructor always uses it.
     */
    private static final int allPermissionBits = 0777;
    /**
     * Union of all file type numbers; modeForFileType clears these bits from a caller's mode
     * before it sets the one type, so a mode that arrives with stray type bits cannot end up
     * carrying two types.
     */
    public static final int fileTypeMask =
            GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFREG.getNumber()
                    | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR.getNumber()
                    | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFLNK.getNumber()
                    | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFBLK.getNumber()
                    | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFIFO.getNumber()
                    | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFCHR.getNumber()
                    | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFSOCK.getNumber();
    /**
     * Block size reported by toStat for files with mixed segment creation, which have no single
     * on-disk format to take it from; default 4096 bytes.
     */
    private static final IntegerConstant mixedLayoutBlockSize
            = new IntegerConstant("metadata.file.mixedLayoutConstant", 4096);

    /**
     * Key of the database this inode belongs to; getDbKey asserts it is set.
     */
    private final ByteString dbKey;
    private final ByteString volumeName;
    /**
     * Taken once from the mode's type bits or fixed by a creation constructor; setMode keeps every
     * bit above the low 12, so the type never changes afterwards.
     */
    private final FileType fileType;
    /**
     * Stored proto the instance was read from, or null for newly created inodes; it is never
     * modified, and each getter falls back to it when the matching local field is null or unset.
     */
    private final MRCDATAMODEL.FileMetadata baseMetadata;
    /**
     * Parallel to fileNames: index i of both lists forms one hard link. They are raw lists, so
     * elements are cast to Long and ByteString where read.
     */
    private final List parentIds;
    private final List fileNames;

    /**
     * Null on a loaded inode until the first posix write, when the whole base posix section is
     * copied in; from then on it holds the complete current posix state and getters read it
     * instead of the base. Creation constructors set it directly.
     */
    private MRCDATAMODEL.PosixAttributes.Builder posixAttrsBuilder;
    /**
     * Same copy-on-first-write scheme as posixAttrsBuilder, for system attributes such as truncate
     * epochs, read-through limit, allocated size records, stub size and the immutable and frozen
     * flags.
     */
    private MRCDATAMODEL.SystemAttributes.Builder systemAttrsBuilder;
    /**
     * Null means the base xattrs are current; once set, this list replaces them whole in getters
     * and in toFileMetadata.
     */
    private List xattrs;
    /**
     * Null means the base storage layout applies; set by setStorageLayout for files and by
     * setFileLayout.
     */
    private MRCDATAMODEL.StorageLayout storageLayoutOverride;
    /**
     * Null means the base value applies; the regular-file constructor starts it at UNIFORM.
     */
    private MRCDATAMODEL.FileMetadata.SegmentCreationType segmentCreationType;
    private MRCDATAMODEL.FileMetadata.SegmentCreationParameters segmentCreationParams;
    private GlobalTypes.AccessControlList acl;
    /**
     * Null means the base lock applies; the proto default instance marks an explicit clear, which
     * toFileMetadata detects by reference and turns into a cleared field.
     */
    private MRCDATAMODEL.FileRetentionLock retentionLock;
    private FILEDATAMODEL.FileEncryptionContext encryptionContext;
    /**
     * Can only be switched on locally; toFileMetadata and isCopyFileTombstone OR it with the base
     * flag.
     */
    private boolean copyFileTombstone;
    /**
     * Null means the base overlay ids apply; once touched, it holds the full list, which may be
     * empty.
     */
    private List overlayFileIds;
    /**
     * Null means the base underlay applies; 0 records an explicit clear that toFileMetadata writes
     * as a cleared field.
     */
    private Long underlayFileId;
    /**
     * 0 means no local value, in which case the getter and toFileMetadata take the base proto's
     * value; deletedAtSnapshotVersion works the same way.
     */
    private long createdAtSnapshotVersion;
    private long deletedAtSnapshotVersion;
    /**
     * Filled from a directory tree index entry or by the setters; neither request id is written by
     * toFileMetadata.
     */
    private Long createdByRpcRequestId;
    private Long deletedByRpcRequestId;
    /**
     * Three states: null defers to the base flag, true marks the inode, false overrides a marked
     * base and clears the flag on write.
     */
    private Boolean tmpFileOrDirectory;
    /**
     * Null defers to the base proto's last update request id, if it has one.
     */
    private Long lastMetadataUpdateRpcId;

    /**
     * Snapshot version this view belongs to; not written by toFileMetadata, and read by toStat
     * only when the request carries no version.
     */
    private long snapshotVersion;

    // For serialization, including info about origin 
    private IndexKind location;
    /**
     * Encoded key under location; describeIndexLocation decodes file id keys through FileIdKeys
     * and directory tree keys through DirectoryTreeKeys.
     */
    private byte[] indexKey;

    /**
     * Wraps a stored proto as is; all builders stay null until a setter runs. Links start empty,
     * so the link getters fall back to the legacy single-link fields unless an index constructor
     * fills them.
     */
    private InodeMetadata(MRCDATAMODEL.FileMetadata metadata, ByteString dbKey, ByteString volumeName) {
        assert !metadata.getOBSOLETEDiscarded() : "discarded inode has no valid file metadata: " + metadata;
        this.dbKey = dbKey;
        this.volumeName = volumeName;
        this.baseMetadata = metadata;
        int mode = metadata.getPosixAttrs().getMode();
        // A zero mode carries no type bits, so fileTypeOf could not classify the inode; rejecting
        // it here keeps every loaded instance typed.
        if (mode == 0) {
            throw new IllegalArgumentException("Invalid mode " + mode + " of file "
                    + TextFormat.shortDebugString(metadata) + " in volume " + volumeName.toStringUtf8());
        }
        this.fileType = fileTypeOf(mode);
        this.parentIds = new ArrayList();
        this.fileNames = new ArrayList();
        this.location = IndexKind.UNKNOWN;
    }


    public static InodeMetadata fromMetadata(MRCDATAMODEL.FileMetadata metadata, ByteString dbKey, ByteString volumeName) {
        return new InodeMetadata(metadata, dbKey, volumeName);
    }

    /**
     * Creates the metadata from a file id index entry and remembers its database location.
     */
    public static InodeMetadata fromFileIdIndexEntry(MRCDATAMODEL.FileIdIndexEntry inodeEntry,
            byte[] indexKey, ByteString dbKey, ByteString volumeName) {
        return new InodeMetadata(inodeEntry, indexKey, dbKey, volumeName);
    }

    private InodeMetadata(MRCDATAMODEL.FileIdIndexEntry inodeEntry, byte[] indexKey, ByteString dbKey, ByteString volumeName) {
        // The validator runs inside the this(...) call because Java allows no statement before it;
        // it repeats the delegated constructor's zero-mode check but can name the file id decoded
        // from the key in its message.
        this(validateFileIdIndexEntry(inodeEntry, indexKey, volumeName).getMetadata(), dbKey, volumeName);
        // Each parent id must pair with exactly one name.
        assert inodeEntry.getParentIdCount() == inodeEntry.getFileNameCount() : "Invalid links: " + inodeEntry;
        this.location = IndexKind.FILE_ID_INDEX;
        this.indexKey = indexKey;

        // An entry without names leaves both lists empty, so link getters fall back to the legacy
        // fields of the metadata.
        if (!inodeEntry.getFileNameList().isEmpty()) {
            this.fileNames.addAll(inodeEntry.getFileNameList());
            this.parentIds.addAll(inodeEntry.getParentIdList());
        }
    }

    /**
     * Returns its argument unchanged so the check can sit inside the constructor's this(...) call.
     */
    private static MRCDATAMODEL.FileIdIndexEntry validateFileIdIndexEntry(MRCDATAMODEL.FileIdIndexEntry inodeEntry,
            byte[] indexKey, ByteString volumeName) {
        if (inodeEntry.getMetadata().getPosixAttrs().getMode() == 0)
            throw new IllegalArgumentException(
                    String.format("Invalid mode %d of file %d [%s] in volume %s", inodeEntry.getMetadata().getPosixAttrs().getMode(),
                            FileIdKeys.fromKey(indexKey), TextFormat.shortDebugString(inodeEntry),
                            volumeName.toStringUtf8()));
        return inodeEntry;
    }

    public static InodeMetadata fromDirectoryTreeIndexEntry(MRCDATAMODEL.DirectoryTreeIndexEntry indexEntry,
            byte[] indexKey, long parentId, ByteString fileName, ByteString dbKey, ByteString volumeName) {
        return new InodeMetadata(indexEntry, indexKey, parentId, fileName, dbKey, volumeName);
    }

    private InodeMetadata(MRCDATAMODEL.DirectoryTreeIndexEntry indexEntry,
            byte[] indexKey, long parentId, ByteString fileName, ByteString dbKey, ByteString volumeName) {
        // Same early validation as for file id entries, with the parent id and name in the
        // message.
        this(validateDirectoryTreeIndexEntry(indexEntry, parentId, fileName, volumeName)
                .getMetadata(), dbKey, volumeName);
        this.location = IndexKind.DIRECTORY_TREE_INDEX;
        this.indexKey = indexKey;
        // A directory tree entry names one link, so this view holds exactly that link, taken from
        // the key's parent id and name and not from the stored metadata.
        this.parentIds.add(parentId);
        this.fileNames.add(fileName);
        // Request ids come from the index entry, not from the metadata inside it; unset fields
        // stay null.
        if (indexEntry.hasDeletedByRpcRequestId()) {
            this.deletedByRpcRequestId = indexEntry.getDeletedByRpcRequestId();
        }
        if (indexEntry.hasCreatedByRpcRequestId()) {
            this.createdByRpcRequestId = indexEntry.getCreatedByRpcRequestId();
        }
    }

    private static MRCDATAMODEL.DirectoryTreeIndexEntry validateDirectoryTreeIndexEntry(
            MRCDATAMODEL.DirectoryTreeIndexEntry indexEntry, long parentId, ByteString fileName, ByteString volumeName) {
        if (indexEntry.getMetadata().getPosixAttrs().getMode() == 0)
            throw new IllegalArgumentException(
                    String.format("Invalid mode %d of file name %s;parent %d [%s] in volume %s",
                            indexEntry.getMetadata().getPosixAttrs().getMode(), fileName.toStringUtf8(), parentId,
                            TextFormat.shortDebugString(indexEntry), volumeName.toStringUtf8()));
        return indexEntry;
    }

    /**
     * Creates a new regular file with the given links.
     */
    public static InodeMetadata newFileFromLinks(ByteString dbKey, ByteString volumeName, Collection<Long> parentIds,
            Collection<ByteString> fileNames, long id, long timeS, ByteString owner, ByteString group,
            int mode, long windowsAttributes, boolean immutable, int truncateEpoch, int issuedTruncateEpoch,
            GlobalTypes.AccessControlList acl) {
        // Each name pairs with the parent id at the same position, and a new regular file needs at
        // least one link.
        assert parentIds.size() == fileNames.size();
        assert fileNames.size() > 0;
        // All four timestamps (atime, ctime, mtime, crtime) start at timeS.
        return new InodeMetadata(dbKey, volumeName, parentIds, fileNames, id, timeS, timeS, timeS, timeS, owner, group,
                mode, windowsAttributes, immutable, truncateEpoch, issuedTruncateEpoch, acl);
    }

    public static InodeMetadata newFileEntry(String fileName, long atimeS, long mtimeS) {
        // Uses file id 1.
        return newFileEntryWithId(1, fileName, atimeS, mtimeS);
    }

    public static InodeMetadata newFileEntryWithId(long id, String fileName, long atimeS, long mtimeS) {
        // Parent 0, empty db key, volume, owner and group, mode 0 (only the regular-file type bits
        // get added), ctime 0 and crtime equal to mtime.
        InodeMetadata inode = new InodeMetadata(
                ByteString.EMPTY, ByteString.EMPTY,
                Collections.singleton(0L), Collections.singleton(ByteString.copyFromUtf8(fileName)),
                id, atimeS, 0, mtimeS, mtimeS,
                ByteString.EMPTY, ByteString.EMPTY, 0, 0, false, 0, 0, null);
        // Checks that the single link was counted in nlinks and that the new inode is not marked
        // deleted.
        assert inode.hasLinks();
        assert !inode.isDeletedAndUnlinked();
        return inode;
    }

    public static InodeMetadata newSymlinkEntry() {
        // Fixed values: parent 1, id 1, time 1, owner, group and a target of six bytes, so the
        // size becomes 6.
        InodeMetadata inode = newSymlink(ByteString.EMPTY, ByteString.copyFromUtf8("volume"), 1,
                ByteString.copyFromUtf8("symlink"), 1, 1, ByteString.copyFromUtf8("owner"),
                ByteString.copyFromUtf8("group"), ByteString.copyFromUtf8("target"));
        assert inode.hasLinks();
        assert !inode.isDeletedAndUnlinked();
        return inode;
    }

    public static InodeMetadata newDirectoryEntry(String directoryName, long id) {
        // Uses parent id 1; only the name and id vary.
        return newDirectoryEntryWithId(1, directoryName, id);
    }

    public static InodeMetadata newDirectoryEntryWithId(long parentFileId, String directoryName, long id) {
        // Mode 0777 plus the directory type bits, all times 1, windows attributes 5 and no ACL.
        InodeMetadata inode = newDirectory(ByteString.EMPTY, ByteString.copyFromUtf8("volume"),
                parentFileId, ByteString.copyFromUtf8(directoryName), id, 1,
                ByteString.copyFromUtf8("owner"), ByteString.copyFromUtf8("group"),
                allPermissionBits, 5, null);
        assert inode.hasLinks();
        assert !inode.isDeletedAndUnlinked();
        return inode;
    }

    /**
     * Regular-file constructor: the type is FILE whatever type bits mode carries, because
     * modeForFileType replaces them.
     */
    private InodeMetadata(ByteString dbKey, ByteString volumeName, Collection<Long> parentId, Collection<ByteString> fileName,
            long id, long atimeS, long ctimeS, long mtimeS, long crtimeS,
            ByteString owner, ByteString group, int mode, long windowsAttributes, boolean isImmutable,
            int truncateEpoch, int issuedTruncateEpoch, GlobalTypes.AccessControlList acl) {
        this.fileType = FileType.FILE;
        mode = modeForFileType(mode, this.fileType);

        this.dbKey = dbKey;
        this.volumeName = volumeName;
        // Copied into ArrayLists so the link-editing methods can change them later.
        this.parentIds = new ArrayList<>(parentId);
        this.fileNames = new ArrayList<>(fileName);
        // Note: posix attribute builder will always assume NLINKS == fileName.size().
        posixAttrsBuilder = MRCDATAMODEL.PosixAttributes.newBuilder()
                .setId(id)
                .setOwnerBytes(owner).setGroupBytes(group)
                .setAtime(atimeS).setCtime(ctimeS).setMtime(mtimeS).setCrtime(crtimeS)
                .setMode(mode).setSize(0).setNlinks(fileName.size());

        // Size 0 and nlinks equal to the number of names; unlike directories, new files take both
        // truncate epochs and the immutable flag from the caller.
        systemAttrsBuilder = MRCDATAMODEL.SystemAttributes.newBuilder()
                .setWindowsAttributes(windowsAttributes)
                .setTruncateEpoch(truncateEpoch)
                .setIssuedTruncateEpoch(issuedTruncateEpoch)
                .setImmutable(isImmutable);

        this.acl = acl;
        this.xattrs = null;
        this.baseMetadata = null;
        this.location = IndexKind.UNKNOWN;
        // Set only for new regular files; the other creation constructors leave it null.
        this.segmentCreationType = MRCDATAMODEL.FileMetadata.SegmentCreationType.UNIFORM;
    }

    public static InodeMetadata newDirectory(ByteString dbKey, ByteString volumeName, long parentId, ByteString fileName,
            long id, long timeS, ByteString owner, ByteString group, int mode, long windowsAttributes,
            GlobalTypes.AccessControlList acl) {
        // All four timestamps start at timeS.
        return new InodeMetadata(dbKey, volumeName, parentId, fileName, owner, group,
                id, timeS, timeS, timeS, timeS, mode, windowsAttributes, acl);
    }

    private InodeMetadata(ByteString dbKey, ByteString volumeName, long parentId, ByteString fileName,
            ByteString owner, ByteString group, long id, long atimeS, long ctimeS, long mtimeS, long crtimeS,
            int mode, long windowsAttributes, GlobalTypes.AccessControlList acl) {
        // Directory constructor: the type is DIRECTORY whatever type bits mode carries.
        this.fileType = FileType.DIRECTORY;
        mode = modeForFileType(mode, this.fileType);

        this.dbKey = dbKey;
        this.volumeName = volumeName;
        // singletonList is fixed-size, so on this instance addHardLink, removeHardLink,
        // replaceHardLink, setLinks and clearLinks throw UnsupportedOperationException; the
        // symlink and special file constructors build their lists the same way.
        this.fileNames = Collections.singletonList(fileName);
        this.parentIds = Collections.singletonList(parentId);

        // A directory starts with exactly one link; size keeps its proto default of 0.
        this.posixAttrsBuilder = MRCDATAMODEL.PosixAttributes.newBuilder()
                .setId(id)
                .setOwnerBytes(owner).setGroupBytes(group)
                .setAtime(atimeS).setCtime(ctimeS).setMtime(mtimeS).setCrtime(crtimeS)
                .setMode(mode)
                .setNlinks(1);
        // Both truncate epochs start at 0 for directories.
        this.systemAttrsBuilder = MRCDATAMODEL.SystemAttributes.newBuilder()
                .setWindowsAttributes(windowsAttributes)
                .setTruncateEpoch(0)
                .setIssuedTruncateEpoch(0);

        this.acl = acl;
        this.xattrs = null;
        this.baseMetadata = null;
        this.location = IndexKind.UNKNOWN;
    }

    public static InodeMetadata newSymlink(ByteString dbKey, ByteString volumeName, long parentId, ByteString fileName,
            long id, long timeS, ByteString owner, ByteString group, ByteString target) {
        return new InodeMetadata(dbKey, volumeName, parentId, fileName, target, owner, group,
                id, timeS, timeS, timeS, timeS);
    }

    /**
     * Symlinks take no mode parameter: they always get 0777 with the link type bits.
     */
    private InodeMetadata(ByteString dbKey, ByteString volumeName, long parentId, ByteString fileName,
            ByteString target,
            ByteString owner, ByteString group, long id, long atimeS, long ctimeS, long mtimeS, long crtimeS) {
        this.dbKey = dbKey;
        this.volumeName = volumeName;
        this.fileType = FileType.SYMLINK;
        int mode = modeForFileType(allPermissionBits, FileType.SYMLINK);
        this.fileNames = Collections.singletonList(fileName);
        this.parentIds = Collections.singletonList(parentId);

        // Size is the target's byte length, so a 6-byte target gives size 6.
        this.posixAttrsBuilder = MRCDATAMODEL.PosixAttributes.newBuilder()
                .setId(id).setOwnerBytes(owner).setGroupBytes(group)
                .setAtime(atimeS).setCtime(ctimeS).setMtime(mtimeS).setCrtime(crtimeS)
                .setMode(mode)
                .setNlinks(1)
                .setSymlinkTarget(target)
                .setSize(target.size());
        // Windows attributes and both truncate epochs start at 0.
        this.systemAttrsBuilder = MRCDATAMODEL.SystemAttributes.newBuilder()
                .setWindowsAttributes(0).setTruncateEpoch(0).setIssuedTruncateEpoch(0);
        this.xattrs = null;
        this.baseMetadata = null;
        this.location = IndexKind.UNKNOWN;
    }

    public static InodeMetadata newSpecialFileWithRdev(ByteString dbKey,
            ByteString volumeName, long parentId, ByteString fileName,
            long id, long timeS, ByteString owner, ByteString group,
            int mode, long rdev) {
        // Device files keep rdev; for FIFOs and sockets the constructor ignores it.
        return new InodeMetadata(dbKey,
                volumeName, parentId, fileName, owner, group,
                id, timeS,
                timeS, timeS, timeS, mode, rdev);
    }

    public static InodeMetadata newSpecialFile(ByteString dbKey,
            ByteString volumeName, long parentId, ByteString fileName,
            long id, long timeS, ByteString owner, ByteString group, int mode) {
        // Passes rdev 0, which the constructor only stores for block and character devices.
        return new InodeMetadata(dbKey,
                volumeName, parentId, fileName, owner, group,
                id, timeS,
                timeS, timeS, timeS, mode, 0);
    }

    /**
     * The type is read from the caller's mode and asserted to be one of the four special kinds;
     * modeForFileType then writes that same type back.
     */
    private InodeMetadata(ByteString dbKey, ByteString volumeName, long parentId, ByteString fileName, ByteString owner,
            ByteString group, long id, long atimeS, long ctimeS, long mtimeS, long crtimeS, int mode,
            long rdev) {

        this.fileType = fileTypeOf(mode);
        assert this.fileType == FileType.FIFO_FILE || this.fileType == FileType.SOCKET_FILE
                || this.fileType == FileType.BLOCK_DEVICE || this.fileType == FileType.CHARACTER_DEVICE
                : "Unexpected special file type " + this.fileType;

        mode = modeForFileType(mode, this.fileType);

        this.dbKey = dbKey;
        this.volumeName = volumeName;
        this.fileNames = Collections.singletonList(fileName);
        this.parentIds = Collections.singletonList(parentId);

        this.posixAttrsBuilder = MRCDATAMODEL.PosixAttributes.newBuilder()
                .setId(id)
                .setOwnerBytes(owner).setGroupBytes(group)
                .setAtime(atimeS).setCtime(ctimeS).setMtime(mtimeS).setCrtime(crtimeS)
                .setMode(mode)
                .setSize(0)
                .setNlinks(fileNames.size());

        // Empty system attributes: every field keeps its proto default.
        this.systemAttrsBuilder = MRCDATAMODEL.SystemAttributes.newBuilder();

        // Device numbers are stored only for block and character devices; other kinds keep rdev at
        // 0.
        if (this.fileType == FileType.BLOCK_DEVICE || this.fileType == FileType.CHARACTER_DEVICE) {
            this.posixAttrsBuilder.setRdev(rdev);
        }

        // FIFO and SOCKET are left at default initialization

        this.xattrs = null;
        this.baseMetadata = null;
        this.location = IndexKind.UNKNOWN;
    }

    public ByteString getDbKey() {
        // Asserts the key was set when the instance was created or loaded.
        assert dbKey != null : this;
        return dbKey;
    }

    public ByteString getVolumeName() {
        return volumeName;
    }

    public FileType getFileType() {
        return this.fileType;
    }

    /**
     * Returns true for file types other than regular files and directories.
     */
    public boolean isSpecialFile() {
        // Symlinks, FIFOs, sockets and device files count as special.
        return !this.fileType.equals(FileType.DIRECTORY) && !this.fileType.equals(FileType.FILE);
    }

    public List<Long> getOverlayFileIds() {
        // A local list wins, even if empty; without it the base list is used, or an empty list for
        // a new inode.
        return (this.overlayFileIds != null)
                ? this.overlayFileIds
                : ((this.baseMetadata == null)
                        ? Collections.emptyList()
                        : this.baseMetadata.getOverlayFileIdList());
    }

    public long getUnderlayFileId() {
        // 0 means no underlay; a local 0 from clearUnderlayFileId hides any base value.
        return (this.underlayFileId != null)
                ? this.underlayFileId
                : ((this.baseMetadata == null) ? 0 : this.baseMetadata.getUnderlayFileId());
    }

    /**
     * Reads the current underlay id and then records a clear, so toFileMetadata drops it; returns
     * 0 if there was none.
     */
    public long takeUnderlayFileId() {
        long ret = getUnderlayFileId();
        clearUnderlayFileId();
        return ret;
    }

    public boolean hasOverlays() {
        return !getOverlayFileIds().isEmpty();
    }

    /** Checks if this is a version overlay of another file. */
    public boolean hasUnderlay() {
        return hasUnderlayFileId();
    }

    public boolean hasReadThroughLimit() {
        // A limit of 0 counts as unset, so this needs both an underlay and a positive limit.
        return hasUnderlayFileId() && getReadThroughLimit() > 0;
    }

    /** Returns 0 if no read through limit is set. */
    public long getReadThroughLimit() {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;
        // Reads the builder when one exists, else the base; a new inode with neither reports 0.
        return this.systemAttrsBuilder == null ? (
                this.baseMetadata == null ? 0 : this.baseMetadata.getSystemAttrs().getReadThroughLimit()
        ) : this.systemAttrsBuilder.getReadThroughLimit();
    }

    public void setReadThroughLimit(long limit) {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;
        assert hasUnderlay() : "not a file version overlay: " + this;

        // First system-attribute write: copy the base section so its other fields survive.
        if (systemAttrsBuilder == null) {
            assert baseMetadata.hasSystemAttrs() : this;
            systemAttrsBuilder = baseMetadata.getSystemAttrs().toBuilder();
        }

        // A limit may only shrink: an existing limit must be greater than the new one. Example: a
        // limit of 800 may become 500 but not 900.
        assert !systemAttrsBuilder.hasReadThroughLimit() || systemAttrsBuilder.getReadThroughLimit() > limit;
        systemAttrsBuilder.setReadThroughLimit(limit);
    }

    public void clearReadThroughLimit() {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;
        assert hasUnderlay() : "not a file version overlay: " + this;
        assert hasReadThroughLimit() : "has no read through limit: " + this;

        if (systemAttrsBuilder == null) {
            assert baseMetadata.hasSystemAttrs() : this;
            systemAttrsBuilder = baseMetadata.getSystemAttrs().toBuilder();
        }

        // Removes the field, so getReadThroughLimit reports 0 afterwards.
        this.systemAttrsBuilder.clearReadThroughLimit();
    }

    public long getCreatedAtSnapshotVersion() {
        // A positive local value wins; otherwise the base value, or 0 for a new inode that never
        // had one set.
        if (this.createdAtSnapshotVersion > 0) {
            return this.createdAtSnapshotVersion;
        } else if (baseMetadata != null) {
            return baseMetadata.getCreatedAtSnapshotVersion();
        } else {
            return this.createdAtSnapshotVersion;
        }
    }

    /**
     * Returns the snapshot version at which this file was deleted.
     *
     * @return {@code 0} when the file was not deleted.
     */
    public long getDeletedAtSnapshotVersion() {
        if (this.deletedAtSnapshotVersion > 0) {
            return this.deletedAtSnapshotVersion;
        } else if (baseMetadata != null) {
            return baseMetadata.getDeletedAtSnapshotVersion();
        } else {
            return deletedAtSnapshotVersion;
        }
    }

    public boolean isDeleted() {
        return getDeletedAtSnapshotVersion() > 0;
    }

    /**
     * Returns true if the file was deleted. A deleted file must not have any links left.
     */
    public boolean isDeletedAndUnlinked() {
        // A deleted inode must have no links left; the assert checks that before reporting
        // deleted.
        boolean deleted = getDeletedAtSnapshotVersion() > 0;
        assert !deleted | hasNoLinks() : this;
        return deleted;
    }

    /**
     * Checks if the file was deleted at or before the given snapshot version.
     * Without a snapshot version, falls back to {@link #isDeletedAndUnlinked()}.
     */
    public boolean isDeletedAtOrBefore(long snapshotVersion) {
        // A version of 0 or less means no snapshot was given.
        if (snapshotVersion <= 0) {
            return isDeletedAndUnlinked();
        } else {
            assert snapshotVersion > 0;
            long deletedAtVersion = getDeletedAtSnapshotVersion();
            assert deletedAtVersion >= 0;
            // 0 means never deleted and must not compare as deleted at every version. Example:
            // deleted at 7, a query at 9 gives true and a query at 5 gives false.
            if (deletedAtVersion == 0) {
                return false;
            } else {
                return deletedAtVersion <= snapshotVersion;
            }
        }
    }

    public void setDeletedByRpcRequestId(long rpcRequestId) {
        // May be set again with the same id but never changed to a different one.
        assert (deletedByRpcRequestId == null || deletedByRpcRequestId == rpcRequestId);
        this.deletedByRpcRequestId = rpcRequestId;
    }

    public Long getDeletedByRpcRequestId() {
        return deletedByRpcRequestId;
    }

    public void setCreatedByRpcRequestId(long rpcRequestId) {
        assert (createdByRpcRequestId == null || createdByRpcRequestId == rpcRequestId);
        this.createdByRpcRequestId = rpcRequestId;
    }

    public Long getCreatedByRpcRequestId() {
        return createdByRpcRequestId;
    }

    public void clearCreatedByRpcRequestId() {
        this.createdByRpcRequestId = null;
    }

    public long getId() {
        // The builder goes first because, once created, it holds the current posix state; the
        // getters that follow use the same pattern.
        return posixAttrsBuilder == null ? baseMetadata.getPosixAttrs().getId() : posixAttrsBuilder.getId();
    }

    public ByteString getOwner() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.getOwnerBytes()
                : baseMetadata.getPosixAttrs().getOwnerBytes();
    }

    public ByteString getGroup() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.getGroupBytes()
                : baseMetadata.getPosixAttrs().getGroupBytes();
    }

    public long getAtimeS() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.getAtime()
                : baseMetadata.getPosixAttrs().getAtime();
    }

    public long getCtimeS() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.getCtime()
                : baseMetadata.getPosixAttrs().getCtime();
    }

    public long getMtimeS() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.getMtime()
                : baseMetadata.getPosixAttrs().getMtime();
    }

    public long getCrtimeS() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.getCrtime()
                : baseMetadata.getPosixAttrs().getCrtime();
    }

    public int getNlinks() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.getNlinks()
                : baseMetadata.getPosixAttrs().getNlinks();
    }

    public boolean hasLinks() {
        return getNlinks() > 0;
    }

    public boolean hasNoLinks() {
        return getNlinks() == 0;
    }

    /** More than one link (name) refers to this inode. */
    public boolean isHardLinked() {
        return getNlinks() > 1;
    }

    public int getMode() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.getMode()
                : baseMetadata.getPosixAttrs().getMode();
    }

    public long getSize() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.getSize()
                : baseMetadata.getPosixAttrs().getSize();
    }

    public boolean hasAllocatedBytes() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.hasAllocatedBytes()
                : baseMetadata.getPosixAttrs().hasAllocatedBytes();
    }

    public long getAllocatedBytes() {
        return getAllocatedBytesForDevice((MRCDATAMODEL.DeviceClass) null);
    }

    long getAllocatedBytesForDevice(MRCDATAMODEL.DeviceClass deviceClass) {
        if (deviceClass == null) {
            // No device class means the total across all devices, kept in the posix attributes.
            return posixAttrsBuilder == null ? baseMetadata.getPosixAttrs().getAllocatedBytes() : posixAttrsBuilder.getAllocatedBytes();
        } else {
            // Returns the first record for the class; setAllocatedSizeRecords keeps at most one
            // per class. A class without a record has 0 bytes.
            for (MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord record
                    : getAllocatedSizeRecords()) {
                if (deviceClass == record.getDeviceClass()) {
                    return record.getAllocatedSizeInBytes();
                }
            }
            return 0;
        }
    }

    public boolean hasPhysicalBytes() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.hasPhysicalBytes()
                : baseMetadata.getPosixAttrs().hasPhysicalBytes();
    }

    public long getPhysicalBytes() {
        return getPhysicalBytesForDevice((MRCDATAMODEL.DeviceClass) null);
    }

    long getPhysicalBytesForDevice(MRCDATAMODEL.DeviceClass deviceClass) {
        if (deviceClass == null) {
            return posixAttrsBuilder == null ? baseMetadata.getPosixAttrs().getPhysicalBytes() : posixAttrsBuilder.getPhysicalBytes();
        } else {
            for (MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord record
                    : getAllocatedSizeRecords()) {
                if (deviceClass == record.getDeviceClass()) {
                    return record.getPhysicalSizeInBytes();
                }
            }
            return 0;
        }
    }

    public Collection<MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord> getAllocatedSizeRecords() {
        // getSystemAttrs builds a fresh proto from the builder when one exists, so this list
        // reflects local changes.
        return getSystemAttrs().getAllocatedSizeRecordList();
    }

    public ByteString getSymlinkTarget() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.getSymlinkTarget()
                : baseMetadata.getPosixAttrs().getSymlinkTarget();
    }

    public long getRdev() {
        return posixAttrsBuilder != null
                ? posixAttrsBuilder.getRdev()
                : baseMetadata.getPosixAttrs().getRdev();
    }

    /**
     * Returns the currently expected truncate epoch.
     */
    public long getTruncateEpoch() {
        // Epoch of the last applied truncate; getIssuedTruncateEpoch holds the highest issued one,
        // and truncate asserts an epoch never exceeds it.
        return systemAttrsBuilder != null
                ? systemAttrsBuilder.getTruncateEpoch()
                : baseMetadata.getSystemAttrs().getTruncateEpoch();
    }

    public long getIssuedTruncateEpoch() {
        return systemAttrsBuilder != null
                ? systemAttrsBuilder.getIssuedTruncateEpoch()
                : baseMetadata.getSystemAttrs().getIssuedTruncateEpoch();
    }


    /*
     * An inode is purgeable if it meets all of the following conditions:
     *  - it has no file name
     *  - it has no file name version linked to it
     *  - it was implicitly or explicitly deleted
     *  - the right conditions for the deletion to activate have been met
     */
    public boolean isPurgeable(AccessSession session) {
        // All must hold: no links, marked deleted, unused past the unlink grace period (by default
        // 48 hours for copy file tombstones, 28 days otherwise), no overlays still listed, and
        // either an expired tmp mark or session.isVisibleInSnapshots reporting false.
        return hasNoLinks() && isDeletedAndUnlinked() && isUnlinkExpired()
                && !isOverlaid() && isDeleted() && (isTmpFileExpired() || !session.isVisibleInSnapshots(this));
    }

    /**
     * Find out if this metadata belongs to a directory or a file
     * that is supposedly a tmp file.
     */
    public boolean isTmpFileOrDirectory() {
        // A local value wins even when false; otherwise the base flag, or false without a base.
        return this.tmpFileOrDirectory != null
                ? this.tmpFileOrDirectory
                : (this.baseMetadata != null && this.baseMetadata.getIsTmpFileOrDirectory());
    }

    private boolean isTmpFileExpired() {
        // Expired means marked and both atime and mtime older than tmpFileExpiry.
        return isTmpFileOrDirectory() && isUnusedSince(tmpFileExpiry.getInS());
    }

    public boolean isLinkedExpiredTmpFile() {
        return hasLinks() && isTmpFileExpired();
    }

    private boolean isUnlinkExpired() {
        // Copy file tombstones use the shorter tombstone expiry instead of expiryOnUnlink.
        return isUnusedSince(isCopyFileTombstone() ? tombstoneExpiry.getInS() : expiryOnUnlink.getInS());
    }

    private boolean isUnusedSince(long expiryS) {
        long now = Clock.currentTimeSeconds();
        // Both times must lie more than expiryS in the past. Example: with the 28-day default of
        // 2419200 s, mtime 100 and atime 500, now must exceed 2419700.
        return now > expiryS + getAtimeS() && now > expiryS + getMtimeS();
    }


    public long getWindowsAttributes() {
        return systemAttrsBuilder != null
                ? systemAttrsBuilder.getWindowsAttributes()
                : baseMetadata.getSystemAttrs().getWindowsAttributes();
    }

    public boolean getImmutable() {
        return systemAttrsBuilder != null
                ? systemAttrsBuilder.getImmutable()
                : baseMetadata.getSystemAttrs().getImmutable();
    }

    public boolean isFrozen() {
        return systemAttrsBuilder == null
                ? baseMetadata.getSystemAttrs().getFrozen()
                : systemAttrsBuilder.getFrozen();
    }

    public boolean hasStorageLayout() {
        // True if either a local override or the base has a layout.
        return (this.baseMetadata != null && this.baseMetadata.hasStorageLayout())
                || this.storageLayoutOverride != null;
    }

    public MRCDATAMODEL.StorageLayout getStorageLayout() {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;

        // A local override replaces the base layout entirely.
        MRCDATAMODEL.StorageLayout layout = this.storageLayoutOverride == null
                ? this.baseMetadata.getStorageLayout()
                : this.storageLayoutOverride;

        // Reed-Solomon coded layouts always use EC commit ids.
        if (layout.getDistribution().getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON &&
                layout.getOnDiskFormat().getExtensions() != FILEDATAMODEL.OnDiskFormat.Extensions.EC_COMMIT_IDS) {
            // Only the returned copy changes; neither the override nor the base is modified, so
            // toFileMetadata still writes the stored extensions.
            layout = layout.toBuilder().setOnDiskFormat(
                    layout.getOnDiskFormat().toBuilder().setExtensions(
                            FILEDATAMODEL.OnDiskFormat.Extensions.EC_COMMIT_IDS)).build();
        }

        return layout;
    }

    public boolean hasCodingMethod(FILEDATAMODEL.DistributionSchema.CodingMethod method) {
        // True if either the file's main layout or the layout for subsequent segments uses the
        // method.
        return this.getStorageLayout().getDistribution().getCodingMethod() == method
                || this.getSegmentCreationParameters()
                .getSubsequentSegmentLayout()
                .getDistribution()
                .getCodingMethod() == method;
    }

    public List<GlobalTypes.XAttr> getXattrs() {
        // Never null: without local or base xattrs it returns an empty list.
        return this.xattrs == null
                ? (this.baseMetadata == null ? Collections.emptyList() : this.baseMetadata.getXattrsList())
                : this.xattrs;
    }

    public GlobalTypes.AccessControlList getAcl() {
        // Local ACL first, then the base; null when neither has one.
        if (this.acl != null) {
            return this.acl;
        } else if (this.baseMetadata != null && this.baseMetadata.hasAcl()) {
            return this.baseMetadata.getAcl();
        } else {
            return null;
        }
    }

    /** Returns null when no xattr has been found. */
    public ByteString getXattr(ByteString key) {
        assert !ByteStrings.isNullOrEmpty(key);
        List xattrs = getXattrs();
        if (xattrs == null) return null;
        // Linear scan by name; the first match wins.
        for (int i = 0; i < xattrs.size(); i++) {
            if (((GlobalTypes.XAttr) xattrs.get(i)).getNameBytes().equals(key)) {
                return ((GlobalTypes.XAttr) xattrs.get(i)).getValue();
            }
        }
        return null;
    }

    public boolean hasEncryptionContext() {
        return getEncryptionContext() != null;
    }

    public FILEDATAMODEL.FileEncryptionContext getEncryptionContext() {
        if (this.encryptionContext != null) {
            return this.encryptionContext;
        } else if (this.baseMetadata != null && this.baseMetadata.hasEncryptionContext()) {
            return this.baseMetadata.getEncryptionContext();
        } else {
            return null;
        }
    }

    public boolean isCopyFileTombstone() {
        // Only a local true or a base true counts; a false local field cannot hide a base true.
        return this.copyFileTombstone
                || (this.baseMetadata != null && this.baseMetadata.getCopyFileTombstone());
    }

    public void setXattr(ByteString key, ByteString value) {
        assert key != null && !key.isEmpty();
        // An empty value means delete, signalled by a null xattr.
        GlobalTypes.XAttr xattr = value.isEmpty() ? null : GlobalTypes.XAttr.newBuilder().setNameBytes(key).setValue(value).build();
        List oldXattrs = getXattrs();
        // Deleting from an empty set changes nothing and leaves xattrs null, so no local change is
        // recorded.
        if (oldXattrs.isEmpty() && xattr == null) {
            return;
        }

        if (oldXattrs.isEmpty()) {
            // First xattr: a one-element list; later calls copy it before editing.
            setXattrs(Collections.singletonList(xattr));
        } else {
            // Works on a copy, so neither the base list nor the previous local list changes.
            List xattrs = new ArrayList<>(oldXattrs);
            // Replacing or removing in place keeps the other xattrs in order. Example: [a, b, c]
            // with b set to a new value gives [a, b', c]; with b empty it gives [a, c].
            for (int i = 0; i < xattrs.size(); i++) {
                if (((GlobalTypes.XAttr) xattrs.get(i)).getNameBytes().equals(key)) {
                    if (xattr == null) {
                        xattrs.remove(i);
                    } else {
                        xattrs.set(i, xattr);
                    }
                    setXattrs(xattrs);
                    return;
                }
            }
            // Unknown key: append at the end; a delete of an unknown key records nothing.
            if (xattr != null) {
                xattrs.add(xattr);
                setXattrs(xattrs);
            }
        }
    }

    public long getParentId() {
        // First link wins; otherwise the legacy single-link field of the base proto.
        if (!parentIds.isEmpty()) {
            return (Long) parentIds.get(0);
        } else if (baseMetadata != null) {
            return baseMetadata.getOBSOLETEParentFileId();
        } else {
            // Reached only for new inodes without links; returns 0 when asserts are disabled.
            assert false : "File has no links: " + this;
            return 0;
        }
    }

    public ByteString getFileName() {
        if (!fileNames.isEmpty()) {
            return (ByteString) fileNames.get(0);
        } else if (baseMetadata != null) {
            return baseMetadata.getOBSOLETEFileName();
        } else {
            assert false : "File has no links: " + this;
            return ByteString.EMPTY;
        }
    }

    public void addHardLink(long parentId, ByteString filename) {
        // A directory may gain a link only if it has none, except the inode with id 1.
        assert fileType != FileType.DIRECTORY || hasNoLinks() || getId() == 1 : "Must not add more than 1 link to a directory: " + this;
        parentIds.add(parentId);
        fileNames.add(filename);
        // nlinks follows the number of names after each change.
        applyNlinks(fileNames.size());
    }

    public void removeHardLink(long parentId, ByteString filename) {
        assert hasLinks() : "Link count == 0, cannot remove hard link: " + this;
        // Removes only the first pair that matches both parent and name.
        for (int i = 0; i < parentIds.size(); i++) {
            if (((Long) parentIds.get(i)) == parentId && fileNames.get(i).equals(filename)) {
                parentIds.remove(i);
                fileNames.remove(i);
                applyNlinks(fileNames.size());
                return;
            }
        }
        // A link that is not found fails the assert; with asserts disabled nothing changes.
        assert false : String.format("could not removeHardlink, not found: volume=%s parentId=%s, fileName=%s, proto=%s",
                volumeName.toStringUtf8(), parentId, filename.toStringUtf8(), this.toFileMetadata());
    }

    public void replaceHardLink(long parentId, ByteString filename, long newParentId, ByteString newFileName) {
        // Renaming a link to itself is a no-op.
        if (parentId == newParentId && filename.equals(newFileName)) {
            return;
        }
        boolean hardlinkfound = false;
        Iterator p = parentIds.iterator();
        Iterator n = fileNames.iterator();
        // Walks both lists together; each pair equal to the old link is removed, and the assert
        // checks that the new link is not already present.
        while (p.hasNext()) {
            long key = (Long) p.next();
            ByteString name = (ByteString) n.next();
            if (key == parentId && name.equals(filename)) {
                p.remove();
                n.remove();
                hardlinkfound = true;
            }
            assert key != newParentId || !name.equals(newFileName) : String.format("Target link already exists: parentId=%s, fileName=%s, proto=%s",
                    newParentId, newFileName.toStringUtf8(), this.toFileMetadata());
        }

        // The new link is appended at the end, so its position can change; for a single match the
        // count is unchanged, so nlinks is not touched.
        if (hardlinkfound) {
            parentIds.add(newParentId);
            fileNames.add(newFileName);
        } else {
            assert false : String.format("could not replaceHardlink, not found: volume=%s parentId=%s, fileName=%s, proto=%s",
                    volumeName.toStringUtf8(), parentId, filename.toStringUtf8(), this.toFileMetadata());
        }
    }

    /**
     * Replaces all links and sets nlinks to their count.
     */
    public void setLinks(Collection parentIds, Collection fileNames) {
        assert fileNames.size() == parentIds.size() : String.format("Invalid links ns:%s pIds:%s", fileNames, parentIds);
        this.parentIds.clear();
        this.parentIds.addAll(parentIds);
        this.fileNames.clear();
        this.fileNames.addAll(fileNames);
        applyNlinks(fileNames.size());
    }

    /**
     * Like setLinks but leaves nlinks alone, so the stored count may differ from the list size.
     */
    public void setLinksRaw(Collection parentIds, Collection fileNames) {
        assert fileNames.size() == parentIds.size() : String.format("Invalid links ns:%s pIds:%s", fileNames, parentIds);

        this.parentIds.clear();
        this.parentIds.addAll(parentIds);
        this.fileNames.clear();
        this.fileNames.addAll(fileNames);
    }

    public void clearLinks() {
        parentIds.clear();
        fileNames.clear();
        // Sets nlinks to 0, which makes hasNoLinks true for the deletion and purge checks.
        applyNlinks(0);
    }

    public List getParentIds() {
        // Read-only view of the live list, else the legacy link, else empty.
        if (!parentIds.isEmpty()) {
            return Collections.unmodifiableList(parentIds);
        } else if (hasLegacyLink()) {
            return Collections.singletonList(baseMetadata.getOBSOLETEParentFileId());
        } else {
            return Collections.emptyList();
        }
    }

    public List getFileNames() {
        if (!fileNames.isEmpty()) {
            return Collections.unmodifiableList(fileNames);
        } else if (hasLegacyLink()) {
            return Collections.singletonList(baseMetadata.getOBSOLETEFileName());
        } else {
            return Collections.emptyList();
        }
    }

    public List<MRCLOWLEVEL.HardLink> getHardLinks() {
        // No local links: use the legacy link if the base has a file name.
        if (fileNames == null || fileNames.isEmpty()) {
            if (hasLegacyLink()) {
                return Collections.singletonList(MRCLOWLEVEL.HardLink.newBuilder()
                        .setFileName(baseMetadata.getOBSOLETEFileName())
                        .setParentId(baseMetadata.getOBSOLETEParentFileId()).build());
            } else {
                return Collections.emptyList();
            }
        }
        assert fileNames.size() == parentIds.size() : baseMetadata;
        List l = new ArrayList<>(fileNames.size());
        // Pairs names with parent ids by position.
        for (int i = 0; i < fileNames.size(); i++) {
            l.add(MRCLOWLEVEL.HardLink.newBuilder()
                    .setFileName((ByteString) fileNames.get(i))
                    .setParentId((Long) parentIds.get(i))
                    .build());
        }
        return l;
    }

    public boolean hasLegacyLink() {
        // Keyed on the presence of the obsolete file name only.
        return this.baseMetadata != null && this.baseMetadata.hasOBSOLETEFileName();
    }

    public void setNlinks(int nlinks) {
        applyNlinks(nlinks);
    }

    private void applyNlinks(int nlinks) {
        // Same copy-on-first-write as the posix setters below.
        if (posixAttrsBuilder == null) {
            assert baseMetadata.hasPosixAttrs() : this;
            posixAttrsBuilder = baseMetadata.getPosixAttrs().toBuilder();
        }
        posixAttrsBuilder.setNlinks(nlinks);
    }

    public void addOverlayFileId(long overlayFileId) {
        assert getId() != overlayFileId : "self-referencing overlays are forbidden";
        // Copies the current ids, local or base, before appending, so the base list is never
        // changed.
        this.overlayFileIds = new ArrayList<>(getOverlayFileIds());
        this.overlayFileIds.add(overlayFileId);
    }

    public void removeOverlayFileId(long fileId) {
        List overlays
                = new ArrayList<>(getOverlayFileIds());
        // The long argument cannot narrow to int, so Java picks remove(Object) with a boxed Long:
        // this removes by value, not by index.
        final boolean removed = overlays.remove(fileId);
        assert removed : fileId + " " + this.toString();
        this.overlayFileIds = overlays;
    }

    public void clearOverlayFileIds() {
        // An empty list, not null, so toFileMetadata writes no overlay ids even if the base had
        // some.
        this.overlayFileIds = new ArrayList<>();
    }

    public boolean isOverlaid() {
        return !getOverlayFileIds().isEmpty();
    }

    public void setUnderlayFileId(long fileId) {
        assert getId() != fileId : "self-referencing overlays are forbidden";
        this.underlayFileId = fileId;
    }

    public void clearUnderlayFileId() {
        // 0, not null, records the clear so it overrides the base value.
        this.underlayFileId = 0l;
    }

    public boolean hasUnderlayFileId() {
        // A local value decides alone; a local 0 means none even if the base has one.
        return this.underlayFileId != null
                ? this.underlayFileId != 0
                : (this.baseMetadata != null && this.baseMetadata.hasUnderlayFileId());
    }

    public void setCreatedAtSnapshotVersion(long createdAtSnapshotVersion) {
        this.createdAtSnapshotVersion = createdAtSnapshotVersion;
    }

    public void setDeletedAtSnapshotVersion(long deletedAtSnapshotVersion) {
        // 0 is reserved for not deleted.
        assert deletedAtSnapshotVersion >= 1;
        this.deletedAtSnapshotVersion = deletedAtSnapshotVersion;
    }

    public void clearDeletedAtSnapshotVersion() {
        this.deletedAtSnapshotVersion = 0;
    }

    public void setDeletedAtCreatedSnapshot() {
        // Marks the deletion at the same version the file was created in.
        assert getCreatedAtSnapshotVersion() > 0 : this;
        setDeletedAtSnapshotVersion(getCreatedAtSnapshotVersion());
    }

    public MRCDATAMODEL.PosixAttributes getPosixAttrs() {
        // Builds a separate immutable proto; later changes to the builder do not show in it.
        return posixAttrsBuilder != null ? posixAttrsBuilder.build() : baseMetadata.getPosixAttrs();
    }

    public void setId(long id) {
        if (posixAttrsBuilder == null) {
            assert baseMetadata.hasPosixAttrs() : this;
            posixAttrsBuilder = baseMetadata.getPosixAttrs().toBuilder();
        }
        posixAttrsBuilder.setId(id);
    }

    public void setOwner(ByteString owner) {
        if (posixAttrsBuilder == null) {
            assert baseMetadata.hasPosixAttrs() : this;
            posixAttrsBuilder = baseMetadata.getPosixAttrs().toBuilder();
        }
        posixAttrsBuilder.setOwnerBytes(owner);
    }

    public void setGroup(ByteString group) {
        if (posixAttrsBuilder == null) {
            assert baseMetadata.hasPosixAttrs() : this;
            posixAttrsBuilder = baseMetadata.getPosixAttrs().toBuilder();
        }
        posixAttrsBuilder.setGroupBytes(group);
    }

    public void setAtimeS(long atimeS) {
        if (posixAttrsBuilder == null) {
            assert baseMetadata.hasPosixAttrs() : this;
            posixAttrsBuilder = baseMetadata.getPosixAttrs().toBuilder();
        }
        posixAttrsBuilder.setAtime(atimeS);
    }

    public void setCtimeS(long ctimeS) {
        if (posixAttrsBuilder == null) {
            assert baseMetadata.hasPosixAttrs() : this;
            posixAttrsBuilder = baseMetadata.getPosixAttrs().toBuilder();
        }
        posixAttrsBuilder.setCtime(ctimeS);
    }

    public void setMtimeS(long mtimeS) {
        if (posixAttrsBuilder == null) {
            assert baseMetadata.hasPosixAttrs() : this;
            posixAttrsBuilder = baseMetadata.getPosixAttrs().toBuilder();
        }
        posixAttrsBuilder.setMtime(mtimeS);
    }

    public void setMode(int mode) {
        if (posixAttrsBuilder == null) {
            assert baseMetadata.hasPosixAttrs() : this;
            posixAttrsBuilder = baseMetadata.getPosixAttrs().toBuilder();
        }
        // Keeps all bits above the low 12, which hold the file type, and takes the low 12 from
        // mode: permissions plus setuid, setgid and sticky. Example: a regular file with 0644 and
        // setMode(0755) keeps its type bits and ends with 0755.
        posixAttrsBuilder.setMode((posixAttrsBuilder.getMode() & ~0xFFF) | (mode & 0xFFF));
    }

    public void markTmpFileOrDirectory() {
        this.tmpFileOrDirectory = true;
    }

    public void unmarkTmpFileOrDirectory() {
        this.tmpFileOrDirectory = false;
    }

    public boolean differsFromAllocatedSizes(Collection records) {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;
        Collection oldRecords = getAllocatedSizeRecords();
        // A different count means different; otherwise each new record must appear among the old
        // ones. Example: old {A, B} and new {B, A} give false.
        if (oldRecords.size() != records.size()) {
            return true;
        }
        return !oldRecords.containsAll(records);
    }

    public void setAllocatedSizeRecords(Collection records) {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;
        if (systemAttrsBuilder == null) {
            assert baseMetadata.hasSystemAttrs() : this;
            systemAttrsBuilder = baseMetadata.getSystemAttrs().toBuilder();
        }
        // Old records are dropped first; the new collection replaces them whole.
        systemAttrsBuilder.clearAllocatedSizeRecord();

        long allocatedBytesSum = 0;
        long physicalBytesSum = 0;
        // One bit per device class ordinal catches a class listed twice.
        BitSet usedDeviceClasses = new BitSet(MRCDATAMODEL.DeviceClass.values().length);
        for (MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord r
                : (Collection<MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord>) records) {
            assert !usedDeviceClasses.get(r.getDeviceClass().ordinal());
            usedDeviceClasses.set(r.getDeviceClass().ordinal());

            systemAttrsBuilder.addAllocatedSizeRecord(r);
            allocatedBytesSum += r.getAllocatedSizeInBytes();
            physicalBytesSum += r.getPhysicalSizeInBytes();
        }
        if (posixAttrsBuilder == null) {
            assert baseMetadata.hasPosixAttrs() : this;
            posixAttrsBuilder = baseMetadata.getPosixAttrs().toBuilder();
        }
        // The posix totals become the sums. Example: records with 4096 and 8192 allocated bytes
        // give 12288 allocated bytes.
        posixAttrsBuilder.setAllocatedBytes(allocatedBytesSum);
        posixAttrsBuilder.setPhysicalBytes(physicalBytesSum);
    }

    public MRCDATAMODEL.SystemAttributes getSystemAttrs() {
        return systemAttrsBuilder != null ? systemAttrsBuilder.build() : baseMetadata.getSystemAttrs();
    }

    public void truncate(long epoch, long newSize) {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;
        // Only epochs up to the issued one may be applied.
        assert getIssuedTruncateEpoch() >= epoch : "truncate epoch " + epoch + " was never issued (" + getIssuedTruncateEpoch() + ")";

        if (systemAttrsBuilder == null) {
            assert baseMetadata.hasSystemAttrs() : this;
            systemAttrsBuilder = baseMetadata.getSystemAttrs().toBuilder();
        }
        if (posixAttrsBuilder == null) {
            assert baseMetadata.hasPosixAttrs() : this;
            posixAttrsBuilder = baseMetadata.getPosixAttrs().toBuilder();
        }
        // The size changes even when the epoch is already current.
        posixAttrsBuilder.setSize(newSize);

        // Same epoch: the truncate was already applied, so epoch and read-through limit stay as
        // they are.
        if (getTruncateEpoch() == epoch) {
            return;
        }

        systemAttrsBuilder.setTruncateEpoch(epoch);

        if (this.hasUnderlayFileId()) {
            // Shrinking below the limit lowers it to the new size; growing leaves it. Example:
            // limit 1000, truncate to 600 gives 600, truncate to 1500 keeps 1000; with no limit
            // (0) nothing changes.
            if (newSize < getReadThroughLimit()) {
                systemAttrsBuilder.setReadThroughLimit(newSize);
            }
        }
    }

    public void clearAllocation() {
        if (this.posixAttrsBuilder == null) {
            this.posixAttrsBuilder = this.baseMetadata.getPosixAttrs().toBuilder();
        }
        // Size, allocated and physical totals and per-device records all drop to zero together.
        this.posixAttrsBuilder.setSize(0);
        this.posixAttrsBuilder.setAllocatedBytes(0);
        this.posixAttrsBuilder.setPhysicalBytes(0);
        if (this.systemAttrsBuilder == null) this.systemAttrsBuilder = this.baseMetadata.getSystemAttrs().toBuilder();
        this.systemAttrsBuilder.clearAllocatedSizeRecord();
    }

    public void setRemoteFileStubSize(long remoteFileStubSize) {
        if (systemAttrsBuilder == null) this.systemAttrsBuilder = baseMetadata.getSystemAttrs().toBuilder();
        systemAttrsBuilder.setRemoteFileStubSize(remoteFileStubSize);
    }

    public void clearRemoteFileStubSize() {
        if (systemAttrsBuilder == null) this.systemAttrsBuilder = baseMetadata.getSystemAttrs().toBuilder();
        systemAttrsBuilder.clearRemoteFileStubSize();
    }

    /** Returns 0 for non-stub files. */
    public long getRemoteFileStubSize() {
        // 0 when the field was never set.
        if (systemAttrsBuilder == null) {
            return baseMetadata.getSystemAttrs().getRemoteFileStubSize();
        } else {
            return systemAttrsBuilder.getRemoteFileStubSize();
        }
    }

    public void setIssuedTruncateEpoch(long epoch) {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;
        if (systemAttrsBuilder == null) {
            assert baseMetadata.hasSystemAttrs() : this;
            systemAttrsBuilder = baseMetadata.getSystemAttrs().toBuilder();
        }
        systemAttrsBuilder.setIssuedTruncateEpoch(epoch);
    }

    public void setImmutable(boolean immutable) {
        assert this.fileType == FileType.FILE || this.fileType == FileType.DIRECTORY : "unexpected file metadata: " + this;
        if (systemAttrsBuilder == null) {
            assert baseMetadata.hasSystemAttrs() : this;
            systemAttrsBuilder = baseMetadata.getSystemAttrs().toBuilder();
        }
        systemAttrsBuilder.setImmutable(immutable);
    }

    public void freeze() {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;
        // A file can be frozen only once.
        assert !isFrozen() : "already frozen: " + this;
        if (systemAttrsBuilder == null) {
            assert baseMetadata.hasSystemAttrs() : this;
            systemAttrsBuilder = baseMetadata.getSystemAttrs().toBuilder();
        }
        systemAttrsBuilder.setFrozen(true);
    }

    public void setWindowsAttributes(long windowsAttributes) {
        if (systemAttrsBuilder == null) {
            assert baseMetadata.hasSystemAttrs() : this;
            systemAttrsBuilder = baseMetadata.getSystemAttrs().toBuilder();
        }
        systemAttrsBuilder.setWindowsAttributes(windowsAttributes);
    }

    public void setEncryptionContext(FILEDATAMODEL.FileEncryptionContext context) {
        this.encryptionContext = context;
    }

    public void markCopyFileTombstone() {
        // Only inodes without links may become tombstones.
        assert hasNoLinks() : "invalid copy file tombstone with link count > 0: " + this;
        this.copyFileTombstone = true;
    }

    public void setLastMetadataUpdateRpcId(long requestId) {
        this.lastMetadataUpdateRpcId = requestId;
    }

    public Long getLastMetadataUpdateRpcId() {
        // No local id: the base id if set, else null.
        if (this.lastMetadataUpdateRpcId == null && this.baseMetadata != null) {
            return this.baseMetadata.hasLastMetadataUpdateByRpcRequestId()
                    ? this.baseMetadata.getLastMetadataUpdateByRpcRequestId() : null;
        }
        return this.lastMetadataUpdateRpcId;
    }

    public boolean hasMixedSegmentCreation() {
        // An explicit type decides; UNKNOWN falls back to whether parameters exist locally or in
        // the base.
        if (getSegmentCreationType() != MRCDATAMODEL.FileMetadata.SegmentCreationType.UNKNOWN) {
            return getSegmentCreationType() == MRCDATAMODEL.FileMetadata.SegmentCreationType.MIXED;
        } else {
            // if the segment creation type is not set, mixed segment creation is guessed
            // from the presence of segment creation parameters.
            return this.segmentCreationParams != null
                    || (this.baseMetadata != null && this.baseMetadata.hasSegmentCreationParameters());
        }
    }

    public MRCDATAMODEL.FileMetadata.SegmentCreationType getSegmentCreationType() {
        return this.segmentCreationType == null
                ? this.baseMetadata.getSegmentCreationType()
                : this.segmentCreationType;
    }

    public MRCDATAMODEL.FileMetadata.SegmentCreationParameters getSegmentCreationParameters() {
        return this.segmentCreationParams == null
                ? this.baseMetadata.getSegmentCreationParameters()
                : this.segmentCreationParams;
    }

    /** Setting segment creation parameters will enable mixed segment creation. Once set,
     * the parameters can not be altered anymore.
     */
    public void setSegmentCreationParameters(MRCDATAMODEL.FileMetadata.SegmentCreationParameters segmentCreationParams) {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;
        assert segmentCreationParams.getSubsequentSegmentSizeBytes() > 0
                && segmentCreationParams.hasSubsequentSegmentLayout()
                : "Invalid mixed layout segment creation parameters: " + segmentCreationParams;
        assert segmentCreationParams.getSubsequentSegmentLayout().getReplicationFactor() > 0
                && segmentCreationParams.getSubsequentSegmentLayout().hasDistribution()
                && segmentCreationParams.getSubsequentSegmentLayout().hasOnDiskFormat()
                : "Incomplete subsequent segment layout: " + segmentCreationParams;
        // Parameters are write-once: once MIXED, they cannot be replaced.
        assert getSegmentCreationType() != MRCDATAMODEL.FileMetadata.SegmentCreationType.MIXED
                : "Unmodifiable segment creation parameters already set: " + getSegmentCreationParameters();
        // Setting parameters also switches the type to MIXED, so toFileMetadata keeps them.
        this.segmentCreationType = MRCDATAMODEL.FileMetadata.SegmentCreationType.MIXED;
        this.segmentCreationParams = segmentCreationParams;
    }

    public void setUniformSegmentCreation() {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;
        // Allowed only while no parameters were set locally.
        assert segmentCreationParams == null;
        this.segmentCreationType = MRCDATAMODEL.FileMetadata.SegmentCreationType.UNIFORM;
    }

    public void setStorageLayout(MRCDATAMODEL.StorageLayout storageLayout) {
        assert this.fileType == FileType.FILE : "unexpected file metadata: " + this;
        this.storageLayoutOverride = storageLayout;
    }

    /**
     * The layout the policies give a new directory, stored as its storage layout (format,
     * distribution, replication factor; the segment size is not kept).
     */
    public void setFileLayout(com.peldavik.proto.VOLUMECONFIGURATION.FileLayoutConfiguration layout) {
        // The segment size of the configuration is not copied.
        this.storageLayoutOverride = MRCDATAMODEL.StorageLayout.newBuilder()
                .setOnDiskFormat(layout.getOnDiskFormat())
                .setDistribution(layout.getDistribution())
                .setReplicationFactor(layout.getReplicationFactor())
                .build();
    }

    public void setXattrs(List xattrs) {
        this.xattrs = xattrs;
    }

    public void setAcl(GlobalTypes.AccessControlList acl) {
        this.acl = acl;
    }

    public void setRetentionTimestampS(long timestampS) {
        // Keeps the current flags and changes only the timestamp; getFileRetentionLock must return
        // a lock here, since it returns null when none exists.
        setFileRetentionLock(getFileRetentionLock().toBuilder()
                .setRetentionTimestampS(timestampS).build());
    }

    public void setRetentionLock(final long retentionFlags, final long retentionTimestampS) {
        // Replaces any existing lock with new flags and timestamp.
        setFileRetentionLock(MRCDATAMODEL.FileRetentionLock.newBuilder()
                .setRetentionFlags(retentionFlags)
                .setRetentionTimestampS(retentionTimestampS)
                .build());
    }

    public void setFileRetentionLock(MRCDATAMODEL.FileRetentionLock retentionLock) {
        this.retentionLock = retentionLock;
    }

    public void clearFileRetentionLock() {
        // The default instance marks the clear; getFileRetentionLock then returns it, with flags
        // 0, so isRetentionLocked is false.
        this.retentionLock = MRCDATAMODEL.FileRetentionLock.getDefaultInstance();
    }

    /**
     * @return retention lock or {@code null} if there is none
     */
    public MRCDATAMODEL.FileRetentionLock getFileRetentionLock() {
        if (this.retentionLock != null) {
            return retentionLock;
        } else if (this.baseMetadata != null && this.baseMetadata.hasFileRetentionLock()) {
            return baseMetadata.getFileRetentionLock();
        } else {
            return null;
        }
    }

    public void setSnapshotVersion(long snapshotVersion) {
        this.snapshotVersion = snapshotVersion;
    }

    public long getSnapshotVersion() {
        return snapshotVersion;
    }

    public MRCLOWLEVEL.Stat toStat(long rpcSnapshotVersion, boolean withPosix, boolean withXattrs, boolean withAcl) {
        MRCLOWLEVEL.Stat.Builder builder = MRCLOWLEVEL.Stat.newBuilder().setFileId(this.getId());
        // The request's version first, then this instance's own if nonzero; otherwise none is set.
        if (rpcSnapshotVersion > 0) {
            builder.setSnapshotVersion(rpcSnapshotVersion);
        } else if (this.snapshotVersion != 0) {
            builder.setSnapshotVersion(this.snapshotVersion);
        }

        MRCLOWLEVEL.SystemAttributes.Builder attrs = MRCLOWLEVEL.SystemAttributes.newBuilder()
                .setTruncateEpoch(getTruncateEpoch())
                .setWindowsAttributes(getWindowsAttributes())
                .setImmutable(getImmutable());

        int blockSizeBytes = 0; // zero for inodes that are not regular files.
        // Block size, read-through limit and stub size apply only to regular files; other types
        // report block size 0.
        if (fileType == FileType.FILE) {
            blockSizeBytes = hasMixedSegmentCreation()
                    ? mixedLayoutBlockSize.get()
                    : getStorageLayout().getOnDiskFormat().getBlockSizeBytes();
            if (hasUnderlayFileId()) {
                attrs.setReadThroughLimit(getReadThroughLimit());
            }

            attrs.setRemoteFileStubSize(getRemoteFileStubSize());
        }

        builder.setSystemAttrs(attrs);

        if (withPosix) {
            MRCLOWLEVEL.PosixAttributes.Builder posix = MRCLOWLEVEL.PosixAttributes.newBuilder()
                    .setOwnerBytes(getOwner())
                    .setGroupBytes(getGroup())
                    .setMode(getMode()).setAtimeS(getAtimeS())
                    .setCtimeS(getCtimeS()).setMtimeS(getMtimeS()).setCrtimeS(getCrtimeS())
                    .setSize(getSize()).setNlinks(getNlinks())
                    .setSymlinkTarget(getSymlinkTarget()).setRdev(getRdev())
                    .setBlockSize(blockSizeBytes);
            // Allocated bytes are included only when the field exists.
            if (hasAllocatedBytes()) {
                posix.setAllocatedBytes(getAllocatedBytes());
            }
            builder.setPosixAttrs(posix);
        }

        if (withXattrs) {
            builder.setXattrs(MRCLOWLEVEL.XAttrs.newBuilder()
                    .addAllXattrs(this.getXattrs()));
        }

        // getAcl may return null, in which case no ACL is sent.
        if (withAcl && getAcl() != null) {
            builder.setAcl(getAcl());
        }
        return builder.build();
    }

    /**
     * True if any field would differ from the base proto; toFileMetadata returns the base
     * unchanged otherwise.
     */
    private boolean hasLocalChanges() {
        return this.posixAttrsBuilder != null
                || this.systemAttrsBuilder != null
                || this.storageLayoutOverride != null
                || this.segmentCreationType != null
                || this.segmentCreationParams != null
                || this.xattrs != null
                || this.acl != null
                || this.retentionLock != null
                || this.encryptionContext != null
                || this.overlayFileIds != null
                || this.underlayFileId != null
                || this.createdAtSnapshotVersion > 0
                || this.deletedAtSnapshotVersion > 0
                || this.copyFileTombstone
                || this.lastMetadataUpdateRpcId != null
                || this.tmpFileOrDirectory != null;
    }

    public MRCDATAMODEL.FileMetadata toFileMetadata() {
        // A loaded inode without local changes returns the very same base proto object.
        if (baseMetadata != null && !hasLocalChanges()) {
            // This is a copy the original metadata. No method updated anything and there is nothing to do here.
            return baseMetadata;
        }

        // Links are not part of this proto; toFileIdIndexEntry adds them. New inodes always have
        // both builders from their constructors, so the base is read here only for loaded ones.
        MRCDATAMODEL.FileMetadata.Builder builder = MRCDATAMODEL.FileMetadata.newBuilder()
                .setPosixAttrs(posixAttrsBuilder != null ? posixAttrsBuilder.build() : baseMetadata.getPosixAttrs())
                .setSystemAttrs(systemAttrsBuilder != null ? systemAttrsBuilder.build() : baseMetadata.getSystemAttrs());

        // A layout is written only if one exists locally or in the base.
        if (this.storageLayoutOverride != null || (this.baseMetadata != null && this.baseMetadata.hasStorageLayout())) {
            builder.setStorageLayout(
                    this.storageLayoutOverride == null ? this.baseMetadata.getStorageLayout() : this.storageLayoutOverride);
        }

        if (this.segmentCreationType != null
                || (this.baseMetadata != null && this.baseMetadata.hasSegmentCreationType())) {
            builder.setSegmentCreationType(
                    this.segmentCreationType == null
                            ? this.baseMetadata.getSegmentCreationType()
                            : this.segmentCreationType);
        }

        // Parameters are kept only when the type is not UNIFORM, so a UNIFORM file drops any base
        // parameters.
        if (builder.getSegmentCreationType() != MRCDATAMODEL.FileMetadata.SegmentCreationType.UNIFORM
                && (this.segmentCreationParams != null
                || (this.baseMetadata != null && this.baseMetadata.hasSegmentCreationParameters()))) {
            builder.setSegmentCreationParameters(
                    this.segmentCreationParams == null
                            ? this.baseMetadata.getSegmentCreationParameters()
                            : this.segmentCreationParams);
        }

        // A new inode without local xattrs gets none.
        if (this.xattrs != null || this.baseMetadata != null) {
            builder.addAllXattrs(this.xattrs != null ? xattrs : baseMetadata.getXattrsList());
        }

        // The obsolete version-list fields are never written.
        builder.clearOBSOLETEIsHeadOfVersionList();
        builder.clearOBSOLETEPreviousVersionFileId();

        // A local list, even an empty one, replaces the base ids.
        if (this.overlayFileIds != null) {
            builder.clearOverlayFileId();
            builder.addAllOverlayFileId(this.overlayFileIds);
        } else if (this.baseMetadata != null && this.baseMetadata.getOverlayFileIdCount() > 0) {
            builder.clearOverlayFileId();
            builder.addAllOverlayFileId(this.baseMetadata.getOverlayFileIdList());
        }

        if (this.underlayFileId != null) {
            // A local 0 clears, a local nonzero id sets, else the base value is kept.
            if (this.underlayFileId == 0) {
                builder.clearUnderlayFileId();
            } else {
                builder.setUnderlayFileId(this.underlayFileId);
            }
        } else if (this.baseMetadata != null && this.baseMetadata.hasUnderlayFileId()) {
            builder.setUnderlayFileId(this.baseMetadata.getUnderlayFileId());
        }

        if (this.createdAtSnapshotVersion > 0) {
            builder.setCreatedAtSnapshotVersion(this.createdAtSnapshotVersion);
        } else if (this.baseMetadata != null && this.baseMetadata.hasCreatedAtSnapshotVersion()) {
            builder.setCreatedAtSnapshotVersion(this.baseMetadata.getCreatedAtSnapshotVersion());
        }

        if (this.deletedAtSnapshotVersion > 0) {
            builder.setDeletedAtSnapshotVersion(this.deletedAtSnapshotVersion);
        } else if (this.baseMetadata != null && this.baseMetadata.hasDeletedAtSnapshotVersion()) {
            builder.setDeletedAtSnapshotVersion(this.baseMetadata.getDeletedAtSnapshotVersion());
        }

        if (this.acl != null) {
            builder.setAcl(this.acl);
        } else if (this.baseMetadata != null && this.baseMetadata.hasAcl()) {
            builder.setAcl(this.baseMetadata.getAcl());
        }

        // Reference comparison against the default instance set by clearFileRetentionLock.
        if (this.retentionLock == MRCDATAMODEL.FileRetentionLock.getDefaultInstance()) {
            builder.clearFileRetentionLock();
        } else if (this.retentionLock != null || (this.baseMetadata != null && this.baseMetadata.hasFileRetentionLock())) {
            builder.setFileRetentionLock(retentionLock != null ? retentionLock : baseMetadata.getFileRetentionLock());
        }

        if (this.encryptionContext != null
                || (this.baseMetadata != null && this.baseMetadata.hasEncryptionContext())) {

            builder.setEncryptionContext(
                    this.encryptionContext == null
                            ? this.baseMetadata.getEncryptionContext()
                            : this.encryptionContext);
        }

        // The flag is only ever written as true.
        if (this.copyFileTombstone
                || (this.baseMetadata != null && this.baseMetadata.getCopyFileTombstone())) {
            builder.setCopyFileTombstone(true);
        }

        if (this.lastMetadataUpdateRpcId != null) {
            builder.setLastMetadataUpdateByRpcRequestId(this.lastMetadataUpdateRpcId);
        } else if (this.baseMetadata != null && this.baseMetadata.hasLastMetadataUpdateByRpcRequestId()) {
            builder.setLastMetadataUpdateByRpcRequestId(this.baseMetadata.getLastMetadataUpdateByRpcRequestId());
        }

        // false clears, true sets, null keeps the base value.
        if (this.tmpFileOrDirectory != null) {
            if (this.tmpFileOrDirectory) {
                builder.setIsTmpFileOrDirectory(true);
            } else {
                builder.clearIsTmpFileOrDirectory();
            }
        } else if (this.baseMetadata != null && this.baseMetadata.getIsTmpFileOrDirectory()) {
            builder.setIsTmpFileOrDirectory(true);
        }

        // Catches a proto without type bits before it is returned.
        assert builder.getPosixAttrs().getMode() != 0 :
                "Incomplete metadata of file " + builder + " from " + describeIndexLocation()
                        + " in volume " + this.volumeName.toStringUtf8();
        return builder.build();
    }

    private String describeIndexLocation() {
        // Used only in the assert message of toFileMetadata.
        if (location != IndexKind.UNKNOWN && indexKey != null) {
            return location + "/" + ((location == IndexKind.FILE_ID_INDEX)
                    ? (Object) FileIdKeys.fromKey(indexKey)
                    : (Object) DirectoryTreeKeys.decodeKey(indexKey));
        } else {
            return "unknown";
        }
    }

    public MRCDATAMODEL.FileIdIndexEntry toFileIdIndexEntry() {
        MRCDATAMODEL.FileIdIndexEntry.Builder builder = MRCDATAMODEL.FileIdIndexEntry.newBuilder()
                .setMetadata(toFileMetadata());

        // getParentIds and getFileNames fall back to the legacy link, so a legacy inode is written
        // with that link in the lists.
        builder.addAllParentId(getParentIds());
        builder.addAllFileName(getFileNames());
        return builder.build();
    }

    public IndexKind getLocation() {
        return this.location;
    }

    public byte[] getIndexKey() {
        return indexKey;
    }

    /**
     * Moves the metadata to the file id index.
     */
    public void moveToFileIdIndex() {
        // Moving twice is an error.
        assert location != IndexKind.FILE_ID_INDEX :
                "Cannot move metadata to file id index, because it is already there: " + this;
        this.location = IndexKind.FILE_ID_INDEX;
        // The new key is derived from the file id.
        this.indexKey = FileIdKeys.toKey(getId());
    }

    // Updates the key of metadata stored in the directory tree index.
    public void setDirectoryIndexKey(byte[] indexKey) {
        // Only entries in the directory tree index get their key replaced this way.
        assert location == IndexKind.DIRECTORY_TREE_INDEX :
                "Invalid database index location to update directory index key for " + this;
        this.indexKey = indexKey;
    }

    public void setIndexLocation(IndexKind location, byte[] indexKey) {
        // The location can be set once, only on an instance without a key.
        assert this.indexKey == null;
        assert location != IndexKind.UNKNOWN : "Invalid unknown location.";
        this.location = location;
        this.indexKey = indexKey;
    }

    @Override
    public int hashCode() {
        // Always throws, so instances cannot be used in hash-based collections; equals compares by
        // id alone.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their file ids match, whatever else differs; any other
        // argument fails the assert or the cast.
        assert obj instanceof InodeMetadata;
        return getId() == ((InodeMetadata) obj).getId();
    }

    /**
     * Sets the file type bits of the mode.
     *
     * @param mode     the mode of the file
     * @param fileType only some types are available.
     */
    public static int modeForFileType(int mode, FileType fileType) {
        switch (fileType) {
            case SYMLINK:
                // Symlinks take the permissions unchanged and only OR in the link type; the mode
                // must be 0777.
                assert (mode == allPermissionBits) : "unexpected mode for symlink: " + mode;
                return mode | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFLNK.getNumber();
            case FILE:
                // The other types clear every type bit, then set their own.
                return (mode & ~fileTypeMask) | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFREG.getNumber();
            case DIRECTORY:
                return (mode & ~fileTypeMask) | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR.getNumber();
            case BLOCK_DEVICE:
                return (mode & ~fileTypeMask) | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFBLK.getNumber();
            case CHARACTER_DEVICE:
                return (mode & ~fileTypeMask) | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFCHR.getNumber();
            case FIFO_FILE:
                return (mode & ~fileTypeMask) | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFIFO.getNumber();
            case SOCKET_FILE:
                return (mode & ~fileTypeMask) | GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFSOCK.getNumber();
            default:
                throw new IllegalArgumentException("unsupported type: " + fileType);
        }
    }

    private static boolean hasFileTypeBits(int mode, GlobalTypes.SYSTEM_V_FCNTL type) {
        // All bits of the type's number must be present.
        return ((mode & type.getNumber()) == type.getNumber());
    }

    public static FileType fileTypeOf(int mode) {
        // A mode can carry the bits of several types at once, and then the first test in this
        // order wins, so the order decides the result.
        if (hasFileTypeBits(mode, GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFLNK)) {
            return FileType.SYMLINK;
        }
        if (hasFileTypeBits(mode, GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFBLK)) {
            return FileType.BLOCK_DEVICE;
        }
        if (hasFileTypeBits(mode, GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFCHR)) {
            return FileType.CHARACTER_DEVICE;
        }
        if (hasFileTypeBits(mode, GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFIFO)) {
            return FileType.FIFO_FILE;
        }
        if (hasFileTypeBits(mode, GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFSOCK)) {
            return FileType.SOCKET_FILE;
        }
        if (hasFileTypeBits(mode, GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFREG)) {
            return FileType.FILE;
        }
        if (hasFileTypeBits(mode, GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR)) {
            return FileType.DIRECTORY;
        }
        // A mode with no recognized type bits is rejected.
        throw new IllegalArgumentException("Invalid mode " + mode);
    }

    public boolean isRetentionLocked() {
        // Bit 0x2 of the flags decides; a cleared lock has flags 0.
        return getFileRetentionLock() != null
                && (getFileRetentionLock().getRetentionFlags() & 0x2) != 0;
    }

    public boolean isRetentionExpiredAt(long nowS) {
        // Needs a link, the 0x2 flag and a set timestamp earlier than nowS. Example: timestamp
        // 1000 with nowS 1001 gives true; timestamp 0 never expires.
        return hasLinks()
                && isRetentionLocked()
                && getFileRetentionLock().getRetentionTimestampS() > 0
                && getFileRetentionLock().getRetentionTimestampS() < nowS;
    }

    /**
     * verify timestamps.
     * @throws ErrorResponseException with {@link RPC.ErrorType#CONCURRENT_MODIFICATION} if verification fails.
     */
    @SneakyThrows
    public void verifyTimestamps(long expectedAtimeS, long expectedCtimeS) {
        // atime is checked before ctime; the first mismatch throws CONCURRENT_MODIFICATION.
        // SneakyThrows lets the exception pass without a throws clause.
        if (getAtimeS() != expectedAtimeS) {
            throw new ErrorResponseException(RPC.ErrorType.CONCURRENT_MODIFICATION, "%s with atime %s does not have expected atime %s",
                    getFileName().toStringUtf8(), getAtimeS(), expectedAtimeS);
        } else if (getCtimeS() != expectedCtimeS) {
            throw new ErrorResponseException(RPC.ErrorType.CONCURRENT_MODIFICATION, "%s with ctime %s does not have expected ctime: %s"
                    , getFileName().toStringUtf8(), getCtimeS(), expectedCtimeS);
        }
    }

    /**
     * Convenience method for version overlay handling.
     */
    public void linkUnderlay(InodeMetadata underlay) {
        // The underlay must be a different inode and this one must not have one yet; both objects
        // are changed, the underlay gaining this id as an overlay.
        assert underlay.getId() != this.getId() : "self-referencing version list entries are forbidden";
        assert !this.hasUnderlayFileId() : this;
        // add overlay file id to the underlay
        underlay.addOverlayFileId(this.getId());
        // point to underlay from the new leaf
        this.setUnderlayFileId(underlay.getId());
    }

    public void applyFilePolicy(POLICIESDATAMODEL.FileRetentionPolicy retentionPolicy) {
        assert fileType != FileType.DIRECTORY;
        // No properties: any existing lock is left as is.
        if (retentionPolicy.getPropertyList().isEmpty()) {
            return;
        }
        setRetentionLock(computeRetentionFlags(retentionPolicy.getPropertyList()),
                computeRetentionEndS(retentionPolicy));
    }

    public void applyDirectoryPolicy(POLICIESDATAMODEL.FileRetentionPolicy retentionPolicy) {
        assert (fileType == FileType.DIRECTORY);
        // Same as applyFilePolicy, but only for directories.
        if (retentionPolicy.getPropertyList().isEmpty()) {
            return;
        }
        setRetentionLock(computeRetentionFlags(retentionPolicy.getPropertyList()),
                computeRetentionEndS(retentionPolicy));
    }

    private static long computeRetentionEndS(POLICIESDATAMODEL.FileRetentionPolicy retentionPolicy) {
        long retentionTimestampS = 0;
        // Only delete-after or retain-until with a default duration get a timestamp; otherwise 0.
        // Example: duration 86400 at now 1000 gives 87400.
        if ((retentionPolicy.getPropertyList().contains(POLICIESDATAMODEL.FileRetentionPolicy.RetentionProperty.DELETE_AFTER)
                || retentionPolicy.getPropertyList().contains(POLICIESDATAMODEL.FileRetentionPolicy.RetentionProperty.RETAIN_UNTIL))
                && retentionPolicy.hasDefaultRetentionDurationS()) {
            // only delete-after and retain-until policies with a default duration get an expiry timestamp.
            retentionTimestampS = retentionPolicy.getDefaultRetentionDurationS() + Clock.currentTimeSeconds();
        }
        return retentionTimestampS;
    }

    private static long computeRetentionFlags(List<POLICIESDATAMODEL.FileRetentionPolicy.RetentionProperty> properties) {
        // combine the policy properties into the bitmask for the file retention lock.
        long retentionFlags = 0;
        for (POLICIESDATAMODEL.FileRetentionPolicy.RetentionProperty p : properties) {
            // ORs the numbers of all properties. Example: numbers 1 and 4 give 5.
            retentionFlags = retentionFlags | p.getNumber();
        }
        // When bit 1 is set, 0x10 is added as well, so the example above ends at 0x15.
        if ((retentionFlags & 1L) != 0) {
            retentionFlags = retentionFlags | 0x10L;
        }
        return retentionFlags;
    }

    /**
     * The xattr key holding Linux security capabilities.
     */
    static final ByteString securityCapabilitiesKey = ByteString.copyFromUtf8("security.capabilities");

    // setuid and setgid bits
    private static final int privilegeBitsMask = 06000;

    public boolean hasPrivilegeBits() {
        // True if setuid or setgid is set in the mode or the capabilities xattr exists.
        return (getMode() & privilegeBitsMask) != 0 || this.getXattr(securityCapabilitiesKey) != null;
    }

    public void clearPrivilegeBits() {
        // clears setuid/setgid bits and security capabilities
        int current = getMode();

        // Calls setMode only when a bit is set, so an inode without them gets no posix builder and
        // stays unchanged.
        if ((current & privilegeBitsMask) != 0) {
            setMode(current & (~ (privilegeBitsMask)));
        }

        // An empty value deletes the xattr; when it is absent nothing is recorded.
        setXattr(securityCapabilitiesKey, ByteString.EMPTY);
    }

    @Override
    public String toString() {
        // Starts from the merged proto, so the mode assert in toFileMetadata also runs here.
        StringBuilder buf = new StringBuilder(toFileMetadata().toString());
        // Links are appended in proto text style because FileMetadata does not carry them.
        for (MRCLOWLEVEL.HardLink h : this.getHardLinks()) {
            buf.append("hardlink {\n");
            buf.append("  parent_id: " + h.getParentId() + "\n");
            buf.append("  file_name: \"" + h.getFileName().toStringUtf8() + "\"\n");
            buf.append("}\n");
        }
        buf.append("database_index_location: \"" + getLocation() + "\"\n");
        return buf.toString();
    }

    /**
     * Checks if the later of the given timestamps lies within the tombstone expiry interval.
     */
    public static boolean isWithinTombstoneWindow(long atimeS, long ctimeS) {
        // Seconds are scaled to milliseconds. Example: with the 48-hour default of 172800000 ms, a
        // ctime one hour ago gives 3600000, inside the window.
        return Clock.currentTimeMillis() - Math.max(atimeS, ctimeS) * 1000 < tombstoneExpiry.getInMs();
    }
}
