/*
 * Keeps the per-volume accounting and volume attributes that live in the volume database: usage
 * counters, scoped usage entries by user, group, device and failure domain, the snapshot registry,
 * layout versions, volume mode, root access time, connection records and file copy status records.
 * Metadata operations call the apply/add methods with signed AccountingValue deltas. These pass
 * through usageTable, a KeyValueOps over the IndexStore, into the caller's ErrorClassifier
 * transaction, and most of them also report to usageListener. The constructor only sets defaults,
 * so reset (or loadState) must run to read the persisted mode and access time and to export
 * metrics. Snapshot questions go to VolumeSnapshotIndex, and version and inode id questions go to
 * DeviceSettings.
 */
package com.peldavik.metadata.volume;

import static com.peldavik.metadata.accounting.IndexKind.DEVICE;
import static com.peldavik.metadata.accounting.IndexKind.EXTERNAL;
import static com.peldavik.metadata.accounting.IndexKind.FAILURE_DOMAIN;
import static com.peldavik.metadata.accounting.IndexKind.GROUP;
import static com.peldavik.metadata.accounting.IndexKind.USER;
import static com.peldavik.metadata.accounting.IndexKind.VOLUME_UNLINKED_FILES;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database.transaction.IndexWriter2;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.OperationMetrics;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.accounting2.UsageListener;
import com.peldavik.metadata.accounting.AccountingValue;
import com.peldavik.metadata.accounting.DatabaseAccessor;
import com.peldavik.metadata.accounting.EntryHandler;
import com.peldavik.metadata.accounting.IndexKind;
import com.peldavik.metadata.accounting.IndexStore;
import com.peldavik.metadata.accounting.KeyValueOps;
import com.peldavik.metadata.accounting.SingleEntryProvider;
import com.peldavik.metadata.accounting.SnapshotRecordOperation;
import com.peldavik.metadata.accounting.UsageAccumulator;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import lombok.SneakyThrows;

public class VolumeAccounting {
    /**
     * Key under the VOLUME_UNLINKED_FILES prefix that holds usage of unlinked files.
     * applyFileUsage writes to it and getUnlinkedFileCount reads it.
     */
    public static final byte[] SNAPSHOT_KEY = "snapshot".getBytes(UTF_8);
    public static final long NO_VALUE_LONG = -1;
    public static final int NO_VALUE_INT = -1;
    /** The current accounting layout version. */
    static final int LAYOUT_VERSION = 7;
    /**
     * The minimum number of seconds between two persisted atime updates of the volume root inode.
     */
    public static final long ATIME_UPDATE_INTERVAL = 60;
    public static final long ONE = 1L;
    public static final long ZERO = 0L;

    /**
     * Returned by getDeletionVersion when no snapshot follows a creation version. isVisibleInRange
     * then treats the inode as not visible.
     */
    public static final long UNKNOWN_VERSION = -1L;
    public static final long INVALID_VERSION = -2L;

    private static final String VOLUME_UUID_PREFIX = "volume-uuid=";
    private static final Metric DATA_LAYOUT_VERSION_METRIC = new Metric(
            "/mrc/volume/metadata_data_layout_version", Metrics.MetricDescription.Unit.NO_UNIT,
            "Directory tree index version. Describes used database index for directory tree and version separator");
    private static final Metric DATA_LAYOUT_DIFF_METRIC = new Metric(
            "/mrc/volume/metadata_data_layout/version_difference", Metrics.MetricDescription.Unit.NO_UNIT,
            "The difference between the on-disk directory tree layout version and the latest version. < 0 indicates the service is newer than the on-disk volume directory tree layout, > 0 means older.");
    private static final Metric ATTRIBUTE_LAYOUT_VERSION_METRIC = new Metric(
            "/mrc/volume/attribute_layout_version", Metrics.MetricDescription.Unit.NO_UNIT,
            "Current volume accounting version");
    private static final Metric ATTRIBUTE_LAYOUT_DIFF_METRIC = new Metric(
            "/mrc/volume/attribute_layout/version_difference", Metrics.MetricDescription.Unit.NO_UNIT,
            "The difference between the on-disk accounting layout version and the latest version. < 0 indicates the service is newer than the on-disk volume accounting layout, > 0 means older.");

    private static final Metric SNAPSHOT_VERSION_METRIC = new Metric(
            "/mrc/volume/current_snapshot_version", Metrics.MetricDescription.Unit.NO_UNIT,
            "Current volume snapshot version identier");
    static final Metric VOLUME_MODE_METRIC = new Metric(
            "/mrc/volume/mode", Metrics.MetricDescription.Unit.NO_UNIT,
            "Current volume mode. Possible values: ONLINE=0, OFFLINE=1");
    private static final Metric LAST_ACCESS_METRIC = new Metric(
            "/mrc/volume/last_access_timestamp", Metrics.MetricDescription.Unit.SECONDS,
            "Last atime update on volume root inode.");

    /**
     * Volume byte totals per device class. Callers index this array with DeviceClass.getNumber(),
     * so the element order has to follow the enum numbers.
     */
    public static final byte[][] DEVICE_BYTES_KEYS = new byte[][] {
            new byte[] {'s'}, new byte[] {'s', '-', 's', 's', 'd'}, new byte[] {'s', '-', 'n', 'v', 'm', 'e'}
    };

    /**
     * Maps a key back to its device class by length alone: 1 gives HDD, 5 gives SSD, 6 gives NVME.
     * The entries of DEVICE_SECONDARY_KEYS have the same lengths, so they map to the same classes.
     * Any other length throws.
     */
    public static MRCDATAMODEL.DeviceClass deviceClassForKey(byte[] key) {
        switch (key.length) {
        case 1:
            return MRCDATAMODEL.DeviceClass.HDD;
        case 5:
            return MRCDATAMODEL.DeviceClass.SSD;
        case 6:
            return MRCDATAMODEL.DeviceClass.NVME;
        default:
            throw new UnsupportedOperationException(
                    "Unsupported volume accounting key " + new String(key, UTF_8));
        }
    }

    public static final byte[] USAGE_BYTES_KEY = new byte[]{'x'};
    public static final byte[] INODE_COUNT_KEY = new byte[]{'i'};
    public static final byte[] FILE_COUNT_KEY = new byte[]{'f'};
    public static final byte[] ERROR_COUNT_KEY = new byte[]{'z'};
    public static final byte[] DELETE_AFTER_RETENTION_KEY = new byte[]{'y'};
    /**
     * Counts files with a pending copy catch-up. applyMetadataUsage decrements it when such a file
     * is removed.
     */
    public static final byte[] CATCH_UP_REQUIRED_KEY = new byte[]{'f', 'c', 'f'};
    static final byte[] ITEM_KEY = new byte[]{'f', 'e', 'r'};
    /**
     * Prefix of file copy status keys. The UTF-8 path follows it directly, as built in
     * buildFileCopyKey.
     */
    private static final byte[] COPY_STATUS_KEY_PREFIX = new byte[]{'f', 'c', 's'};

