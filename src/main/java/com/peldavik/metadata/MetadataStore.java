/*
 * Declares, without implementing, the metadata operations, grouped by the section comments.
 * Volume-level calls are keyed by a volume uuid string or a device id. File-level calls are keyed
 * by a volume id ByteString and usually a file id. The remaining groups cover stripe and stub
 * updates, accounting and update-stream reads, and paged reads of files. Every method that takes a
 * Callback, except createVolumeCheckpoint, declares only RetryableException, and isSubscribed
 * declares no checked exception at all.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.copyfiles.FileInfo;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.accounting.UsageAccumulator;
import com.peldavik.metadata.accounting.layout.SegmentLayout;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The local metadata operations the maintenance tasks of this service run through
 * {@link MetadataRequests}, one request class each. An operation either returns its result (the
 * request hands it to its callback) or completes the callback it is given. Results are declared as
 * Object: the requests pass them on unread.
 */
public interface MetadataStore {

    // volumes

    Object syncLocalVolumeUuids(long deviceId) throws ErrorResponseException;

    /**
     * Volume-level calls name the volume by its uuid string; the file-level calls further down
     * take the volume id as a ByteString.
     */
    Object disconnectMirroredVolume(String volumeUuid) throws ErrorResponseException;

    /**
     * Read side of setMetadataLayoutVersion: the result comes back as Object, while the setter
     * takes an int.
     */
    Object getMetadataLayoutVersion(String volumeUuid) throws ErrorResponseException;

    /**
     * Takes both a device id and a volume uuid, unlike syncLocalVolumeUuids, which takes only the
     * device.
     */
    void syncLocalReplica(long deviceId, String volumeUuid) throws ErrorResponseException;

    void setMetadataLayoutVersion(String volumeUuid, int layoutVersion) throws ErrorResponseException;

    /**
     * Unlike the volume calls above it, this one may also throw RetryableException; the layout
     * version is passed along with the new mode.
     */
    void setVolumeMode(String volumeUuid, MRCMANAGEMENT.VolumeMode mode, int layoutVersion)
            throws ErrorResponseException, RetryableException;

    void deleteVolume(String volumeUuid) throws ErrorResponseException;

    void resetVolumeSnapshotsAndAccounting(String volumeUuid) throws ErrorResponseException, RetryableException;

    /**
     * Callback form: RetryableException is the only checked exception it declares.
     */
    void setLastScrubTimestamp(ByteString volumeId, long fileId, Callback callback)
            throws RetryableException;

    /**
     * devices is a raw Set, as in subscribeUpdates and listEntries, so its element type is not
     * checked at compile time.
     */
    Object getSizeAndFileCountInDomain(ByteString volumeId, DemandType demandType, Set devices,
            GLOBALCONFIGURATION.FailureDomainType type) throws ErrorResponseException, RetryableException;

    /**
     * Pairs with subscribeUpdates and dropSubscription, which take the same volume id.
     */
    boolean isSubscribed(ByteString volumeId);

    void dropSubscription(ByteString volumeId) throws ErrorResponseException;

    // files and entries

    Object create(ByteString volumeId, int volumeConnectionId) throws ErrorResponseException;

    /**
     * The accumulator comes first here and in applyUpdate and readFile, but last in lookup.
     */
    void delete(UsageAccumulator accumulator, ByteString volumeId) throws ErrorResponseException, RetryableException;

    Object getByKey(ByteString volumeId) throws ErrorResponseException;

    Object getByName(ByteString volumeId, long fileId) throws ErrorResponseException, RetryableException;

    Object lookup(ByteString volumeId, UsageAccumulator accumulator) throws ErrorResponseException;

    /**
     * snapshotVersion is a boxed Long, so null can be passed, as in resolveLinkPath and
     * getFileMetadataEntry.
     */
    Object resolvePath(ByteString volumeId, ByteString path, Long snapshotVersion)
            throws ErrorResponseException, RetryableException;

    Object resolveLinkPath(ByteString volumeId, ByteString path, Long snapshotVersion)
            throws ErrorResponseException, RetryableException;

    Object getFileMetadataEntry(RPC.UserCredentials credentials, ByteString volumeId, ByteString name,
            long dirId, Long snapshotVersion) throws ErrorResponseException, RetryableException;

    /**
     * Paged by a byte[] cursor and a limit; the directory is given both as dirId, a boxed Long,
     * and as dirPath.
     */
    Object listFilteredFiles(RPC.UserCredentials credentials, PosixPermissionGuard guard, ByteString volumeId,
            Long dirId, ByteString dirPath, Long snapshotVersion, byte[] cursor, int limit, boolean beheadedName,
            Predicate predicate) throws ErrorResponseException, RetryableException;

    void eraseDirectoryBacklink(ByteString volumeId, long fileId, Callback callback) throws RetryableException;

    Object getFileMetadata(ByteString volumeId, long fileId) throws ErrorResponseException, RetryableException;

    Object resolveExternalLocation(ByteString volumeId, ByteString locationUuid) throws ErrorResponseException;

    Object updateConvertedEncrEcBlocksTime(ByteString volumeId, long fileId) throws ErrorResponseException, RetryableException;

    void clearFileError(ByteString volumeId, long fileId) throws ErrorResponseException, RetryableException;

