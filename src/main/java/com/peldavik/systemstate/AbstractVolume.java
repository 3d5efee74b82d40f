/*
 * Answers questions about one volume by combining the volume proto supplied by a subclass through
 * getProto with shared collaborators: usage statistics, replica role metrics, a policy loader, a
 * high-load label lookup and a maintenance task index. Policy-derived values are loaded lazily and
 * cached until markStale sets the stale flag, while the high-load label is re-read on every
 * isHighLoadVolume call. Replica device ids are an immutable snapshot that loadReplicaDeviceIds
 * rebuilds from a proto. toRegisteredVolumeBuilder gathers these values into a registered-volume
 * message. Hashing, equality and ordering all depend only on the volume uuid.
 */
package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.google.protobuf.ByteString;
import com.peldavik.common.HighLoadChecker;
import com.peldavik.common.authorization.TenantResource;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL.AsyncReplicationSource;
import com.peldavik.proto.DIRDATAMODEL.CORSConfiguration;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolumeOrBuilder;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL.S3Metadata;
import com.peldavik.proto.DIRDATAMODEL.S3Metadata.Bucket;
import com.peldavik.proto.DIRDATAMODEL.S3Metadata.BucketVersioning;
import com.peldavik.proto.DIRDATAMODEL.WebsiteConfiguration;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.proto.VOLUMECONFIGURATION.VolumeMetadataConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION.VolumeSnapshotConfiguration;
import com.peldavik.registry.certificate.DynamicInfoProvider;
import com.peldavik.common.placement.failuredomain.FailureDomain;
import com.peldavik.registry.database.accounting.PolicyView;
import com.peldavik.registry.usage.FileCountStats;
import com.peldavik.mrc.scrub.TaskTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Base class of a cached volume backed by a filesystem volume proto.
 */
public abstract class AbstractVolume implements Comparable, TenantResource {
    /**
     * Index of maintenance tasks linked to this volume; the copy constructor shares this same
     * index instead of creating a new one.
     */
    protected final MaintenanceTaskIndex tasks;
    protected final PolicyLoader policyLoader;
    protected final ReplicaLocator replicaLocator;
    protected final FileStatsRegistry statistics;
    protected final HighLoadChecker labelStore;
    protected final MaintenanceSettings pendingChecker;
    protected final ReplicaStateMonitor replicaStates;

    protected final DynamicInfoProvider dynamicInfoSource;
    /**
     * Always replaced as a whole by a new unmodifiable collection, so a reader sees either the old
     * snapshot or the new one, never a partly built list.
     */
    protected volatile Collection replicaDeviceIds;
    /**
     * Written under the instance lock by markStale and refreshPolicies; while true, the next
     * policy read reloads all policy-derived values.
     */
    protected boolean metadataStale;
    /**
     * Null until the first successful refreshPolicies call.
     */
    protected volatile PolicyView policies;
    /**
     * quotaEnforced and lockedFlag are set in the same refreshPolicies pass as policies, while
     * highLoad is set by refreshLabels.
     */
    protected volatile boolean quotaEnforced;
    protected volatile boolean lockedFlag;
    protected volatile boolean highLoad;

    /**
     * Task types which are accepted here in addition to subtasks.
     */
    protected static final Collection subtaskTypes = Collections.emptySet();

    /**
     * Copies the members of the given volume.
     */
    protected AbstractVolume(LiveVolume volume) {
        // Shares the collaborator references and the task index with the source, and copies its
        // cached flags and stale state, so the copy reloads policies only if the source was
        // already stale.
        this.statistics = volume.statistics;
        this.pendingChecker = volume.pendingChecker;
        this.replicaStates = volume.replicaStates;
        this.replicaLocator = volume.replicaLocator;
        this.labelStore = volume.labelStore;
        this.policyLoader = volume.policyLoader;
        this.policies = volume.policies;
        this.quotaEnforced = volume.quotaEnforced;
        this.lockedFlag = volume.lockedFlag;
        this.metadataStale = volume.metadataStale;
        this.highLoad = volume.highLoad;
        this.tasks = volume.tasks;
        this.replicaDeviceIds = volume.replicaDeviceIds;
        this.dynamicInfoSource = volume.dynamicInfoSource;
    }

