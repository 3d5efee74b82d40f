package com.peldavik.registry.database.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL.S3Metadata;
import com.peldavik.proto.DIRDATAMODEL.UuidRecord;
import com.peldavik.proto.RPC;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.QuotaIndex;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.stores.VolumeLoad;
import com.peldavik.registry.database.usage.QuotaSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import lombok.SneakyThrows;

/**
 * The volume registry: volume records keyed by volume UUID, and the name index over them.
 */
public class VolumeDatabase {

    /**
     * Volume name index key: "tenant id/volume name" of a volume that is not deleted; deleted
     * volumes leave the index, so a name resolves to at most one live volume of a tenant.
     */
    public static final Function volumeNameKey = record -> {
        FilesystemVolume volume = ((UuidRecord) record).getVolume();
        if (volume.getDeleted() || volume.getName().isEmpty()) {
            return null;
        }
        return Collections.singletonList(nameKey(volume.getName(), volume.getTenantId()));
    };

    /** Bucket name index keys: the names of the buckets of a volume that is not deleted. */
    public static final Function bucketNameKey = record -> {
        FilesystemVolume volume = ((UuidRecord) record).getVolume();
        if (volume.getDeleted() || volume.getS3Metadata().getBucketsCount() == 0) {
            return null;
        }
        List keys = new ArrayList();
        for (S3Metadata.Bucket bucket : volume.getS3Metadata().getBucketsList()) {
            keys.add(bucket.getName());
        }
        return keys;
    };

    /**
     * Default bucket index keys: "tenant id/bucket name" of the buckets of a tenant's default
     * volume that is not deleted.
     */
    public static final Function defaultBucketTenantIdKey = record -> {
        FilesystemVolume volume = ((UuidRecord) record).getVolume();
        if (volume.getDeleted() || !volume.getS3Metadata().getTenantDefault()) {
            return null;
        }
        List keys = new ArrayList();
        for (S3Metadata.Bucket bucket : volume.getS3Metadata().getBucketsList()) {
            keys.add(nameKey(bucket.getName(), volume.getTenantId()));
        }
        return keys;
    };

    private final Table2<UuidRecord> volumes;
    private final QuotaIndex nameIndex;

    /** The accounted usage of the volumes; set once the registry has opened its usage table. */
    private volatile UsageCache usage;

    public VolumeDatabase(Table2 volumes, QuotaIndex nameIndex) {
        this.volumes = volumes;
        this.nameIndex = nameIndex;
    }

    public void setUsage(UsageCache usage) {
        this.usage = usage;
    }

    /** The accounted usage of the volumes (see {@link #setUsage}). */
    public UsageCache getSystemStats() {
        return usage;
    }

    /** Starts loading the stored volumes into a new system state, accounted for the quotas. */
    public VolumeLoad startLoad(QuotaSource quotaSource) {
        // The new system state's quotas, now the quota manager's, take the usage changes over.
        usage.setListener(quotaSource);
        return new VolumeLoad(quotaSource);
    }

    /** Removes the volume record (a deleted volume's tombstone). */
    public void removeVolume(String uuid, DatabaseTransaction tx) {
        volumes.deleteIn(uuid, tx);
    }

    /** Writes the volume record (a deleted one stays, marked deleted). */
    public void putVolume(FilesystemVolume volume, DatabaseTransaction tx) {
        volumes.putIn(volume.getUuid(), UuidRecord.newBuilder().setVolume(volume).build(), tx);
    }

    static String nameKey(String name, String tenantId) {
        return tenantId + "/" + name;
    }

    public DatabaseTransaction beginTransaction() {
        return volumes.newBatch();
    }

    /** @return the volume, deleted or not, or null if the UUID was never registered */
    public FilesystemVolume getVolume(String uuid) {
        return getVolume(uuid, null);
    }

    /** Like {@link #getVolume(String)}, as the transaction sees it (null: outside any). */
    public FilesystemVolume getVolume(String uuid, DatabaseTransaction tx) {
        UuidRecord record = volumes.getInBatch(uuid, tx);
        return record == null || !record.hasVolume() ? null : record.getVolume();
    }

    public FilesystemVolume getVolumeRecord(String uuid) {
        return getVolume(uuid, null);
    }

    /** @return the tenant of the volume; fails with ENTITY_NOT_FOUND for a volume never registered */
    @SneakyThrows
    public ByteString getTenantIdForVolume(ByteString volumeUuid) {
        FilesystemVolume volume = getVolume(volumeUuid.toStringUtf8());
        if (volume == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "Volume %s not found", volumeUuid.toStringUtf8());
        }
        return volume.getTenantIdBytes();
    }

    public boolean volumeExists(String uuid, DatabaseTransaction tx) {
        return getVolume(uuid, tx) != null;
    }

    /** The live volumes of a tenant with the given name. */
    public List<FilesystemVolume> findVolumesByName(String name, String tenantId, DatabaseTransaction tx) {
        List<FilesystemVolume> result = new ArrayList<>();
        for (Object record : nameIndex.lookupEntries(nameKey(name, tenantId), tx)) {
            result.add(((UuidRecord) record).getVolume());
        }
        return result;
    }

    /** Visits every volume, deleted ones included. */
    public void visitVolumes(RecordVisitor<FilesystemVolume> visitor) {
        volumes.forEach((RecordVisitor<UuidRecord>) (key, record) ->
                record.hasVolume() && visitor.visit(key, record.getVolume()));
    }

    /**
     * Visits the volumes that match every non-empty filter: one of the UUIDs, one of the tenants,
     * a replica on one of the devices.
     */
    public void visitVolumesMatching(boolean includeDeleted, Collection<ByteString> volumeIds,
            Collection<ByteString> tenantIds, Collection<Long> deviceIds,
            RecordVisitor<FilesystemVolume> visitor) {
        volumes.forEach(new VolumeMatchVisitor(this, includeDeleted, deviceIds, tenantIds, volumeIds, visitor));
    }

    public void forEachVolumeOfTenant(String tenantId, RecordVisitor<FilesystemVolume> visitor) {
        visitVolumesMatching(false, Collections.emptyList(),
                Collections.singletonList(ByteString.copyFromUtf8(tenantId)), Collections.emptyList(), visitor);
    }

    /** @return the volumes that are not deleted */
    public List<FilesystemVolume> listVolumes() throws ErrorResponseException {
        List<FilesystemVolume> result = new ArrayList<>();
        volumes.forEach(new VolumeRecordCollector(this, result));
        return result;
    }

    /** @return every volume record, deleted ones included */
    public List<FilesystemVolume> getAllVolumes() {
        List<FilesystemVolume> result = new ArrayList<>();
        visitVolumes(new FilesystemVolumeCollector(this, result));
        return result;
    }
}
