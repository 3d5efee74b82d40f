/*
 * Collects a copy-on-write edit of one filesystem volume record and records which kinds of change
 * it made. One constructor wraps an existing record and copies it into a builder only on the first
 * real change, through builderFor. The other starts from a builder for a new volume and records
 * its creation events at once. Each update method compares the request with getProto() and returns
 * early when nothing would change, so no event is recorded. Callers drain the events with
 * drainChangeEvents before build(), which returns the original record for a deletion and the built
 * record otherwise.
 */
package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.proto.DIRDATAMODEL.AsyncReplicationSource;
import com.peldavik.proto.DIRDATAMODEL.AsyncReplicationSourceOrBuilder;
import com.peldavik.proto.DIRDATAMODEL.AsyncReplicationState;
import com.peldavik.proto.DIRDATAMODEL.AsyncReplicationStateOrBuilder;
import com.peldavik.proto.DIRDATAMODEL.CORSConfiguration;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolumeOrBuilder;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL.S3Metadata.Bucket;
import com.peldavik.proto.DIRDATAMODEL.S3Metadata.BucketVersioning;
import com.peldavik.proto.DIRDATAMODEL.S3Metadata.ObjectLockMode;
import com.peldavik.proto.DIRDATAMODEL.WebsiteConfiguration;
import com.peldavik.registry.publisher.VolumeChangeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

public class VolumeUpdate extends AbstractVolume {
    /**
     * Unmodified record this edit starts from; null for a newly created volume. It is the copy
     * source for builder and the result of build() after markDeleted.
     */
    private final DIRDATAMODEL.FilesystemVolume original;
    /**
     * Stays null until the first change; whether it is non-null is what hasPendingUpdates reports.
     */
    private DIRDATAMODEL.FilesystemVolume.Builder builder;
    private boolean deleted;
    /**
     * Kinds of change made since the last drain; an EnumSet, so several edits of one kind yield a
     * single event.
     */
    private EnumSet<VolumeChangeType> pendingEvents;

    VolumeUpdate(LiveVolume volume, DIRDATAMODEL.FilesystemVolume original) {
        super(volume);
        assert !volume.getProto().getDeleted();
        this.original = original;
        this.pendingEvents = EnumSet.noneOf(VolumeChangeType.class);
    }

    /**
     * For a new volume the builder already holds the whole record, so hasPendingUpdates is true at
     * once and the creation events are recorded up front.
     */
    VolumeUpdate(LiveVolume volume, DIRDATAMODEL.FilesystemVolume.Builder builder) {
        super(volume);
        this.original = null;
        this.builder = builder;

        if (builder.hasS3Metadata()) {
            this.pendingEvents = EnumSet.of(VolumeChangeType.VOLUME_LIFECYCLE,
                    VolumeChangeType.VOLUME_S3);
        } else {
            this.pendingEvents = EnumSet.of(VolumeChangeType.VOLUME_LIFECYCLE);
        }
    }

    /**
     * The only update method that tells the caller whether anything changed; it returns false when
     * the id is equal to the current one.
     */
    public boolean updateTenantId(ByteString tenantId) {
        if (tenantId.equals(getTenantIdBytes()))
            return false;
        builderFor(VolumeChangeType.VOLUME_LIFECYCLE).setTenantIdBytes(tenantId);
        return true;
    }

    public void updateName(ByteString name) {
        if (name.equals(getNameBytes()))
            return;
        builderFor(VolumeChangeType.VOLUME_LIFECYCLE).setNameBytes(name);
    }

    public void updateLastCleanupMs(long millis) {
        // Maintenance timestamps only move forward: with 1000 stored, a call with 900 or 1000 is
        // ignored and a call with 1100 is written.
        if (millis <= getLastCleanupMs())
            return;
        builderFor(VolumeChangeType.VOLUME_MAINTENANCE_TIMESTAMPS).setLastCleanupMs(millis);
    }

    public void updateLastEnforcePlacementTaskMs(long millis) {
        if (millis <= getLastEnforcePlacementTaskMs())
            return;
        // builderFor has already made builder non-null, so the tiering step below writes to it
        // directly under the same maintenance event.
        builderFor(VolumeChangeType.VOLUME_MAINTENANCE_TIMESTAMPS).setLastEnforcePlacementTaskMs(
                millis);
        // Also advance the tiering timestamp if it is older.
        if (getLastTieringTaskMs() < millis)
            builder.setLastTieringTaskMs(millis);
    }

