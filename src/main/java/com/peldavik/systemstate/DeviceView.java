package com.peldavik.systemstate;

import com.google.protobuf.ByteString;
import com.peldavik.mrc.scrub.TaskTypes;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealthMetricSample;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.FileSystemCheckBeforeMount;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.HardwareType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.LEDStatus;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.MountState;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.OwnerType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.TrimDeviceMethod;
import com.peldavik.proto.DIRDATAMODEL.StorageDeviceOrBuilder;
import com.peldavik.proto.DIRREGISTRY.DeviceMountState;
import com.peldavik.proto.DIRREGISTRY.DeviceState;
import com.peldavik.proto.DIRREGISTRY.DynamicStorageDeviceInfo;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.usage.FileCountStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Provides access to {@link StorageDevice} settings.
 *
 */
public abstract class DeviceView implements Comparable<DeviceView> {

    /**
     * Only these two task types are accepted by getTask and getTasksOf even when TaskTypes marks
     * them as subtasks; any other subtask type trips the assertion there.
     */
    protected static final Collection<TaskType> topLevelTaskTypes = Collections.unmodifiableCollection(
            EnumSet.of(TaskType.CATCH_UP_DATA, TaskType.REGENERATE_DEVICE));

    protected final MaintenanceTaskIndex tasks;
    protected final String deviceKey;
    protected final DeviceIdCodec deviceIdCodec;
    protected final FileStatsRegistry fileStats;
    protected final ReplicaStatus deviceDatabase;
    /**
     * Replaced as a whole map rather than mutated, so readers see either the old or the new set of
     * volume views; starts as an empty map, never null.
     */
    protected volatile Map<String, AbstractVolume> volumeDatabases;
    protected volatile int entryCount;

    /**
     * Construct a new device view.
     *  @param deviceKey key to identify devices equal to this device.
     */
    protected DeviceView(DeviceIdCodec deviceIdCodec, FileStatsRegistry fileStats, ReplicaStatus database,
            String deviceKey) {
        this.deviceIdCodec = deviceIdCodec;
        this.fileStats = fileStats;
        this.deviceDatabase = database;
        this.deviceKey = deviceKey;
        // Each freshly constructed view owns a new task index, while the copy constructor shares
        // the store's index by reference.
        tasks = new MaintenanceTaskIndex();
        volumeDatabases = Collections.emptyMap();
    }

    /**
     * Create a copy containing the device's state from time of the store.
     */
    protected DeviceView(DeviceStore store) {
        // Fields are copied by reference, so tasks and volumeDatabases still point at the store's
        // objects; entryCount is a snapshot and changes only on the next getEntryCount call.
        this.tasks = store.tasks;
        this.deviceKey = store.deviceKey;
        this.deviceIdCodec = store.deviceIdCodec;
        this.fileStats = store.fileStats;
        this.deviceDatabase = store.deviceDatabase;
        this.volumeDatabases = store.volumeDatabases;
        this.entryCount = store.entryCount;
    }

    public long getDeviceId() {
        return getDeviceProto().getDeviceId();
    }

    public ByteString getFsUuidBytes() {
        return getDeviceProto().getFsUuidBytes();
    }

    public ByteString getDeviceModelBytes() {
        return getDeviceProto().getDeviceModelBytes();
    }

    /**
     * Get the HDD/SSD serial number.
     *
     * @return the serial number, or an empty string if it's unknown or unsupported for the disk.
     */
    public ByteString getDeviceSerialNumberBytes() {
        return getDeviceProto().getDeviceSerialNumberBytes();
    }

    public HardwareType getDetectedDiskType() {
        return getDeviceProto().getDetectedDiskType();
    }

    public LEDStatus getLedStatus() {
        return getDeviceProto().getLedStatus();
    }

    /**
     * Get the LED status only if explicitly set in the device message.
     *
     * @return the LED status or null if not present in the message.
     */
    public LEDStatus getOptionalLedStatus() {
        StorageDeviceOrBuilder device = getDeviceProto();
        return device.hasLedStatus() ? device.getLedStatus() : null;
    }

