/*
 * Mirrors a source volume's update log onto a local mirror volume. processEntries wraps each log
 * entry in its own MirrorEntryTransaction. applyLogEntry routes every index record by index id and
 * replays the accounting operations found in record annotations against the session. The volume
 * index goes through a filter, inode and directory-entry records go into a MirrorBatch, some ids
 * are dropped and the rest are copied as they are. Source file metadata is sanitized and merged
 * over the mirror's existing metadata, and root-directory names and keys are rewritten from the
 * source volume name to the mirror volume uuid.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.accounting.AnnotationDelta;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.metadata.ops.FileForgetter;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.FileErrorDetailsStore;
import com.peldavik.metadata.volume.MetadataOperation;
import com.peldavik.metadata.volume.OperationType;
import com.peldavik.metadata.volume.VolumeAccounting;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.db.replication.async.DatabaseStreamListener;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL.VolumeConnection;
import com.peldavik.proto.MRCMANAGEMENT.VolumeSnapshot;
import com.peldavik.rpc.ErrorResponses;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import lombok.SneakyThrows;

/**
 * Provides the feature to filter and modify a log and send it to a mirroring storage
 */
public class MirrorLogApplier implements DatabaseStreamListener {

    /**
     * Replaces the source volume name in the root directory's links and key, and becomes the
     * volume uuid of mirrored snapshots.
     */
    final ByteString mirrorVolumeUuid;
    /**
     * Expected as the root directory's name and root-directory key name on the source, checked
     * before it is replaced.
     */
    final ByteString sourceVolumeName;
    final MetadataStoreProvider storeFactory;
    /**
     * Receives the deletes of an entry's pending files, issued by EntryCallback after a successful
     * transaction.
     */
    final DeleteListener mirrorSink;
    final FileForgetter locks;
    /**
     * Given the LSN of each batch's final entry by EntryCallback.
     */
    final Checks lsnUpdater;

    /**
     * Cluster uuid handed to InodeMetadata.fromMetadata for every converted metadata record.
     */
    ByteString clusterUuid;
    /**
     * Passed as the minimum volume id when mergeFileMetadata rewrites a file's remote stub.
     */
    int volumeId;
    final MirrorOperation logStore;

    /**
     * Operation types whose annotated records are collected in applyLogEntry and replayed as
     * accounting calls after the batch completes.
     */
    private static final EnumSet accountingOps =
            EnumSet.of(OperationType.ADD_DIR,
                    OperationType.DELETE_DIR,
                    OperationType.ADD_FILE,
                    OperationType.DELETE_FILE,
                    OperationType.ADD_SPECIAL_FILE,
                    OperationType.DELETE_SPECIAL_FILE,
                    OperationType.ADD_UNLINKED_FILE,
                    OperationType.CHOWN,
                    OperationType.CHGRP,
                    OperationType.UPDATE_DELETE_AFTER_RETENTION);

    /**
     * Operation types that need no accounting replay. When assertions are enabled, the static
     * block checks that this set and accountingOps are disjoint and together cover every
     * OperationType, so a new type must be added to exactly one of them.
     */
    private static final EnumSet nonAccountingOps =
            EnumSet.of(OperationType.UPDATE_FILE_SIZE,
                    OperationType.UPDATE_PLACEMENT,
                    OperationType.ADD_REPLICA,
                    OperationType.DELETE_REPLICA,
                    OperationType.ADD_SEGMENT,
                    OperationType.CREATE_PLACEMENT,
                    OperationType.REMOVE_UNLINKED_FILE,
                    OperationType.ADD_CATCH_UP_REQUIRED,
                    OperationType.REMOVE_CATCH_UP_REQUIRED,
                    OperationType.CREATE_STUB,
                    OperationType.DELETE_STUB,
                    OperationType.SET_FILE_ERROR,
                    OperationType.CLEAR_FILE_ERROR);