    public void updateLastRetentionCleanupMs(long millis) {
        if (millis <= getLastRetentionCleanupMs())
            return;
        builderFor(VolumeChangeType.VOLUME_MAINTENANCE_TIMESTAMPS)
                .setLastRetentionCleanupMs(millis);
    }

    public void updateLastFinishedScrubMs(long millis) {
        if (millis <= getLastFinishedScrubMs())
            return;
        builderFor(VolumeChangeType.VOLUME_MAINTENANCE_TIMESTAMPS).setLastFinishedScrubMs(millis);
    }

    public void updateLastSuccessfulScrubMs(long millis) {
        if (millis <= getLastSuccessfulScrubMs())
            return;
        builderFor(VolumeChangeType.VOLUME_MAINTENANCE_TIMESTAMPS).setLastSuccessfulScrubMs(
                millis);
        // Also advance the finished scrub timestamp if it is older.
        if (getLastFinishedScrubMs() < millis)
            builder.setLastFinishedScrubMs(millis);
    }

    public void updateLastTieringTaskMs(long millis) {
        if (millis <= getLastTieringTaskMs())
            return;
        builderFor(VolumeChangeType.VOLUME_MAINTENANCE_TIMESTAMPS).setLastTieringTaskMs(millis);
    }

    public void updateLastPeriodicRecodeMs(long millis) {
        if (millis <= getLastPeriodicRecodeMs())
            return;
        builderFor(VolumeChangeType.VOLUME_MAINTENANCE_TIMESTAMPS).setLastPeriodicRecodeMs(millis);
    }

    public void updateErasureRequestTimestampMs(long millis) {
        // Unlike the other timestamps, this one is written whenever it differs, even to an earlier
        // value; while it is unset, any value is written.
        if (hasErasureRequestTimestamp() && millis == getErasureRequestTimestampMs())
            return;
        builderFor(VolumeChangeType.VOLUME_MAINTENANCE_TIMESTAMPS).setErasureRequestTimestampMs(
                millis);
    }

    public void clearErasureRequestTimestamp() {
        if (!hasErasureRequestTimestamp())
            return;
        builderFor(VolumeChangeType.VOLUME_MAINTENANCE_TIMESTAMPS).clearErasureRequestTimestampMs();
    }

    public void addS3Bucket(ByteString bucketName) {
        // Appends an entry without looking for an existing bucket of the same name.
        assert isTenantDefault() : "not the default bucket volume " + getProto();

        builderFor(VolumeChangeType.VOLUME_S3).getS3MetadataBuilder().addBuckets(
                DIRDATAMODEL.S3Metadata.Bucket.newBuilder().setNameBytes(bucketName));
    }

    public void removeS3Bucket(ByteString bucketName) {
        // The index comes from getProto(), which is the builder once one exists, so it matches the
        // builder's bucket list used below.
        int index = indexOfBucket(getProto().getS3Metadata(), bucketName);
        if (index < 0)
            return;

        // For an exclusive volume the whole S3 metadata is cleared, including the exclusive flag,
        // rather than only the bucket entry.
        if (isExclusiveVolumeBucket()) {
            builderFor(VolumeChangeType.VOLUME_S3).clearS3Metadata();
        } else {
            builderFor(VolumeChangeType.VOLUME_S3).getS3MetadataBuilder().removeBuckets(index);
        }
    }

    /**
     * Returns the bucket names and clears all S3 metadata. With no buckets it returns an empty
     * list and records no event.
     */
    public Collection<ByteString> drainBucketNames() {
        Collection<DIRDATAMODEL.S3Metadata.Bucket> buckets = getBuckets();
        if (buckets.isEmpty())
            return Collections.emptyList();

        Collection<ByteString> list = new ArrayList<>(buckets.size());
        for (DIRDATAMODEL.S3Metadata.Bucket b : buckets) {
            list.add(b.getNameBytes());
        }

        builderFor(VolumeChangeType.VOLUME_S3).clearS3Metadata();

        return list;
    }

    public void setExclusiveBucket(ByteString bucketName) {
        // Returns early when the volume is already exclusive, so bucketName is then ignored even
        // if it differs from the stored bucket.
        if (isExclusiveVolumeBucket())
            return;

        assert getBuckets().isEmpty() : "volume not exclusive";
        assert !isTenantDefault() : "tenant default must not be exclusive";

        builderFor(VolumeChangeType.VOLUME_S3).getS3MetadataBuilder()
                .setExclusiveVolumeBucket(true).addBuckets(
                        DIRDATAMODEL.S3Metadata.Bucket.newBuilder().setNameBytes(bucketName));
    }

