package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.FILEDATAMODEL;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The replica and layout operations the management service ({@link MetadataManagementServiceImpl})
 * runs on the files of the local volumes. Callbacks get an RPC ErrorResponse on failure.
 */
public interface ReplicaManager {

    /** Adds a device to a stripe of a file; the callback gets the file's new storage descriptor. */
    void addReplica(ByteString volumeUuid, long fileId, long segmentOffset, int stripeNumber,
            long expectedReplicaSetVersion, long deviceId, Callback callback);

    /** Removes a device from a stripe of a file; the callback gets the file's new storage descriptor. */
    void removeReplica(ByteString volumeUuid, long fileId, long segmentOffset, int stripeNumber,
            long expectedReplicaSetVersion, long deviceId, boolean removeCatchUpRequired, Callback callback);

    FILEDATAMODEL.FileStorageDescriptor buildFileStorageDescriptor(InodeMetadata file,
            FileLayoutMetadata layout, Set storageDevices);

    /** The placement results (MRCMANAGEMENT.VerifyPlacementResponse) of the given stripes. */
    Message verifyPlacement(ByteString volumeUuid, List storageFiles, long deviceId);

    /** The callback gets the log position (MRCMANAGEMENT.LogSequenceNumber) of the checkpoint. */
    void triggerCheckpoint(ByteString volumeUuid, Callback callback);

    void replaceStripes(ByteString volumeUuid, long fileId, long segmentOffset, Collection stripes,
            Callback callback);

    /** The callback gets the list of {@link com.peldavik.metadata.ops.ForgottenFile}s. */
    void forgetOrphanedFile(ByteString volumeUuid, long fileId, boolean tombstoneFile, Callback callback);
}
