/*
 * Builds a per-volume dynamic info message from usage-cache totals and from metric gauges set up
 * in the constructor. Each gauge is created from a registry selection and added to the registry as
 * a consumer, and the getters read it back by key, setting a field only when a sample or total
 * exists. Two key forms coexist: the volume's database label for the primary device and the
 * database sizes, and "volume-uuid=<uuid>" for replication and last access. The usage cache and
 * the gauges are only read after construction.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRVOLUMES;
import com.google.protobuf.ByteString;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring2.MetricGauge;
import com.peldavik.health.values.DaysRemaining;
import com.peldavik.proto.DIRVOLUMES.AsyncReplicationProgress;
import com.peldavik.proto.DIRVOLUMES.DynamicVolumeInfo;
import com.peldavik.registry.database.accounting.UsageCache;
import com.peldavik.registry.usage.FileCountStats;

import java.util.Collection;
import java.util.Map;

/**
 * Assembles per-volume dynamic info from the usage cache and from replication, database and access
 * metrics.
 */
public class VolumeDynamicInfoProvider implements DynamicInfoProvider {
    private static final String VOLUME_UUID_KEY = "volume-uuid";
    /**
     * Joins the label name with "=", so a uuid "abc" is looked up as "volume-uuid=abc".
     */
    private static final String VOLUME_UUID_PREFIX = VOLUME_UUID_KEY + "=";
    private final UsageCache volumeStore;
    private final MetricGauge primaryDeviceId;
    private final MetricGauge replicationConnected;
    private final MetricGauge lowestSyncedMtime;
    private final MetricGauge checkpointsSize;
    private final MetricGauge logsSize;
    private final MetricGauge lastAccessTimestamp;

    public VolumeDynamicInfoProvider(
            UsageCache volumeStore,
            MetricRegistry metricRegistry
    ) {
        this.volumeStore = volumeStore;

        // Selected by the "db" label, which is why the primary device id is later read with the
        // database label rather than the uuid prefix.
        primaryDeviceId = new MetricGauge(metricRegistry.select(
                "/db/replication/primary_device_id", "db"));
        metricRegistry.addConsumer(primaryDeviceId);
        replicationConnected = new MetricGauge(metricRegistry.select(
                "/async_replication/volume/connected", VOLUME_UUID_KEY));
        metricRegistry.addConsumer(replicationConnected);
        lowestSyncedMtime = new MetricGauge(metricRegistry.select(
                "/async_replication/volume/lowest_synced_mtime", VOLUME_UUID_KEY));
        metricRegistry.addConsumer(lowestSyncedMtime);
        // Checkpoint and log sizes are selected with both device-id and db labels and wrapped in
        // DaysRemaining over device-id; they are still read back by the database label alone.
        checkpointsSize = new MetricGauge(new DaysRemaining(metricRegistry.select(
                "/db/checkpoint/total_checkpoints_size", "device-id", "db"),
                "device-id"));
        metricRegistry.addConsumer(checkpointsSize);
        logsSize = new MetricGauge(new DaysRemaining(metricRegistry.select(
                "/db/storage/total_logs_size", "device-id", "db"),
                "device-id"));
        metricRegistry.addConsumer(logsSize);
        // Same wrapping as the size gauges, but over volume-uuid, matching the prefixed key used
        // in getLastAccessTimestamp.
        lastAccessTimestamp = new MetricGauge(new DaysRemaining(metricRegistry.select(
                "/mrc/volume/last_access_timestamp", "volume-uuid"),
                "volume-uuid"));
        metricRegistry.addConsumer(lastAccessTimestamp);
    }

    @Override
    public long getLastAccessTimestamp(ByteString volumeUuid) {
        // The gauge is keyed as "volume-uuid=<uuid>"; a volume with no sample reports timestamp 0.
        return ((Double) lastAccessTimestamp.getOrDefault(
                VOLUME_UUID_PREFIX + volumeUuid.toStringUtf8(), 0.0)).longValue();
    }