    public void setBucketWebsite(ByteString bucketName,
            DIRDATAMODEL.WebsiteConfiguration website) {
        int index = indexOfBucket(getProto().getS3Metadata(), bucketName);
        // A missing bucket or an equal configuration leaves the record and the event set
        // untouched.
        if (index < 0 || website.equals(getWebsiteConfiguration(bucketName)))
            return;

        builderFor(VolumeChangeType.VOLUME_S3).getS3MetadataBuilder().getBucketsBuilder(index)
                .setWebsiteConfiguration(website);
    }

    public void clearBucketWebsite(ByteString bucketName) {
        int index = indexOfBucket(getProto().getS3Metadata(), bucketName);
        if (index < 0 || !getProto().getS3Metadata().getBuckets(index).hasWebsiteConfiguration())
            return;

        builderFor(VolumeChangeType.VOLUME_S3).getS3MetadataBuilder().getBucketsBuilder(index)
                .clearWebsiteConfiguration();
    }

    public void setBucketCors(ByteString bucketName, DIRDATAMODEL.CORSConfiguration cors) {
        int index = indexOfBucket(getProto().getS3Metadata(), bucketName);
        if (index < 0 || cors.equals(getCorsConfiguration(bucketName)))
            return;

        builderFor(VolumeChangeType.VOLUME_S3).getS3MetadataBuilder().getBucketsBuilder(index)
                .setCorsConfiguration(cors);
    }

    public void updateBucketVersioning(ByteString bucketName,
            DIRDATAMODEL.S3Metadata.BucketVersioning versioning) {
        int index = indexOfBucket(getProto().getS3Metadata(), bucketName);
        if (index < 0 || versioning.equals(getBucketVersioning(bucketName)))
            return;

        builderFor(VolumeChangeType.VOLUME_S3).getS3MetadataBuilder().getBucketsBuilder(index)
                .setBucketVersioning(versioning);
    }

    public void setBucketObjectLock(ByteString bucketName, int retentionDays, int retentionYears,
            DIRDATAMODEL.S3Metadata.ObjectLockMode mode) {
        int index = indexOfBucket(getProto().getS3Metadata(), bucketName);
        // This setter has no equality check, so the S3 event is recorded on every call for an
        // existing bucket.
        if (index < 0)
            return;

        builderFor(VolumeChangeType.VOLUME_S3).getS3MetadataBuilder().getBucketsBuilder(index)
                .setObjectLockDefaultRetentionDays(retentionDays)
                .setObjectLockDefaultRetentionYears(retentionYears).setObjectLockDefaultMode(mode);
    }

    public void clearBucketCors(ByteString bucketName) {
        int index = indexOfBucket(getProto().getS3Metadata(), bucketName);
        if (index < 0 || !getProto().getS3Metadata().getBuckets(index).hasCorsConfiguration())
            return;

        builderFor(VolumeChangeType.VOLUME_S3).getS3MetadataBuilder().getBucketsBuilder(index)
                .clearCorsConfiguration();
    }

    public void markTenantDefault() {
        if (isTenantDefault())
            return;

        builderFor(VolumeChangeType.VOLUME_S3).getS3MetadataBuilder().setTenantDefault(true);
    }

    public void clearTenantDefault() {
        if (!isTenantDefault())
            return;

        builderFor(VolumeChangeType.VOLUME_S3).getS3MetadataBuilder().setTenantDefault(false);
    }

    public void updateAsyncReplicationState(
            DIRDATAMODEL.AsyncReplicationStateOrBuilder asyncReplicationState) {
        // The check uses the equals of the object returned by getProto(); the update is skipped
        // only when that returns true. The two branches pick the builder or the message overload
        // of the setter.
        if (((Object) getProto().getAsyncReplicationStateOrBuilder()).equals(asyncReplicationState))
            return;
        if (asyncReplicationState instanceof DIRDATAMODEL.AsyncReplicationState.Builder)
            builderFor(VolumeChangeType.VOLUME_MIRRORING).setAsyncReplicationState(
                    (DIRDATAMODEL.AsyncReplicationState.Builder) asyncReplicationState);
        else
            builderFor(VolumeChangeType.VOLUME_MIRRORING).setAsyncReplicationState(
                    (DIRDATAMODEL.AsyncReplicationState) asyncReplicationState);
    }