    public ByteString getLabelBytes() {
        return getDeviceProto().getDeviceLabelBytes();
    }

    /**
     * Check unmount state.
     *
     * @return true if the device is marked to be unmounted.
     */
    public boolean isUnmounted() {
        StorageDeviceOrBuilder device = getDeviceProto();
        return device.hasMountState() &&
                device.getMountState() == MountState.UNMOUNTED;
    }

    public MountState getMountState() {
        return getDeviceProto().getMountState();
    }

    public boolean isCreatedByRpc(long rpcRequestId) {
        return getDeviceProto().getCreatedByRpcRequestId() == rpcRequestId;
    }

    public FileSystemCheckBeforeMount getFilesystemCheckBeforeMount() {
        return getDeviceProto().getFilesystemCheckBeforeMount();
    }

    public String getTagsString() {
        // Copied into a new list because the proto tag list cannot be sorted in place. Sorting
        // makes the key independent of tag order, e.g. tags [ssd, fast] give "fast-ssd".
        List<String> tags = new ArrayList<>(getTags());
        Collections.sort(tags);
        return String.join("-", tags);
    }

    /**
     * Get the content view of the given type (if present).
     *
     * @return the content view, or null.
     */
    public abstract DeviceContentView getContent(ContentType contentType);

    public abstract Collection<? extends DeviceContentView> getContents();

    /**
     * Get the volume database views (if present).
     *
     * @return the database view.
     */
    public Collection<AbstractVolume> getVolumeDatabases() {
        // Read-only wrapper over the current map's values; a later swap of volumeDatabases does
        // not change an already returned collection.
        return Collections.unmodifiableCollection(volumeDatabases.values());
    }

    /**
     * Get the content types of an online device that are counted as unavailable:
     * - The device must be online.
     * - The content must not be DIR device content and its service must be reachable.
     * - The content must be currently unavailable.
     * - The content must be in use.
     *
     * @return the counted content types. Empty if the device is not 'Online'.
     */
    public Collection<ContentType> getOnlineContentTypes() {
        // A device that is not ONLINE contributes no counted content, even if some content records
        // look unavailable.
        if (getDeviceStatus() != StorageDevice.Status.ONLINE) {
            return Collections.emptyList();
        }
        Collection<ContentType> contentTypes = EnumSet.noneOf(ContentType.class);
        for (DeviceContentView deviceContentView : getContents()) {
            if (!isCountedContent(deviceContentView)) {
                continue;
            }
            contentTypes.add(deviceContentView.getContentType());
        }
        return contentTypes;
    }

    /**
     * Get the maximum unavailability duration of the contents that are counted as unavailable
     * (see {@link #isCountedContent}).
     *
     * @return maximum content unavailability. Returns 0 if no content is counted.
     */
    public long getMaxUnavailableDurationMs() {
        // Starting at 0 makes the result 0 when no content passes isCountedContent, which callers
        // read as "nothing unavailable".
        long maxUnavailableDurationMs = 0;
        for (DeviceContentView deviceContentView : getContents()) {
            if (!isCountedContent(deviceContentView)) {
                continue;
            }
            maxUnavailableDurationMs = Math.max(maxUnavailableDurationMs,
                    deviceContentView.getUnavailableDurationMs());
        }
        return maxUnavailableDurationMs;
    }

    /**
     * @return whether this device content is counted as unavailable.
     */
    private boolean isCountedContent(DeviceContentView deviceContentView) {
        // Registry content is never counted. The checks are ordered cheapest first, and
        // hasContentInUse comes last because for DIR_DEVICE it scans the replica set.
        if (deviceContentView.getContentType() == ContentType.DIR_DEVICE) {
            return false;
        }
        if (!deviceContentView.isServiceReachable()) {
            return false;
        }
        if (!deviceContentView.isCurrentlyUnavailable()) {
            return false;
        }
        if (!hasContentInUse(deviceContentView.getContentType())) {
            return false;
        }
        return true;
    }

