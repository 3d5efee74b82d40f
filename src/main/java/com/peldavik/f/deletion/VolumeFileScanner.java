/*
 * Selects and deletes the files of one volume, working through the volume's file id index. claim
 * keeps only index entries that have metadata, are not discarded, are not visible in their
 * snapshot range and are used by at most one overlay layer. handle turns each entry into a
 * FileIdIndexRecord and adds an inode and a storage descriptor when both are available. fetch
 * deletes a record: inodes with a read-through limit first go through a ChunkedWriteCoordinator,
 * whose RetryOnConflictCallback later calls deleteFile or fetch again, while other records go
 * straight to deleteFile. beginSession must set the access session before fetch reads it.
 */
package com.peldavik.f.deletion;

import com.peldavik.proto.RPC;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.ChunkFetchDispatcher;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.metadata.FileIdIndexRecord;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.ReadBatch;
import com.peldavik.metadata.RequestHandler;
import com.peldavik.metadata.StorageDescriptorBuilder;
import com.peldavik.metadata.volume.accounting.VolumeFileEntry;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;

import java.util.Collection;

/**
 * Finds the files of a single volume through its file id index and deletes them.
 */
public class VolumeFileScanner implements TaskContext, RequestHandler {
    @Override
    public void beginSession(AccessSession snapshot) {
        // The session is kept for later fetch calls and replaces any earlier one; handle uses its
        // own session parameter instead.
        this.snapshot = snapshot;
    }


    public VolumeFileScanner(VolumeBackend metadataRoot, MaintenanceTask task,
            MetadataRequests metadataClient, MaintenanceDispatcher volumeService,
            ChunkFetchDispatcher deleteFilesRpc) {
        assert task.getTaskDescriptor().getRestrictToVolumesCount() == 1 : "Must restrict to exactly one volume.";
        this.metadataRoot = metadataRoot;
        this.task = task;
        this.metadataClient = metadataClient;
        this.volumeService = volumeService;
        this.deleteFilesRpc = deleteFilesRpc;

        logBuffer = new LocalStorageTarget();
        // Taken from restriction index 0, which the assertion above requires to be the only one.
        volumeId = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
    }

    @Override
    public boolean claim(long fileId, MRCDATAMODEL.FileIdIndexEntry entry) {
        // Entries without metadata are never claimed.
        if (false == entry.hasMetadata()) {
            return false;
        }

        MRCDATAMODEL.FileMetadata metadata = entry.getMetadata();
        if (metadata.getOBSOLETEDiscarded()) {
            return false;
        }
        assert (metadata.getDeletedAtSnapshotVersion() >= 0) : "Invalid snapshot deleted at version " +
                metadata;
        // Files not deleted, or still visible in a snapshot between their creation and deletion, are skipped.
        if (metadataRoot.getVolumeInfo().isVisibleInRange(metadata.getCreatedAtSnapshotVersion(),
                metadata.getDeletedAtSnapshotVersion())) {
            return false;
        }
        // Skips files created and deleted at the same snapshot version when that version equals
        // the volume's current snapshot version.
        if (metadata.getCreatedAtSnapshotVersion()
                == metadata.getDeletedAtSnapshotVersion()
                && metadata.getCreatedAtSnapshotVersion()
                == metadataRoot.getVolumeInfo().getSnapshotVersion()) {
            // Example: a file created and deleted at version 7, while the volume is at version 7,
            // is not claimed.
            return false;
        }

        // Example: an overlay id list with two entries is skipped, while a list of zero or one
        // entry passes.
        if (metadata.getOverlayFileIdList().size() > 1) {
            // More than one overlay layer uses this inode.
            return false;
        }

        return true;
    }

    @Override
    public void handle(ReadBatch readBatch,
                       AccessSession snapshot,
                       FileAccessCapabilityFactory fileAccessCapabilityFactory,
                       VolumeFileEntry volumeFileEntry) {
        // A null inode means the volume has no inode for this file, so the record carries only the
        // file id.
        final InodeMetadata inodeMetadata =
                volumeFileEntry.lookupInode(snapshot.getTenantId(),
                        volumeId);
        if (null == inodeMetadata) {
            readBatch.add(new FileIdIndexRecord(volumeFileEntry.getFileId()));
            return;
        }

        final FileMetadata fileMetadata = snapshot.getFileMetadata(volumeFileEntry.getFileId());
        // Without a file layout no descriptor can be built, so the record carries the id and the
        // inode only.
        if (fileMetadata.getFileLayout() == null) {
            readBatch.add(new FileIdIndexRecord(volumeFileEntry.getFileId(), inodeMetadata));
            return;
        }

        // The capability does not expire and is tied to the global file id, the layout keys and
        // the layout version.
        FILEDATAMODEL.FileAccessCapability capability = fileAccessCapabilityFactory.createNonExpiring(
                CapabilityFactory.formatGlobalFileId(volumeId, volumeFileEntry.getFileId()), fileMetadata.getLayoutKeys(),
                fileMetadata.getFileLayoutVersion());
        StorageDescriptorBuilder storageDescriptorBuilder =
                new StorageDescriptorBuilder(null).withAccessCapability(capability)
                        .withStorageLayout(inodeMetadata.getStorageLayout())
                        .withFileLayout(fileMetadata.getFileLayout())
                        .withIgnoreSegmentStorage(inodeMetadata.hasMixedSegmentCreation());
        FILEDATAMODEL.FileStorageDescriptor storageDescriptor = storageDescriptorBuilder.buildStorageDescriptor();

        // A full record carries the descriptor and the file's last scrub time.
        readBatch.add(new FileIdIndexRecord(volumeFileEntry.getFileId(), inodeMetadata,
                storageDescriptor, fileMetadata.getLastScrubTimestampS()));
    }