    public void updateAsyncReplicationSource(
            DIRDATAMODEL.AsyncReplicationSourceOrBuilder asyncReplicationSource) {
        if (((Object) getProto().getAsyncReplicationSourceOrBuilder()).equals(asyncReplicationSource))
            return;
        if (asyncReplicationSource instanceof DIRDATAMODEL.AsyncReplicationSource.Builder)
            builderFor(VolumeChangeType.VOLUME_MIRRORING).setAsyncReplicationSource(
                    (DIRDATAMODEL.AsyncReplicationSource.Builder) asyncReplicationSource);
        else
            builderFor(VolumeChangeType.VOLUME_MIRRORING).setAsyncReplicationSource(
                    (DIRDATAMODEL.AsyncReplicationSource) asyncReplicationSource);
    }

    public void clearAsyncReplication() {
        // Skipped when neither field is set, so clearing an unreplicated volume records no event.
        if (!getProto().hasAsyncReplicationState() && !getProto().hasAsyncReplicationSource())
            return;

        builderFor(VolumeChangeType.VOLUME_MIRRORING).clearAsyncReplicationSource()
                .clearAsyncReplicationState();
    }

    public void setPreferredPrimaryReplicaDeviceId(long preferredReplicaDeviceId) {
        if (preferredReplicaDeviceId == getPreferredPrimaryReplicaDeviceId())
            return;

        // Any value of zero or below clears the preferred replica instead of storing it; for
        // example, 0 removes the field.
        if (preferredReplicaDeviceId > 0)
            builderFor(VolumeChangeType.VOLUME_DATABASE_REPLICATION)
                    .getPreferredPrimaryReplicaBuilder().setDeviceId(preferredReplicaDeviceId);
        else
            builderFor(VolumeChangeType.VOLUME_DATABASE_REPLICATION)
                    .clearPreferredPrimaryReplica();
    }

    public void updateReplicas(long replicaSetVersion, Collection<Long> replicaDeviceIds) {
        // Only assertions check that device ids are unique; a duplicate is otherwise added twice.
        assert new HashSet<Long>(replicaDeviceIds).size() == replicaDeviceIds.size() : "Replicas not unique "
                + replicaDeviceIds;

        // Stale sets are ignored, but an equal version is applied again: with version 5 stored, 4
        // is ignored and 5 rebuilds the list.
        if (replicaSetVersion < getReplicaSetVersion())
            return;

        builderFor(VolumeChangeType.VOLUME_DATABASE_REPLICATION).clearReplica();

        for (long deviceId : replicaDeviceIds) {
            builder.addReplica(
                    DIRDATAMODEL.FilesystemVolumeReplica.newBuilder().setDeviceId(deviceId));
        }

        // Called after the list is rebuilt, so loadReplicaDeviceIds receives the new replicas
        // before the version is set.
        loadReplicaDeviceIds(builder);
        builder.setReplicaSetVersion(replicaSetVersion);
    }

    /**
     * Allowed only for an existing volume with no edits; it records a lifecycle event without
     * creating a builder, so build() returns the original record.
     */
    void markDeleted() {
        if (deleted)
            return;

        assert original != null : "Must not delete newly created volume: " + this;

        assert !hasPendingUpdates() : "Volume deletion discards pending updates: " + this;

        deleted = true;
        pendingEvents.add(VolumeChangeType.VOLUME_LIFECYCLE);
    }

    public boolean hasPendingUpdates() {
        return builder != null || deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public DIRDATAMODEL.FilesystemVolumeOrBuilder getProto() {
        // Reads go through the builder once an edit exists, so later checks see earlier edits made
        // in this update.
        return builder == null ? original : builder;
    }

    // NOTE: must only be invoked after serializeUpdate()!
    public Collection<VolumeChangeType> drainChangeEvents() {
        assert hasPendingUpdates() : "Query before serializeUpdate()";
        // A fresh set is swapped in, so build()'s assertion that no events remain holds after this
        // call; the caller gets a read-only view.
        EnumSet<VolumeChangeType> updates = pendingEvents;
        pendingEvents = EnumSet.noneOf(VolumeChangeType.class);
        return Collections.unmodifiableCollection(updates);
    }

    public DIRDATAMODEL.FilesystemVolume build() {
        assert hasPendingUpdates();
        assert pendingEvents.isEmpty() : "volumeChangeNotificationEvents not evaluated and reset";
        // A deleted volume yields its original record; otherwise builder holds the edits. For a
        // new volume it is the builder passed in.
        return deleted ? original : builder.build();
    }

    /**
     * Every change path goes through here, so an event is recorded whenever the builder may be
     * edited. The first call copies original, which must be non-null then.
     */
    private DIRDATAMODEL.FilesystemVolume.Builder builderFor(VolumeChangeType event) {
        pendingEvents.add(event);
        if (builder == null)
            builder = original.toBuilder();
        return builder;
    }
}