    /**
     * Starts out stale with no policies, so the first policy getter triggers a load; the task
     * index is empty and there are no replica ids until loadReplicaDeviceIds runs.
     */
    protected AbstractVolume(ReplicaStateMonitor replicaStates, PolicyLoader policyLoader,
            ReplicaLocator replicaLocator, FileStatsRegistry statistics, HighLoadChecker labelStore,
            DynamicInfoProvider dynamicInfoSource, MaintenanceSettings pendingChecker) {
        this.statistics = statistics;
        this.pendingChecker = pendingChecker;
        this.replicaStates = replicaStates;
        this.replicaLocator = replicaLocator;
        this.labelStore = labelStore;
        this.policyLoader = policyLoader;
        this.dynamicInfoSource = dynamicInfoSource;
        this.metadataStale = true;
        this.policies = null;
        this.tasks = new MaintenanceTaskIndex();
        this.replicaDeviceIds = Collections.emptyList();
    }

    public String getTenantId() {
        return getProto().getTenantId();
    }

    @Override
    public ByteString getTenantIdBytes() {
        return getProto().getTenantIdBytes();
    }

    public String getUuid() {
        return getProto().getUuid();
    }

    @Override
    public ByteString getUuidBytes() {
        return getProto().getUuidBytes();
    }

    public String getName() {
        return getProto().getName();
    }

    public ByteString getNameBytes() {
        return getProto().getNameBytes();
    }

    /**
     * If the reload fails, the previously cached policy view is used.
     */
    public VOLUMECONFIGURATION.VolumeMetadataConfiguration getMetadataConfiguration() {
        refreshPolicies();
        return policies.toMetadataConfiguration();
    }

    public VOLUMECONFIGURATION.VolumeSnapshotConfiguration getSnapshotConfiguration() {
        refreshPolicies();
        return policies.getSnapshotConfiguration();
    }

    /**
     * Replicas come from the locator keyed by uuid, not from the proto's replica list.
     */
    public Collection<MRCMANAGEMENT.VolumeSnapshot> getReplicas() {
        return replicaLocator.getReplicas(getUuid());
    }

    public FailureDomain getStoragePolicy() {
        refreshPolicies();
        return policies.getPlacementKind();
    }

    public PolicyView getPolicyRecord() {
        refreshPolicies();
        return policies;
    }

    public boolean isQuotaEnforced() {
        refreshPolicies();
        return quotaEnforced;
    }

    public boolean isLocked() {
        refreshPolicies();
        return lockedFlag;
    }

    public Collection<TaskRecord> getTasks() {
        return Collections.unmodifiableCollection(tasks.getRunnableTasks());
    }

    /**
     * The assertion runs only when assertions are enabled; the result is the most recently
     * terminated task of this type.
     */
    public TaskRecord getTask(MAINTENANCEDATAMODEL.TaskType taskType) {
        assert subtaskTypes.contains(taskType) || !TaskTypes.isTopLevelTaskType(taskType)
                : "Only subtasks are supported here, not " + taskType;
        return tasks.getLatestTerminatedTask(taskType);
    }

    public Iterable getTaskQueue() {
        return tasks.getTerminatedTasks();
    }

    /**
     * The check must target specific task types, not every type; it is handed every task in the
     * index, whatever its state.
     */
    public String describeCheck(TaskSkipChecker check) {
        assert !check.anyTypeSupported() : "Invalid presubmit task check.";
        return check.findSkipReason(tasks.getAllTasks());
    }

    /**
     * A missing map from the registry becomes an empty map, so callers can iterate without a null
     * check.
     */
    public Map<FailureDomain, FileCountStats> getStatsMap() {
        final Map<FailureDomain, FileCountStats> result = statistics.getFailureDomainUsage(getUuidBytes());
        if (result == null) {
            return Collections.emptyMap();
        }
        return result;
    }

    public long getCatchUpRequiredFileCount() {
        return statistics.getUsageBytes(getUuidBytes());
    }

    /**
     * Counts regular files only, so a volume holding 0 files and 5 directories is reported empty,
     * as is a volume with no statistics at all.
     */
    public boolean isEmpty() {
        return getFileCount() == 0;
    }

    public long getFileCount() {
        // Missing totals are read as zero here and in the counters that follow.
        final FileCountStats stats = statistics.getTotalsOf(getUuidBytes());
        if (stats == null) {
            return 0;
        } else {
            return stats.getFileCount();
        }
    }

    public long getErrorCount() {
        final FileCountStats stats = statistics.getTotalsOf(getUuidBytes());
        if (stats == null) {
            return 0;
        } else {
            return stats.getErrorCount();
        }
    }