    static {
        // must not overlap
        assert Sets.intersection(nonAccountingOps, accountingOps).isEmpty() :
                Sets.intersection(nonAccountingOps, accountingOps);
        // all op types must be listed in exactly one of the sets above
        assert Sets.union(nonAccountingOps, accountingOps)
                .equals(EnumSet.allOf(OperationType.class));
    }

    private static final long initialOffset = 0;

    public MirrorLogApplier(MirrorOperation logStore, ByteString mirrorVolumeUuid,
                            ByteString sourceVolumeName, MetadataStoreProvider storeFactory,
                            DeleteListener mirrorSink, FileForgetter locks, Checks lsnUpdater) {
        this.logStore = logStore;
        this.mirrorVolumeUuid = mirrorVolumeUuid;
        this.sourceVolumeName = sourceVolumeName;
        this.storeFactory = storeFactory;
        this.mirrorSink = mirrorSink;
        this.locks = locks;
        this.lsnUpdater = lsnUpdater;
    }

    /**
     * Applies the entries strictly in list order, one transaction each; only the last is flagged
     * isLast, so success and the LSN update belong to the final entry. The first
     * ErrorResponseException that escapes the retries fails the callback and stops the loop,
     * leaving later entries unapplied. With an empty list nothing runs and the callback is not
     * called here.
     */
    @Override
    public void processEntries(String eventDbId, List entries, Callback callback) {
        for (int i = 0; i < entries.size(); i++) {
            final UpdateLogEntry entry = (UpdateLogEntry) entries.get(i);
            // Example: with three entries, only i = 2 gives isLast = true.
            boolean isLast = i == (entries.size() -1);
            RetryingTransaction transaction = new MirrorEntryTransaction(this, eventDbId, isLast,
                    entry, callback);
            try {
                transaction.executeWithRetry();
            } catch (ErrorResponseException e) {
                callback.onFailure(e.getErrorResponse());
                return;
            }
        }
    }

