/*
 * Most file operations follow one pattern: check the inode exists, load its FileMetadata, change a
 * copy of its layout holder, hand the copy back through setLayoutHolder and store the metadata by
 * file id before the commit. Paged reads walk the file id index from a start id, skip ids at or
 * below it, and return a ReadBatch with the id to resume at. Where a caller needs to reach a
 * file's data, buildFileStorageDescriptor joins the inode, the layout and a read-write capability.
 * The only state of its own is the set of volumes whose accounting updates are followed, shared by
 * lookup, isSubscribed and dropSubscription.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.PathConstants;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.copyfiles.FileInfo;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.access.VolumeAccessController;
import com.peldavik.metadata.accounting.DirectoryEntry;
import com.peldavik.metadata.accounting.FileIdCursor;
import com.peldavik.metadata.accounting.UsageAccumulator;
import com.peldavik.metadata.accounting.layout.SegmentLayout;
import com.peldavik.metadata.cleanup.VolumeCleanup;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.ops.FileForgetter;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.EntryCursor;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.metadata.volume.index.FileIdEntry;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Serves the local metadata operations of this service ({@link MetadataStore}, run by the
 * maintenance tasks through {@link MetadataRequests}) and the replica operations of the management
 * service ({@link ReplicaManager}) on the volumes of the volume engine: each runs in a session of
 * the volume, writes commit it. Errors of the engine go to the callback as its ErrorResponse, or
 * are thrown as ErrorResponseException where the operation returns its result.
 */
public class MetadataRequestHandler implements MetadataStore, ReplicaManager {

    /**
     * Used only to build the access context for the permission checks in listFilteredFiles.
     */
    private final VolumeAccessController volumeAccess;
    private final VolumeManager volumes;
    private final FileAccessCapabilityFactory capabilityFactory;
    private final OutOfQuotaEnforcer quotaManager;
    private final ClusterContext clusterContext;
    private final FileLayoutFactory layoutFactory;
    private final FilePlacementEngine placementEngine;
    private final FileForgetter fileForgetter;
    private final VolumeCleanup volumeCleanup;
    /** The volumes whose accounting update stream a reaccount task follows (subscribeToUpdateStream). */
    private final Set<ByteString> subscribedVolumes = ConcurrentHashMap.newKeySet();

    public MetadataRequestHandler(VolumeAccessController volumeAccess, VolumeManager volumes,
            FileAccessCapabilityFactory capabilityFactory, OutOfQuotaEnforcer quotaManager,
            ClusterContext clusterContext, FileLayoutFactory layoutFactory,
            FilePlacementEngine placementEngine) {
        this.volumeAccess = volumeAccess;
        this.volumes = volumes;
        this.capabilityFactory = capabilityFactory;
        this.quotaManager = quotaManager;
        this.clusterContext = clusterContext;
        this.layoutFactory = layoutFactory;
        this.placementEngine = placementEngine;
        // Both helpers are built here from the injected dependencies rather than passed in.
        this.fileForgetter = new FileForgetter(capabilityFactory, clusterContext);
        this.volumeCleanup = new VolumeCleanup(volumes, layoutFactory);
    }

    /** The work of an operation that answers through its callback. */
    private interface Work {
        /**
         * Declared to throw Exception so the lambdas can let checked engine errors through to
         * complete.
         */
        Object run() throws Exception;
    }

    /**
     * Runs the work and hands its result to the callback; an engine error goes to the callback as
     * its ErrorResponse, a retryable one is thrown on (the request answers it as overload).
     */
    private void complete(Callback callback, Work work) throws RetryableException {
        // The RetryableException clause comes first so a conflict reaches the caller instead of
        // being reported as an internal error by the general clause.
        Object result;
        try {
            result = work.run();
        } catch (RetryableException e) {
            throw e;
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
            return;
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            callback.onFailure(ErrorResponses.fromInternalError(e));
            return;
        }
        // onSuccess sits outside the try, so an exception thrown by the callback itself is not
        // turned into a second, failure answer.
        callback.onSuccess(result);
    }

    /** As {@link #complete}, for the ReplicaManager calls: a retryable error is answered as RETRY. */
    private void answer(Callback callback, Work work) {
        try {
            complete(callback, work);
        } catch (RetryableException e) {
            // A conflict is answered through the callback instead of being thrown, so replica
            // manager callers see RETRY.
            callback.onFailure(ErrorResponses.retry("concurrent modification, retry"));
        }
    }