    public static final byte[] DIRECTORY_COUNT_KEY = new byte[]{'d'};
    public static final byte[] SYMLINK_COUNT_KEY = new byte[]{'l'};
    public static final byte[] ATTRIBUTE_VERSION_KEY = new byte[]{'v'};
    public static final byte[] METADATA_LAYOUT_VERSION_KEY = new byte[]{'c'};
    public static final byte[] TIMESTAMP_KEY = new byte[]{'t'};
    public static final byte[] EXTENDED_KEY = new byte[]{'e'};
    public static final byte[] VOLUME_MODE_KEY = new byte[]{'m'};
    public static final byte[] LAST_ACCESS_KEY = new byte[]{'a'};
    public static final byte[] VOLUME_ATTRIBUTES_KEY = new byte[]{'v', 'a'};
    public static final byte[] LOG_SEQUENCE_KEY = new byte[]{'b'};
    /**
     * Prefix of connection records. buildConnectionKey appends an 8-byte identifier, and
     * findConnection and getMaxConnectionId scan this prefix.
     */
    public static final byte[] CONNECTION_KEY_PREFIX = new byte[]{'r'};
    public static final byte[] PROPERTY_KEY = new byte[]{'p'};

    /**
     * Secondary byte totals per device class, indexed by DeviceClass.getNumber() in the same way
     * as DEVICE_BYTES_KEYS.
     */
    public static final byte[][] DEVICE_SECONDARY_KEYS = new byte[][] {
            new byte[] {'o'}, new byte[] {'o', '-', 's', 's', 'd'}, new byte[] {'o', '-', 'n', 'v', 'm', 'e'}
    };

    /**
     * Builder.add with a byte[][] argument expands as varargs, so each device key becomes its own
     * element. The list holds 13 keys in total.
     */
    public static final ImmutableList<byte[]> ACCOUNTING_KEYS =
            ImmutableList.<byte[]>builder()
                    .add(FILE_COUNT_KEY)
                    .add(ERROR_COUNT_KEY)
                    .add(DIRECTORY_COUNT_KEY)
                    .add(SYMLINK_COUNT_KEY)
                    .add(DELETE_AFTER_RETENTION_KEY)
                    .add(DEVICE_BYTES_KEYS)
                    .add(USAGE_BYTES_KEY)
                    .add(DEVICE_SECONDARY_KEYS)
                    .add(CATCH_UP_REQUIRED_KEY)
                    .build();

    final ByteString volumeId;
    private final String volumeUuid;
    private final DatabaseAccessor store;
    private final DeviceSettings versionTracker;
    private final IndexStore usageCounters;
    private final VolumeSnapshotIndex snapshotStore;
    private final UsageListener usageListener;
    /**
     * Not final: reset swaps in a new KeyValueOps over the same usageCounters store.
     */
    private KeyValueOps usageTable;
    // Last access time of the volume root inode, kept in memory to limit database updates.
    private final AtomicLong lastAccessTime;
    /**
     * Holds a VolumeMode number. It is volatile because it is read by getMode and by the metrics
     * export without a lock, while loadState writes it.
     */
    volatile int volumeMode;

    /**
     * Only wires the collaborators and sets defaults (ONLINE mode, access time 0). Nothing is read
     * from the database until reset or loadState runs.
     */
    public VolumeAccounting(ByteString volumeId, DatabaseAccessor store,
                            DeviceSettings deviceSettings, IndexStore usageCounters,
                            VolumeSnapshotIndex snapshotStore, UsageListener usageListener) {
        this.volumeId = volumeId;
        this.volumeUuid = volumeId.toStringUtf8();
        this.versionTracker = deviceSettings;
        this.usageCounters = usageCounters;
        this.snapshotStore = snapshotStore;
        this.volumeMode = MRCMANAGEMENT.VolumeMode.ONLINE_VALUE;
        this.usageListener = usageListener;
        this.usageTable = new KeyValueOps(usageCounters);
        this.lastAccessTime = new AtomicLong();
        this.store = store;
    }

    /**
     * Rebuilds the usage table over the same counter store, then reloads mode and access time from
     * disk and re-exports the metrics.
     */
    public void reset() {
        assert volumeId != null;
        this.usageTable = new KeyValueOps(usageCounters);
        loadState();
    }

    /**
     * Seeds a new volume: the configured metadata layout and LAYOUT_VERSION are stored as 8-byte
     * longs, and the mode as a 4-byte int ONLINE value. DeviceSettings adds its own initial
     * entries to the same writer.
     */
    public static void writeInitialLayout(IndexWriter2 writer) {
        writer.write(
                0, METADATA_LAYOUT_VERSION_KEY,
                Longs.toByteArray(MetadataLayout.getConfiguredLayoutVersion()));
        writer.write(
                0, ATTRIBUTE_VERSION_KEY,
                Longs.toByteArray(LAYOUT_VERSION));
        DeviceSettings.writeInitialState(writer);
        writer.write(0, VOLUME_MODE_KEY, Ints.toByteArray(MRCMANAGEMENT.VolumeMode.ONLINE_VALUE));
    }