    /**
     * Check whether any content of the device has an availability record.
     *
     * @return true if availability data exists.
     */
    public boolean hasAvailabilityRecord() {
        for (DeviceContentView deviceContentView : getContents()) {
            if (deviceContentView.hasContentTransition()) return true;
        }
        return false;
    }

    /**
     * Get the earliest last availability of any of the specified contents in milliseconds.
     *
     * @param contentTypes the content types that are counted for unavailable data.
     *      All specified types must have an availability record.
     * @return the earliest of the last availability times.
     */
    public long getEarliestContentAvailableMs(Collection<ContentType> contentTypes) {
        // With an empty collection the result stays Long.MAX_VALUE rather than a timestamp.
        long lastAvailable = Long.MAX_VALUE;
        for (ContentType contentType : contentTypes) {
            DeviceContentView deviceContent = getContent(contentType);
            // Caller must only pass types present on this device; a missing type gives a null
            // content and fails on the next line when assertions are off.
            assert deviceContent.hasContentTransition();
            lastAvailable = Math.min(lastAvailable,
                    deviceContent.getLastContentAvailableMs());
        }
        return lastAvailable;
    }

    public Collection<TaskRecord> getTaskList() {
        return Collections.unmodifiableCollection(tasks.getRunnableTasks());
    }

    /**
     * Get last completed and failed task.
     *
     * @param taskType type of the task.
     * @return task record if its set, or null.
     */
    public TaskRecord getTask(TaskType taskType) {
        // Top-level types are allowed here even though they have subtasks; any other type with
        // subtasks is rejected when assertions are enabled.
        assert topLevelTaskTypes.contains(taskType) || !TaskTypes.hasSubtasks(taskType) :
                "Only subtasks are supported here, not " + taskType;
        return tasks.getLatestTerminatedTask(taskType);
    }

    /**
     * Check for having a task of the given type.
     *
     * @param taskType type of the task.
     * @return true if exists.
     */
    public boolean hasTask(TaskType taskType) {
        return !getTasksOf(taskType).isEmpty();
    }