    public long getTotalEntryCount() {
        final FileCountStats stats = statistics.getTotalsOf(getUuidBytes());
        if (stats == null) {
            return 0;
        } else {
            // Example: 10 files, 3 directories and 1 special file give 14.
            return stats.getFileCount() + stats.getDirectoryCount() + stats.getSpecialFilesCount();
        }
    }

    public long getAllocatedBytes() {
        final FileCountStats stats = statistics.getTotalsOf(getUuidBytes());
        if (stats == null) {
            return 0;
        } else {
            // Sums the allocation over the HDD, SSD and NVMe tiers.
            return stats.getHddAllocatedBytes() + stats.getSsdAllocatedBytes() + stats.getNvmeAllocatedBytes();
        }
    }

    /**
     * True only when totals exist and at least one file is waiting for deletion after retention.
     */
    public boolean hasPendingData() {
        final FileCountStats stats = statistics.getTotalsOf(getUuidBytes());
        // Pending data is in that case unknown. Never claim that it is still pending in
        // that case.
        return stats != null && stats.getDeleteAfterRetentionFileCount() > 0L;
    }

    /**
     * @return true if the volume is pending placement
     */
    public boolean isPendingPlacement() {
        return pendingChecker.isPendingPlacement(getUuid());
    }

    public boolean isReplicaBusy(long deviceId) {
        // The volume uuid is passed as the database name when looking up the role metrics.
        return replicaStates.isBackupSyncing(getUuid(), deviceId);
    }

    public long getCreationTimestampMs() {
        return getProto().getCreationTimestampMs();
    }

    public long getLastCleanupMs() {
        return getProto().getLastCleanupMs();
    }

    public long getLastEnforcePlacementTaskMs() {
        return getProto().getLastEnforcePlacementTaskMs();
    }

    public long getLastTieringTaskMs() {
        return getProto().getLastTieringTaskMs();
    }

    public long getLastFinishedScrubMs() {
        return getProto().getLastFinishedScrubMs();
    }

    public long getLastSuccessfulScrubMs() {
        return getProto().getLastSuccessfulScrubMs();
    }

    public long getLastRetentionCleanupMs() {
        return getProto().getLastRetentionCleanupMs();
    }

    public long getLastPeriodicRecodeMs() {
        return getProto().getLastPeriodicRecodeMs();
    }

    /**
     * The label is read again on every call; if that read fails, the last known value is returned.
     */
    public boolean isHighLoadVolume() {
        refreshLabels();
        return highLoad;
    }

    /**
     * ORs the primary check over every replica device without stopping early; with no replica ids
     * the result is false.
     */
    public boolean isPrimaryOnAnyDevice() {
        boolean result = false;
        for (long deviceId : getReplicaDeviceIds()) {
            result |= replicaStates.isPrimary(getUuid(), deviceId);
        }
        return result;
    }

    /**
     * Returns the first device, in replica order, that is reported as primary, or -1 when there is
     * none or the role metrics are missing.
     */
    public long getPrimaryDeviceId() {
        for (long deviceId : getReplicaDeviceIds()) {
            if (replicaStates.isPrimary(getUuid(), deviceId)) {
                return deviceId;
            }
        }
        return -1;
    }

    public boolean hasErasureRequestTimestamp() {
        return getProto().hasErasureRequestTimestampMs();
    }

    public long getErasureRequestTimestampMs() {
        return getProto().getErasureRequestTimestampMs();
    }

    public boolean isTenantDefault() {
        return getProto().getS3Metadata().getTenantDefault();
    }

    public boolean isExclusiveVolumeBucket() {
        return getProto().getS3Metadata().getExclusiveVolumeBucket();
    }

    public Collection getBuckets() {
        return getProto().getS3Metadata().getBucketsList();
    }

    /**
     * Linear search by exact name bytes; null when no bucket has that name.
     */
    public DIRDATAMODEL.S3Metadata.Bucket getBucket(ByteString bucketName) {
        final int index = indexOfBucket(getProto().getS3Metadata(), bucketName);
        if (index < 0) {
            return null;
        } else {
            return getProto().getS3Metadata().getBuckets(index);
        }
    }

    /**
     * Null only when the bucket is absent; for a bucket without this configuration the protobuf
     * getter returns the default instance.
     */
    public DIRDATAMODEL.WebsiteConfiguration getWebsiteConfiguration(ByteString bucketName) {
        final DIRDATAMODEL.S3Metadata.Bucket bucket = getBucket(bucketName);
        if (bucket == null) {
            return null;
        } else {
            return bucket.getWebsiteConfiguration();
        }
    }