    @SneakyThrows
    void exportAttributeMetrics() {
        // Every per-volume metric is keyed by this string, and deleteVolumeMetrics removes the
        // same keys on close.
        final String metricKey = VOLUME_UUID_PREFIX + volumeId.toStringUtf8();
        try {
            // Passing null reads the value outside any transaction.
            int version = readAttributeVersion(null);
            if (version > LAYOUT_VERSION) {
                // The persisted accounting layout is newer than this binary supports, so reset it.
                resetAttributeLayout();
                Logging.logMessage(
                        4, this, "Resetting the accounting layout for volume %s, because this Metadata Services has the outdated binary version %d which is incompatible to the persistent layout version %d.",
                        volumeId.toStringUtf8(), LAYOUT_VERSION, version);
                // After the reset the stored version is 0, so the metrics below report 0. For
                // example, with LAYOUT_VERSION 7 the diff becomes -7.
                version = 0;
            }
            // Negative when the on-disk accounting is older. For example, on-disk 5 against 7
            // gives -2.
            ATTRIBUTE_LAYOUT_DIFF_METRIC.set(metricKey, version - LAYOUT_VERSION);
            ATTRIBUTE_LAYOUT_VERSION_METRIC.set(metricKey, version);
            // Unlike the accounting layout, a newer metadata layout cannot be reset here, so it
            // fails with an error that the catch below rethrows.
            version = readMetadataLayoutVersion(store);
            if (version > LAYOUT_VERSION) {
                throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                        "The metadata services has an outdated binary version which is incompatible to the volume on-disk layout.");
            }
            // If both configured and on-disk layout are supported, layouts are compatible
            if (MetadataLayout.SUPPORTED_VERSIONS.contains(version) && MetadataLayout.SUPPORTED_VERSIONS.contains(
                    MetadataLayout.getConfiguredLayoutVersion())) {
                DATA_LAYOUT_DIFF_METRIC.set(metricKey, 0);
            } else {
                DATA_LAYOUT_DIFF_METRIC.set(metricKey, version - MetadataLayout.getConfiguredLayoutVersion());
            }
            DATA_LAYOUT_VERSION_METRIC.set(metricKey, version);
            SNAPSHOT_VERSION_METRIC.set(metricKey, versionTracker.getCurrentVersion());
            VOLUME_MODE_METRIC.set(metricKey, volumeMode);
            LAST_ACCESS_METRIC.set(metricKey, lastAccessTime.doubleValue());
        } catch (AssertionError | ErrorResponseException e) {
            throw e; // rethrow errors and ErrorResponseException
        } catch (Throwable e) {
            Logging.logMessage(
                    6, this, "Exporting volume attribute metrics for volume %s failed because %s",
                    volumeId.toStringUtf8(), e);
        }
    }

    /**
     * Writes accounting version 0 in its own primary transaction. On RetryableException it opens a
     * fresh transaction and tries again until a commit succeeds; other exceptions propagate.
     */
    private void resetAttributeLayout()  {
        while (true) {
            try {
                try (ErrorClassifier records = store.openPrimaryTransaction(null)) {
                    clearAttributeVersion(records);
                    records.commit();
                }
                break;
            } catch (RetryableException e) {
                // retry
            }
        }
    }

    /**
     * Reads through the given transaction when one is passed, otherwise straight from the store. A
     * missing value counts as version 0.
     */
    int readAttributeVersion(ErrorClassifier records) {
        byte[] versionBytes = records == null ?
                              store.readRawValue(ATTRIBUTE_VERSION_KEY) :
                              store.readRawValueInTransaction(ATTRIBUTE_VERSION_KEY, records);
        long version = versionBytes == null ?
                       // a missing accounting version counts as version 0
                       0 :
                       Longs.fromByteArray(versionBytes);
        // The value is stored as a long and narrowed to int here.
        return (int) version;
    }

    /**
     * Loads the current accounting into the accumulator and writes LAYOUT_VERSION within the same
     * transaction, so the new version is committed together with that work. The metrics then
     * report version 7 and a diff of 0.
     */
    public void completeLayoutUpgrade(UsageAccumulator accu, ErrorClassifier records) {
        usageTable.loadAccounting(accu, records);
        final long version = LAYOUT_VERSION;
        store.writeRawValue(ATTRIBUTE_VERSION_KEY, Longs.toByteArray(version), records);
        ATTRIBUTE_LAYOUT_VERSION_METRIC.set(
                VOLUME_UUID_PREFIX + volumeId.toStringUtf8(), version);
        ATTRIBUTE_LAYOUT_DIFF_METRIC.set(VOLUME_UUID_PREFIX + volumeId.toStringUtf8(), 0);
    }

    public int getMetadataLayoutVersion()  {
        return readMetadataLayoutVersion(store);
    }

    /**
     * A missing layout version raises INVALID_STATE. SneakyThrows lets this checked exception
     * leave without a throws clause.
     */
    @SneakyThrows
    public static int readMetadataLayoutVersion(DatabaseAccessor store)  {
        byte[] data = store.readRawValue(METADATA_LAYOUT_VERSION_KEY);
        if (data == null) {
            throw new ErrorResponseException(
                    RPC.ErrorType.INVALID_STATE,
                    "Missing metadata layout version for volume %s. Volume should have been converted already.",
                    store.getVolumeName().toStringUtf8());
        }
        return (int) Longs.fromByteArray(data);
    }

    /**
     * Each attempt opens a new primary transaction, writes the version as an 8-byte long and
     * commits. A RetryableException restarts the attempt; any other exception ends the loop.
     */
    public static void writeMetadataLayoutVersion(DatabaseAccessor store, int version)  {
        MetadataLayout.toDbLayoutVersion(version);
        while (true) {
            try {
                try (ErrorClassifier records = store.openPrimaryTransaction(null)) {
                    store.writeRawValue(
                            METADATA_LAYOUT_VERSION_KEY, Longs.toByteArray(version), records);
                    records.commit();
                }
                break;
            } catch (RetryableException e) {
                // retry
            }
        }
    }
    /** Returns the volumes id. */
    public ByteString getVolumeId() {
        return volumeId;
    }

    /** Returns the volume id as a string. */
    public String getVolumeUuid() {
        return volumeUuid;
    }

    /** Returns the number of file inodes own by the associated volume. */
    public long getFileCount() {
        return usageCounters.getCount(FILE_COUNT_KEY);
    }

    /** Returns the number of files owning by user */
    public long getUserFileCount(ByteString userName) {
        // getEntry returns null when the user has no entry, and that case counts as 0 files.
        VolumeStatistics stats = usageTable.getEntry(USER, userName.toByteArray());
        return stats != null ? stats.getFileCount() : 0;
    }

    /** Returns the number of files owning by group */
    public long getGroupFileCount(ByteString groupName) {
        VolumeStatistics stats =
                usageTable.getEntry(GROUP, groupName.toByteArray());
        return stats != null ? stats.getFileCount() : 0;
    }

    /** Returns the number of files with errors. */
    public long getErrorCount() {
        return usageCounters.getCount(ERROR_COUNT_KEY);
    }

    /** Returns the number of directories. */
    public long getDirectoryCount() {
        return usageCounters.getCount(DIRECTORY_COUNT_KEY);
    }

    /** Returns the number of symlink and special file inodes own by the associated volume. */
    public long getSymlinkCount() {
        return usageCounters.getCount(SYMLINK_COUNT_KEY);
    }

    public long getDeleteAfterRetentionFileCount() {
        return usageCounters.getCount(DELETE_AFTER_RETENTION_KEY);
    }

    /** Returns the number of unlinked (i.e. only snapshot-owned) files */
    public long getUnlinkedFileCount() {
        // Reads the entry that applyFileUsage updates for unlinked files. No entry means 0.
        AccountingValue v =
                usageCounters.getValue(
                        VOLUME_UNLINKED_FILES.addPrefixToKey(SNAPSHOT_KEY));
        if (v == null) {
            return 0;
        }
        return v.getFileCount();
    }

    /**
     * Returns the number of inodes being placed on the specified device.
     */
    public long getDeviceFileCount(long deviceId) {
        // Device ids are keyed as 8-byte big-endian longs, the same encoding addDeviceUsage writes
        // with.
        VolumeStatistics stats = usageTable.getEntry(DEVICE, Longs.toByteArray(deviceId));
        return stats != null ? stats.getFileCount() : 0;
    }

    /**
     * Returns the number of errors for a specific device.
     */
    public long getDeviceErrorCount(long deviceId) {
        VolumeStatistics stats = usageTable.getEntry(DEVICE, Longs.toByteArray(deviceId));
        return stats != null ? stats.getErrorCount() : 0;
    }

    /**
     * A null type is looked up under the -1 key built by failureDomainKey.
     */
    public VolumeStatistics getFailureDomainUsage(GLOBALCONFIGURATION.FailureDomainType fdType) {
        return getUsage(FAILURE_DOMAIN, failureDomainKey(fdType));
    }

    public VolumeStatistics getUsage(IndexKind kind, byte[] key) {
        return usageTable.getEntry(kind, key);
    }

    public boolean isReady() {
        // Volumeaccounting is always ready.
        return true;
    }

    public boolean isSupportedByStore() {
        return store.getLayoutManager().isAccountingSupported();
    }

    /**
     * The version must not be set by the caller, which the assertion checks. versionTracker builds
     * the operation that assigns it.
     */
    @SneakyThrows
    public void addSnapshot(MRCMANAGEMENT.VolumeSnapshot.Builder versionedSnapshot, ErrorClassifier records) {
        assert !versionedSnapshot.hasVersion() : "version is to be assigned by the update procedure";
        // Versions must stay below Integer.MAX_VALUE. For example, a current version of MAX_VALUE
        // - 1 is rejected, because the next one would reach the limit.
        if (versionTracker.getCurrentVersion() + 1 >= Integer.MAX_VALUE) {
            throw new ErrorResponseException(
                    RPC.ErrorType.IO_ERROR,
                    "Snapshot version too large"
                            + versionTracker.getCurrentVersion() + ", only supporting " + Integer.MAX_VALUE);
        }
        records.addChanges(versionTracker.createSnapshotOperation(snapshotStore, versionedSnapshot));
        // Flushes the queued snapshot change into the transaction right away instead of waiting
        // for commit.
        records.flush();
    }

    /**
     * Queues the snapshot record under the given version in the caller's transaction. Nothing is
     * written until that transaction commits.
     */
    public void recordSnapshot(long versionId, MRCMANAGEMENT.VolumeSnapshot snapshot, ErrorClassifier records) {
        records.addChanges(new SnapshotRecordOperation(snapshotStore, versionId, snapshot));
    }

    /**
     * Queues removal of the snapshot entry for this version in the caller's transaction.
     */
    public void deleteSnapshot(long version, ErrorClassifier records) {
        records.addChanges(new SingleEntryProvider(snapshotStore, version));
    }

    MRCMANAGEMENT.VolumeSnapshot getSnapshot(long snapshotVersion) {
        return snapshotStore.getSnapshot(snapshotVersion);
    }

    /**
     * Version 0 has no checkpoint and yields null without asking the index.
     */
    LogSequenceNumber getSnapshotUsage(long snapshotVersion) {
        if (snapshotVersion == 0) {
            return null;
        }
        return snapshotStore.getCheckpointLsn(snapshotVersion);
    }

    MRCMANAGEMENT.VolumeSnapshot getSnapshotByKey(ByteString snapshotKey) {
        return snapshotStore.findSnapshotByName(snapshotKey);
    }

    LogSequenceNumber getSnapshotUsageByKey(ByteString snapshotKey) {
        return snapshotStore.findCheckpointLsnByName(snapshotKey);
    }

    /** Returns all snapshots. */
    public Collection<MRCMANAGEMENT.VolumeSnapshot> getSnapshots() {
        return snapshotStore.getSnapshots();
    }

    boolean hasAnySnapshots() {
        return snapshotStore.hasSnapshots();
    }

    /**
     * Asks whether any snapshot exists at or after the given version.
     */
    boolean containsSnapshot(long snapshotVersion) {
        return snapshotStore.hasSnapshotAtOrAfter(snapshotVersion);
    }

    /**
     * Decides whether an inode created at one version and deleted at another was alive when some
     * snapshot was taken. A deletion version of 0 means not deleted, so the inode stays visible.
     */
    public boolean isVisibleInRange(long createdAtVersion, long deletedAtVersion) {
        assert (createdAtVersion >= 0) : "Invalid created at snapshot version " + createdAtVersion;
        assert (deletedAtVersion >= 0) : "Invalid deleted at snapshot version " + deletedAtVersion;

        if (deletedAtVersion == 0) {
            return true;
        }
        assert (createdAtVersion <= deletedAtVersion)
                : "Invalid deleted at snapshot version " + deletedAtVersion
                + " for created at snapshot version " + createdAtVersion;

        // This is the first snapshot taken after creation. For example, created 3, next snapshot
        // 5, deleted 7: 5 < 7, so the snapshot saw the inode and the result is true. With deletion
        // at 5 it is false.
        final long deletionVersion = getDeletionVersion(createdAtVersion);
        if (deletionVersion == UNKNOWN_VERSION) {
            return false;
        }
        if (deletionVersion < deletedAtVersion) {
            return true;
        }
        return false;
    }

    /**
     * Returns the deletion version for the given creation version.
     */
    public long getDeletionVersion(long createdAtVersion) {
        return snapshotStore.nextSnapshotVersion(createdAtVersion);
    }

    public boolean hasSnapshotVersion(long version) {
        return snapshotStore.hasSnapshot(version);
    }

    public long getSnapshotVersion() {
        return versionTracker.getCurrentVersion();
    }

    /**
     * A current version of 1 is treated as no snapshot taken yet. Otherwise the inode counts as
     * visible when a snapshot exists at or after its creation version.
     */
    public boolean isSnapshotVisible(long createdAtVersion) {
        if (getSnapshotVersion() == 1) {
            // no snapshot visible
            return false;
        }
        return containsSnapshot(createdAtVersion);
    }

    /**
     * Same rule as isSnapshotVisible, but it checks the given reference version instead of the
     * current one.
     */
    public boolean isVisibleAtVersion(long createdAt, long referenceVersion) {
        if (referenceVersion == 1) {
            // no snapshot visible
            return false;
        }
        return containsSnapshot(createdAt);
    }

    /**
     * Applies a create (+1) or delete (-1) of one inode to every counter its type affects. The
     * assertions require a file count of exactly ±1 and an error count of 0 or equal to the file
     * count.
     */
    public void applyMetadataUsage(
            MetadataOperation operation,
            InodeMetadata inodeMetadata, FileMetadata fileMetadata,
            AccountingValue accountingValue, ErrorClassifier records) {
        assert Math.abs(accountingValue.getFileCount()) == 1 : inodeMetadata;
        assert (accountingValue.getErrorCount() == 0
                        || accountingValue.getErrorCount() == accountingValue.getFileCount())
                : inodeMetadata;
        switch (inodeMetadata.getFileType()) {
        case FILE:
            assert !inodeMetadata.getOwner().isEmpty() : inodeMetadata;
            assert !inodeMetadata.getGroup().isEmpty() : inodeMetadata;
            assert fileMetadata != null : inodeMetadata;

            // Device usage runs first because it needs the error flag, which resetErrorCount
            // clears two lines below.
            applyDeviceUsageScaled(
                    operation,
                    fileMetadata.getLayoutMap(),
                    accountingValue.getFileCount(),
                    accountingValue.getErrorCount() != 0,
                    records);
            addRawUsage(operation, ERROR_COUNT_KEY, accountingValue.getErrorCount(), records);
            // Clears the error count on the caller's value after it is counted, so the user, group
            // and failure domain entries and the listener receive no error count.
            accountingValue.resetErrorCount();
            addRawUsage(operation, FILE_COUNT_KEY, accountingValue.getFileCount(), records);
            if (inodeMetadata.isRetentionLocked()) {
                addRawUsage(operation, DELETE_AFTER_RETENTION_KEY, accountingValue.getFileCount(), records);
            }
            applyUsageCounters(operation, accountingValue, records);
            addUsageByStringKey(
                    operation, USER, inodeMetadata.getOwner(), accountingValue, records);
            addUsageByStringKey(
                    operation, GROUP, inodeMetadata.getGroup(), accountingValue, records);
            // Failure domain usage is counted only for files with no remote stub, or with a stub
            // that has a materializer command.
            if (fileMetadata.getRemoteFileStub() == null
                    || fileMetadata.getRemoteFileStub().hasMaterializerCommand()) {
                addFailureDomainUsage(operation, fileMetadata.getFailureDomainType(), accountingValue, records);
            }
            // Only deletions of files still waiting for a copy catch-up lower the catch-up
            // counter.
            if (accountingValue.getFileCount() < 0 && fileMetadata.copyLayoutHolder().hasPendingCatchUp()) {
                assert accountingValue.getFileCount() == -1;
                addCatchUpDelta(operation, accountingValue.getFileCount(), records);
            }
            // The listener receives the value after the error count was cleared, and after the
            // user, group and failure domain entries were queued.
            usageListener.accumulate(volumeId, accountingValue);
            break;
        // Directories and special files only touch their own counter and the retention counter.
        // They get no device, user, group or failure domain usage.
        case DIRECTORY:
            addRawUsage(operation, DIRECTORY_COUNT_KEY, accountingValue.getFileCount(), records);
            if (inodeMetadata.isRetentionLocked()) {
                addRawUsage(operation, DELETE_AFTER_RETENTION_KEY, accountingValue.getFileCount(), records);
            }
            break;
        case SYMLINK:
        case BLOCK_DEVICE:
        case CHARACTER_DEVICE:
        case FIFO_FILE:
        case SOCKET_FILE:
            addRawUsage(operation, SYMLINK_COUNT_KEY, accountingValue.getFileCount(), records);
            if (inodeMetadata.isRetentionLocked()) {
                addRawUsage(operation, DELETE_AFTER_RETENTION_KEY, accountingValue.getFileCount(), records);
            }
            break;
        default:
            // Any file type outside the listed cases fails the whole update.
            throw new UnsupportedOperationException(
                    "Unsupported metadata type: " + inodeMetadata);
        }
    }

    /**
     * Adds a scoped entry under the given index kind and key in the caller's transaction, without
     * notifying the listener.
     */
    public void addUsageByKey(MetadataOperation operation,
                              IndexKind indexKind, byte[] indexKey,
                              AccountingValue value, ErrorClassifier records) {
        usageTable.putScopedEntry(operation, indexKind, indexKey, value, records);
    }

    void addUsageByStringKey(
            MetadataOperation operation, IndexKind indexKind, ByteString indexKey,
            AccountingValue accountingValue, ErrorClassifier records) {
        usageTable.putScopedEntry(operation, indexKind, indexKey, accountingValue, records);
    }


    /**
     * Lets the handler visit every entry of the usage table.
     */
    public void applyUsageUpdate(EntryHandler handler) {
        usageTable.forEachEntry(handler);
    }

    /** Returns the sum of the used bytes of all type of files. */
    public long getUsageBytes() {
        return usageCounters.getCount(USAGE_BYTES_KEY);
    }

    /** Returns the number of bytes on device of the specified class. */
    public long getDeviceBytes(MRCDATAMODEL.DeviceClass deviceClass) {
        // Reads the volume total for one device class through the key array index.
        return usageCounters.getCount(DEVICE_BYTES_KEYS[deviceClass.getNumber()]);
    }

    public long getDeviceSecondaryBytes(MRCDATAMODEL.DeviceClass deviceClass) {
        return usageCounters.getCount(DEVICE_SECONDARY_KEYS[deviceClass.getNumber()]);
    }

    /**
     * Passes the non-negative value to putDelta on the device-class key. Negative values trip the
     * assertion.
     */
    public void setDeviceBytes(MRCDATAMODEL.DeviceClass dc, long value, ErrorClassifier records) {
        assert value >= 0;
        usageTable.putDelta(DEVICE_BYTES_KEYS[dc.getNumber()], value, records);
    }

    public void setUsageBytes(long value, ErrorClassifier records) {
        assert value >= 0;
        usageTable.putDelta(USAGE_BYTES_KEY, value, records);
    }

    public void setDeviceSecondaryBytes(MRCDATAMODEL.DeviceClass dc, long value, ErrorClassifier records) {
        assert value >= 0;
        usageTable.putDelta(DEVICE_SECONDARY_KEYS[dc.getNumber()], value, records);
    }

    /**
     * Moves usage between two users: the negated value goes to the old user and the value itself
     * to the new one, so the volume total stays the same.
     */
    void chownUsage(MetadataOperation operation,
                    ByteString oldUser, ByteString newUser, AccountingValue accountingValue, ErrorClassifier records) {
        assert (!accountingValue.isIsolated())
                : volumeId.toStringUtf8()
                + ": negative file usage for chown: "
                + accountingValue;
        addUsageByStringKey(operation, USER, oldUser, accountingValue.negate(), records);
        addUsageByStringKey(operation, USER, newUser, accountingValue, records);
    }

    void chgrpUsage(
            MetadataOperation operation,
            ByteString oldGroup,
            ByteString newGroup,
            AccountingValue accountingValue, ErrorClassifier records) {
        assert (!accountingValue.isIsolated())
                : volumeId.toStringUtf8()
                + ": negative file size usage for chgrp "
                + accountingValue;
        addUsageByStringKey(operation, GROUP, oldGroup, accountingValue.negate(), records);
        addUsageByStringKey(operation, GROUP, newGroup, accountingValue, records);
    }

    /**
     * Adds the delta to the DELETE_AFTER_RETENTION_KEY counter.
     */
    void addExternalDelta(
            MetadataOperation operation, long accountingValue, ErrorClassifier records) {
        addRawUsage(operation, DELETE_AFTER_RETENTION_KEY, accountingValue, records);
    }

    void addFailureDomainUsage(
            MetadataOperation operation,
            GLOBALCONFIGURATION.FailureDomainType fdType, AccountingValue accountingValue, ErrorClassifier records) {
        addUsageByKey(operation, FAILURE_DOMAIN, failureDomainKey(fdType), accountingValue, records);
    }

    /**
     * Moves usage from one failure domain key to another. It asserts that the value is not
     * isolated.
     */
    void moveFailureDomainUsage(
            MetadataOperation operation,
            GLOBALCONFIGURATION.FailureDomainType oldFdType,
            GLOBALCONFIGURATION.FailureDomainType newFdType,
            AccountingValue accountingValue, ErrorClassifier records) {
        assert (!accountingValue.isIsolated())
                : volumeId.toStringUtf8() + ": negative usage " + accountingValue + " for FD change";
        // An unchanged type would subtract and add the same amount, so it returns before writing
        // anything.
        if (oldFdType == newFdType) {
            return;
        }
        addUsageByKey(
                operation, FAILURE_DOMAIN,
                failureDomainKey(oldFdType),
                accountingValue.negate(), records);
        addUsageByKey(
                operation, FAILURE_DOMAIN, failureDomainKey(newFdType), accountingValue, records);
    }

    /**
     * Keys the entry by the 8-byte device id under the EXTERNAL kind. Unlike addDeviceUsage, it
     * does not notify the listener.
     */
    void addExternalUsage(
            MetadataOperation operation, long deviceId, AccountingValue accountingValue, ErrorClassifier records) {
        addUsageByKey(
                operation, EXTERNAL, Longs.toByteArray(deviceId), accountingValue, records);
    }

    public long getCatchUpRequiredFileCount() {
        return usageCounters.getCount(CATCH_UP_REQUIRED_KEY);
    }

    /**
     * Adds the delta to the catch-up-required counter. applyMetadataUsage passes -1 when such a
     * file is deleted.
     */
    void addCatchUpDelta(
            MetadataOperation operation, long accountingValue, ErrorClassifier records) {
        addRawUsage(operation, CATCH_UP_REQUIRED_KEY, accountingValue, records);
    }

    // Applies the per-device difference between the existing and the updated device map.
    void applyDeviceUsageDiff(
            MetadataOperation operation, Map existingMap, Map updatedMap, boolean objectInError, ErrorClassifier records) {
        // With no old map, every device in the new map is added once. With no new map, every
        // device in the old map is removed once.
        if (existingMap == null) {
            applyDeviceUsageScaled(operation, updatedMap, ONE, objectInError, records);
        } else if (updatedMap == null) {
            applyDeviceUsageScaled(operation, existingMap, ONE * -1, objectInError, records);
        } else {
            // Devices present in only one map default to 0 on the other side. For example, old
            // {7:100, 9:50} and new {7:120, 11:30} give device 7 +20, device 9 -50 and device 11
            // +30.
            Set allDevices = Sets.union(existingMap.keySet(), updatedMap.keySet());
            for (Object device : allDevices) {
                Long deviceId = (Long) device;
                long oldCount = (Long) existingMap.getOrDefault(deviceId, 0L);
                long newCount = (Long) updatedMap.getOrDefault(deviceId, 0L);
                long diff = newCount - oldCount;

                // Devices whose amount is unchanged get no entry. When the object is in error, the
                // error field carries the same diff.
                if (diff != 0) {
                    addDeviceUsage(operation, deviceId,
                                   new AccountingValue(diff, objectInError ? diff : 0),
                                   records);
                }
            }
        }
    }

    /** Applies usage on devices taking into account whether used device is also failing **/
    void applyDeviceUsageScaled(
            MetadataOperation operation,
            Map deviceIds,
            long scale,
            boolean objectInError,
            ErrorClassifier records) {
        // A null map means the file has no device layout, so nothing is applied.
        if (deviceIds == null) {
            return;
        }
        for (Map.Entry e : (Set<Map.Entry>) deviceIds.entrySet()) {
            assert (Long) e.getValue() >= 0;
            // Scale is +1 to add and -1 to remove. For example, {7:100} with scale -1 gives device
            // 7 a delta of -100, and an error delta of -100 when the object is in error.
            long size = scale * (Long) e.getValue();
            addDeviceUsage(operation, (Long) e.getKey(), new AccountingValue(size, objectInError ? size : 0), records);
        }
    }

    /** Applies usage on objects taking into account whether the objects are failing or not **/
    void applyErrorUsage(
            MetadataOperation operation,
            Map dataArray,
            long scale,
            ErrorClassifier records) {
        // A null map applies nothing, not even the volume error count.
        if (dataArray == null) {
            return;
        }

        // The volume error counter changes by the scale, and each device gets an error-only value
        // with file count 0. For example, scale 1 and {7:100} give device 7 the value (0, 100).
        addRawUsage(operation, ERROR_COUNT_KEY, scale, records);
        for (Map.Entry e : (Set<Map.Entry>) dataArray.entrySet()) {
            assert (Long) e.getValue() >= 0;
            long size = scale * (Long) e.getValue();
            addDeviceUsage(operation, (Long) e.getKey(), new AccountingValue(0, size), records);
        }
    }

    /**
     * Device ids must be positive. Each device value is also sent to the listener, so callers must
     * not pass the same amount to it again.
     */
    void addDeviceUsage(MetadataOperation operation,
                        long deviceId, AccountingValue accountingValue, ErrorClassifier records) {
        assert (deviceId > 0) : "Invalid device id: " + deviceId;
        usageTable.putScopedEntry(
                operation, DEVICE, Longs.toByteArray(deviceId), accountingValue, records);
        usageListener.accumulate(volumeId, accountingValue);
    }

    /**
     * Applies a change to an existing file's usage. The assertion requires file count 0, so
     * creates and deletes must use applyMetadataUsage instead.
     */
    void applyFileUsage(
            MetadataOperation operation,
            ByteString oldUser,
            ByteString newGroup,
            GLOBALCONFIGURATION.FailureDomainType fdType,
            boolean unlinked,
            AccountingValue accountingValue, ErrorClassifier records) {
        assert (accountingValue.getFileCount() == 0)
                : "Unexpected volume usage delta: " + accountingValue;
        applyUsageCounters(operation, accountingValue, records);

        addUsageByStringKey(operation, USER, oldUser, accountingValue, records);
        addUsageByStringKey(operation, GROUP, newGroup, accountingValue, records);
        addFailureDomainUsage(operation, fdType, accountingValue, records);
        // Unlinked files also add to the entry that getUnlinkedFileCount reads.
        if (unlinked) {
            addUsageByKey(
                    operation, VOLUME_UNLINKED_FILES, SNAPSHOT_KEY, accountingValue, records);
        }
        usageListener.accumulate(volumeId, accountingValue);
    }

    /**
     * Writes the value under a raw key through putEntry, with no operation scope and no listener
     * call.
     */
    public void applyRawUsage(byte[] key, AccountingValue accountingValue, ErrorClassifier records) {
        usageTable.putEntry(key, accountingValue, records);
    }

    /**
     * Routes each nonzero field of the value to a fixed volume key: directory count to the usage
     * bytes key, then the next three fields to the HDD, SSD and NVME byte keys, and the last three
     * to the matching secondary keys.
     */
    private void applyUsageCounters(
            MetadataOperation operation, AccountingValue accountingValue, ErrorClassifier records) {
        if (accountingValue.getDirectoryCount() != 0) {
            addRawUsage(operation, USAGE_BYTES_KEY, accountingValue.getDirectoryCount(), records);
        }

        if (accountingValue.getSpecialFileCount() != 0) {
            addRawUsage(operation, DEVICE_BYTES_KEYS[MRCDATAMODEL.DeviceClass.HDD.getNumber()],
                        accountingValue.getSpecialFileCount(), records);
        }

        if (accountingValue.getReplicaCount() != 0) {
            addRawUsage(operation, DEVICE_BYTES_KEYS[MRCDATAMODEL.DeviceClass.SSD.getNumber()],
                        accountingValue.getReplicaCount(), records);
        }

        if (accountingValue.getTreeVersion() != 0) {
            addRawUsage(operation, DEVICE_BYTES_KEYS[MRCDATAMODEL.DeviceClass.NVME.getNumber()],
                        accountingValue.getTreeVersion(), records);
        }

        if (accountingValue.getUnlinkedFileCount() != 0) {
            addRawUsage(operation, DEVICE_SECONDARY_KEYS[MRCDATAMODEL.DeviceClass.HDD.getNumber()],
                        accountingValue.getUnlinkedFileCount(), records);
        }

        if (accountingValue.getSegmentCount() != 0) {
            addRawUsage(operation, DEVICE_SECONDARY_KEYS[MRCDATAMODEL.DeviceClass.SSD.getNumber()],
                        accountingValue.getSegmentCount(), records);
        }

        if (accountingValue.getCurrentSnapshotVersion() != 0) {
            addRawUsage(operation, DEVICE_SECONDARY_KEYS[MRCDATAMODEL.DeviceClass.NVME.getNumber()],
                        accountingValue.getCurrentSnapshotVersion(), records);
        }
    }

    public long getLastVersion(ErrorClassifier records) throws ErrorResponseException {
        return versionTracker.getLastVersion(records);
    }

    /** A new inode id, taken in the transaction. */
    public long createInodeId(ErrorClassifier records) {
        // The id comes from versionTracker within the given transaction.
        return versionTracker.createInodeId(records);
    }

    /**
     * Removes this volume's metrics and records its operation totals.
     */
    public void close() {
        deleteVolumeMetrics(volumeId.toStringUtf8());
        OperationMetrics.getInstance().recordOperationTotal(volumeId.toStringUtf8());
    }

    private void deleteVolumeMetrics(final String volumeUuid) {
        final String metricKey = VOLUME_UUID_PREFIX + volumeUuid;
        ATTRIBUTE_LAYOUT_DIFF_METRIC.remove(metricKey);
        ATTRIBUTE_LAYOUT_VERSION_METRIC.remove(metricKey);
        DATA_LAYOUT_DIFF_METRIC.remove(metricKey);
        DATA_LAYOUT_VERSION_METRIC.remove(metricKey);
        LAST_ACCESS_METRIC.remove(metricKey);
        SNAPSHOT_VERSION_METRIC.remove(metricKey);
        VOLUME_MODE_METRIC.remove(metricKey);
    }

    /**
     * Requires the configured layout version when the mode is ONLINE.
     */
    void setMode(MRCMANAGEMENT.VolumeMode volumeMode,
                 boolean persist) {
        setModeChecked(volumeMode, persist, MetadataLayout.getConfiguredLayoutVersion());
    }

    /**
     * Going ONLINE is refused while the on-disk metadata layout is below the required version.
     * Other modes skip the check.
     */
    @SneakyThrows
    void setModeChecked(MRCMANAGEMENT.VolumeMode volumeMode,
                        boolean persist, int reqLayoutVersion) {
        ErrorResponses.checkArgument(volumeMode != MRCMANAGEMENT.VolumeMode.ONLINE
                              || getMetadataLayoutVersion() >= reqLayoutVersion,
                      "Volume must not be taken ONLINE, before it's metadata layout has been updated to the expected current version %d",
                      reqLayoutVersion);
        RpcFuture future = RpcFuture.create();
        // The mode callback gets the future. With persist false the transaction commits without
        // writes, so the callback still runs.
        ErrorClassifier records = store.openPrimaryTransaction(new VolumeModeCallback(this, volumeMode, future));
        if (persist) {
            store.writeRawValue(VOLUME_MODE_KEY, Ints.toByteArray(volumeMode.getNumber()), records);
        }
        records.commit();
        // Blocks until the callback completes the future. SneakyThrows lets checked failures from
        // get pass through undeclared.
        future.get();
    }

    /**
     * forNumber returns null when the stored number matches no VolumeMode.
     */
    MRCMANAGEMENT.VolumeMode getMode() {
        return MRCMANAGEMENT.VolumeMode.forNumber(volumeMode);
    }

    /**
     * Queues deletion of every snapshot and resets the accounting version to 0, all in one
     * transaction.
     */
    void dropSnapshots(ErrorClassifier records) {
        for (MRCMANAGEMENT.VolumeSnapshot snapshot : getSnapshots()) {
            deleteSnapshot(snapshot.getVersion(), records);
        }
        clearAttributeVersion(records);
    }

    private void clearAttributeVersion(ErrorClassifier records) {
        // Resets the persisted accounting layout version to 0.
        store.writeRawValue(
                ATTRIBUTE_VERSION_KEY, Longs.toByteArray(0), records);
    }

    /**
     * Skips the write unless the new timestamp is more than ATIME_UPDATE_INTERVAL seconds past the
     * cached one.
     */
    public void updateLastAccess(long timestamp, IndexWriter2 tx) {
        long old;
        // For example, with a cached value of 1000, a timestamp of 1061 is written but 1060 is
        // not.
        if ((old = lastAccessTime.get()) + ATIME_UPDATE_INTERVAL < timestamp) {
            // Only the caller that wins the compare-and-set updates the metric and writes the
            // value. A concurrent caller that loses drops its update.
            boolean ok = lastAccessTime.compareAndSet(old, timestamp);
            if (ok) {
                LAST_ACCESS_METRIC.set(VOLUME_UUID_PREFIX + volumeId.toStringUtf8(), timestamp);
                store.writeRawValue(LAST_ACCESS_KEY, Longs.toByteArray(timestamp), tx);
            }
        }
    }

    /**
     * A zero value returns early, so no empty delta is queued.
     */
    public void addRawUsage(
            MetadataOperation operation, byte[] key, long value, ErrorClassifier records) {
        if (value == 0L) {
            return;
        }
        usageTable.putScopedDelta(operation, key, value, records);
    }

    /**
     * Synchronized so that concurrent reloads do not interleave. A missing mode means ONLINE and a
     * missing access time means 0. The metrics export at the end may reset a layout that is too
     * new, or throw.
     */
    public synchronized void loadState() {
        byte[] currentMode = store.readRawValue(VOLUME_MODE_KEY);
        if (currentMode == null) {
            volumeMode = MRCMANAGEMENT.VolumeMode.ONLINE_VALUE;
        } else {
            volumeMode = Ints.fromByteArray(currentMode);
        }
        byte[] currentAccessTime = store.readRawValue(LAST_ACCESS_KEY);
        lastAccessTime.set(currentAccessTime == null ? 0L :
                           Longs.fromByteArray(currentAccessTime));
        exportAttributeMetrics();
    }

    public long getLatestVersion() {
        return versionTracker.getLatestVersion();
    }

    /**
     * The key is the one-byte prefix followed by the id as an 8-byte big-endian long. For example,
     * id 5 gives 'r' followed by seven zero bytes and 0x05.
     */
    private static byte[] buildConnectionKey(long connectionId) {
        byte[] key = new byte[CONNECTION_KEY_PREFIX.length + Longs.BYTES];
        ByteBuffer.wrap(key).put(CONNECTION_KEY_PREFIX).putLong(connectionId);
        return key;
    }

    /**
     * Encodes the enum number as 4 big-endian bytes. A null type gets its own -1 bucket.
     */
    private static byte[] failureDomainKey(GLOBALCONFIGURATION.FailureDomainType fdType) {
        return Ints.toByteArray(fdType == null ? -1 : fdType.getNumber());
    }

    /**
     * The identifier must be positive and a connection type must be set, as the assertions check.
     * The record is stored as its serialized message under the connection key.
     */
    public static void writeConnection(
            ErrorClassifier records, MRCDATAMODEL.VolumeConnection connection) {
        assert connection.getIdentifier() > 0;
        assert connection.hasConnectionType();
        records.writeMessage(
                0, buildConnectionKey(connection.getIdentifier()),
                connection.toByteArray(), connection);
    }

    /**
     * Writing null under the key removes the record. The int id widens to long, so it builds the
     * same key that writeConnection used.
     */
    public static void deleteConnection(int connectionId, ErrorClassifier records) {
        records.write(0, buildConnectionKey(connectionId), null);
    }

    /**
     * Scans every connection record in key order and returns the first one that the predicate
     * accepts, or null when none match. The iterator is closed either way.
     */
    public MRCDATAMODEL.VolumeConnection findConnection(Predicate cb) {
        try (DirectoryTreeIterator iterator = store.getDatabase()
                .queryWithCallback(
                        0, null, CONNECTION_KEY_PREFIX, null, true,
                        MRCDATAMODEL.VolumeConnection.getDefaultInstance(), null)) {
            while (iterator.hasNext()) {
                IndexRecord value = iterator.next();
                MRCDATAMODEL.VolumeConnection connection = (MRCDATAMODEL.VolumeConnection)
                        value.getMessage(MRCDATAMODEL.VolumeConnection.getDefaultInstance());
                if (cb.test(connection)) {
                    return connection;
                }
            }
        }
        return null;
    }

    /**
     * Scans every connection record for the largest identifier. The result is 0 when no record
     * exists.
     */
    public int getMaxConnectionId() {
        int connectionId = 0;
        try (DirectoryTreeIterator iterator = store.getDatabase()
                .queryWithCallback(
                        0, null, CONNECTION_KEY_PREFIX, null, true,
                        MRCDATAMODEL.VolumeConnection.getDefaultInstance(), null)) {
            while (iterator.hasNext()) {
                IndexRecord value = iterator.next();
                MRCDATAMODEL.VolumeConnection connection = (MRCDATAMODEL.VolumeConnection)
                        value.getMessage(MRCDATAMODEL.VolumeConnection.getDefaultInstance());
                connectionId = Math.max(connectionId, connection.getIdentifier());
            }
        }
        return connectionId;
    }

    /**
     * Direct lookup by key. The result is cast to VolumeConnection as returned.
     */
    public MRCDATAMODEL.VolumeConnection getConnection(long identifier) {
        return (MRCDATAMODEL.VolumeConnection) store.getDatabase()
                .invoke(
                        0, null, buildConnectionKey(identifier),
                        MRCDATAMODEL.VolumeConnection.getDefaultInstance());
    }

    /**
     * An empty default log sequence number is returned when no resolver state is stored.
     */
    public MRCDATAMODEL.LogSequenceNumber getLastProcessedUpdate() {
        MRCDATAMODEL.FileStubResolverState resolverState =
                (MRCDATAMODEL.FileStubResolverState) store.getDatabase()
                        .invoke(
                                0, null, LOG_SEQUENCE_KEY,
                                MRCDATAMODEL.FileStubResolverState.getDefaultInstance());
        if (resolverState == null) {
            return MRCDATAMODEL.LogSequenceNumber.getDefaultInstance();
        }
        return resolverState.getLastProcessedUpdate();
    }

    /**
     * Overwrites the stored resolver state with a new message that holds only this log sequence
     * number.
     */
    public void setLastProcessedUpdate(
            ErrorClassifier records, MRCDATAMODEL.LogSequenceNumber lastProcessedUpdate) {
        MRCDATAMODEL.FileStubResolverState data =
                MRCDATAMODEL.FileStubResolverState.newBuilder()
                        .setLastProcessedUpdate(lastProcessedUpdate)
                        .build();
        records.write(0, LOG_SEQUENCE_KEY, data.toByteArray());
    }

    /**
     * Keys the status by the UTF-8 path under the copy status prefix.
     */
    public static void putFileCopyStatus(
            String path, MRCDATAMODEL.FileCopyStatus status, ErrorClassifier records) {
        byte[] key = buildFileCopyKey(ByteString.copyFromUtf8(path));
        records.writeMessage(0, key, status.toByteArray(), status);
    }

    /**
     * Writing null under the same key as putFileCopyStatus removes the entry.
     */
    public static void deleteFileCopyStatus(String path, ErrorClassifier records) {
        byte[] key = buildFileCopyKey(ByteString.copyFromUtf8(path));
        records.write(0, key, null);
    }

    // A null path yields the bare prefix, used to scan all file copy entries.
    private static byte[] buildFileCopyKey(ByteString path) {
        if (path == null) {
            path = ByteString.EMPTY;
        }
        byte[] pathBytes = path.toByteArray();
        byte[] key = new byte[COPY_STATUS_KEY_PREFIX.length + pathBytes.length];
        ByteBuffer.wrap(key).put(COPY_STATUS_KEY_PREFIX).put(pathBytes);
        return key;
    }

    /**
     * Strips the three prefix characters. For example, the key "fcs/a/b" gives "/a/b".
     */
    private static String parseFileCopyKey(byte[] key) {
        return new String(key, UTF_8).substring(COPY_STATUS_KEY_PREFIX.length);
    }

    /**
     * The path must be non-empty. An empty path would build the bare prefix that
     * forEachFileCopyStatus uses for scanning.
     */
    public MRCDATAMODEL.FileCopyStatus getFileCopyStatus(String path, ErrorClassifier records) throws RetryableException {
        assert (path != null && !path.isEmpty());
        final byte[] key = buildFileCopyKey(ByteString.copyFromUtf8(path));
        return (MRCDATAMODEL.FileCopyStatus) records.readMessage(0, null, key,
                MRCDATAMODEL.FileCopyStatus.getDefaultInstance());
    }

    /**
     * Scans every key under the copy status prefix and hands each decoded path and message to the
     * visitor. The catch-up key "fcf" does not share this prefix, so it is not visited.
     */
    public void forEachFileCopyStatus(FileCopyStatusVisitor visitor) {
        assert (store.getDatabase() != null);
        try (DirectoryTreeIterator iterator = store.getDatabase()
                .queryWithCallback(
                        0, null, buildFileCopyKey(null), null, true,
                        MRCDATAMODEL.FileCopyStatus.getDefaultInstance(), null)) {
            while (iterator.hasNext()) {
                IndexRecord value = iterator.next();
                String path = parseFileCopyKey(value.getKey());
                visitor.visit(path,
                        (MRCDATAMODEL.FileCopyStatus) value.getMessage(MRCDATAMODEL.FileCopyStatus.getDefaultInstance()));
            }
        }
    }

    /**
     * Returns the store behind the current usage table, which reset replaces.
     */
    public IndexStore getUsageSummary() {
        return usageTable.getStore();
    }
}