    /**
     * Works in two passes over one log entry. First every record is routed by index id while
     * annotated accounting operations are gathered. Then batch.complete writes the batch, and the
     * gathered operations are replayed as accounting log calls on the same session, using the
     * per-file source and mirror metadata that the batch kept.
     */
    void applyLogEntry(
            final UpdateLogEntry entry,
            AccessSession session, List pending) {
        final MirrorBatch batch = new MirrorBatch(this);

        // A HashSet, so operations equal under MetadataOperation.equals are accounted once and
        // replay order does not follow record order.
        Set opsForAccounting = new HashSet<>();
        final Iterator iterator = entry.getRecords().getEntries().iterator();
        while (iterator.hasNext()) {
            final IndexRecord2 record = (IndexRecord2) iterator.next();
            // A record for which parseOperation returns null is still routed below but adds no
            // accounting.
            final MetadataOperation metadataOperation = AnnotationDelta.parseOperation(record.getAnnotations());
            if (metadataOperation != null && accountingOps.contains(metadataOperation.getType())) {
                opsForAccounting.add(metadataOperation);
            }
            // Index id 0 goes through the volume-record filter, 1 and 5 become inode records of
            // the batch, 2 and 6 directory-entry records, 3, 4 and 7 are dropped, and any other id
            // is copied to the mirror unchanged.
            switch (record.getIndexId()) {
                case 0:
                    applyVolumeIndexRecord(record, session);
                    break;
                case 1:
                case 5:
                    batch.addInodeRecord(record, session);
                    break;
                case 2:
                case 6:
                    batch.addDirectoryEntryRecord(record, session);
                    break;
                case 3:
                case 4:
                case 7:
                    break;
                default:
                    session.addIndexRecord(record);
                    break;
            }
        }

        // complete runs before the accounting pass, which reads metadata back from the batch; the
        // read-only wrapper makes any attempt by complete to change the replayed set throw.
        batch.complete(entry, Collections.unmodifiableSet(opsForAccounting), pending,
                session);
        Iterator it = opsForAccounting.iterator();

        // apply accounting for the collected operations
        while (it.hasNext()) {
            MetadataOperation metadataOperation = (MetadataOperation) it.next();
            InodeMetadata newSourceFileMetadata = batch.getSourceMetadata(
                    metadataOperation.getFileId()
            );
            InodeMetadata newFileMetadata = batch.getMirrorMetadata(metadataOperation.getFileId());
            // The mirror's current metadata in the session, read after complete; it may be null
            // for types whose case does not check it.
            FileMetadata oldMirrorFileMetadata = session.getFileMetadata(
                    metadataOperation.getFileId()
            );

            // ADD_DIR, ADD_SPECIAL_FILE and ADD_FILE break out to logCreateNode below. Every other
            // handled type logs its own change, or nothing, and continues with the next operation.
            switch (metadataOperation.getType()) {
                case ADD_DIR:
                case ADD_SPECIAL_FILE:
                    break;
                case ADD_FILE:
                    // update file metadata index
                    ErrorResponses.checkArgument(oldMirrorFileMetadata != null,
                            "Log entry could not be mirrored; metadata missing " + entry.describe());
                    break;
                case ADD_UNLINKED_FILE:
                    session.logUnlinkVolumeFile(newFileMetadata);
                    continue;
                case CHOWN:
                    // The source and mirror owners must differ, and logSetOwner receives both, the
                    // source owner first.
                    ErrorResponses.checkArgument(newFileMetadata != null,
                            "Log entry could not be mirrored; metadata missing " + entry.describe());
                    ErrorResponses.checkArgument(!newSourceFileMetadata.getOwner().equals(
                                    newFileMetadata.getOwner()),
                            "Owner change requested, but owner names are equal " + entry.describe());
                    session.logSetOwner(newFileMetadata, newSourceFileMetadata.getOwner(),
                            newFileMetadata.getOwner()
                    );
                    continue;
                case CHGRP:
                    ErrorResponses.checkArgument(newFileMetadata != null,
                            "Log entry could not be mirrored; metadata missing " + entry.describe());
                    ErrorResponses.checkArgument(!newSourceFileMetadata.getGroup().equals(
                                    newFileMetadata.getGroup()),
                            "Owning group change requested, but groups are "
                                    + "equal " + entry.describe());
                    session.logSetGroup(newFileMetadata, newSourceFileMetadata.getGroup(),
                            newFileMetadata.getGroup()
                    );
                    continue;

                case DELETE_FILE:
                case DELETE_DIR:
                case DELETE_SPECIAL_FILE:
                    continue;
                // Only the retention-lock flag is compared. Source true with mirror false passes,
                // and both values go to logSetFlags, while equal values reject the entry.
                case UPDATE_DELETE_AFTER_RETENTION:
                    ErrorResponses.checkArgument(newFileMetadata != null,
                            "Log entry could not be mirrored; metadata missing " + entry.describe());
                    ErrorResponses.checkArgument(newSourceFileMetadata.isRetentionLocked()
                                    != newFileMetadata.isRetentionLocked(),
                            "Delete after retention property is " + "equal " + entry.describe());
                    session.logSetFlags(newFileMetadata,
                            newSourceFileMetadata.isRetentionLocked(),
                            newFileMetadata.isRetentionLocked()
                    );
                    continue;
                // Reached only if accountingOps gains a type without a case here; each current
                // member has one.
                default:
                    throw new UnsupportedOperationException("Unsupported "
                            + "volume accounting operation: '"
                            + metadataOperation.getType() + "'. Only "
                            + accountingOps
                            + " are currently supported.");
            }

            // Shared null check for the three create types that fell through the switch.
            ErrorResponses.checkArgument(newFileMetadata != null,
                    "Log entry could not be mirrored; metadata missing " + entry.describe());

            // The previous session metadata is passed along as is, so it can be null for
            // directories and special files, which are not checked above.
            session.logCreateNode(newFileMetadata, oldMirrorFileMetadata);
        }
    }

