/*
 * Builds one usage message per loaded volume, holding totals from the session's counters and a
 * per-entity breakdown. collectVolumeUsages opens a non-isolated session for each volume and fills
 * a builder with buildUsage. It then passes the builder and session to UsageEntryVisitor, which
 * calls back into buildEntityUsage for each accounted entry. EXTERNAL entities are named by a
 * location uuid resolved from the volume connection and kept in an LRU cache shared by all calls
 * on this collector.
 */
package com.peldavik.metadata.accounting2;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.LruCache;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.metadata.volume.VolumeStatistics;
import com.peldavik.metadata.accounting.IndexKind;
import com.peldavik.proto.MRCDATAMODEL.DeviceClass;
import com.peldavik.proto.MRCDATAMODEL.VolumeConnection;
import com.peldavik.proto.MRCMANAGEMENT.VolumeUsage;
import com.peldavik.proto.MRCMANAGEMENT.VolumeUsage.EntityUsage;
import com.peldavik.proto.MRCMANAGEMENT.VolumeUsage.Usage;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.util.ByteStrings;
import lombok.SneakyThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Collects usage information (i.e., volume statistics) from volume access
 * sessions.
 */
public class VolumeUsageCollector {

    /**
     * Maximum number of connection-to-location entries the cache holds, 100 by default.
     */
    private static final IntegerConstant locationCacheLimit =
            new IntegerConstant("metadata.accounting.volumeConnectionExternalLocationCacheLimit", 100);
    /**
     * Reported as the location of asynchronous replication sources that name no external storage
     * location.
     */
    private static final ByteString LOCAL_LOCATION_UUID = ByteString.copyFromUtf8("LOCAL");
    
    private final VolumeManager store;
    /**
     * Maps a volume connection id to its location uuid; it is keyed by the id alone and accessed
     * only inside the synchronized resolveExternalLocationUuid.
     */
    private final LruCache locationCache;

    public VolumeUsageCollector(VolumeManager store) {
        this.store = store;
        locationCache = new LruCache(locationCacheLimit.get());
    }