    /**
     * Paged like listFilteredFiles, with a byte[] token and a limit.
     */
    Object cleanupDirTreeIndex(ByteString volumeId, boolean amendMirrored, int limit, byte[] continuationToken)
            throws ErrorResponseException, RetryableException;

    Object setFileError(ByteString volumeId, long fileId, MRCDATAMODEL.FileErrorDetails.ErrorCode errorCode,
            String message) throws ErrorResponseException, RetryableException;

    void updateReplicationFactor(ByteString volumeId, InodeMetadata file, int replicationFactor)
            throws ErrorResponseException, RetryableException;

    void removeReadThroughLimit(ByteString volumeId, long fileId, Callback callback) throws RetryableException;

    void eraseSnapshotFile(ByteString volumeId, long fileId, Callback callback) throws RetryableException;

    void unlinkFile(ByteString volumeId, long dirId, long fileId, Callback callback) throws RetryableException;

    /**
     * Same parameters as ReplicaManager.forgetOrphanedFile, whose callback gets the forgotten
     * files.
     */
    void forgetOrphanedFile(ByteString volumeId, long fileId, boolean tombstoneFile, Callback callback)
            throws RetryableException;

    void forgetOrphanedFileStub(ByteString volumeId, long fileId, MRCDATAMODEL.RemoteFileStub stub,
            Callback callback) throws RetryableException;

    // stripes and stubs

    void applyStripeUpdate(ByteString volumeId, long fileId, long segmentOffset, int stripeNumber, long expectedVersion,
            long deviceId, Callback callback) throws RetryableException;

    /**
     * applyStripeUpdate plus the removeCatchUpRequired flag; the two carry the parameters of
     * ReplicaManager.addReplica and removeReplica, with the replica set version passed as
     * expectedVersion.
     */
    void applyStripeUpdateWithSync(ByteString volumeId, long fileId, long segmentOffset, int stripeNumber,
            long expectedVersion, long deviceId, boolean removeCatchUpRequired, Callback callback) throws RetryableException;

    /**
     * Matches ReplicaManager.replaceStripes, including the ByteString named volumeUuid; stripes is
     * a raw Collection.
     */
    void replaceStripes(ByteString volumeUuid, long fileId, long segmentOffset, Collection stripes, Callback callback)
            throws RetryableException;

    void clearFileStub(ByteString volumeId, long fileId) throws ErrorResponseException, RetryableException;

    Object updateFileStub(ByteString volumeId, FileInfo info, MRCDATAMODEL.RemoteFileStub stub)
            throws ErrorResponseException, RetryableException;

    void setFileStub(ByteString volumeId, long fileId, MRCDATAMODEL.RemoteFileStub stub)
            throws ErrorResponseException, RetryableException;

    // accounting and update stream

    void applyUpdate(UsageAccumulator accumulator, ByteString volumeId, MRCMANAGEMENT.LogSequenceNumber from,
            MRCMANAGEMENT.LogSequenceNumber to) throws ErrorResponseException, RetryableException;

    /** Adds a page of the volume's files to the accumulator; returns the file id the next page starts from, null at the end. */
    Long readFile(UsageAccumulator accumulator, ByteString volumeId, MRCMANAGEMENT.LogSequenceNumber lsn,
            long lastFileId) throws ErrorResponseException, RetryableException;

    Object cleanupFileIdIndex(ByteString volumeId, int limit, long exclusiveLowerBound)
            throws ErrorResponseException, RetryableException;

    void removeCatchUpRequired(ByteString volumeId, long fileId, long segmentOffset, List stripes, List versions)
            throws ErrorResponseException, RetryableException;

    void createVolumeCheckpoint(ByteString volumeId, Callback callback)
            throws ErrorResponseException, RetryableException;

    void subscribeUpdates(ByteString volumeId, long fileId, Set devices, Callback observer)
            throws RetryableException;

    // pages of files

    ReadBatch readBatch(ByteString volumeId, long cursor, boolean firstPage, int pageIndex)
            throws ErrorResponseException;

    /**
     * The readBatch overloads differ in how a page is positioned: a long file id here and in the
     * first overload, a byte[] cursor in the other two. The compiler picks one by argument types.
     */
    ReadBatch readBatch(ByteString volumeId, long startFileId, int pageSize, RequestHandler filter,
            SegmentLayout layout) throws ErrorResponseException, RetryableException;

    ReadBatch readBatch(ByteString volumeId, byte[] cursor, int pageSize)
            throws ErrorResponseException, RetryableException;

    /**
     * The byte[] form with hasMore and reverse added; batchSize takes the place of pageSize.
     */
    ReadBatch readBatch(ByteString volumeId, byte[] cursor, boolean hasMore, int batchSize, boolean reverse)
            throws ErrorResponseException, RetryableException;

    /**
     * A page of the volume's files with their layouts after startFileId (OpenFileState items with
     * their condition, ListEntriesOperation filters them by it), restricted to the given devices;
     * the files left out count as dropped.
     */
    ReadBatch listEntries(ByteString volumeId, Set devices, long startFileId, boolean firstBatch, int pageSize,
            boolean failureDomainRequest, boolean secondFlag, boolean tieringOnly, boolean onlyMarkedAsCatchUpRequired,
            long downtimeBeginTimestampMs, long createdBeforeMs, GLOBALCONFIGURATION.FailureDomainType failureDomainType)
            throws ErrorResponseException, RetryableException;
}
