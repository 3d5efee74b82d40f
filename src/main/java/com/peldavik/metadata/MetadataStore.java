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

    Object syncLocalVolumeUuids(long volumeId) throws ErrorResponseException;

    Object disconnectMirroredVolume(String name) throws ErrorResponseException;

    Object getMetadataLayoutVersion(String volumeName) throws ErrorResponseException;

    void syncLocalReplica(long volumeId, String name) throws ErrorResponseException;

    void setMetadataLayoutVersion(String volumeName, int limit) throws ErrorResponseException;

    void setVolumeMode(String volumeName, MRCMANAGEMENT.VolumeMode mode, int limit)
            throws ErrorResponseException, RetryableException;

    void deleteVolume(String volumeName) throws ErrorResponseException;

    void resetVolumeSnapshotsAndAccounting(String volumeName) throws ErrorResponseException, RetryableException;

    void setLastScrubTimestamp(ByteString volumeId, long lastScrubTimestamp, Callback callback)
            throws RetryableException;

    Object getSizeAndFileCountInDomain(ByteString volumeId, DemandType demandType, Set devices,
            GLOBALCONFIGURATION.FailureDomainType type) throws ErrorResponseException, RetryableException;

    boolean isSubscribed(ByteString volumeId);

    void dropSubscription(ByteString volumeId) throws ErrorResponseException;

    // files and entries

    Object create(ByteString name, int mode) throws ErrorResponseException;

    void delete(UsageAccumulator handle, ByteString name) throws ErrorResponseException, RetryableException;

    Object getByKey(ByteString key) throws ErrorResponseException;

    Object getByName(ByteString name, long generation) throws ErrorResponseException, RetryableException;

    Object lookup(ByteString name, UsageAccumulator handle) throws ErrorResponseException;

    Object resolvePath(ByteString key, ByteString secondaryKey, Long version)
            throws ErrorResponseException, RetryableException;

    Object resolveLinkPath(ByteString key, ByteString secondaryKey, Long version)
            throws ErrorResponseException, RetryableException;

    Object getFileMetadataEntry(RPC.UserCredentials credentials, ByteString parent, ByteString name,
            long permissions, Long repoId) throws ErrorResponseException, RetryableException;

    Object listFilteredFiles(RPC.UserCredentials credentials, PosixPermissionGuard filter, ByteString startKey,
            Long startVersion, ByteString endKey, Long endVersion, byte[] cursor, int limit, boolean reverse,
            Predicate predicate) throws ErrorResponseException, RetryableException;

    void eraseDirectoryBacklink(ByteString fileId, long anchor, Callback callback) throws RetryableException;

    Object getFileMetadata(ByteString name, long version) throws ErrorResponseException, RetryableException;

    Object resolveExternalLocation(ByteString key, ByteString value) throws ErrorResponseException;

    Object updateConvertedEncrEcBlocksTime(ByteString key, long id) throws ErrorResponseException, RetryableException;

    void clearFileError(ByteString key, long id) throws ErrorResponseException, RetryableException;

    Object cleanupDirTreeIndex(ByteString key, boolean enabled, int mode, byte[] payload)
            throws ErrorResponseException, RetryableException;

    Object setFileError(ByteString key, long inodeId, MRCDATAMODEL.FileErrorDetails.ErrorCode errorCode,
            String message) throws ErrorResponseException, RetryableException;

    void updateReplicationFactor(ByteString key, InodeMetadata inode, int replicationFactor)
            throws ErrorResponseException, RetryableException;

    void removeReadThroughLimit(ByteString key, long id, Callback callback) throws RetryableException;

    void eraseSnapshotFile(ByteString fileId, long offset, Callback callback) throws RetryableException;

    void unlinkFile(ByteString fileId, long offset, long size, Callback callback) throws RetryableException;

    void forgetOrphanedFile(ByteString fileId, long offset, boolean isFile, Callback callback)
            throws RetryableException;

    void forgetOrphanedFileStub(ByteString fileId, long offset, MRCDATAMODEL.RemoteFileStub remoteFile,
            Callback callback) throws RetryableException;

    // stripes and stubs

    void applyStripeUpdate(ByteString key, long offset, long length, int stripeIndex, long startBlock,
            long endBlock, Callback callback) throws RetryableException;

    void applyStripeUpdateWithSync(ByteString key, long offset, long length, int stripeIndex,
            long startBlock, long endBlock, boolean sync, Callback callback) throws RetryableException;

    void replaceStripes(ByteString key, long id, long secondId, Collection stripes, Callback callback)
            throws RetryableException;

    void clearFileStub(ByteString key, long id) throws ErrorResponseException, RetryableException;

    Object updateFileStub(ByteString key, FileInfo info, MRCDATAMODEL.RemoteFileStub stub)
            throws ErrorResponseException, RetryableException;

    void setFileStub(ByteString key, long fileId, MRCDATAMODEL.RemoteFileStub stub)
            throws ErrorResponseException, RetryableException;

    // accounting and update stream

    void applyUpdate(UsageAccumulator handle, ByteString volumeId, MRCMANAGEMENT.LogSequenceNumber from,
            MRCMANAGEMENT.LogSequenceNumber to) throws ErrorResponseException, RetryableException;

    /** Adds a page of the volume's files to the accumulator; returns the file id the next page starts from, null at the end. */
    Long readFile(UsageAccumulator handle, ByteString volumeId, MRCMANAGEMENT.LogSequenceNumber lsn,
            long lastFileId) throws ErrorResponseException, RetryableException;

    Object cleanupFileIdIndex(ByteString key, int index, long version)
            throws ErrorResponseException, RetryableException;

    void removeCatchUpRequired(ByteString key, long startOffset, long endOffset, List addedItems, List removedItems)
            throws ErrorResponseException, RetryableException;

    void createVolumeCheckpoint(ByteString handle, Callback callback)
            throws ErrorResponseException, RetryableException;

    void subscribeUpdates(ByteString key, long id, Set types, Callback observer)
            throws RetryableException;

    // pages of files

    ReadBatch readBatch(ByteString volumeId, long cursor, boolean firstPage, int pageIndex)
            throws ErrorResponseException;

    ReadBatch readBatch(ByteString volumeId, long startFileId, int pageSize, RequestHandler filter,
            SegmentLayout handler) throws ErrorResponseException, RetryableException;

    ReadBatch readBatch(ByteString fileIds, byte[] cursor, int pageSize)
            throws ErrorResponseException, RetryableException;

    ReadBatch readBatch(ByteString prefix, byte[] cursor, boolean hasMore, int batchSize, boolean reverse)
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