    /**
     * Check whether a task of any of the given types exists.
     *
     * @param taskTypes list of task types.
     * @return true if any of the tasks exists on this device.
     */
    public boolean hasAnyTask(Collection<TaskType> taskTypes) {
        for (TaskType taskType : taskTypes) {
            if (hasTask(taskType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find tasks that are not the specified one.
     *
     * @param taskTypes   task types to check.
     * @param currentTaskId current task id. Must be provided.
     */
    public boolean hasTaskOtherThan(Collection<TaskType> taskTypes, TaskId currentTaskId) {
        // An unset id could match tasks whose parent id is also unset and hide them from the
        // check.
        assert(currentTaskId != null);
        for (TaskType t : taskTypes) {
            for (TaskId otherTaskId : getTasksOf(t)) {
                // Tasks that are children of the current task do not count as "other"; any task
                // with a different or absent parent makes the result true.
                if (currentTaskId.equals(otherTaskId.getSuperTaskId())) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Return a task status message if the task seems to run and shouldn't be presubmitted.
     * Must not be called with self-concurrent check.
     *
     * @param tester the skip check to use.
     * @return a message with the reason for skipping.
     */
    public String getPresubmitMessage(TaskSkipChecker tester) {
        // Presubmit checks run against all tasks, including terminated ones, unlike hasTask which
        // only looks at active ids.
        assert(!tester.anyTypeSupported()) : "Invalid presubmit task check.";
        return tester.findSkipReason(tasks.getAllTasks());
    }

    /**
     * Get last device full maintenance cleanup execution time timestamp in milliseconds.
     *
     * @return the timestamp or 0.
     */
    public long getLastCleanupMs() {
        return getDeviceProto().getLastCleanupMs();
    }

    /**
     * Get last fstrim execution on this device.
     *
     * @return the time in milliseconds or 0.
     */
    public long getLastFstrimMs() {
        return getDeviceProto().getLastFstrimMs();
    }

    /**
     * Get the timestamp of last device regeneration.
     *
     * @return the time or 0.
     */
    public long getLastRegenerateMs() {
        return tasks.getLatestBeginTimestamp(TaskType.REGENERATE_DATA_DEVICE);
    }

    /**
     * Get last device available time timestamp in milliseconds.
     *
     * @return the timestamp or 0.
     */
    public long getLastDeviceAvailableMs() {
        return getDeviceProto().getLastDeviceAvailableMs();
    }

    /**
     * Get device is empty since timestamp in milliseconds.
     *
     * @return the timestamp or 0.
     */
    public long getDeviceEmptySinceMs() {
        return getDeviceProto().getDeviceEmptySinceMs();
    }

    public Collection<String> getTags() {
        return getDeviceProto().getTagsList();
    }

    public StorageDevice.Status getDeviceStatus() {
        return getDeviceProto().getDeviceStatus();
    }

    public OwnerType getLatestDeviceModeChangeOwner() {
        StorageDeviceOrBuilder device = getDeviceProto();
        return device.hasLatestDeviceModeChangeOwner() ? device.getLatestDeviceModeChangeOwner() : null;
    }

    /**
     * Check if device is actually usable. DeviceContentView#isServiceReachable
     * is used, so the service of device content must be reachable.
     *
     * @return true if both device is in ONLINE state and at least one content is reachable.
     */
    public boolean hasUsableContent() {
        if (getDeviceStatus() != StorageDevice.Status.ONLINE) {
            return false;
        }
        for (ContentType contentType : DeviceContentView.contentTypes) {
            if (isContentUsable(contentType)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOnlineContentUsable(ContentType contentType) {
        if (getDeviceStatus() != StorageDevice.Status.ONLINE) {
            return false;
        }
        return isContentUsable(contentType);
    }

    public boolean isContentUsable(ContentType contentType) {
        DeviceContentView content = getContent(contentType);
        return content != null && content.isServiceReachable();
    }

    public boolean isOnlineAllContentUsable() {
        if (getDeviceStatus() != StorageDevice.Status.ONLINE) {
            return false;
        }
        return isAllPresentContentUsable();
    }

    public boolean isAllPresentContentUsable() {
        for (ContentType contentType : DeviceContentView.contentTypes) {
            if (!hasContent(contentType))
                continue;
            if (!isContentUsable(contentType))
                return false;
        }
        return true;
    }

    /**
     * Get the number of entries this device contributes to.
     *
     * @return the count.
     */
    public int getEntryCount() {
        // Recomputed on every call by scanning the replica set, so the count follows database
        // changes but costs a full scan each time.
        this.refreshEntryCount();
        return entryCount;
    }


    /**
     * Get the number of volume database of this device. Note that a device could be linked to many
     * volume database entries, but also to a single one.
     *
     * @return the volume database count.
     */
    public int getVolumeDatabaseCount() {
        return volumeDatabases.size();
    }

    /**
     * Get the total number of files stored on this device.
     */
    public long getFileCount() {
        FileCountStats fileCountStats = fileStats.getTotalsById(getDeviceId());
        return fileCountStats == null ? 0 : fileCountStats.getFileCount();
    }

    /**
     * Number of files with errors.
     */
    public long getErrorCount() {
        FileCountStats fileCountStats = fileStats.getTotalsById(getDeviceId());
        return fileCountStats == null ? 0 : fileCountStats.getErrorCount();
    }

    public boolean hasOnlyFailedFiles() {
        FileCountStats fileCountStats = fileStats.getTotalsById(getDeviceId());
        if (fileCountStats == null) {
            return false;
        }
        // Requires at least one file, so a device with zero files and zero errors is not reported
        // as failed-only.
        return fileCountStats.getFileCount() > 0 &&
                fileCountStats.getFileCount() == fileCountStats.getErrorCount() &&
                getVolumeDatabaseCount() == 0 && getEntryCount() == 0;
    }

    /**
     * Check if the device is empty and could be removed.
     *
     * @return true if not used.
     */
    public boolean isEmpty() {
        // Uses <= 0 so a missing stats record, which reads as 0 files, still counts as empty.
        return getFileCount() <= 0 && getVolumeDatabaseCount() == 0 &&
                getEntryCount() == 0;
    }

    /**
     * Check if the device has a content record.
     */
    public boolean hasContent(ContentType contentType) {
        return getContent(contentType) != null;
    }

    /**
     * Check if device content is actively in use.
     *
     * @return true if it is used to serve data.
     */
    public boolean hasContentInUse(ContentType contentType) {
        if (!hasContent(contentType)) {
            return false;
        }
        switch (contentType) {
            case DIR_DEVICE:
                // Each content type is "in use" by its own measure: registry entries, volume
                // databases, or stored files.
                return getEntryCount() > 0;

            case METADATA_DEVICE:
                return getVolumeDatabaseCount() > 0;

            case DATA_DEVICE:
                return getFileCount() > 0;

            default:
                // Any content type outside the three supported ones fails loudly here instead of
                // being reported as unused.
                throw new UnsupportedOperationException("Unsupported content type " + contentType);
        }
    }

    public DeviceHealthMetricSample getDeviceHealthMetricSample() {
        StorageDeviceOrBuilder device = getDeviceProto();
        return device.hasDeviceHealthMetricSample() ?
                device.getDeviceHealthMetricSample() :
                null;
    }

    /**
     * Returns whether this device is considered defective based on the device health status.
     */
    public boolean isDefective() {
        return this.getDeviceHealth().getHealthStatus() ==
                StorageDevice.DeviceHealth.DeviceHealthStatus.DEFECTIVE;
    }

    /**
     * Get the device health state.
     */
    public StorageDevice.DeviceHealth getDeviceHealth() {
        // Without a health record the default health from DefectTracker applies, so isDefective
        // depends on that default's status.
        return getDeviceProto().hasDeviceHealth() ? getDeviceProto().getDeviceHealth() :
                DefectTracker.DEFAULT_HEALTH;
    }

    /**
     * Get the fstrim device method.
     */
    public TrimDeviceMethod getTrimDeviceMethod() {
        return getDeviceProto().getTrimDeviceMethod();
    }

    public long getDeviceCapacity() {
        return getDeviceProto().getDeviceCapacity();
    }

    public long getTotalUsedBytes() {
        // Bytes still being fetched by the object loader count as used, so free space already
        // accounts for pending transfers.
        return deviceIdCodec.parseDeviceId(deviceKey) + deviceIdCodec.parseLocationId(deviceKey);
    }

    public long getStoredBytes() {
        return deviceIdCodec.parseServiceId(deviceKey);
    }

    public long getObjectLoaderFetchingBytes() {
        return deviceIdCodec.parseLocationId(deviceKey);
    }

    public long getFreeBytes() {
        // Clamped at zero because usage plus fetching bytes can exceed the reported capacity, e.g.
        // capacity 100 and used 120 give 0 rather than -20.
        return Math.max(0, getDeviceCapacity() - getTotalUsedBytes());
    }

    public double getCurrentUtilization() {
        return deviceIdCodec.parseWeight(deviceKey);
    }

    /**
     * Returns if this is a DIR only device.
     */
    public boolean isOnlyDirDevice() {
        if (getContents().size() == 1 && getContent(DeviceContent.ContentType.DIR_DEVICE) != null) {
            return true;
        }
        return false;
    }

    public boolean isPrimaryDevice() {
        return deviceDatabase.getPrimaryDeviceId() == getDeviceId();
    }

    public void populateDeviceState(DynamicStorageDeviceInfo.Builder builder) {
        deviceIdCodec.fillDeviceInfo(builder, this);
    }

    public void populateDeviceState(DeviceState.Builder builder) {
        copyDeviceState(builder, getDeviceProto());
    }

    @Override
    public int hashCode() {
        // Equality, hashing and ordering all use only the device id, so views of the same device
        // with different state are equal.
        return Long.hashCode(getDeviceId());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceView &&
                getDeviceId() == ((DeviceView) o).getDeviceId();
    }

    @Override
    public int compareTo(DeviceView deviceView) {
        return compareByDeviceId(deviceView);
    }

    public int compareByDeviceId(DeviceView deviceView) {
        return Long.compare(getDeviceId(), deviceView.getDeviceId());
    }

    @Override
    public String toString() {
        return getDeviceProto() + " Tasks: " + tasks.getAllTasks();
    }

    protected abstract StorageDeviceOrBuilder getDeviceProto();

    /**
     * Counts how many times this device is listed in the replica set devices of the database.
     */
    protected void refreshEntryCount() {
        int count = 0;
        // A device can appear several times in the replica set; each occurrence adds one to the
        // count.
        for (com.peldavik.db.replication.DeviceId baseEntryDeviceId : (Collection<com.peldavik.db.replication.DeviceId>) deviceDatabase.getReplicaSetDevices()) {
            if (baseEntryDeviceId.getDeviceId() == getDeviceId()) {
                count++;
            }
        }
        entryCount = count;
    }

    private Collection<TaskId> getTasksOf(TaskType taskType) {
        assert topLevelTaskTypes.contains(taskType) || !TaskTypes.hasSubtasks(taskType) :
                "Only subtasks are supported here, not " + taskType;
        return tasks.getActiveTaskIds(taskType);
    }

    /**
     * Transfer device state to a 'device state' protocol buffer.
     *
     * The first non-empty last seen device location of the contents is transferred.
     */
    public static void copyDeviceState(DeviceState.Builder dstProtoBuilder,
            StorageDeviceOrBuilder srcProtoBuilder) {
        dstProtoBuilder.setDeviceId(srcProtoBuilder.getDeviceId())
                .setStatus(srcProtoBuilder.getDeviceStatus())
                .setLedStatus(srcProtoBuilder.getLedStatus());

        ByteString lastSeenDeviceLocationBytes = null;
        // Every content adds a device type, while only the first non-empty location is kept, e.g.
        // contents with locations "", "rack2", "rack3" yield "rack2".
        for (DeviceContent deviceContent : srcProtoBuilder.getContentList()) {
            dstProtoBuilder.addDeviceType(
                    DeviceContentView.toServiceOrDeviceType(deviceContent.getContentType()));

            ByteString deviceLocation = deviceContent.getLastSeenDeviceLocationBytes();
            if (lastSeenDeviceLocationBytes == null && !deviceLocation.isEmpty()) {
                lastSeenDeviceLocationBytes = deviceLocation;
            }
        }
        if (lastSeenDeviceLocationBytes != null) {
            dstProtoBuilder.setLastSeenDeviceLocationBytes(lastSeenDeviceLocationBytes);
        }

        DeviceMountState.Builder mountStateBuilder =
                dstProtoBuilder.getDeviceMountStateBuilder();
        // Mount fields are copied only when set in the source, so unset values do not overwrite
        // the builder's defaults with empty ones.
        if (!srcProtoBuilder.getFsUuidBytes().isEmpty()) {
            mountStateBuilder.setFsUuidBytes(srcProtoBuilder.getFsUuidBytes());
        }
        if (srcProtoBuilder.hasFilesystemCheckBeforeMount()) {
            mountStateBuilder.setFilesystemCheckBeforeMount(srcProtoBuilder.getFilesystemCheckBeforeMount());
        }
        if (srcProtoBuilder.hasMountState()) {
            mountStateBuilder.setTargetMountState(srcProtoBuilder.getMountState());
        }
    }
}
