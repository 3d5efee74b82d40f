/*
 * Removes the metadata of deleted, unlinked files and gathers ForgottenFile records for the
 * storage that must still be freed. The public entry points lead into forgetFileWithStub, except
 * forgetAndDescribe, which deletes on its own, and forgetFile for special files.
 * forgetFileWithStub either returns a remote-delete record for an external stub, or splices the
 * file out of its layer stack, deletes it through the AccessSession and builds a descriptor.
 * Regular files form stacks: each inode has one underlay id and a list of overlay ids.
 * unlinkOverlays repairs the links around a removed layer, and forgetUnderlays walks down the
 * chain, forgetting layers until one is still referenced.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.StorageDescriptorBuilder;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL.VolumeConnection;
import com.peldavik.proto.MRCDATAMODEL.VolumeConnection.Type;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FileForgetter {

    /**
     * Forgets each inode in order into one shared result list. An exception from any inode ends
     * the loop, and the inodes handled before it stay forgotten.
     */
    public List forgetAll(final AccessSession session, final List filesToDelete)
            throws ErrorResponseException {

        List forgottenFiles = new ArrayList(filesToDelete.size());
        for (InodeMetadata inodeMetadata : (List<InodeMetadata>) filesToDelete) {
            forgetFile(session, inodeMetadata, forgottenFiles);
        }
        return forgottenFiles;
    }

    /**
     * Returns without touching the result list for copy tombstones, for inodes not yet marked
     * deleted, and for inodes still visible in a snapshot unless they are temporary. Regular files
     * go through forgetFileEntry. Any other type must be a special file and is removed directly,
     * adding nothing.
     */
    public void forgetFile(final AccessSession session, final InodeMetadata inode, final List forgottenFiles)
            throws ErrorResponseException {

        assert inode.getFileType() != FileType.DIRECTORY : inode;
        // This check holds at runtime, not only under assertions: a still-linked inode fails with
        // EIO, and in forgetAll that stops the remaining inodes.
        if (inode.hasLinks()) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EIO, "Cannot forget of file metadata that is still linked in a directory entry");
        }
        assert !inode.hasLinks() : inode;
        if (inode.isCopyFileTombstone()) {
            return;
        }

        if (!inode.isDeleted()) {
            return;
        }

        // A deleted inode that a snapshot can still see keeps its metadata. Temporary files and
        // directories are forgotten anyway.
        if (session.isVisibleInSnapshots(inode) && !inode.isTmpFileOrDirectory()) {
            return;
        }

        if (inode.getFileType() == FileType.FILE) {
            forgetFileEntry(inode, forgottenFiles, session);
        } else {
            assert inode.isSpecialFile();
            // No FileMetadata is loaded for special files, so null and isInStore false are passed.
            session.deleteFile(inode, null, false);
            session.deleteMetadata(inode);
        }
    }


    /**
     * Both preconditions go through ErrorResponses.checkArgument, with the volume name and id in
     * the message. With tombstoneFile set, only this file is forgotten and its underlays are not
     * walked. Otherwise the file must not be overlaid and is forgotten together with its
     * unreferenced underlay chain.
     */
    public List forgetOrphanedFile(final InodeMetadata sourceFile, boolean tombstoneFile, final AccessSession session) {
        ErrorResponses.checkArgument(sourceFile.getFileType() == FileType.FILE, "forgetOrphanedFile parameter is not a file: %s:%d",
                new Object[]{sourceFile.getVolumeName().toStringUtf8(), sourceFile.getId()});
        ErrorResponses.checkArgument(sourceFile.isPurgeable(session), "forgetOrphanedFile parameter is not orphaned: %s:%d",
                new Object[]{sourceFile.getVolumeName().toStringUtf8(), sourceFile.getId()});

        List<ForgottenFile> forgottenFiles = new ArrayList<>();
        if (tombstoneFile) {
            ForgottenFile forgottenFile = forgetFileWithStub(sourceFile, null, session);
            if (forgottenFile != null) {
                forgottenFiles.add(forgottenFile);
            }
        } else {
            assert !sourceFile.isOverlaid(): sourceFile;
            forgetFileEntry(sourceFile, forgottenFiles, session);
        }
        return forgottenFiles;
    }

    /**
     * The overlay flag and underlay id are read first because forgetFileWithStub clears the
     * underlay id while unlinking. The chain below is walked only for a non-overlaid file that did
     * not become a remote-delete record; a resolved remote stub returns before unlinking, so its
     * underlays stay linked. The underlays' records are added before this file's own record.
     */
    private void forgetFileEntry(InodeMetadata inode, List forgottenFiles, AccessSession session) {
        assert inode.getFileType() == FileType.FILE;
        boolean needUnderlayForgetter = !inode.isOverlaid();
        long underlayFileId = inode.getUnderlayFileId();

        ForgottenFile forgottenFile = forgetFileWithStub(inode, null, session);
        if ((forgottenFile == null || !forgottenFile.hasRemoteStub()) && needUnderlayForgetter) {
            forgetUnderlays(underlayFileId, forgottenFiles, session);
        }
        if (forgottenFile != null) {
            forgottenFiles.add(forgottenFile);
        }
    }

    /**
     * Try remove top-level overlay
     * @param fileBeingRemoved a candidate file, tries to remove top-most of overlays
     * @return list of removed files, or null if the file cannot be removed
     */
    public List tryRemoveFile(final InodeMetadata fileBeingRemoved,
                              final AccessSession session) {
        // Requires a deleted, unlinked inode. A regular file with no overlays is the head of its
        // stack, so it and its unreferenced underlays are forgotten. A file with overlays is
        // forgotten only if unlinkOverlays succeeds, meaning exactly one overlay and a parent
        // without a read-through limit; its underlays stay, since the parent now points at them.
        // Special files just lose their metadata and yield an empty list.
        assert !fileBeingRemoved.hasLinks() : fileBeingRemoved;
        assert fileBeingRemoved.isDeleted() : fileBeingRemoved;
        if (fileBeingRemoved.getFileType() == FileType.FILE) {
            List forgottenFiles = new ArrayList<>();

            if (fileBeingRemoved.getOverlayFileIds().isEmpty()) {
                // this is the top-most layer, just remove it and all underlays
                long underlayFileId = fileBeingRemoved.getUnderlayFileId();

                // The underlay id was captured above because this call clears it. With an empty
                // overlay list the call cannot return false.
                boolean removed = unlinkOverlays(fileBeingRemoved, session);
                assert removed : "Head should always be removable: " + fileBeingRemoved;

                // forgetFileWithStub calls unlinkOverlays again. With no overlays and the underlay
                // id already cleared, that second call changes nothing.
                ForgottenFile forgottenFile = forgetFileWithStub(fileBeingRemoved, null, session);
                if (forgottenFile != null) {
                    forgottenFiles.add(forgottenFile);
                }
                forgetUnderlays(underlayFileId, forgottenFiles, session);
            } else {
                // overlays exist, remove only if the overlays can be unlinked
                if (!unlinkOverlays(fileBeingRemoved, session)) {
                    // null, rather than an empty list, tells the caller the file was not removed.
                    // unlinkOverlays fails before changing anything.
                    return null;
                }

                ForgottenFile forgottenFile = forgetFileWithStub(fileBeingRemoved, null, session);
                if (forgottenFile != null) {
                    forgottenFiles.add(forgottenFile);
                }
            }
            return forgottenFiles;
        } else {
            assert fileBeingRemoved.isSpecialFile() : fileBeingRemoved;
            session.deleteMetadata(fileBeingRemoved);
            return Collections.emptyList();
        }
    }

    public void replaceWithStubById(final long fileId, final MRCDATAMODEL.RemoteFileStub stub,
                                    final AccessSession session) {
        final InodeMetadata inode = session.getFile(fileId);
        replaceWithStub(inode, stub, session);
    }

    /**
     * A non-null stub skips the external-stub lookup, so the file is unlinked and deleted locally.
     * The assertion requires forgetFileWithStub to return null, which it does when unlinking fails
     * or the metadata has no file layout.
     */
    public void replaceWithStub(final InodeMetadata fileBeingCompressed, final MRCDATAMODEL.RemoteFileStub stub,
                                final AccessSession session) {
        ForgottenFile forgottenFile = forgetFileWithStub(fileBeingCompressed, stub, session);
        assert forgottenFile == null : fileBeingCompressed + " " + forgottenFile;
    }

    /**
     * @param file to forget
     * @param overrideStub a replacing stub; if null, an existing external stub is resolved first
     * @return the forgotten file, or null if there is nothing to forget
     */
    private ForgottenFile forgetFileWithStub(InodeMetadata file, MRCDATAMODEL.RemoteFileStub overrideStub,
                                             AccessSession session) {
        // Requires a regular file with zero links, already marked deleted at some snapshot
        // version. Without an override, a stored remote stub is tried first, and a resolved record
        // is returned with nothing deleted locally. Otherwise the file is spliced out, its
        // metadata and file entry are deleted, and the unlink is logged. A descriptor is returned
        // only if the loaded metadata has a file layout.
        assert file.getFileType() == FileType.FILE : file;
        assert file.getNlinks() == 0 : file;
        assert file.getDeletedAtSnapshotVersion() > 0;

        final FileMetadata metadata = session.getFileMetadata(file.getId());
        if (metadata.getRemoteFileStub() != null && overrideStub == null) {
            final ForgottenFile forgottenFile = resolveExternalStub(session, file, metadata.getRemoteFileStub());
            if (forgottenFile != null) {
                return forgottenFile;
            }
        }

        // Several overlays, or a parent with a read-through limit, leave the file fully in place.
        // The null returned here looks the same to callers as "nothing to forget".
        if (!unlinkOverlays(file, session)) {
            return null;
        }
        assert file.getUnderlayFileId() == 0 : file;

        // Whether directory entries exist is captured before deleteMetadata and passed to
        // deleteFile.
        final boolean isInStore = session.hasDirectoryEntries(file.getId());
        session.deleteMetadata(file);
        session.deleteFile(file, metadata, isInStore);
        session.logUnlinkVolumeFileAttrs(file);

        // The descriptor is built from the metadata loaded before deletion, and the record carries
        // the inode's physical byte count.
        if (metadata.getFileLayout() != null) {
            return new ForgottenFile(file.getVolumeName(), file.getId(),
                    buildDescriptor(session, file, metadata), file.getPhysicalBytes());
        } else {
            return null;
        }
    }

    /**
     * Splices child out of its chain: its single overlay (the parent) takes over child's underlay,
     * and that underlay swaps child for the parent in its overlay list. Example: with C over B
     * over A, unlinking B makes A the underlay of C, and A's overlays list C instead of B. Returns
     * false with nothing changed when child has more than one overlay or the parent has a
     * read-through limit.
     */
    boolean unlinkOverlays(final InodeMetadata child,
                        final AccessSession session) {
        final long underlayFileId = child.getUnderlayFileId();

        if (child.getOverlayFileIds().size() > 1) {
            // child has multiple overlays
            return false;
        }

        // 0 means no parent; real ids are above zero, matching the underlayFileId > 0 checks.
        long parentFileId = 0L;
        // fixup parent
        if (child.getOverlayFileIds().size() == 1) {
            // child is in the middle of a layered file stack,
            parentFileId = child.getOverlayFileIds().get(0);

            final InodeMetadata parent = session.getFile(parentFileId);
            assert parent != null : "Overlay of .. not found " + child;
            if (parent.hasReadThroughLimit()) {
                // parents with a read-through limit are not altered
                return false;
            }

            // The old id is always cleared first; a child without an underlay leaves the parent
            // with none.
            if (underlayFileId > 0) {
                parent.clearUnderlayFileId();
                parent.setUnderlayFileId(underlayFileId);
            } else {
                parent.clearUnderlayFileId();
            }
            session.updateMetadata(parent);
            child.clearOverlayFileIds();
        }

        // fixup underlay
        if (underlayFileId > 0) {
            final InodeMetadata underlay = session.getFile(underlayFileId);
            assert underlay != null : "Underlay of .. not found " + child;

            // Without a parent, the underlay only loses child as an overlay, which is the
            // head-removal case.
            if (parentFileId > 0) {
                underlay.removeOverlayFileId(child.getId());
                underlay.addOverlayFileId(parentFileId);
            } else {
                underlay.removeOverlayFileId(child.getId());
            }
            session.updateMetadata(underlay);
            child.clearUnderlayFileId();
        }

        return true;
    }

    /**
     * child holds the id of the layer just forgotten, so it can be dropped from the next
     * underlay's overlays; it starts at 0, leaving the first underlay's list as is. The walk
     * stops, saving the updated overlay list, at the first underlay that has links, has other
     * overlays, or is deleted but still visible in a snapshot. Example: removing X over U1 over
     * U2, with U2 linked, forgets U1, removes U1 from U2's overlays and stops.
     */
    private List forgetUnderlays(long underlayFileId, List forgottenFiles, AccessSession session) {
        long child = 0L;

        while (underlayFileId > 0) {
            final InodeMetadata underlay = session.getFile(underlayFileId);
            ErrorResponses.checkState(underlay != null, "Missing underlay for %s", new Object[]{underlayFileId});
            if (child > 0) {
                underlay.removeOverlayFileId(child);
            }

            // stop at underlays that are still referenced
            if (underlay.getNlinks() > 0 || underlay.isOverlaid()) {
                session.updateMetadata(underlay);
                break;
            }

            if (underlay.getDeletedAtSnapshotVersion() != 0 && session.isVisibleInSnapshots(underlay)) {
                session.updateMetadata(underlay);
                break;
            }

            assert !underlay.isOverlaid() : underlay;
            // A never-deleted underlay is marked deleted at the created snapshot, so
            // forgetFileWithStub's deleted-version assertion holds.
            if (underlay.getDeletedAtSnapshotVersion() == 0) {
                underlay.setDeletedAtCreatedSnapshot();
            }

            // The next id in the chain is read here, before forgetFileWithStub deletes this
            // underlay.
            final long underlayUnderlayFileId = underlay.takeUnderlayFileId();

            ForgottenFile forgottenFile = forgetFileWithStub(underlay, null, session);
            if (forgottenFile != null) {
                forgottenFiles.add(forgottenFile);
            }

            child = underlayFileId;
            underlayFileId = underlayUnderlayFileId;
        }

        return forgottenFiles;
    }


    /**
     * Deletes an unlinked inode of any type without touching overlays or underlays, and returns
     * the descriptor needed to free its data. Only regular files load FileMetadata and check
     * directory entries. Other types, and regular files whose metadata has no layout, return null.
     * The unlink is logged only if the inode reports deleted-and-unlinked afterwards.
     */
    public FILEDATAMODEL.FileStorageDescriptor forgetAndDescribe(final AccessSession session,
                                                 final InodeMetadata inode) {
        assert inode.hasNoLinks() : inode;

        FileMetadata metadata = null;
        boolean isFileInStore = false;

        if (inode.getFileType() == FileType.FILE) {
            metadata = session.getFileMetadata(inode.getId());
            isFileInStore = session.hasDirectoryEntries(inode.getId());
        }

        session.deleteMetadata(inode);
        session.deleteFile(inode, metadata, isFileInStore);
        assert inode.isDeletedAndUnlinked() : inode;

        if (inode.isDeletedAndUnlinked()) {
            session.logUnlinkVolumeFileAttrs(inode);
        }

        if (metadata == null) {
            assert inode.getFileType() != FileType.FILE;
            return null;
        }

        if (metadata.getFileLayout() == null) {
            // nothing to forget
            return null;
        }

        return buildDescriptor(session, inode, metadata);
    }

    /**
     * Supplies the device directory that buildDescriptor uses to pick the file layout.
     */
    private final ClusterContext layoutConfig;
    /**
     * Creates the access capability placed in each descriptor this class builds.
     */
    private final FileAccessCapabilityFactory clock;

    public FileForgetter(FileAccessCapabilityFactory clock, ClusterContext layoutConfig) {
        this.clock = clock;
        this.layoutConfig = layoutConfig;
    }

    /**
     * Prepares a file to be replaced by a remote stub instead of deleted. It builds a descriptor
     * with a non-expiring capability over the whole file layout, clears the inode's allocation,
     * and logs the remote link change. Metadata that already holds a stub is not supported, per
     * the assertion.
     */
    public FILEDATAMODEL.FileStorageDescriptor replaceWithStubDescriptor(final InodeMetadata fileBeingCompressed,
                                                         final FileMetadata fileMetadata,
                                                         final MRCDATAMODEL.RemoteFileStub stub,
                                                         final AccessSession session) {
        assert stub != null;
        assert fileMetadata.getRemoteFileStub() == null :
                "transaction.onReplaceWithStub() does not yet support reconfiguring stubs during replace";

        final FILEDATAMODEL.FileAccessCapability accessCapability = clock.createNonExpiring(
                CapabilityFactory.formatGlobalFileId(session.getVolumeUuidBytes(), fileBeingCompressed.getId()),
                fileMetadata.getLayoutKeys(), fileMetadata.getFileLayoutVersion());
        final FILEDATAMODEL.FileStorageDescriptor fileStorageDescriptor = new StorageDescriptorBuilder(null)
                .withAccessCapability(accessCapability)
                .withStorageLayout(fileBeingCompressed.getStorageLayout())
                .withFileLayout(fileMetadata.getFileLayout())
                .withIgnoreSegmentStorage(fileBeingCompressed.hasMixedSegmentCreation())
                .buildStorageDescriptor();

        // Size and allocation records are read before clearAllocation so the log entry still
        // reports them.
        final long fileSizeBytes = fileBeingCompressed.getSize();
        final Collection allocatedSizeRecords = fileBeingCompressed.getAllocatedSizeRecords();
        fileBeingCompressed.clearAllocation();

        session.logRemoteLinkChange(fileBeingCompressed, fileMetadata, fileSizeBytes, allocatedSizeRecords, stub);
        return fileStorageDescriptor;
    }

    /**
     * Picks the layout for this cluster's device directory, which must have at least one segment.
     * It pairs that layout with a read-write capability keyed by the volume UUID and file id.
     */
    private FILEDATAMODEL.FileStorageDescriptor buildDescriptor(AccessSession session,
                                                               InodeMetadata fileBeingDeleted,
                                                               FileMetadata fileMetadata) {
        assert fileBeingDeleted.getFileType() == FileType.FILE : fileBeingDeleted;

        final MRCDATAMODEL.FileLayout layout = fileMetadata.getFileLayoutFor(layoutConfig.getDeviceDirectory());
        assert layout.getSegmentCount() > 0 : "empty layout for file " + fileBeingDeleted;
        final FILEDATAMODEL.FileAccessCapability accessCapability = clock.createReadWrite(
                CapabilityFactory.formatGlobalFileId(session.getVolumeUuidBytes(), fileBeingDeleted.getId()),
                fileMetadata.getLayoutKeys(), fileMetadata.getFileLayoutVersion(), true);

        return new StorageDescriptorBuilder(null)
                .withAccessCapability(accessCapability)
                .withStorageLayout(fileBeingDeleted.getStorageLayout())
                .withFileLayout(layout)
                .withIgnoreSegmentStorage(fileBeingDeleted.hasMixedSegmentCreation())
                .buildStorageDescriptor();
    }

    /**
     * Async-replication connections, deleted locations and the first listed location type give
     * null, so forgetFileWithStub forgets the file locally. Only AZURE and S3 locations give a
     * remote-delete record.
     */
    private ForgottenFile resolveExternalStub(AccessSession session, InodeMetadata file, MRCDATAMODEL.RemoteFileStub remoteFileStub) {
        MRCDATAMODEL.VolumeConnection volumeConnection = session.getVolumeConnection(remoteFileStub.getVolumeConnectionId());
        if (volumeConnection.getConnectionType() != MRCDATAMODEL.VolumeConnection.Type.EXTERNAL_STORAGE_LOCATION) {
            assert volumeConnection.getConnectionType() == MRCDATAMODEL.VolumeConnection.Type.ASYNC_REPLICATION_SOURCE : volumeConnection;
            // nothing to forget
            return null;
        }

        GLOBALCONFIGURATION.ExternalStorageLocation externalLocation =
                session.getExternalStorageLocationByUuid(volumeConnection.getExternalStorageLocation().getExternalStorageLocationUuidBytes());
        if (externalLocation.getDeleted()) {
            // the location was deleted, nothing to forget
            return null;
        }
        switch (externalLocation.getLocationType()) {
            // PELDAVIK locations get no remote-delete entry, so the caller falls back to local
            // forgetting.
            case PELDAVIK:
                return null;
            case AZURE:
            case S3:
                // The record holds the stub, the location and the inode's stub size instead of a
                // descriptor.
                return new ForgottenFile(file.getVolumeName(), file.getId(),
                        remoteFileStub, externalLocation, file.getRemoteFileStubSize());
            default:
                assert false;
                return null;
        }
    }

}
