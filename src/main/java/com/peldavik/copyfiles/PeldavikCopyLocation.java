package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.client.JniFileOperations;
import com.peldavik.common.copy.CopyLocation;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.ChunkFetchDispatcher;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.metadata.DemandType;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.FILEDATAMODEL;

/**
 * The Peldavik volume files are copied from: its file metadata is read through the local metadata
 * requests, its files are unlinked through the JNI client.
 */
public class PeldavikCopyLocation implements CopyLocationService {
    private final String jobId;
    private final CopyLocation location;
    private final LocalStorageTarget requestQueue;
    private final MaintenanceTaskExecutor executor;
    private final MetadataRequests metadata;
    private final ReplicaSetOperations fileAccess;
    private final MaintenanceDispatcher maintenance;
    private final ChunkFetchDispatcher chunkFetcher;
    private final JniFileOperations client;

    public PeldavikCopyLocation(String jobId, CopyLocation location, LocalStorageTarget requestQueue,
            MaintenanceTaskExecutor executor, MetadataRequests metadata, ReplicaSetOperations fileAccess,
            MaintenanceDispatcher maintenance, ChunkFetchDispatcher chunkFetcher, JniFileOperations client) {
        this.jobId = jobId;
        this.location = location;
        this.requestQueue = requestQueue;
        this.executor = executor;
        this.metadata = metadata;
        this.fileAccess = fileAccess;
        this.maintenance = maintenance;
        this.chunkFetcher = chunkFetcher;
        this.client = client;
    }

    public ByteString getVolumeBytes() {
        return location.getVolumeUuid();
    }

    /** The file with the given id, read again: its reference (parent, name, node). */
    @Override
    public void copyFileById(long fileId, Callback callback) {
        // Reads the placement with an empty set; the result reaches callback through
        // FileRefCallback.
        metadata.verifyPlacement(location.getVolumeUuid(), fileId, java.util.Set.of(), new FileRefCallback(callback));
    }

    /** Estimates the number of files and bytes to copy: those of the source volume. */
    @Override
    public void reset(Callback callback) {
        // DemandType.NONE is passed. The figures cover the whole source volume, not only the files
        // that get listed.
        metadata.getSizeAndFileCount(location.getVolumeUuid(), DemandType.NONE, callback);
    }

    @Override
    public COPYWORKER.CopyLocation getCopyLocation(FileInfo file) {
        // A fresh builder on each call, so nothing is shared between calls. The registries come
        // from the location itself.
        return COPYWORKER.CopyLocation.newBuilder()
                .setLocationPeldavik(COPYWORKER.CopyLocationPeldavik.newBuilder()
                        .setVolumeBytes(location.getVolumeUuid())
                        .addAllRegistry(location.getRegistries())
                        .setFileId(file.getFileId()))
                .build();
    }

    @Override
    public void setReplicationFactor(FileInfo file, int replicationFactor, Callback callback)
            throws ErrorResponseException {
        // Uses the file status captured at listing time. A failure may be thrown as
        // ErrorResponseException instead of reaching callback.
        metadata.updateReplicationFactor(location.getVolumeUuid(), file.getFileStatus(), replicationFactor,
                callback);
    }

    /** Dynamic metadata of the file (remote stub, layout). */
    @Override
    public void fetchMetadata(FileInfo file, Callback callback) {
        metadata.lookupDynamicFileMetadata(location.getVolumeUuid(), file.getFileId(), callback);
    }

    /**
     * Unlinks the source file unless its atime or ctime changed since it was listed (then the
     * result is TIMESTAMPS_MISMATCH).
     */
    @Override
    public void deleteFile(FileInfo file, Callback callback) {
        // The JNI call takes the UUID as a UTF-8 string. atime and ctime are the seconds values
        // from listing, so a change within the same second goes unnoticed.
        client.conditionalUnlink(location.getVolumeUuid().toStringUtf8(), file.getParentId(), file.getName(),
                file.getFileStatus().getAtimeS(), file.getFileStatus().getCtimeS(), false,
                new ConditionalUnlinkCallback(callback));
    }

    /** Deletes the local data of a file whose data now lies in an external location. */
    public void deleteOriginalFile(CopyFileInfo file, FILEDATAMODEL.FileStorageDescriptor descriptor,
            Callback callback) {
        // ErrorForwardingCallback gets no client here.
        client.deleteFileData(location.getVolumeUuid(), file.getName(), file.getFileId(), descriptor,
                new ErrorForwardingCallback(null, callback));
    }

    /** The external storage location a volume connection of the volume refers to. */
    @Override
    public void lookupVolumeConnection(int volumeConnectionId, Callback callback) {
        metadata.lookupDynamicFileMetadataAt(location.getVolumeUuid(), volumeConnectionId, callback);
    }
}