    /**
     * Deletes the file of the given index entry and reports the result to the callback.
     */
    @Override
    public void fetch(FileIdIndexRecord mapEntry, Callback callback) {
        // A record without file ids is deleted directly; otherwise exactly one id is supported.
        Collection<Long> fileIds = mapEntry.getFileIds();
        if (fileIds.isEmpty()) {
            deleteFile(mapEntry.getFileId(), callback);
            return;
        }
        assert fileIds.size() == 1;

        try {
            final long fileId = fileIds.iterator().next();
            // Reads from the session last set by beginSession. The session must be set before the
            // first fetch.
            final InodeMetadata inodeMetadata = snapshot.getFile(fileId);
            // Inodes with a read-through limit go through the coordinator before deletion.
            if (inodeMetadata != null && inodeMetadata.hasReadThroughLimit()) {
                FileMetadata fileMetadata = snapshot.getFileMetadata(fileId);
                // A limited inode without a layout has no chunks to coordinate, so it is deleted
                // directly.
                if (fileMetadata.getFileLayout() == null) {
                    deleteFile(mapEntry.getFileId(), callback);
                    return;
                }
                // Segment 0's length is the expected size; for example, a 4096-byte first segment
                // gives 4096, which is also passed as the subsequent segment size unless the inode
                // has mixed segment creation.
                final long validStubLength = fileMetadata
                        .getFileLayout().getSegment(0).getLength();
                final long expectedSizeBytes = validStubLength;
                // The coordinator's callback performs the erase after the chunks finish, or calls
                // fetch again on conflict; the return below prevents a second, direct deletion.
                new ChunkedWriteCoordinator(volumeService, metadataClient, logBuffer, volumeId,
                        fileId, inodeMetadata.getSystemAttrs().getTruncateEpoch(), inodeMetadata.getReadThroughLimit(),
                        inodeMetadata.getStorageLayout().getOnDiskFormat().getObjectSizeBytes(), expectedSizeBytes,
                        inodeMetadata.hasMixedSegmentCreation() ? inodeMetadata.getSegmentCreationParameters()
                                .getSubsequentSegmentSizeBytes()
                                : expectedSizeBytes,
                        new RetryOnConflictCallback(this, mapEntry, callback)).startChunks();
                return;
            }
        } catch (Exception e) {
            // The session's reads throw ErrorResponseException and RetryableException undeclared.
            if (e instanceof ErrorResponseException) {
                // A metadata read error is reported to the caller, and no deletion is attempted.
                callback.onFailure(((ErrorResponseException) e).getErrorResponse());
                return;
            } else if (e instanceof RetryableException) {
                // A retryable failure goes to the fatal error handler, and the caller's callback
                // is not called here.
                FatalErrorHandler.handle(e);
                return;
            }
            // Any other exception propagates to the caller of fetch.
            throw e;
        }
        // Reached when the inode is missing or has no read-through limit; the file is then erased
        // directly.
        deleteFile(mapEntry.getFileId(), callback);
    }

    final void deleteFile(long fileId, Callback<Long, RPC.RPCHeader.ErrorResponse> callback) {
        // ListingCallback receives the caller's callback and the file id to report the erase
        // result.
        metadataClient.eraseSnapshotFile(volumeId, fileId, new ListingCallback(this, callback, fileId));
    }

    @Override
    public String describe(boolean isDetailed) {
        // The description is the current text of the log buffer.
        return logBuffer.toString();
    }

    @Override
    public void close() {
        logBuffer.close();
    }

    final MaintenanceTask task;
    private final MetadataRequests metadataClient;
    private final MaintenanceDispatcher volumeService;
    final ChunkFetchDispatcher deleteFilesRpc;
    private final VolumeBackend metadataRoot;
    private final LocalStorageTarget logBuffer;
    private final ByteString volumeId;
    private AccessSession snapshot;
}