    /**
     * ENOENT with the volume id as UTF-8 text and the file id in the message.
     */
    private static ErrorResponseException noSuchFile(ByteString volumeId, long fileId) {
        return new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "file %s:%d does not exist",
                volumeId.toStringUtf8(), fileId);
    }

    /**
     * Called first in each write so a missing file aborts the transaction before any change;
     * several callers discard the result and rely only on the check.
     */
    private static InodeMetadata getExistingFile(AccessSession session, long fileId) throws ErrorResponseException {
        InodeMetadata inode = session.getFile(fileId);
        if (inode == null) {
            throw noSuchFile(session.getTenantId(), fileId);
        }
        return inode;
    }

    private static ByteString toBytes(String volumeUuid) {
        return ByteString.copyFromUtf8(volumeUuid);
    }

    private static MRCMANAGEMENT.LogSequenceNumber toManagementLsn(
            com.peldavik.replication.log.LogSequenceNumber lsn) {
        return MRCMANAGEMENT.LogSequenceNumber.newBuilder()
                .setEpochNo(lsn.getEpochNo()).setSequenceNo(lsn.getSequenceNo()).build();
    }

    // volumes

    /** The uuids of the volumes held on the given metadata device. */
    @Override
    public Object syncLocalVolumeUuids(long deviceId) throws ErrorResponseException {
        return volumes.getVolumeStatus(deviceId, false);
    }

    /** Disconnects a mirrored volume from its source; true if mirroring was stopped. */
    @Override
    public Object disconnectMirroredVolume(String volumeUuid) throws ErrorResponseException {
        com.peldavik.metadata.volume.VolumeBackend backend =
                volumes.getDeviceManager().getVolume(toBytes(volumeUuid));
        // Without active mirroring the method returns false and never calls stopMirroring.
        if (!backend.isMirroringActive()) {
            return false;
        }
        backend.stopMirroring(true);
        return true;
    }

    /** The metadata layout version of the volume. */
    @Override
    public Object getMetadataLayoutVersion(String volumeUuid) throws ErrorResponseException {
        // Uses openSessionIgnoringMode rather than openOnlineVolume, unlike the file reads below.
        try (AccessSession session = volumes.openSessionIgnoringMode(toBytes(volumeUuid),
                IsolationMode.NON_ISOLATED)) {
            return session.getMetadataLayoutVersion();
        }
    }

    /** Reports the catch-up of the volume's replica on the given device as finished. */
    @Override
    public void syncLocalReplica(long deviceId, String volumeUuid) throws ErrorResponseException {
        volumes.onCatchUpFinished(deviceId, volumeUuid);
    }

    /** Sets the metadata layout version of the volume, keeping its mode. */
    @Override
    public void setMetadataLayoutVersion(String volumeUuid, int layoutVersion) throws ErrorResponseException {
        volumes.runTransaction(toBytes(volumeUuid), session -> {
            // The current mode is passed back so only the layout version changes; the flag is
            // false here and true in setVolumeMode.
            session.setVolumeMode(session.getVolumeMode(), false, layoutVersion);
            session.commit();
            return null;
        });
    }

    @Override
    public void setVolumeMode(String volumeUuid, MRCMANAGEMENT.VolumeMode mode, int layoutVersion)
            throws ErrorResponseException, RetryableException {
        // Isolated session opened regardless of the volume's mode and committed explicitly.
        try (AccessSession session = volumes.openSessionIgnoringMode(toBytes(volumeUuid),
                IsolationMode.ISOLATED)) {
            session.setVolumeMode(mode, true, layoutVersion);
            session.commit();
        }
    }

    /** Gives up the volume's lease and unloads it from this service. */
    @Override
    public void deleteVolume(String volumeUuid) throws ErrorResponseException {
        // The flush runs before the unload.
        volumes.flushVolume(toBytes(volumeUuid));
        volumes.unloadVolume(toBytes(volumeUuid));
    }

    /** Drops the snapshot records of the volume and resets its accounting layout version. */
    @Override
    public void resetVolumeSnapshotsAndAccounting(String volumeUuid) throws ErrorResponseException, RetryableException {
        try (AccessSession session = volumes.openSessionIgnoringMode(toBytes(volumeUuid),
                IsolationMode.ISOLATED)) {
            session.dropSnapshots();
            session.commit();
        }
    }

    /** Records the time of the last scrub (now) on the file's metadata. */
    @Override
    public void setLastScrubTimestamp(ByteString volumeId, long fileId, Callback callback)
            throws RetryableException {
        // The scrub time is whole seconds by integer division, e.g. 12,999 ms becomes 12 s.
        complete(callback, () -> volumes.runTransaction(volumeId, session -> {
            // Only the existence check matters; the metadata is loaded separately below.
            getExistingFile(session, fileId);
            FileMetadata metadata = session.getFileMetadata(fileId);
            metadata.setLastScrubTimestampS(Clock.currentTimeMillis() / 1000);
            session.putFileMetadataById(fileId, metadata);
            session.commit();
            return null;
        }));
    }

    /** The count and size of the volume's files that lie on the given devices (all files without devices). */
    @Override
    public Object getSizeAndFileCountInDomain(ByteString volumeId, DemandType demandType, Set devices,
            GLOBALCONFIGURATION.FailureDomainType type) throws ErrorResponseException, RetryableException {
        long count = 0;
        long size = 0;
        // Scans every file id from 0 in a low-priority session, reading the inode and, if devices
        // are given, the layout of each.
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED_LOW_PRIORITY);
             FileIdCursor cursor = session.getStore().openFileIdCursorFrom(0, 0)) {
            FileIdEntry entry;
            while ((entry = cursor.nextEntry()) != null) {
                InodeMetadata inode = session.getFile(entry.getFileId());
                // Missing inodes and anything but regular files are skipped.
                if (inode == null || inode.getFileType() != FileType.FILE) {
                    continue;
                }
                // An empty device set means no filter; otherwise a file counts if its layout uses
                // at least one given device, e.g. devices {3} and layout keys {1, 3} count.
                if (!devices.isEmpty()) {
                    FileMetadata metadata = session.getFileMetadata(inode.getId());
                    if (Collections.disjoint(metadata.getLayoutKeys(), devices)) {
                        continue;
                    }
                }
                count++;
                // LOGICAL sums inode sizes, any other demand type physical bytes.
                size += demandType == DemandType.LOGICAL ? inode.getSize() : inode.getPhysicalBytes();
            }
        }
        return new FileStats(count, size);
    }

    @Override
    public boolean isSubscribed(ByteString volumeId) {
        // A concurrent set, so it can be read while lookup adds volumes from other threads.
        return subscribedVolumes.contains(volumeId);
    }

    @Override
    public void dropSubscription(ByteString volumeId) throws ErrorResponseException {
        // Removes only the mark that lookup set.
        subscribedVolumes.remove(volumeId);
    }

    // files and entries

    /** The external storage location of a volume connection of the volume. */
    @Override
    public Object create(ByteString volumeId, int volumeConnectionId) throws ErrorResponseException {
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED)) {
            // Returns the location the volume records for the given connection id.
            return session.getExternalStorageLocation(volumeConnectionId);
        }
    }

    /** Writes the volume accounting collected by a reaccount run. */
    @Override
    public void delete(UsageAccumulator accumulator, ByteString volumeId)
            throws ErrorResponseException, RetryableException {
        volumes.runTransaction(volumeId, session -> {
            // The accumulator is handed over inside the transaction, so what it writes lands with
            // this commit.
            session.completeLayoutUpgrade(accumulator);
            session.commit();
            return null;
        });
    }

    /** Whether the volume's metadata format supports recodes (layout version 6 or newer). */
    @Override
    public Object getByKey(ByteString volumeId) throws ErrorResponseException {
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED)) {
            // Returns a Boolean computed from the session's layout version.
            return com.peldavik.metadata.volume.MetadataLayout.isV6OrNewer(session.getMetadataLayoutVersion());
        }
    }

    /** The dynamic metadata (layout, remote stub) of a file, as a FileMetadata of its own. */
    @Override
    public Object getByName(ByteString volumeId, long fileId) throws ErrorResponseException, RetryableException {
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED)) {
            getExistingFile(session, fileId);
            // A copy built from the merged record, so the returned object shares no local state
            // with the session's metadata.
            return session.getFileMetadata(fileId).copyFileMetadata();
        }
    }

    /** Subscribes the accumulator to the volume's accounting updates; returns the position it starts from. */
    @Override
    public Object lookup(ByteString volumeId, UsageAccumulator accumulator) throws ErrorResponseException {
        // The listener is registered first and the volume marked after, so isSubscribed turns true
        // only once the listener exists.
        MRCMANAGEMENT.LogSequenceNumber lsn = volumes.addAccountingListener(volumeId, accumulator);
        subscribedVolumes.add(volumeId);
        return lsn;
    }

    /** The inode at the given path of the volume (at a snapshot version, if given). */
    @Override
    public Object resolvePath(ByteString volumeId, ByteString path, Long snapshotVersion)
            throws ErrorResponseException, RetryableException {
        InodeMetadata[] resolved = (InodeMetadata[]) resolveLinkPath(volumeId, path, snapshotVersion);
        // The last inode of the resolved path; an empty array and a null last element both end in
        // ENOENT.
        InodeMetadata inode = resolved.length == 0 ? null : resolved[resolved.length - 1];
        if (inode == null) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "%s does not exist in volume %s",
                    path.toStringUtf8(), volumeId.toStringUtf8());
        }
        return inode;
    }

    /** The inodes along the given path of the volume (at a snapshot version, if given). */
    @Override
    public Object resolveLinkPath(ByteString volumeId, ByteString path, Long snapshotVersion)
            throws ErrorResponseException, RetryableException {
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED)) {
            // Returns an InodeMetadata array along the path, which resolvePath casts back.
            return session.getFilesForPathAt(new PathConstants(volumeId, path), snapshotVersion);
        }
    }

    /** The inode named name in the directory dirId, as the given user sees it. */
    @Override
    public Object getFileMetadataEntry(RPC.UserCredentials credentials, ByteString volumeId, ByteString name,
            long dirId, Long snapshotVersion) throws ErrorResponseException, RetryableException {
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED)) {
            // A null snapshot version is passed as 0 to the lookup.
            InodeMetadata child = session.getChildFile(dirId, name,
                    snapshotVersion == null ? 0 : snapshotVersion, null);
            if (child == null) {
                throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "%s does not exist in %s:%d",
                        name.toStringUtf8(), volumeId.toStringUtf8(), dirId);
            }
            return child;
        }
    }

    /**
     * A page of at most limit entries of directory dirId (path dirPath) from the directory tree key
     * cursor on, at the snapshot version if given: a ListingPage of the entries the predicate
     * accepts (NamedFileRef, in key order), those of them the guard denies to the credentials as
     * children instead of entries, and the key to resume at (null at the end of the directory).
     */
    @Override
    public Object listFilteredFiles(RPC.UserCredentials credentials, PosixPermissionGuard guard,
            ByteString volumeId, Long dirId, ByteString dirPath, Long snapshotVersion, byte[] cursor,
            int limit, boolean beheadedName, Predicate predicate) throws ErrorResponseException, RetryableException {
        // Raw lists of NamedFileRef: entries holds the visible refs, children those the guard
        // denies.
        List entries = new ArrayList();
        List children = new ArrayList();
        byte[] nextKey;
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED);
             EntryCursor listing = session.getStore().listDirectory(dirId, null, cursor, limit,
                     snapshotVersion == null ? 0 : snapshotVersion)) {
            // Permission checks run only when both credentials and guard are given; the
            // directory's path inodes are then resolved once for the whole page.
            AuthContext auth = credentials == null || guard == null ? null : AuthContext.fromCredentials(
                    volumeAccess, credentials, session.getTenantId(), session.getPrivilegedGroups());
            InodeMetadata[] dirInodes = auth == null ? null
                    : session.getFilesForPathAt(new PathConstants(volumeId, dirPath), snapshotVersion);
            while (listing.hasNext()) {
                DirectoryEntry entry = (DirectoryEntry) listing.next();
                InodeMetadata inode = entry.getMetadata();
                // A null predicate accepts every entry; entries without metadata are dropped.
                if (inode == null || (predicate != null && !predicate.test(inode))) {
                    continue;
                }
                // The layout is loaded only for regular files; others carry a null layout.
                MRCDATAMODEL.FileLayout layout = inode.getFileType() == FileType.FILE
                        ? session.getFileMetadata(inode.getId()).getFileLayout() : null;
                NamedFileRef ref = new NamedFileRef(dirId, entry.getFileName(), inode, layout);
                // Without an auth context every accepted entry lands in entries.
                if (auth != null && !guard.tryExecute(auth, dirInodes, inode)) {
                    children.add(ref);
                } else {
                    entries.add(ref);
                }
            }
            // Read after the loop, while the cursor is still open.
            nextKey = listing.getLastKey();
        } catch (Exception e) {
            // the engine throws its errors undeclared (SneakyThrows)
            if (e instanceof ErrorResponseException) {
                // Engine errors pass on unchanged; anything else is wrapped as
                // INTERNAL_SERVER_ERROR.
                throw (ErrorResponseException) e;
            }
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
        }
        return new ListingPage(entries, nextKey, children);
    }

    /**
     * Removes the file id index entry of a file that has no metadata left (a backlink of deleted
     * directory entries no snapshot sees any more).
     */
    @Override
    public void eraseDirectoryBacklink(ByteString volumeId, long fileId, Callback callback) throws RetryableException {
        complete(callback, () -> volumes.runTransaction(volumeId, session -> {
            // Runs inside complete, so an engine error reaches the callback rather than the
            // caller.
            session.removeFile(fileId);
            session.commit();
            return null;
        }));
    }

    /** The storage descriptor, size and truncate epoch of a file. */
    @Override
    public Object getFileMetadata(ByteString volumeId, long fileId) throws ErrorResponseException, RetryableException {
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED)) {
            InodeMetadata inode = getExistingFile(session, fileId);
            FileMetadata metadata = session.getFileMetadata(fileId);
            // A file without a visible layout, e.g. a stub in minimal mode, gets the default
            // descriptor instead of one with a capability.
            FILEDATAMODEL.FileStorageDescriptor descriptor = metadata.getFileLayout() == null
                    ? FILEDATAMODEL.FileStorageDescriptor.getDefaultInstance()
                    : buildFileStorageDescriptor(inode, metadata.copyLayoutHolder(), metadata.getLayoutKeys());
            return new TruncateInfo(descriptor, inode.getSize(), inode.getTruncateEpoch());
        }
    }

    /** The external storage location with the given uuid, as the volume knows it. */
    @Override
    public Object resolveExternalLocation(ByteString volumeId, ByteString locationUuid) throws ErrorResponseException {
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED)) {
            GLOBALCONFIGURATION.ExternalStorageLocation location =
                    session.getExternalStorageLocationByUuid(locationUuid);
            // An unknown uuid ends in ENTITY_NOT_FOUND rather than a null result.
            if (location == null) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                        "external storage location %s unknown to volume %s",
                        locationUuid.toStringUtf8(), volumeId.toStringUtf8());
            }
            return location;
        }
    }

    /** Stamps the conversion of the file's encrypted EC blocks of zeroes. */
    @Override
    public Object updateConvertedEncrEcBlocksTime(ByteString volumeId, long fileId) throws ErrorResponseException, RetryableException {
        return volumes.runTransaction(volumeId, session -> {
            getExistingFile(session, fileId);
            FileMetadata metadata = session.getFileMetadata(fileId);
            // Stamps the current time on the metadata, stores it, and the transaction returns
            // true.
            metadata.stampConvertedEncryptedEcBlocks();
            session.putFileMetadataById(fileId, metadata);
            session.commit();
            return true;
        });
    }

    /** Clears the error recorded for a file. */
    @Override
    public void clearFileError(ByteString volumeId, long fileId) throws ErrorResponseException, RetryableException {
        volumes.runTransaction(volumeId, session -> {
            session.clearFileError(fileId);
            session.commit();
            return null;
        });
    }

    /** Checks the directory tree index of the volume against the file index, one batch. */
    @Override
    public Object cleanupDirTreeIndex(ByteString volumeId, boolean amendMirrored, int limit, byte[] continuationToken)
            throws ErrorResponseException, RetryableException {
        // Delegates one batch to VolumeCleanup; limit and continuation token page through the
        // index.
        return volumeCleanup.checkDirectoryTree(volumeId, amendMirrored, limit, continuationToken);
    }

    /** Records an error for a file. */
    @Override
    public Object setFileError(ByteString volumeId, long fileId, MRCDATAMODEL.FileErrorDetails.ErrorCode errorCode,
            String message) throws ErrorResponseException, RetryableException {
        return volumes.runTransaction(volumeId, session -> {
            getExistingFile(session, fileId);
            // Recorded with the current time in milliseconds.
            session.setErrorDetails(fileId, errorCode, Clock.currentTimeMillis(), message);
            session.commit();
            return true;
        });
    }

    @Override
    public void updateReplicationFactor(ByteString volumeId, InodeMetadata file, int replicationFactor)
            throws ErrorResponseException, RetryableException {
        volumes.runTransaction(volumeId, session -> {
            // The inode is read again inside the transaction by the given file's id, so the change
            // applies to the stored inode rather than the caller's copy.
            InodeMetadata inode = getExistingFile(session, file.getId());
            inode.setStorageLayout(inode.getStorageLayout().toBuilder()
                    .setReplicationFactor(replicationFactor).build());
            session.updateMetadata(inode);
            session.commit();
            return null;
        });
    }

    @Override
    public void removeReadThroughLimit(ByteString volumeId, long fileId, Callback callback)
            throws RetryableException {
        complete(callback, () -> volumes.runTransaction(volumeId, session -> {
            InodeMetadata inode = getExistingFile(session, fileId);
            // Only a file with a limit is rewritten, but the transaction commits either way.
            if (inode.hasReadThroughLimit()) {
                inode.clearReadThroughLimit();
                session.updateMetadata(inode);
            }
            session.commit();
            return null;
        }));
    }

    /** Removes a deleted file no snapshot holds any more; the callback gets the forgotten files (their data to delete). */
    @Override
    public void eraseSnapshotFile(ByteString volumeId, long fileId, Callback callback) throws RetryableException {
        complete(callback, () -> volumes.runTransaction(volumeId, session -> {
            InodeMetadata inode = getExistingFile(session, fileId);
            // null: the file cannot be detached from its overlays yet, nothing to delete
            List forgotten = fileForgetter.tryRemoveFile(inode, session);
            // Commits even when the forgetter returns null.
            session.commit();
            return forgotten;
        }));
    }

    /** Removes the directory entry of file fileId in directory dirId. */
    @Override
    public void unlinkFile(ByteString volumeId, long dirId, long fileId, Callback callback)
            throws RetryableException {
        complete(callback, () -> volumes.runTransaction(volumeId, session -> {
            InodeMetadata inode = getExistingFile(session, fileId);
            // The callback gets whether dirId holds a directory tree entry under the file's own
            // name for this file id.
            boolean unlinked = session.hasDirectoryTreeEntry(dirId, inode.getFileName(), fileId);
            session.commit();
            return unlinked;
        }));
    }

    @Override
    public void forgetOrphanedFile(ByteString volumeId, long fileId, boolean tombstoneFile, Callback callback) {
        // Uses answer, so a conflict reaches the callback as RETRY and the method declares no
        // exception; the callback gets the list of forgotten files.
        answer(callback, () -> volumes.runTransaction(volumeId, session -> {
            InodeMetadata inode = getExistingFile(session, fileId);
            List forgotten = fileForgetter.forgetOrphanedFile(inode, tombstoneFile, session);
            session.commit();
            return forgotten;
        }));
    }

    /** Forgets an orphaned file whose data now lies in an external location, keeping the stub. */
    @Override
    public void forgetOrphanedFileStub(ByteString volumeId, long fileId, MRCDATAMODEL.RemoteFileStub stub,
            Callback callback) throws RetryableException {
        complete(callback, () -> volumes.runTransaction(volumeId, session -> {
            getExistingFile(session, fileId);
            // Delegates to the forgetter with the given stub; the callback gets null on success.
            fileForgetter.replaceWithStubById(fileId, stub, session);
            session.commit();
            return null;
        }));
    }

    // stripes and stubs

    /** Changes the devices of a stripe of a file, checking the stripe's version first. */
    private FILEDATAMODEL.FileStorageDescriptor changeStripe(AccessSession session, long fileId, long segmentOffset,
            int stripeNumber, long expectedVersion, long deviceId, boolean add, boolean removeCatchUpRequired)
            throws ErrorResponseException {
        // The stripe is looked up by segment offset and stripe number on a copy of the layout; a
        // missing segment or stripe gives INVALID_ARGUMENTS and a stripe at another version a
        // version mismatch, both before any change.
        InodeMetadata inode = getExistingFile(session, fileId);
        FileMetadata metadata = session.getFileMetadata(fileId);
        FileLayoutMetadata layout = metadata.copyLayoutHolder();
        int segment = layout.findSegmentIndexByOffset(segmentOffset);
        MRCDATAMODEL.ReplicaSet stripe = segment < 0 ? null : layout.getStripe(segment, stripeNumber);
        if (stripe == null) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "file %s:%d has no stripe %d at offset %d",
                    session.getVolumeUuid(), fileId, stripeNumber, segmentOffset);
        }
        if (stripe.getVersion() != expectedVersion) {
            throw new ErrorResponseException(ErrorResponses.objectVersionMismatch(fileId, expectedVersion,
                    stripe.getVersion()));
        }
        // Copied because protobuf repeated-field lists are read-only.
        List<Long> devices = new ArrayList<>(stripe.getDeviceIdList());
        // The long deviceId boxes to Long, so remove(Object) removes by value, not by index. E.g.
        // devices [4, 7]: add 9 gives [4, 7, 9], remove 7 gives [4]; add 4 or remove 5 changes
        // nothing, yet the transaction still commits and returns a descriptor.
        if (add ? !devices.contains(deviceId) : devices.remove(deviceId)) {
            if (add) {
                devices.add(deviceId);
            }
            layout.updateStripe(clusterContext.getDeviceDirectory(), inode.getStorageLayout(), segment,
                    stripeNumber, devices, add);
            // The catch-up mark is cleared at the stripe's version after updateStripe, read from
            // the layout again because the update may change it.
            if (removeCatchUpRequired) {
                layout.clearStripeCatchUp(segment, Collections.singletonList(stripeNumber),
                        Collections.singletonList(layout.getStripe(segment, stripeNumber).getVersion()));
            }
            // setLayoutHolder must come before the put so the stored metadata carries the changed
            // layout.
            metadata.setLayoutHolder(layout);
            session.putFileMetadataById(fileId, metadata);
        }
        session.commit();
        // The descriptor lists the devices of the changed layout.
        return buildFileStorageDescriptor(inode, layout, layout.getAllDeviceIds());
    }

    @Override
    public void addReplica(ByteString volumeUuid, long fileId, long segmentOffset, int stripeNumber,
            long expectedReplicaSetVersion, long deviceId, Callback callback) {
        // addReplica and removeReplica share changeStripe; adding never clears catch-up marks.
        answer(callback, () -> volumes.runTransaction(volumeUuid, session -> changeStripe(session, fileId,
                segmentOffset, stripeNumber, expectedReplicaSetVersion, deviceId, true, false)));
    }

    @Override
    public void removeReplica(ByteString volumeUuid, long fileId, long segmentOffset, int stripeNumber,
            long expectedReplicaSetVersion, long deviceId, boolean removeCatchUpRequired, Callback callback) {
        answer(callback, () -> volumes.runTransaction(volumeUuid, session -> changeStripe(session, fileId,
                segmentOffset, stripeNumber, expectedReplicaSetVersion, deviceId, false, removeCatchUpRequired)));
    }

    @Override
    public void applyStripeUpdate(ByteString volumeId, long fileId, long segmentOffset, int stripeNumber,
            long expectedVersion, long deviceId, Callback callback) throws RetryableException {
        // Delegates to addReplica with the same arguments.
        addReplica(volumeId, fileId, segmentOffset, stripeNumber, expectedVersion, deviceId, callback);
    }

    @Override
    public void applyStripeUpdateWithSync(ByteString volumeId, long fileId, long segmentOffset, int stripeNumber,
            long expectedVersion, long deviceId, boolean removeCatchUpRequired, Callback callback)
            throws RetryableException {
        // Delegates to removeReplica with the same arguments.
        removeReplica(volumeId, fileId, segmentOffset, stripeNumber, expectedVersion, deviceId,
                removeCatchUpRequired, callback);
    }

    @Override
    public FILEDATAMODEL.FileStorageDescriptor buildFileStorageDescriptor(InodeMetadata file,
            FileLayoutMetadata layout, Set storageDevices) {
        // The capability names the file by a global id from volume name and file id, covers the
        // given devices and the layout version, and carries the deleted flag.
        FILEDATAMODEL.FileAccessCapability capability = capabilityFactory.createReadWrite(
                CapabilityFactory.formatGlobalFileId(file.getVolumeName(), file.getId()),
                storageDevices, layout.getFileLayoutVersion(), file.isDeleted());
        // Mixed segment creation on the inode turns on the ignore-segment-storage flag.
        return new StorageDescriptorBuilder(null)
                .withAccessCapability(capability)
                .withStorageLayout(file.getStorageLayout())
                .withFileLayout(layout.getFileLayout())
                .withIgnoreSegmentStorage(file.hasMixedSegmentCreation())
                .buildStorageDescriptor();
    }

    /** The placement of one stripe on the device: OK while the device is in the stripe's replica set. */
    private MRCMANAGEMENT.VerifyPlacementResult verifyStripe(AccessSession session,
            MRCMANAGEMENT.StorageFile storageFile, long deviceId) {
        MRCMANAGEMENT.VerifyPlacementResult.Builder result = MRCMANAGEMENT.VerifyPlacementResult.newBuilder();
        // Checks in order: file unknown, then purgeable, then stripe missing, then device absent;
        // the first two return early without a descriptor.
        InodeMetadata inode = session.getFile(storageFile.getFileId());
        if (inode == null) {
            return result.setCondition(MRCMANAGEMENT.Condition.FILE_UNKNOWN_TO_VOLUME).build();
        }
        if (inode.isPurgeable(session)) {
            return result.setCondition(MRCMANAGEMENT.Condition.FILE_ORPHANED).build();
        }
        FileMetadata metadata = session.getFileMetadata(inode.getId());
        FileLayoutMetadata layout = metadata.copyLayoutHolder();
        int segment = layout.findSegmentIndexByOffset(storageFile.getSegmentOffset());
        MRCDATAMODEL.ReplicaSet stripe = segment < 0 ? null : layout.getStripe(segment, storageFile.getStripeNumber());
        if (stripe == null) {
            result.setCondition(MRCMANAGEMENT.Condition.SEGMENT_NOT_IN_LAYOUT);
        } else if (!stripe.getDeviceIdList().contains(deviceId)) {
            result.setCondition(MRCMANAGEMENT.Condition.DEVICE_NOT_IN_XLOC);
        } else {
            result.setCondition(MRCMANAGEMENT.Condition.OK);
        }
        // Past the early returns a descriptor is added whenever the file has a visible layout,
        // whatever the condition.
        if (metadata.getFileLayout() != null) {
            result.setFileStorageDescriptor(buildFileStorageDescriptor(inode, layout, metadata.getLayoutKeys()));
        }
        return result.build();
    }

    @Override
    public Message verifyPlacement(ByteString volumeUuid, List storageFiles, long deviceId) {
        MRCMANAGEMENT.VerifyPlacementResponse.Builder response = MRCMANAGEMENT.VerifyPlacementResponse.newBuilder();
        // One session serves all storage files; results follow their input order.
        try (AccessSession session = volumes.openOnlineVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {
            for (MRCMANAGEMENT.StorageFile storageFile : (List<MRCMANAGEMENT.StorageFile>) storageFiles) {
                response.addResult(verifyStripe(session, storageFile, deviceId));
            }
        }
        return response.build();
    }

    /** Reads a file again for the placement tasks: its inode, descriptor and condition on the given devices. */
    @Override
    public void subscribeUpdates(ByteString volumeId, long fileId, Set devices, Callback observer)
            throws RetryableException {
        // The read session is opened inside complete, so an engine error becomes a callback
        // failure.
        complete(observer, () -> {
            try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED)) {
                InodeMetadata inode = getExistingFile(session, fileId);
                FileMetadata metadata = session.getFileMetadata(fileId);
                OpenFileState state = new OpenFileState(fileId);
                state.node = inode;
                state.volumeId = volumeId;
                state.path = session.getPath(inode);
                state.lastScrubTimestampS = metadata.getLastScrubTimestampS();
                // Version, descriptor and condition are filled only for files with a visible
                // layout.
                if (metadata.getFileLayout() != null) {
                    state.version = metadata.copyLayoutHolder().getFileLayoutVersion();
                    state.descriptor = buildFileStorageDescriptor(inode, metadata.copyLayoutHolder(),
                            metadata.getLayoutKeys());
                    // The condition is set only on a mismatch; e.g. devices {1, 2} and layout keys
                    // {1, 3} mismatch, while an empty device set skips the check.
                    if (!devices.isEmpty() && !devices.containsAll(metadata.getLayoutKeys())) {
                        state.condition = MRCMANAGEMENT.Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY;
                    }
                }
                return state;
            }
        });
    }

    /**
     * Commits a transaction on the volume that asks for a checkpoint of its database; the callback
     * gets the log position of that checkpoint.
     */
    @Override
    public void triggerCheckpoint(ByteString volumeUuid, Callback callback) {
        try {
            // The LogSequenceCallback receives the commit's log position and turns it into the
            // protobuf reply.
            try (AccessSession session = volumes.openOnlineVolumeWithCallback(volumeUuid, IsolationMode.ISOLATED,
                    new LogSequenceCallback(this, callback))) {
                // requests the checkpoint with the commit (the transaction's checkpoint())
                session.checkTransactionState();
                session.commit();
            }
        } catch (Throwable e) {
            // the engine throws its errors undeclared (SneakyThrows)
            if (e instanceof ErrorResponseException) {
                // Engine errors pass on their response, conflicts become RETRY and anything else
                // an internal error.
                callback.onFailure(((ErrorResponseException) e).getErrorResponse());
            } else if (e instanceof RetryableException) {
                callback.onFailure(ErrorResponses.retry("concurrent modification, retry"));
            } else {
                callback.onFailure(ErrorResponses.fromInternalError(e));
            }
        }
    }

    @Override
    public void createVolumeCheckpoint(ByteString volumeId, Callback callback)
            throws ErrorResponseException, RetryableException {
        // Delegates to triggerCheckpoint.
        triggerCheckpoint(volumeId, callback);
    }

    /** Moves the given stripes of a segment of a file to other devices the placement picks. */
    @Override
    public void replaceStripes(ByteString volumeUuid, long fileId, long segmentOffset, Collection stripes,
            Callback callback) {
        answer(callback, () -> volumes.runTransaction(volumeUuid, session -> {
            InodeMetadata inode = getExistingFile(session, fileId);
            FileMetadata metadata = session.getFileMetadata(fileId);
            FileLayoutMetadata layout = metadata.copyLayoutHolder();
            int segment = layout.findSegmentIndexByOffset(segmentOffset);
            if (segment < 0) {
                throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "file %s:%d has no segment at %d",
                        volumeUuid.toStringUtf8(), fileId, segmentOffset);
            }
            // The spec is built for this segment, telling whether it is the first and passing the
            // first segment's start offset and the second segment, if there is one.
            com.peldavik.metadata.layout.FileLayoutSpec spec = layoutFactory.createSegmentLayout(session.getStore(),
                    inode, null, segment == 0, layout.getSegmentAt(0).getStartOffset(),
                    layout.getSegmentCount() > 1 ? layout.getSegmentAt(1) : null);
            // The engine returns a map from stripe number to its new devices; each entry is
            // written into the copied layout as an add.
            java.util.Map replaced = placementEngine.replaceStripes(spec, inode, layout, segment,
                    new ArrayList<>(stripes), clusterContext.getDeviceDirectory());
            for (Object stripe : replaced.keySet()) {
                layout.updateStripe(clusterContext.getDeviceDirectory(), inode.getStorageLayout(), segment,
                        ((Number) stripe).intValue(), (Collection) replaced.get(stripe), true);
            }
            metadata.setLayoutHolder(layout);
            session.putFileMetadataById(fileId, metadata);
            session.commit();
            // Answers with an empty response; the new layout is not returned.
            return MRCMANAGEMENT.ReplaceStripesResponse.getDefaultInstance();
        }));
    }

    @Override
    public void clearFileStub(ByteString volumeId, long fileId) throws ErrorResponseException, RetryableException {
        volumes.runTransaction(volumeId, session -> {
            InodeMetadata inode = getExistingFile(session, fileId);
            // Gets the inode and its current metadata read within the same transaction.
            session.clearStubMetadata(inode, session.getFileMetadata(fileId));
            session.commit();
            return null;
        });
    }

    /** Points the file at its copy in an external location; returns the file's storage state. */
    @Override
    public Object updateFileStub(ByteString volumeId, FileInfo info, MRCDATAMODEL.RemoteFileStub stub)
            throws ErrorResponseException, RetryableException {
        return volumes.runTransaction(volumeId, session -> {
            InodeMetadata inode = getExistingFile(session, info.getFileId());
            FileMetadata metadata = session.getFileMetadata(info.getFileId());
            // Built before updateRemoteStub, so the descriptor reflects the layout before the stub
            // change; null for a file without a visible layout.
            FILEDATAMODEL.FileStorageDescriptor descriptor = metadata.getFileLayout() == null ? null
                    : buildFileStorageDescriptor(inode, metadata.copyLayoutHolder(), metadata.getLayoutKeys());
            session.updateRemoteStub(inode, metadata, stub);
            session.commit();
            FileStorageState state = new FileStorageState();
            state.descriptor = descriptor;
            return state;
        });
    }

    @Override
    public void setFileStub(ByteString volumeId, long fileId, MRCDATAMODEL.RemoteFileStub stub)
            throws ErrorResponseException, RetryableException {
        volumes.runTransaction(volumeId, session -> {
            InodeMetadata inode = getExistingFile(session, fileId);
            session.updateRemoteStub(inode, session.getFileMetadata(fileId), stub);
            session.commit();
            return null;
        });
    }

    // accounting and update stream

    /** Adds the volume's log between the two positions to the accumulator. */
    @Override
    public void applyUpdate(UsageAccumulator accumulator, ByteString volumeId, MRCMANAGEMENT.LogSequenceNumber from,
            MRCMANAGEMENT.LogSequenceNumber to) throws ErrorResponseException, RetryableException {
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED)) {
            // Replays the log range into the accumulator within a read session.
            session.applyLogRange(from, to, accumulator);
        }
    }

    /** Number of files a page of {@link #readFile} adds to the accumulator. */
    static final int ACCOUNTING_PAGE_SIZE = 1000;

    @Override
    public Long readFile(UsageAccumulator accumulator, ByteString volumeId, MRCMANAGEMENT.LogSequenceNumber lsn,
            long lastFileId) throws ErrorResponseException, RetryableException {
        // The cursor starts at lastFileId; ids at or below it are skipped without counting, so the
        // last id of one page is not read again, e.g. with lastFileId 500 reading begins at 501.
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED_LOW_PRIORITY);
             FileIdCursor cursor = session.getStore().openFileIdCursorFrom(lastFileId, 0)) {
            int added = 0;
            FileIdEntry entry;
            while (added < ACCOUNTING_PAGE_SIZE && (entry = cursor.nextEntry()) != null) {
                if (entry.getFileId() <= lastFileId) {
                    continue;
                }
                InodeMetadata inode = session.getFile(entry.getFileId());
                if (inode != null) {
                    accumulator.addFileRecord(inode.getId(), inode,
                            inode.getFileType() == FileType.FILE ? session.getFileMetadata(inode.getId()) : null,
                            true);
                }
                // Counted even when the inode is missing, so a page may add fewer than
                // ACCOUNTING_PAGE_SIZE files.
                added++;
            }
            // A resume id of 0 means the index is exhausted and is reported as null.
            long next = cursor.getResumeFileId();
            return next == 0 ? null : next;
        }
    }

    /** Cleans one part of the volume's file id index. */
    @Override
    public Object cleanupFileIdIndex(ByteString volumeId, int limit, long exclusiveLowerBound)
            throws ErrorResponseException, RetryableException {
        return volumeCleanup.cleanupFileIdIndex(volumeId, limit, exclusiveLowerBound);
    }

    /** Clears the catch-up mark of the given stripes (at the given versions) of a segment of a file. */
    @Override
    public void removeCatchUpRequired(ByteString volumeId, long fileId, long segmentOffset, List stripes, List versions)
            throws ErrorResponseException, RetryableException {
        volumes.runTransaction(volumeId, session -> {
            getExistingFile(session, fileId);
            FileMetadata metadata = session.getFileMetadata(fileId);
            FileLayoutMetadata layout = metadata.copyLayoutHolder();
            int segment = layout.findSegmentIndexByOffset(segmentOffset);
            if (segment >= 0 && layout.clearStripeCatchUp(segment, stripes, versions)) {
                metadata.setLayoutHolder(layout);
                session.putFileMetadataById(fileId, metadata);
            }
            session.commit();
            return null;
        });
    }

    // pages of files

    /** A page of files with their inodes from the file id after cursor on. */
    private ReadBatch readFilePage(ByteString volumeId, long cursor, int pageSize,
            BiPredicate<AccessSession, InodeMetadata> accept, boolean countDropped) throws ErrorResponseException {
        // Items stop at pageSize accepted files; examined counts every id past cursor, rejected
        // ones included, and becomes the total count only if countDropped is set.
        ReadBatch batch = new ReadBatch(pageSize);
        long examined = 0;
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED_LOW_PRIORITY);
             FileIdCursor files = session.getStore().openFileIdCursorFrom(cursor, 0)) {
            FileIdEntry entry;
            while (batch.getItems().size() < pageSize && (entry = files.nextEntry()) != null) {
                if (entry.getFileId() <= cursor) {
                    continue;
                }
                examined++;
                InodeMetadata inode = session.getFile(entry.getFileId());
                if (inode == null || !accept.test(session, inode)) {
                    continue;
                }
                OpenFileState state = new OpenFileState(inode.getId());
                state.node = inode;
                state.volumeId = volumeId;
                // Timestamps and descriptor are filled only for regular files; other inodes get
                // bare states.
                if (inode.getFileType() == FileType.FILE) {
                    FileMetadata metadata = session.getFileMetadata(inode.getId());
                    state.lastScrubTimestampS = metadata.getLastScrubTimestampS();
                    state.convertedEncryptedEcBlocksOfZeroesTimestampsMs =
                            metadata.getConvertedEncryptedEcBlocksOfZeroesTimestampsMs();
                    if (metadata.getFileLayout() != null) {
                        state.descriptor = buildFileStorageDescriptor(inode, metadata.copyLayoutHolder(),
                                metadata.getLayoutKeys());
                    }
                }
                batch.add(state);
            }
            batch.nextOffset = files.getResumeFileId();
        }
        if (countDropped) {
            batch.setTotalCount(examined);
        }
        return batch;
    }

    /**
     * Page size of the deletion readBatch.
     */
    static final int FILE_PAGE_SIZE = 1000;

    /**
     * A page of the files of a volume being deleted, each with what its data is deleted through:
     * its storage descriptor, or its remote stub and external location.
     */
    @Override
    public ReadBatch readBatch(ByteString volumeId, long cursor, boolean firstPage, int pageIndex)
            throws ErrorResponseException {
        // The first page starts at 0, later pages at cursor.
        long start = firstPage ? 0 : cursor;
        ReadBatch batch = new ReadBatch(FILE_PAGE_SIZE);
        // Opened regardless of the volume's mode, at low priority.
        try (AccessSession session = volumes.openSessionIgnoringMode(volumeId, IsolationMode.NON_ISOLATED_LOW_PRIORITY);
             FileIdCursor files = session.getStore().openFileIdCursorFrom(start, 0)) {
            FileIdEntry entry;
            while (batch.getItems().size() < FILE_PAGE_SIZE && (entry = files.nextEntry()) != null) {
                // Ids at or below the start are not read.
                InodeMetadata inode = entry.getFileId() <= start ? null : session.getFile(entry.getFileId());
                if (inode == null || inode.getFileType() != FileType.FILE) {
                    continue;
                }
                FileMetadata metadata = session.getFileMetadata(inode.getId());
                MRCDATAMODEL.RemoteFileStub stub = metadata.getRemoteFileStub();
                GLOBALCONFIGURATION.ExternalStorageLocation location =
                        stub == null ? null : session.getExternalStorageLocation(stub.getVolumeConnectionId());
                // A stub with a known location wins; otherwise a file with a layout is deleted
                // through its descriptor, and a file with neither is left out.
                if (location != null) {
                    batch.add(new com.peldavik.f.deletion.FileToDelete(inode.getId(), stub, location,
                            inode.getRemoteFileStubSize()));
                } else if (metadata.getFileLayout() != null) {
                    batch.add(new com.peldavik.f.deletion.FileToDelete(inode.getId(),
                            buildFileStorageDescriptor(inode, metadata.copyLayoutHolder(), metadata.getLayoutKeys()),
                            inode.getPhysicalBytes()));
                }
            }
            batch.nextOffset = files.getResumeFileId();
        }
        return batch;
    }

    @Override
    public ReadBatch readBatch(ByteString volumeId, long startFileId, int pageSize, RequestHandler filter,
            SegmentLayout layout) throws ErrorResponseException, RetryableException {
        // Accepts every inode and sets the total count.
        return readFilePage(volumeId, startFileId, pageSize, (session, inode) -> true, true);
    }

    /** A page of the files of the volume that have an error recorded, from the resume key on. */
    @Override
    public ReadBatch readBatch(ByteString volumeId, byte[] cursor, int pageSize)
            throws ErrorResponseException, RetryableException {
        // The cursor holds the resume id as an 8-byte big-endian long, ByteBuffer's default order;
        // a null or shorter cursor starts from 0. E.g. bytes 00 00 00 00 00 00 00 2A resume after
        // id 42.
        long start = cursor == null || cursor.length < Long.BYTES ? 0 : java.nio.ByteBuffer.wrap(cursor).getLong();
        ReadBatch batch = readFilePage(volumeId, start, pageSize,
                (session, inode) -> session.hasErrorDetails(inode.getId()), false);
        // Encoded back the same way; null once the index is exhausted.
        batch.resumeKey = batch.nextOffset == 0 ? null
                : java.nio.ByteBuffer.allocate(Long.BYTES).putLong(batch.nextOffset).array();
        return batch;
    }

    /**
     * A page of the entries of the volume whose retention time has expired and that are to be
     * deleted then (FileEntry, RETENTION_EXPIRED), in key order (descending if reverse) after the
     * resume key.
     */
    @Override
    public ReadBatch readBatch(ByteString volumeId, byte[] cursor, boolean hasMore, int batchSize, boolean reverse)
            throws ErrorResponseException, RetryableException {
        // Each call scans the whole file id index from 0 and collects all expired entries before
        // sorting and cutting the page.
        long nowS = Clock.currentTimeMillis() / 1000;
        List<FileEntry> expired = new ArrayList<>();
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED_LOW_PRIORITY);
             FileIdCursor files = session.getStore().openFileIdCursorFrom(0, 0)) {
            FileIdEntry entry;
            while ((entry = files.nextEntry()) != null) {
                if (cursor != null && cursor.length > 0) {
                    // Keys compare as unsigned bytes; forward order skips keys up to and including
                    // the cursor, reverse order skips the cursor and keys above it.
                    int order = java.util.Arrays.compareUnsigned(entry.getKey(), cursor);
                    if (reverse ? order >= 0 : order <= 0) {
                        continue;
                    }
                }
                InodeMetadata inode = session.getFile(entry.getFileId());
                if (inode == null || inode.isDeleted()) {
                    continue;
                }
                // Expired means the flag is set and the retention time is at or before now in
                // seconds.
                MRCDATAMODEL.FileRetentionLock lock = inode.getFileRetentionLock();
                // retention flag 2: delete after the retention time
                if ((lock.getRetentionFlags() & 2L) == 0 || lock.getRetentionTimestampS() > nowS) {
                    continue;
                }
                expired.add(new FileEntry(entry.getKey(), inode.getParentId(), inode.getFileName(), inode.getId(),
                        inode.getFileType(), inode.getSize(), MRCMANAGEMENT.Condition.RETENTION_EXPIRED));
            }
        }
        // Sorted with the key's own comparison, reversed for reverse order.
        expired.sort((a, b) -> reverse ? b.getKey().compareKeys(a.getKey()) : a.getKey().compareKeys(b.getKey()));
        ReadBatch batch = new ReadBatch(Math.min(batchSize, expired.size()));
        for (FileEntry entry : expired.subList(0, Math.min(batchSize, expired.size()))) {
            batch.add(entry);
        }
        // A resume key is set only when entries remain and is the key of the last returned entry;
        // e.g. 5 expired with batchSize 2 return the first two and resume at the second's key.
        if (expired.size() > batchSize) {
            batch.resumeKey = expired.get(batchSize - 1).getKey().getBytes();
        }
        return batch;
    }

    /**
     * A page of the volume's files with a layout after startFileId (OpenFileState items, condition
     * OK), those on none of the given devices (if any are given) or without a pending catch-up (if
     * only those are asked for) left out and counted as dropped.
     */
    @Override
    public ReadBatch listEntries(ByteString volumeId, Set devices, long startFileId, boolean firstBatch, int pageSize,
            boolean failureDomainRequest, boolean secondFlag, boolean tieringOnly, boolean onlyMarkedAsCatchUpRequired,
            long downtimeBeginTimestampMs, long createdBeforeMs, GLOBALCONFIGURATION.FailureDomainType failureDomainType)
            throws ErrorResponseException, RetryableException {
        ReadBatch batch = new ReadBatch(pageSize);
        // Counts every id past startFileId, dropped ones included, and always becomes the total
        // count.
        long examined = 0;
        try (AccessSession session = volumes.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED_LOW_PRIORITY);
             FileIdCursor files = session.getStore().openFileIdCursorFrom(startFileId, 0)) {
            FileIdEntry entry;
            while (batch.getItems().size() < pageSize && (entry = files.nextEntry()) != null) {
                if (entry.getFileId() <= startFileId) {
                    continue;
                }
                examined++;
                InodeMetadata inode = session.getFile(entry.getFileId());
                if (inode == null || inode.getFileType() != FileType.FILE) {
                    continue;
                }
                FileMetadata metadata = session.getFileMetadata(inode.getId());
                // Files without a visible layout are skipped before the filters.
                if (metadata.getFileLayout() == null) {
                    continue;
                }
                FileLayoutMetadata layout = metadata.copyLayoutHolder();
                // With onlyMarkedAsCatchUpRequired set only files with a pending catch-up pass.
                if (onlyMarkedAsCatchUpRequired && !layout.hasPendingCatchUp()) {
                    continue;
                }
                // Same device filter as getSizeAndFileCountInDomain: an empty set passes every
                // file.
                if (!devices.isEmpty() && Collections.disjoint(metadata.getLayoutKeys(), devices)) {
                    continue;
                }
                OpenFileState state = new OpenFileState(inode.getId());
                state.node = inode;
                state.volumeId = volumeId;
                state.path = session.getPath(inode);
                state.version = layout.getFileLayoutVersion();
                state.descriptor = buildFileStorageDescriptor(inode, layout, metadata.getLayoutKeys());
                state.lastScrubTimestampS = metadata.getLastScrubTimestampS();
                state.convertedEncryptedEcBlocksOfZeroesTimestampsMs =
                        metadata.getConvertedEncryptedEcBlocksOfZeroesTimestampsMs();
                batch.add(state);
            }
            batch.nextOffset = files.getResumeFileId();
        }
        batch.setTotalCount(examined);
        return batch;
    }
}