    public DIRDATAMODEL.CORSConfiguration getCorsConfiguration(ByteString bucketName) {
        final DIRDATAMODEL.S3Metadata.Bucket bucket = getBucket(bucketName);
        if (bucket == null) {
            return null;
        } else {
            return bucket.getCorsConfiguration();
        }
    }

    public DIRDATAMODEL.S3Metadata.BucketVersioning getBucketVersioning(ByteString bucketName) {
        final DIRDATAMODEL.S3Metadata.Bucket bucket = getBucket(bucketName);
        if (bucket == null) {
            return null;
        } else {
            return bucket.getBucketVersioning();
        }
    }

    public boolean hasPreferredPrimaryReplica() {
        // An unset preferred replica reads as device id 0, so only positive ids count as a
        // preference.
        return getPreferredPrimaryReplicaDeviceId() > 0;
    }

    public long getPreferredPrimaryReplicaDeviceId() {
        return getProto().getPreferredPrimaryReplica().getDeviceId();
    }

    public Collection<Long> getReplicaDeviceIds() {
        return replicaDeviceIds;
    }

    public long getReplicaSetVersion() {
        return getProto().getReplicaSetVersion();
    }

    public long getCreatedByRpcRequestId() {
        return getProto().getCreatedByRpcRequestId();
    }

    public DIRDATAMODEL.AsyncReplicationSource getAsyncReplicationSource() {
        return getProto().getAsyncReplicationSource();
    }

    public boolean hasAsyncReplicationSource() {
        // A source counts as present exactly when its remote volume uuid is non-empty.
        return !getAsyncReplicationSource().getRemoteVolumeUuidBytes().isEmpty();
    }

    @Override
    public int hashCode() {
        // Uses the string form of the uuid, while equals compares the byte form; both come from
        // the same proto field.
        return this.getUuid().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Any two volumes with the same uuid are equal, whatever their subclass or the rest of
        // their proto.
        return other instanceof AbstractVolume && this.getUuidBytes().equals(((AbstractVolume) other).getUuidBytes());
    }

    public int compareByUuid(AbstractVolume o) {
        return this.getUuid().compareTo(o.getUuid());
    }

    @Override
    public String toString() {
        return getProto() + "\nTasks: " + tasks.getAllTasks();
    }

    /**
     * Returns a registered volume builder representing this volume.
     */
    public DIRVOLUMES.RegisteredVolume.Builder toRegisteredVolumeBuilder() {
        assert !this.getProto().getDeleted() : "Volume tombstones are not cached.";
        // The dynamic info and the last access time come from dynamicInfoSource, and
        // isHighLoadVolume re-reads the label while the builder is filled.
        DIRVOLUMES.RegisteredVolume.Builder volumeProto = DIRVOLUMES.RegisteredVolume.newBuilder().setUuidBytes(this.getUuidBytes())
                                .setNameBytes(this.getNameBytes()).addAllReplicaDeviceIds(this.getReplicaDeviceIds())
                                .setReplicaSetVersion(this.getReplicaSetVersion())
                                .setDynamicInfo(dynamicInfoSource.getVolumeDynamicInfo(this.getUuidBytes()))
                                .setTenantDomainBytes(this.getTenantIdBytes())
                                .setLastFinishedScrubMs(this.getLastFinishedScrubMs())
                                .setLastSuccessfulScrubMs(this.getLastSuccessfulScrubMs())
                                .setExclusiveVolumeBucket(this.isExclusiveVolumeBucket())
                                .setTenantDefault(this.isTenantDefault())
                                .setHighLoadVolume(this.isHighLoadVolume())
                                .setLastAccessTimestampS(dynamicInfoSource.getLastAccessTimestamp(this.getUuidBytes()));
        // Only positive timestamps are copied; otherwise the field stays unset.
        if (getCreationTimestampMs() > 0) {
            volumeProto.setCreationTimestampMs(this.getCreationTimestampMs());
        }

        // The cast is needed because getBuckets returns a raw Collection.
        for (DIRDATAMODEL.S3Metadata.Bucket bucket : (Collection<DIRDATAMODEL.S3Metadata.Bucket>) this.getBuckets()) {
            volumeProto.addBucketNameBytes(bucket.getNameBytes());
        }

        if (this.hasPreferredPrimaryReplica()) {
            volumeProto.setPreferredPrimaryReplicaId(this.getPreferredPrimaryReplicaDeviceId());
        }

        if (this.hasAsyncReplicationSource()) {
            DIRDATAMODEL.AsyncReplicationSource asyncReplicationSourceProto = this.getAsyncReplicationSource();
            DIRVOLUMES.AsyncReplicationSource.Builder asyncReplicationSourceBuilder
                    = volumeProto.getAsyncReplicationSourceBuilder()
                    .setRemoteVolumeUuidBytes(asyncReplicationSourceProto.getRemoteVolumeUuidBytes());
            // An external storage location takes precedence; only when none is set are the remote
            // registry targets copied.
            if (asyncReplicationSourceProto.hasExternalStorageLocationUuid()) {
                asyncReplicationSourceBuilder.setExternalStorageLocationUuidBytes(
                        asyncReplicationSourceProto.getExternalStorageLocationUuidBytes());
            } else {
                asyncReplicationSourceBuilder.addAllRemoteRegistryTarget(
                        asyncReplicationSourceProto.getRemoteRegistryTargetList());
            }
        }
        if (this.hasErasureRequestTimestamp()) {
            volumeProto.setErasureRequestTimestampMs(this.getErasureRequestTimestampMs());
        }

        return volumeProto;
    }