    @Override
    public DIRVOLUMES.DynamicVolumeInfo getVolumeDynamicInfo(ByteString volumeUuid) {
        DIRVOLUMES.DynamicVolumeInfo.Builder builder = DIRVOLUMES.DynamicVolumeInfo.newBuilder();
        FileCountStats stats = volumeStore.getTotalsOf(volumeUuid);
        // A volume absent from the usage cache leaves every byte, directory and file count unset
        // rather than zero.
        if (stats != null) {
            // Physical usage is the sum over HDD, SSD and NVMe, e.g. 100 + 50 + 0 gives 150 bytes;
            // allocated bytes are summed the same way.
            long physicalBytesUsed = stats.getHddPhysicalBytes()
                    + stats.getSsdPhysicalBytes()
                    + stats.getNvmePhysicalBytes();
            builder.setBytesUsed(physicalBytesUsed)
                    .setLogicalBytesUsed(stats.getLogicalBytes())
                    .setAllocatedBytesUsed(stats.getHddAllocatedBytes()
                            + stats.getSsdAllocatedBytes()
                            + stats.getNvmeAllocatedBytes())
                    .setDirCount(stats.getDirectoryCount())
                    .setFileCount(stats.getFileCount());
            // A zero error count leaves the field unset, so only volumes with errors carry it.
            if (stats.getErrorCount() > 0) {
                builder.setFileWithErrorCount(stats.getErrorCount());
            }
        }
        Collection deviceSpread = volumeStore.getGroups(volumeUuid);
        // A null spread from the cache adds nothing.
        if (deviceSpread != null) {
            builder.addAllDeviceSpread(deviceSpread);
        }
        String volume = volumeUuid.toStringUtf8();
        // Database metrics are keyed by the database label of the volume, while replication
        // metrics below use the "volume-uuid=" prefix; the two key forms are not interchangeable.
        String volumeKey = DatabaseLogKeys.toDatabaseLabel(volume);
        Double primaryId = (Double) primaryDeviceId.getValue(volumeKey);
        // Non-positive primary ids are treated as absent.
        boolean hasPrimaryDeviceId = primaryId != null &&
                primaryId > 0;
        if (hasPrimaryDeviceId) {
            builder.setPrimaryDeviceId(primaryId.longValue());
        }

        Double totalCheckpointsSize = (Double) checkpointsSize.getValue(volumeKey);
        // Three outcomes: a sample is set truncated to a long; no sample but a positive primary id
        // sets an explicit 0; neither leaves the field unset. For example, primaryId 7.0 with no
        // checkpoint sample reports 0.
        if (totalCheckpointsSize != null) {
            builder.setTotalDatabaseCheckpointSize(
                    totalCheckpointsSize.longValue());
        } else if (hasPrimaryDeviceId) {
            builder.setTotalDatabaseCheckpointSize(0);
        }

        Double totalLogsSize = (Double) logsSize.getValue(volumeKey);
        // Follows the same three outcomes as the checkpoint size, keyed by the same database
        // label.
        if (totalLogsSize != null) {
            builder.setTotalDatabaseLogSize(
                    totalLogsSize.longValue());
        } else if (hasPrimaryDeviceId) {
            builder.setTotalDatabaseLogSize(0);
        }

        String volumeId = VOLUME_UUID_PREFIX + volume;
        Double connected = (Double) replicationConnected.getValue(volumeId);
        // Replication progress is attached only when a connected sample exists; a value of exactly
        // 1 means connected.
        if (connected != null) {
            DIRVOLUMES.AsyncReplicationProgress.Builder proto =
                    DIRVOLUMES.AsyncReplicationProgress.newBuilder()
                            .setConnected(connected == 1);

            Map<?, FileCountStats> perAnchorCount =
                    volumeStore.getInProgressStats(volumeUuid);
            // Null in-progress stats leave files in progress unset while the connected flag is
            // still reported.
            if (perAnchorCount != null) {
                // Files in progress is the sum of file counts over all anchors, e.g. anchors with
                // 3 and 4 files give 7.
                long perAnchors = perAnchorCount.entrySet()
                        .stream().mapToLong(e -> e.getValue().getFileCount())
                        .sum();
                proto.setFilesInProgress(perAnchors);
            }

            Double inSyncUpToTimestampS = (Double) lowestSyncedMtime.getValue(volumeId);
            // The double sample is truncated by longValue before being stored.
            if (inSyncUpToTimestampS != null) {
                proto.setInSyncUpToTimestampS(inSyncUpToTimestampS.longValue());
            }

            // Attached whenever a connected sample exists, even if neither files in progress nor
            // the synced timestamp was set.
            builder.setAsyncReplicationProgress(proto);
        }
        return builder.build();
    }
}