    /**
     * Applies a record of the volume index; records not needed on the mirror are skipped.
     */
    @SneakyThrows
    private void applyVolumeIndexRecord(final IndexRecord2 record, final AccessSession methods) {
        // Keys are tested in a fixed order. The exact inode-count key is copied through, snapshot
        // property keys become mirror snapshots and connection keys are only logged. A list of
        // known keys is dropped. Anything else trips the final assertion when assertions are
        // enabled and is otherwise dropped silently. SneakyThrows lets protobuf parse failures
        // escape without a throws clause.
        if (Arrays.equals(record.getKey(), VolumeAccounting.INODE_COUNT_KEY)) {
            methods.addIndexRecord(record);
        } else if (matchesPrefix(record.getKey(), VolumeAccounting.PROPERTY_KEY)) {
            // A null value is ignored; only a non-null value creates or updates a mirror snapshot.
            if (record.getValue() != null) {
                MRCMANAGEMENT.VolumeSnapshot.Builder volumeSnapshotBuilder =
                        MRCMANAGEMENT.VolumeSnapshot.parseFrom(record.getValue())
                                .toBuilder();
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Mirroring: creating snapshot %s on %s (triggered on "
                                + "source volume %s at %s)",
                        volumeSnapshotBuilder.getName(), mirrorVolumeUuid.toStringUtf8(),
                        sourceVolumeName.toStringUtf8(),
                        TextFormat.shortDebugString(volumeSnapshotBuilder.getCheckpointLsn()));
                // The snapshot is retargeted to the mirror volume and loses its source version and
                // checkpoint LSN. The log line above runs first, so it still shows the source
                // checkpoint.
                volumeSnapshotBuilder.setVolumeUuidBytes(mirrorVolumeUuid)
                        .clearVersion().clearCheckpointLsn();
                methods.updateSnapshot(volumeSnapshotBuilder);
            }
        } else if (matchesPrefix(record.getKey(), VolumeAccounting.CONNECTION_KEY_PREFIX)) {
            if (record.getValue() != null) {
                // Connection records are parsed only to be logged; nothing is written to the
                // mirror.
                MRCDATAMODEL.VolumeConnection
                        volumeConnection = MRCDATAMODEL.VolumeConnection.parseFrom(record.getValue());
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Mirroring: source volume %s of local mirror %s updated"
                                + " local volume connection %d: %s",
                        sourceVolumeName.toStringUtf8(), mirrorVolumeUuid.toStringUtf8(),
                        volumeConnection.getIdentifier(),
                        TextFormat.shortDebugString(volumeConnection));
            }
        } else {
            // Keys matched exactly from here on are recognised and not copied to the mirror.
            for (byte[] key : VolumeAccounting.ACCOUNTING_KEYS) {
                if (Arrays.equals(record.getKey(), key)) {
                    return;
                }
            }
            if (Arrays.equals(record.getKey(), VolumeAccounting.METADATA_LAYOUT_VERSION_KEY)) {
                return;
            }
            if (Arrays.equals(record.getKey(), VolumeAccounting.EXTENDED_KEY)) {
                return;
            }
            if (Arrays.equals(record.getKey(), VolumeAccounting.VOLUME_MODE_KEY)) {
                return;
            }
            if (Arrays.equals(record.getKey(), VolumeAccounting.ATTRIBUTE_VERSION_KEY)) {
                return;
            }
            if (Arrays.equals(record.getKey(), VolumeAccounting.LAST_ACCESS_KEY)) {
                return;
            }

            if (FileErrorDetailsStore.isKey(record.getKey())) {
                return;
            }

            // Runs only with assertions enabled; without them an unknown key is dropped like the
            // ones above.
            assert false : "Unhandled volume index record: " + new String(record.getKey()) + " .. " +
                    Arrays.toString(record.getKey()) + " / " + record.getValue();
        }
    }

    /**
     * Converts a source metadata record into mirror metadata over oldMetadata, which is null when
     * the mirror has no prior entry. The inode with id 1 whose first name is the source volume
     * name is relinked under parent 0, with the mirror volume uuid as its name. Files that pass
     * needsLsnRefresh then get their remote stub rewritten through the session before the result
     * is returned.
     */
    InodeMetadata mergeFileMetadata(
            InodeMetadata oldMetadata,
            MRCDATAMODEL.FileMetadata newMetadata,
            AccessSession methods) {
        InodeMetadata rv = toLocalMetadata(oldMetadata, newMetadata);

        if (rv.getId() == 1 && rv.getFileNames().size() > 0
                && rv.getFileNames().get(0).equals(sourceVolumeName)) {
            // we have to translate the root dir volume name to the mirror volume name
            rv.setLinks(
                    Collections.singleton((long) 0),
                    Collections.singleton(mirrorVolumeUuid));
        }

        if (needsLsnRefresh(oldMetadata, rv)) {
            mirrorFileStub(rv.getId(), rv, volumeId, methods);
        }
        // A regular file that still has an on-disk format after the merge must have a positive
        // object size.
        assert rv.getFileType() != FileType.FILE ||
                !rv.getStorageLayout().hasOnDiskFormat() ||
                rv.getStorageLayout().getOnDiskFormat().getObjectSizeBytes() > 0 : rv;
        return rv;
    }

    /**
     * Mirrors the remote file stub of the given file using the size of newMetadata.
     */
    void mirrorFileStub(long fileId, InodeMetadata newMetadata, int minimumVolumeId,
                        AccessSession methods) {
        assert newMetadata.getFileType() == FileType.FILE;

        // Precondition: the session already holds metadata for fileId, since its stub is the one
        // replaced.
        final FileMetadata oldMetadata = methods.getFileMetadata(fileId);
        // The old stub is captured before the replace call, because afterwards the same object
        // returns the replacement, and replaceStub needs both values.
        final MRCDATAMODEL.RemoteFileStub oldStub = oldMetadata.getRemoteFileStub();
        oldMetadata.replaceRemoteFileStubOffline(minimumVolumeId,
                newMetadata.getId(), newMetadata.getSize());
        methods.replaceStub(fileId, oldStub, oldMetadata.getRemoteFileStub());
        // newMetadata records the size the new stub was built with and is then stored with the
        // session's prior metadata as the old value.
        newMetadata.setRemoteFileStubSize(newMetadata.getSize());
        methods.putFileMetadata(newMetadata, oldMetadata);
    }

    /**
     * Strips fields from a source FileMetadata builder in place. Because the fields are cleared
     * rather than set to defaults, the protobuf merge in toLocalMetadata leaves the mirror's
     * existing values for them. The assertion requires a regular file without a storage layout to
     * have size 0.
     */
    static void sanitizeMetadata(ByteString mirrorVolumeUuid, MRCDATAMODEL.FileMetadata.Builder metadata) {
        final FileType fileType = InodeMetadata.fileTypeOf(metadata.getPosixAttrs().getMode());

        assert fileType != FileType.FILE || metadata.hasStorageLayout() ||
                metadata.getPosixAttrs().getSize() == 0 :
                mirrorVolumeUuid + ": File (id=" + metadata.getPosixAttrs().getId() + ") had no layout but size=" +
                        metadata.getPosixAttrs().getSize() + ", full unprocessed entry: \n" + metadata.toString();
        // strip source specific fields that the mirror maintains itself
        metadata.clearSegmentCreationType();
        metadata.clearSegmentCreationParameters();
        metadata.clearStorageLayout();

        // Size, physical bytes and the allocated-size record are cleared only for regular files;
        // other types keep the source values.
        if (fileType == FileType.FILE) {
            metadata.getPosixAttrsBuilder().clearSize();
            metadata.getPosixAttrsBuilder().clearPhysicalBytes();
            metadata.getSystemAttrsBuilder().clearAllocatedSizeRecord();
        }
        metadata.getPosixAttrsBuilder().clearAllocatedBytes();
        metadata.getSystemAttrsBuilder().clearTruncateEpoch();
        metadata.getSystemAttrsBuilder().clearIssuedTruncateEpoch();

        metadata.clearEncryptionContext();
        metadata.clearLastMetadataUpdateByRpcRequestId();

        metadata.clearCreatedAtSnapshotVersion();
        metadata.clearDeletedAtSnapshotVersion();
    }

    /**
     * With no old metadata, the sanitized record alone is converted. Otherwise mergeFrom lays
     * every field the sanitized record sets over the old metadata, merging nested messages field
     * by field, so cleared fields keep their mirror values. Example: a regular file with mirror
     * size 4096 and source size 8192 stays at 4096, because the source size was cleared.
     */
    InodeMetadata toLocalMetadata(InodeMetadata oldMetadata, MRCDATAMODEL.FileMetadata newMetadata) {
        final MRCDATAMODEL.FileMetadata.Builder builder = newMetadata.toBuilder();

        sanitizeMetadata(mirrorVolumeUuid, builder);

        if (oldMetadata == null) {
            return InodeMetadata.fromMetadata(builder.build(), clusterUuid, mirrorVolumeUuid);
        }
        // we want to overwrite the posix attrs and keep the remaining
        InodeMetadata newFileMetadata = InodeMetadata.fromMetadata(
                // clear acl+xattrs as otherwise merge will not overwrite old entries
                oldMetadata.toFileMetadata().toBuilder().clearAcl().clearXattrs()
                        .mergeFrom(builder.build()).build(),
                clusterUuid, mirrorVolumeUuid);
        // Merging must not change the inode id or file type; these asserts catch a record applied
        // to the wrong inode.
        assert newFileMetadata.getId() == oldMetadata.getId() :  newFileMetadata +
                " != " + oldMetadata + " remote: " + newMetadata;
        assert newFileMetadata.getFileType() == oldMetadata.getFileType() :
                newFileMetadata.getFileType() + " != " +
                        oldMetadata.getFileType() + " : " + newFileMetadata + " != " + oldMetadata+ " remote: " + newMetadata;
        return newFileMetadata;
    }

    /**
     * Only regular files qualify, and with no old metadata the result is true. Otherwise only
     * newMetadata's timestamps count, and ctime or mtime at or after atime gives true. Example:
     * atime 100 with mtime 120 gives true; atime 200 with ctime and mtime 150 gives false.
     */
    boolean needsLsnRefresh(InodeMetadata oldMetadata, InodeMetadata newMetadata) {
        if (newMetadata.getFileType() != FileType.FILE) {
            return false;
        }
        if (oldMetadata == null) {
            return true;
        }
        return newMetadata.getPosixAttrs().getCtime() >= newMetadata.getPosixAttrs().getAtime() ||
                newMetadata.getPosixAttrs().getMtime() >= newMetadata.getPosixAttrs().getAtime();
    }

    /**
     * @return the mirror key for record (may be the same as record.getKey())
     */
    final byte[] mapIndexKey(IndexRecord2 record) {
        byte[] key;
        // A key under parent 0 is rebuilt by mapRootDirKey; any other key is returned as the same
        // array, not a copy.
        if (DirectoryTreeKeys.parentIdOf(record.getKey()) == 0) {
            key = mapRootDirKey(record.getKey());
        } else {
            key = record.getKey();
        }
        return key;
    }

    /**
     * Example: parent 0 with the source volume name becomes parent 0 with the mirror volume uuid
     * as its name. A different name fails the assertion when assertions are enabled and is
     * otherwise mapped the same way.
     */
    private byte[] mapRootDirKey(byte[] key) {
        final ByteString rootDirName = DirectoryTreeKeys.nameOf(key);
        assert rootDirName.equals(sourceVolumeName) : "Unexpected root directory name \"" + rootDirName.toStringUtf8() +
                "\" on source db on mirroring preprocessing.";
        return DirectoryTreeKeys.toKey(0, mirrorVolumeUuid);
    }

    /**
     * Byte-wise starts-with test. A prefix longer than the key never matches and an empty prefix
     * matches every key. Example: key {1,2,3} matches prefix {1,2} but not {1,3}.
     */
    private static boolean matchesPrefix(byte[] key, byte[] prefix) {
        if (prefix.length > key.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            final int cmp = Byte.compare(key[i], prefix[i]);
            if (cmp != 0) {
                return false;
            }
        }
        return true;
    }

}