    public abstract DIRDATAMODEL.FilesystemVolumeOrBuilder getProto();

    /**
     * Only sets the flag; the reload happens lazily on the next policy getter.
     */
    public synchronized void markStale() {
        metadataStale = true;
    }

    /**
     * Returns early while fresh. On failure the old values stay in place and the flag stays stale,
     * so the next call retries; retryable errors are logged at debug level, all others at error
     * level.
     */
    private synchronized void refreshPolicies() {
        if (!metadataStale && policies != null) {
            return;
        }
        try {
            policies = policyLoader.loadPolicies(getProto());
            quotaEnforced = policyLoader.isQuotaEnforced(getProto());
            lockedFlag = policyLoader.isLocked(getProto());
            // Cleared only after all three loads succeed; if a later load throws, the earlier
            // fields are already updated but the volume stays stale.
            metadataStale = false;
        } catch (ErrorResponseException exc) {
            if (ErrorClassifier.isRetryableException(exc)) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                   "Fetching the most recent volume policies failed %s", exc);
            } else {
                Logging.logError(Logging.LEVEL_ERROR, this,
                                 "Fetching current volume policies failed", exc);
            }
        }
    }

    /**
     * Catches Throwable so that every exception other than ErrorResponseException is rethrown
     * unchanged.
     */
    protected void refreshLabels() {
        try {
            highLoad = labelStore.isHighLoad(getUuid());
        } catch (Throwable t) {
            // The label table read throws ErrorResponseException unchecked.
            if (!(t instanceof ErrorResponseException)) {
                // The catch parameter is effectively final, so the compiler treats this as
                // rethrowing only the unchecked exceptions the try body can throw, and no throws
                // clause is needed.
                throw t;
            }
            ErrorResponseException exc = (ErrorResponseException) t;
            if (ErrorClassifier.isRetryableException(exc)) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                   "Fetching current volume labels failed %s", exc);
            } else {
                Logging.logError(Logging.LEVEL_ERROR, this,
                                 "Fetching current volume labels failed", exc);
            }
        }
    }

    /**
     * Builds the new list in proto replica order and publishes it with a single write of the
     * volatile field.
     */
    protected void loadReplicaDeviceIds(DIRDATAMODEL.FilesystemVolumeOrBuilder volume) {
        Collection newReplicaDeviceIds = new ArrayList(volume.getReplicaList().size());
        for (DIRDATAMODEL.FilesystemVolumeReplica replica : volume.getReplicaList()) {
            newReplicaDeviceIds.add(replica.getDeviceId());
        }
        replicaDeviceIds = Collections.unmodifiableCollection(newReplicaDeviceIds);
    }

    /**
     * The first match wins if names repeat; returns -1 when the name is absent.
     */
    protected static int indexOfBucket(DIRDATAMODEL.S3Metadata metadata, ByteString bucketName) {
        for (int i = 0; i < metadata.getBucketsCount(); i++) {
            if (metadata.getBuckets(i).getNameBytes().equals(bucketName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int compareTo(Object other) {
        // Orders volumes lexicographically by uuid string; an argument that is not an
        // AbstractVolume raises ClassCastException.
        return compareByUuid((AbstractVolume) other);
    }
}