    /**
     * Return usage for the given volumes, or for all volumes if none are given.
     *
     * @param volumeUuids set of volumes to be collected
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public Collection<MRCMANAGEMENT.VolumeUsage> collectVolumeUsages(Collection<ByteString> volumeUuids) {
        Collection<MRCMANAGEMENT.VolumeUsage> usages = new ArrayList<>();
        // An empty collection means every device id known to the store; a non-empty one is used as
        // given, duplicates included.
        for (ByteString volumeUuid : volumeUuids.isEmpty() ? store.getDeviceIds() : volumeUuids) {
            // Volumes without a loaded backend on this service are left out of the result.
            if (!store.isVolumeLoaded(volumeUuid)) {
                continue;
            }
            // The session is closed after each volume, also when reading it fails.
            try (AccessSession session = store.openOnlineVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {
                MRCMANAGEMENT.VolumeUsage.Builder usageBuilder = MRCMANAGEMENT.VolumeUsage.newBuilder()
                        .setVolumeUuidBytes(volumeUuid)
                        .setTotalUsage(buildUsage(session))
                        .setCatchUpRequiredFileCount(session.getCatchUpRequiredFileCount());
                assert usageBuilder.getCatchUpRequiredFileCount() >= 0L;
                // Must run before build, because the visitor adds entity usages, one per accounted
                // entry, to this same builder.
                session.applyUsageUpdate(new UsageEntryVisitor(this, session, usageBuilder));
                usages.add(usageBuilder.build());
            } catch (Exception ex) {
                // the session's reads throw ErrorResponseException undeclared
                if (ex instanceof ErrorResponseException
                        && ErrorClassifier.isRetryableException((ErrorResponseException) ex)) {
                    // ignorable errors skip this volume
                } else {
                    // Everything else, including the visitor's UnsupportedOperationException, ends
                    // the whole collection, and SneakyThrows lets checked exceptions pass without
                    // a throws clause; a retryable ErrorResponseException instead leaves only this
                    // volume out of the result.
                    throw ex;
                }
            }
        }
        return usages;
    }

    MRCMANAGEMENT.VolumeUsage.EntityUsage.Builder buildEntityUsage(
            IndexKind indexKind, byte[] key, VolumeStatistics statistics, AccessSession session) {
        assert !statistics.isIsolated():
                String.format("Accounting of volume %s, type %s has gone negative for key %s: %s",
                session.getVolumeUuidBytes().toStringUtf8(), indexKind, new String(key, StandardCharsets.UTF_8), statistics);
        MRCMANAGEMENT.VolumeUsage.Usage.Builder usageBuilder = MRCMANAGEMENT.VolumeUsage.Usage.newBuilder();
        // avoid serializing zeros
        if (statistics.getFileCount() > 0) {
            usageBuilder.setFileCount(statistics.getFileCount());
        }
        if (statistics.getErrorCount() > 0) {
            usageBuilder.setErrorCount(statistics.getErrorCount());
        }
        if (statistics.getDirectoryCount() > 0) {
            usageBuilder.setLogicalBytes(statistics.getDirectoryCount());
        }
        if (statistics.getSpecialFileCount() > 0) {
            usageBuilder.setHddPhysicalBytes(statistics.getSpecialFileCount());
        }
        if (statistics.getReplicaCount() > 0) {
            usageBuilder.setSsdPhysicalBytes(statistics.getReplicaCount());
        }
        if (statistics.getTreeVersion() > 0) {
            usageBuilder.setNvmePhysicalBytes(statistics.getTreeVersion());
        }
        if (statistics.getUnlinkedFileCount() > 0) {
            usageBuilder.setHddAllocatedBytes(statistics.getUnlinkedFileCount());
        }
        if (statistics.getSegmentCount() > 0) {
            usageBuilder.setSsdAllocatedBytes(statistics.getSegmentCount());
        }
        if (statistics.getCurrentSnapshotVersion() > 0) {
            usageBuilder.setNvmeAllocatedBytes(statistics.getCurrentSnapshotVersion());
        }
        ByteString entityBytes;
        if (indexKind == IndexKind.EXTERNAL) {
            // After the prefix is removed, the first eight bytes are read as a big-endian
            // connection id; e.g. seven zero bytes followed by 0x2A give id 42, and fewer than
            // eight bytes make Longs.fromByteArray throw.
            long volumeConnectionId = Longs.fromByteArray(IndexKind.EXTERNAL.removePrefixFromKey(key));
            entityBytes = resolveExternalLocationUuid(volumeConnectionId, session);
        } else {
            // Other kinds turn the key into entity bytes through the index kind itself.
            entityBytes = indexKind.toEntityBytes(key);
        }
        return MRCMANAGEMENT.VolumeUsage.EntityUsage.newBuilder()
                .setEntityBytes(entityBytes)
                .setUsage(usageBuilder);
    }

    /**
     * synchronized serializes the cache lookup, the session read and the insert, so concurrent
     * collections on this collector do not interleave on the LRU cache.
     */
    @SneakyThrows
    private synchronized ByteString resolveExternalLocationUuid(long volumeConnectionId, AccessSession session) {
        ByteString externalLocationUuid = (ByteString) locationCache.get(volumeConnectionId);
        if (externalLocationUuid == null) {
            MRCDATAMODEL.VolumeConnection volumeConnection = session.getVolumeConnection(volumeConnectionId);
            if (volumeConnection == null) {
                // A missing connection surfaces as an ErrorResponseException, which
                // collectVolumeUsages handles like any other: it skips the volume if
                // ErrorClassifier finds the error retryable and rethrows it otherwise.
                throw new ErrorResponseException(
                        RPC.ErrorType.ENTITY_NOT_FOUND,
                        "Volume connection id %d not found.",
                        volumeConnectionId);
            }
            // Only external storage locations and asynchronous replication sources map to a
            // location; any other connection type throws.
            switch (volumeConnection.getConnectionType()) {
                case EXTERNAL_STORAGE_LOCATION:
                    externalLocationUuid = volumeConnection.getExternalStorageLocation()
                            .getExternalStorageLocationUuidBytes();
                    break;
                case ASYNC_REPLICATION_SOURCE:
                    if (volumeConnection.getAsyncReplicationSource()
                            .getExternalStorageLocationUuidBytes().isEmpty()) {
                        // no external location set: reported under the local uuid
                        externalLocationUuid = LOCAL_LOCATION_UUID;
                    } else {
                        externalLocationUuid = volumeConnection.getAsyncReplicationSource()
                                .getExternalStorageLocationUuidBytes();
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported volume connection type " + volumeConnection);
            }
            assert !ByteStrings.isNullOrEmpty(externalLocationUuid) : "unknown external location uuid";
            // Stored only after a successful resolve, so failures are retried on the next call
            // rather than remembered.
            locationCache.put(volumeConnectionId, externalLocationUuid);
        }
        return externalLocationUuid;
    }

    /**
     * Creates a Usage-builder that is initialized with the counters of the
     * given session.
     */
    private static MRCMANAGEMENT.VolumeUsage.Usage.Builder buildUsage(AccessSession session) {
        // Totals come straight from the session's counters, one per field, with physical and
        // allocated bytes read separately for each device class.
        MRCMANAGEMENT.VolumeUsage.Usage.Builder builder = MRCMANAGEMENT.VolumeUsage.Usage.newBuilder()
                .setFileCount(session.getFileCount())
                .setErrorCount(session.getErrorFileCount())
                .setDirectoryCount(session.getDirectoryCount())
                .setSpecialFilesCount(session.getSymlinkCount())
                .setDeleteAfterRetentionFileCount(session.getRetentionExpiredFileCount())
                .setLogicalBytes(session.getUsageBytes())
                .setHddPhysicalBytes(session.getDeviceBytes(MRCDATAMODEL.DeviceClass.HDD))
                .setSsdPhysicalBytes(session.getDeviceBytes(MRCDATAMODEL.DeviceClass.SSD))
                .setNvmePhysicalBytes(session.getDeviceBytes(MRCDATAMODEL.DeviceClass.NVME))
                .setHddAllocatedBytes(session.getDeviceSecondaryBytes(MRCDATAMODEL.DeviceClass.HDD))
                .setSsdAllocatedBytes(session.getDeviceSecondaryBytes(MRCDATAMODEL.DeviceClass.SSD))
                .setNvmeAllocatedBytes(session.getDeviceSecondaryBytes(MRCDATAMODEL.DeviceClass.NVME));
        // With assertions enabled, a negative counter fails here with the volume uuid as the
        // message; without them, the values are passed on as read.
        assert builder.getFileCount() >= 0L : session.getVolumeUuid();
        assert builder.getErrorCount() >= 0L : session.getVolumeUuid();
        assert builder.getDirectoryCount() >= 0L : session.getVolumeUuid();
        assert builder.getSpecialFilesCount() >= 0L : session.getVolumeUuid();
        assert builder.getDeleteAfterRetentionFileCount() >= 0L : session.getVolumeUuid();
        assert builder.getLogicalBytes() >= 0L : session.getVolumeUuid();
        assert builder.getHddPhysicalBytes() >= 0L : session.getVolumeUuid();
        assert builder.getSsdPhysicalBytes() >= 0L : session.getVolumeUuid();
        assert builder.getNvmePhysicalBytes() >= 0L : session.getVolumeUuid();
        assert builder.getHddAllocatedBytes() >= 0L : session.getVolumeUuid();
        assert builder.getSsdAllocatedBytes() >= 0L : session.getVolumeUuid();
        assert builder.getNvmeAllocatedBytes() >= 0L : session.getVolumeUuid();
        return builder;
    }
}
