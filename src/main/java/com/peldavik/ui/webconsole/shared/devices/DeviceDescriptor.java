/*
 * Holds a snapshot of one storage device for the web console, with no setters: capacity and file
 * counts, status, health, hardware and mount details, tags, content entries and running tasks.
 * Instances are assembled through the nested Builder. Its build step hands every setting to the
 * private constructor, which also derives placement tag group ids from the supplied device groups
 * and then drops the groups. When an unformatted device is attached, its id, hostname, size and
 * type take precedence over the builder's own values. getStatusGroup combines status, health,
 * emptiness, availability, mount state, file counts and running task types into one StatusGroup.
 * deriveRenderableGroupId uses that group, the hostname or the hardware type to place the device
 * into a console group.
 */
package com.peldavik.ui.webconsole.shared.devices;

import com.google.common.base.Preconditions;
import com.peldavik.ui.webconsole.shared.Renderable;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.TaskOnTarget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Serializable with serialVersionUID 3. As a Renderable it supplies getRenderableId and
 * deriveRenderableGroupId, and the latter accepts only DeviceGroupType values.
 */
public class DeviceDescriptor implements Serializable, Renderable {
    public enum TrimDeviceMethod {
        NONE, DISCARD_MOUNT_OPTION, FSTRIM_TASK
    }

    /**
     * Only the OFFLINE branch of getStatusGroup reads the mount state, and there a null mountState
     * is handled like UNMOUNTED.
     */
    public enum MountState {
        MOUNTED, UNMOUNTED
    }

    /**
     * {@code ENABLED} means that a file system check is performed before
     * mounting.
     * <p>
     * {@code DISABLED} means that a file system check is not performed before
     * mounting.
     */
    public enum FileSystemCheckBeforeMount {
        ENABLED, DISABLED
    }

    public enum LEDStatus {
        OFF, LOCATE, FAIL
    }

    /**
     * isRegistered compares the effective hostname against this exact string, so a device whose
     * hostname equals it counts as unregistered.
     */
    public static final String NOT_REGISTERED = "not registered";

    /**
     * Returned by deriveRenderableGroupId for DeviceGroupType.NONE, as
     * UNGROUPED_HIDE_DECOMMISSIONED_ID is for NONE_HIDE_DECOMMISSIONED; neither id depends on the
     * device.
     */
    public static final String UNGROUPED_ID = "ungroupedForUI";
    public static final String UNGROUPED_HIDE_DECOMMISSIONED_ID = "ungroupedHideDecommissionedForUI";

    /**
     * deriveRenderableGroupId has a case for every constant except TAG_GROUP, which therefore
     * reaches its IllegalStateException.
     */
    public enum DeviceGroupType {
        STATUS,
        SERVER,
        TAG_GROUP,
        MEDIA_TYPE_NO_DECOMMISSIONED,
        NONE_HIDE_DECOMMISSIONED,
        NONE
    }

    /**
     * Each value is a possible result of getStatusGroup. NOT_ONLINE_EMPTY_UNDEFECTIVE and
     * REGENERATED_DRAINED_DECOMMISSIONED_NOT_EMPTY_BUT_ONLY_FILE_ERRORS are reached from more than
     * one device status.
     */
    public enum StatusGroup {
        ONLINE_UNAVAILABLE_UNDEFECTIVE,
        OFFLINE_UNDEFECTIVE,
        DECOMMISSIONED_NOT_EMPTY,
        REGENERATE_UNDEFECTIVE_NOT_EMPTY_NOT_RUNNING,
        DRAIN_UNDEFECTIVE_NOT_EMPTY_NOT_RUNNING,
        REGENERATE_UNDEFECTIVE_NOT_EMPTY_RUNNING,
        DRAIN_UNDEFECTIVE_NOT_EMPTY_RUNNING,

        UNFORMATTED_RUNNING,
        OFFLINE_DUE_TO_RUNNING_TASK,
        DEFECTIVE,

        DEFECTIVE_RUNNING_DRAIN_OR_REGENERATE,
        DEFECTIVE_EMPTY,

        NOT_ONLINE_EMPTY_UNDEFECTIVE,
        UNMOUNTED_AVAILABLE,
        UNFORMATTED,
        ONLINE_EMPTY_UNDEFECTIVE, // this is empty
        ONLINE_AVAILABLE_UNDEFECTIVE, /// this is good
        REGENERATED_DRAINED_DECOMMISSIONED_NOT_EMPTY_BUT_ONLY_FILE_ERRORS,
        DECOMMISSIONED_EMPTY_AVAILABLE,
        DECOMMISSIONED
    }

    /**
     * getName gives the lowercase label, e.g. DRAIN.getName() is drain, while name() gives DRAIN;
     * getServerGroupName uses name().
     */
    public enum DeviceStatus {
        ONLINE("online"), OFFLINE("offline"), DRAIN("drain"), REGENERATE("regenerate"), DECOMMISSIONED("decommissioned");
        private String name;

        private DeviceStatus(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * getName gives the short label, e.g. NVME for SOLID_STATE_DISK_NVME. The
     * MEDIA_TYPE_NO_DECOMMISSIONED grouping in deriveRenderableGroupId uses name() instead and
     * yields SOLID_STATE_DISK_NVME.
     */
    public enum DeviceHardwareType {
        UNKNOWN("UNKNOWN"), SOLID_STATE_DISK_NVME("NVME"), SOLID_STATE_DISK("SSD"), SHINGLED_DISK("SHINGLED"),
        ROTATING_DISK("HDD");
        private String name;

        private DeviceHardwareType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static final long serialVersionUID = 3L;

    private String deviceId;
    /**
     * A flag taken as-is from the builder and not derived from fileCount or the database counts.
     * So a false flag can coexist with all counts at zero, which is the combination
     * isDecommissionedAndNeedsRegenerate tests for.
     */
    private boolean isEmpty;
    private boolean isPrimaryDevice;

    private long totalSpaceInBytes;
    private long usedSpaceInBytes;
    private long currentObjectLoadingInBytes;
    private long fileCount;

    /**
     * Compared with fileCount by hasOnlyFaultyFileReferences and checked for a value above zero by
     * hasWarning.
     */
    private long fileWithErrorCount;
    private long volumeDatabaseCount;
    private long registryDatabaseCount;

    private double currentUtilization;
    private String deviceLabel;
    private String hostname;
    private String deviceModel;
    private String deviceSerialNumber;

    private DeviceStatus status;

    private DeviceHardwareType detectedDeviceType;

    private LEDStatus ledStatus;

    private DeviceHealth deviceHealth;

    private MountState mountState;

    private FileSystemCheckBeforeMount fileSystemCheckBeforeMount;

    private List<String> deviceTagList;

    private List<DeviceContent> deviceContent;

    /**
     * Not set through the Builder: the constructor derives it from the builder's device groups. It
     * stays null when groups were supplied but none contributed an id.
     */
    private List<String> tagGroupIds;

    /**
     * When non-null the device counts as unformatted, and its id, hostname, size and type replace
     * deviceId, hostname, totalSpaceInBytes and detectedDeviceType in the getters.
     */
    private UnformattedDevice unformattedDevice;

    private boolean hasCrcError;
    private boolean hasIOError;
    private boolean hasSmartError;
    private boolean lifetimeExpires;

    /**
     * Read by hasRunningTask, where null means no tasks.
     */
    private List<TaskOnTarget> runningTasks;

    /**
     * Every setter returns the builder for chaining; fields never set keep Java defaults of null,
     * zero or false.
     */
    public static class Builder {

        private String deviceId;

        private boolean isEmpty;

        private boolean isPrimaryDevice;

        private long totalSpaceInBytes;
        private long usedSpaceInBytes;
        private long currentObjectLoadingInBytes;

        private long fileCount;
        private long fileWithErrorCount;
        private long volumeDatabaseCount;
        private long registryDatabaseCount;

        private double currentUtilization;
        private String deviceLabel;

        private String hostname;
        private String deviceModel;
        private String deviceSerialNumber;
        private DeviceStatus status;
        private DeviceHardwareType detectedDeviceType;
        private LEDStatus ledStatus;
        private DeviceHealth deviceHealth;
        private MountState mountState;
        private FileSystemCheckBeforeMount fileSystemCheckBeforeMount;

        private List<String> deviceTagList;
        private List<DeviceContent> deviceContent;
        private UnformattedDevice unformattedDevice;

        private boolean hasCrcError;
        private boolean hasIOError;
        private boolean hasSmartError;
        private boolean lifetimeExpires;

        private List<TaskOnTarget> runningTasks;

        /**
         * Used only by the constructor to compute tagGroupIds; the built descriptor keeps no
         * reference to it.
         */
        private List<DeviceGroup> deviceGroups;

        public Builder detectedDeviceType(DeviceHardwareType detectedDeviceType) {
            this.detectedDeviceType = detectedDeviceType;
            return this;
        }

        public Builder deviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
            return this;
        }

        public Builder deviceSerialNumber(String deviceSerialNumber) {
            this.deviceSerialNumber = deviceSerialNumber;
            return this;
        }

        public Builder deviceLabel(String deviceLabel) {
            this.deviceLabel = deviceLabel;
            return this;
        }

        /**
         * Replaces, rather than appends to, any list set earlier, and stores the given list
         * itself.
         */
        public Builder addDeviceContentList(List<DeviceContent> deviceContentList) {
            this.deviceContent = deviceContentList;
            return this;
        }

        public Builder isEmpty(boolean isEmpty) {
            this.isEmpty = isEmpty;
            return this;
        }

        public Builder totalSpaceInBytes(long bytes) {
            this.totalSpaceInBytes = bytes;
            return this;
        }

        public Builder fileCount(long fileCount) {
            this.fileCount = fileCount;
            return this;
        }

        public Builder fileWithErrorCount(long fileWithErrorCount) {
            this.fileWithErrorCount = fileWithErrorCount;
            return this;
        }

        public Builder volumeDatabaseCount(long volumeDatabaseCount) {
            this.volumeDatabaseCount = volumeDatabaseCount;
            return this;
        }

        public Builder registryDatabaseCount(long registryDatabaseCount) {
            this.registryDatabaseCount = registryDatabaseCount;
            return this;
        }

        /**
         * Appends to the list built up by earlier calls, creating it on first use; a null argument
         * makes ArrayList.addAll throw NullPointerException.
         */
        public Builder addAllDeviceTagList(List<String> deviceTagList) {
            if (this.deviceTagList == null) {
                this.deviceTagList = new ArrayList<>();
            }
            this.deviceTagList.addAll(deviceTagList);
            return this;
        }

        public Builder usedSpaceInBytes(long bytes) {
            this.usedSpaceInBytes = bytes;
            return this;
        }

        public Builder objectLoadingInBytes(long bytes) {
            this.currentObjectLoadingInBytes = bytes;
            return this;
        }

        public Builder deviceId(final String id) {
            this.deviceId = id;
            return this;
        }

        public Builder hostname(final String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder status(final DeviceStatus deviceStatus) {
            this.status = deviceStatus;
            return this;
        }

        public Builder currentUtilization(final double utilization) {
            this.currentUtilization = utilization;
            return this;
        }

        public Builder isPrimaryDevice(final boolean isPrimaryDevice) {
            this.isPrimaryDevice = isPrimaryDevice;
            return this;
        }

        public Builder ledStatus(final LEDStatus ledStatus) {
            this.ledStatus = ledStatus;
            return this;
        }

        public Builder deviceHealth(final DeviceHealth health) {
            this.deviceHealth = health;
            return this;
        }

        public Builder hasCrcError(boolean hasCrcError) {
            this.hasCrcError = hasCrcError;
            return this;
        }

        public Builder hasIOError(boolean hasIOError) {
            this.hasIOError = hasIOError;
            return this;
        }

        public Builder hasSmartError(boolean hasSmartError) {
            this.hasSmartError = hasSmartError;
            return this;
        }

        public Builder lifetimeExpires(boolean lifetimeExpires) {
            this.lifetimeExpires = lifetimeExpires;
            return this;
        }

        /**
         * Appends like addAllDeviceTagList, but a null collection discards every task added so far
         * and leaves the field null, which hasRunningTask treats as no tasks.
         */
        public Builder addAllRunningTasks(Collection<TaskOnTarget> tasks) {
            if (tasks == null) {
                this.runningTasks = null;
                return this;
            }
            if (this.runningTasks == null) {
                this.runningTasks = new ArrayList<>();
            }
            this.runningTasks.addAll(tasks);
            return this;
        }

        public Builder unformattedDevice(final UnformattedDevice device) {
            this.unformattedDevice = device;
            return this;
        }

        public Builder mountState(final MountState mountState) {
            this.mountState = mountState;
            return this;
        }

        public Builder fileSystemCheckBeforeMount(final FileSystemCheckBeforeMount fileSystemCheckBeforeMount) {
            this.fileSystemCheckBeforeMount = fileSystemCheckBeforeMount;
            return this;
        }

        public Builder deviceGroups(final List<DeviceGroup> deviceGroups) {
            this.deviceGroups = deviceGroups;
            return this;
        }

        public DeviceDescriptor build() {
            return new DeviceDescriptor(this);
        }
    }

    /**
     * Leaves every field at its default, so tagGroupIds, status, health and unformattedDevice stay
     * null. getStatusGroup on such an instance therefore throws NullPointerException at its switch
     * on status.
     */
    @Deprecated
    public DeviceDescriptor() {
    }

    /**
     * Copies the builder's values by reference: the tag, content and task lists are the builder's
     * own, so appending through the same builder after build also changes this descriptor. These
     * assignments must precede the group loop, which reads unformattedDevice, status,
     * deviceContent and deviceTagList.
     */
    private DeviceDescriptor(Builder b) {
        this.deviceContent = b.deviceContent;
        this.isEmpty = b.isEmpty;
        this.deviceLabel = b.deviceLabel;

        this.deviceId = b.deviceId;
        this.hostname = b.hostname;

        this.deviceTagList = b.deviceTagList;
        this.status = b.status;

        this.totalSpaceInBytes = b.totalSpaceInBytes;
        this.usedSpaceInBytes = b.usedSpaceInBytes;
        this.currentObjectLoadingInBytes = b.currentObjectLoadingInBytes;

        this.fileCount = b.fileCount;
        this.fileWithErrorCount = b.fileWithErrorCount;
        this.volumeDatabaseCount = b.volumeDatabaseCount;
        this.registryDatabaseCount = b.registryDatabaseCount;

        this.deviceModel = b.deviceModel;
        this.deviceSerialNumber = b.deviceSerialNumber;
        this.currentUtilization = b.currentUtilization;
        this.detectedDeviceType = b.detectedDeviceType;
        this.isPrimaryDevice = b.isPrimaryDevice;
        this.ledStatus = b.ledStatus;
        this.deviceHealth = b.deviceHealth;
        this.mountState = b.mountState;
        this.fileSystemCheckBeforeMount = b.fileSystemCheckBeforeMount;
        this.unformattedDevice = b.unformattedDevice;

        this.hasCrcError = b.hasCrcError;
        this.hasIOError = b.hasIOError;
        this.hasSmartError = b.hasSmartError;

        this.lifetimeExpires = b.lifetimeExpires;
        this.runningTasks = b.runningTasks;

        // With no device groups the device gets exactly one tag group id, the converted
        // no-placement-policy name, whatever its status or content. tagGroupIds is always null
        // here in a fresh instance, so the check only creates the list.
        if (b.deviceGroups == null || b.deviceGroups.isEmpty()) {
            if (tagGroupIds == null) {
                tagGroupIds = new ArrayList<>();
            }
            tagGroupIds.add(DeviceGroup.convertTagGroupNameToId("no placement policy"));
            return;
        }

        // A group contributes its id only if it has tag groups and the device is formatted, not
        // decommissioned and carries DATA_DEVICE content. The last three conditions do not depend
        // on the group, so a device failing any of them ends with tagGroupIds null. Example: two
        // groups, only the second matching the device tags, give a one-element list with the
        // second group's id.
        for (DeviceGroup group : b.deviceGroups) {
            if (group.getTagGroups() == null
                    || group.getTagGroups().isEmpty()
                    || this.isUnformattedDevice()
                    || this.status == DeviceStatus.DECOMMISSIONED
                    || !this.isDeviceOfType(DeviceContent.ContentType.DATA_DEVICE)) {
                continue;
            }
            if (group.hasMatches(deviceTagList)) {
                if (tagGroupIds == null) {
                    tagGroupIds = new ArrayList<>();
                }
                tagGroupIds.add(group.getId());
            }
        }
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public String getDeviceSerialNumber() {
        return this.deviceSerialNumber;
    }

    /**
     * For an unformatted device the unformatted device's id wins over deviceId; getRenderableId
     * returns the same value.
     */
    public String getDeviceId() {
        if (isUnformattedDevice()) {
            return unformattedDevice.getId();
        }

        return deviceId;
    }

    public List<DeviceContent> getDeviceContentList() {
        return this.deviceContent;
    }

    public List<String> getDeviceTagList() {
        return this.deviceTagList;
    }

    /**
     * Null for descriptors made with the no-argument constructor, and for devices whose supplied
     * groups were all skipped or unmatched.
     */
    @Nullable
    public List<String> getTagGroupIds() {
        return this.tagGroupIds;
    }

    /**
     * Also used by isRegistered and, for devices that are not decommissioned, as the SERVER group
     * id.
     */
    public String getHostname() {
        if (isUnformattedDevice()) {
            return unformattedDevice.getHostname();
        }

        return this.hostname;
    }

    public DeviceStatus getStatus() {
        return this.status;
    }

    /**
     * Unformatted devices report their size from UnformattedDevice; usedSpaceInBytes has no such
     * override.
     */
    public long getTotalSpaceInBytes() {
        if (isUnformattedDevice()) {
            return this.unformattedDevice.getSizeInBytes();
        }

        return this.totalSpaceInBytes;
    }

    public long getUsedSpaceInBytes() {
        return this.usedSpaceInBytes;
    }

    public long getCurrentObjectLoadingInBytes() {
        return this.currentObjectLoadingInBytes;
    }

    /**
     * @return number of files stored on the device
     */
    public long getFileCount() {
        return fileCount;
    }

    /**
     * @return number of files on the device which have errors
     */
    public long getFileWithErrorCount() {
        return this.fileWithErrorCount;
    }

    public long getVolumeDatabaseCount() {
        return this.volumeDatabaseCount;
    }

    public long getRegistryDatabaseCount() {
        return this.registryDatabaseCount;
    }

    public boolean isEmpty() {
        return this.isEmpty;
    }

    public String getDeviceLabel() {
        return this.deviceLabel;
    }

    public double getCurrentUtilization() {
        return this.currentUtilization;
    }

    /**
     * @return the hardware type of the device; taken from the unformatted
     *         device if {@link #isUnformattedDevice()}, otherwise the detected
     *         type, or {@link DeviceHardwareType#UNKNOWN} if none is known
     */
    @Nonnull
    public DeviceHardwareType getDeviceType() {
        return isUnformattedDevice()
                ? (getUnformattedDevice().getType() != null
                ? getUnformattedDevice().getType()
                : DeviceHardwareType.UNKNOWN
        ) : (detectedDeviceType != null
                ? detectedDeviceType
                : DeviceHardwareType.UNKNOWN
        );
    }

    public boolean isPrimaryDevice() {
        return isPrimaryDevice;
    }

    public LEDStatus getLedStatus() {
        return ledStatus;
    }

    public DeviceHealth getDeviceHealth() {
        return deviceHealth;
    }

    public boolean hasCrcError() {
        return this.hasCrcError;
    }

    public boolean hasIOError() {
        return this.hasIOError;
    }

    public boolean hasSmartError() {
        return this.hasSmartError;
    }

    public boolean getLifetimeExpires() {
        return lifetimeExpires;
    }

    public List<TaskOnTarget> getRunningTasks() {
        return runningTasks;
    }

    public boolean isUnformattedDevice() {
        return this.unformattedDevice != null;
    }

    public UnformattedDevice getUnformattedDevice() {
        return this.unformattedDevice;
    }

    public MountState getMountState() {
        return mountState;
    }

    public FileSystemCheckBeforeMount getFileSystemCheckBeforeMount() {
        return fileSystemCheckBeforeMount;
    }

    /**
     * Null health or a null health status counts as not defective; only
     * DeviceHealthStatus.DEFECTIVE returns true.
     */
    public boolean isDefective() {
        return deviceHealth != null
                && deviceHealth.getHealthStatus() != null
                && deviceHealth.getHealthStatus() == DeviceHealth.DeviceHealthStatus.DEFECTIVE;
    }

    public boolean isDecommissioned() {
        return status == DeviceStatus.DECOMMISSIONED;
    }

    public boolean isDecommissionedAndNeedsRegenerate() {
        // True only when the status is DECOMMISSIONED and the isEmpty flag is false, while files,
        // volume databases and registry databases all count zero.
        return isDecommissioned()
                && !isEmpty()
                && getFileCount() == 0
                && getVolumeDatabaseCount() == 0
                && getRegistryDatabaseCount() == 0;
    }

    public boolean isEmptyAndSafeToRemove() {
        // Checks health and the isEmpty flag only; the device status is not consulted, so a
        // defective empty device in any status qualifies.
        return isDefective() && isEmpty();
    }

    /**
     * @return true if there are content entries and all of them are available
     */
    public boolean isAvailable() {
        // A device with no content entries, whether the list is null or empty, is never available.
        if (deviceContent == null || deviceContent.isEmpty()) {
            return false;
        }
        for (DeviceContent content : deviceContent) {
            if (!content.getAvailable()) {
                return false;
            }
        }
        return true;
    }

    // Decommissioned devices get a group of their own
    private String getServerGroupName() {
        // The group id is the enum constant name DECOMMISSIONED, not DeviceStatus.getName(). For
        // an unformatted device the hostname comes from UnformattedDevice.
        return !isDecommissioned() ? getHostname() :
                DeviceStatus.DECOMMISSIONED.name();
    }

    /**
     * Checks run in a fixed order that decides overlaps: unformatted devices first, split by a
     * running MAKE_DEVICE task, then defective health, then the device status. A defective, empty,
     * DECOMMISSIONED device is the one defective case that falls through to the status switch;
     * every other defective device returns before it.
     */
    @Nonnull
    public StatusGroup getStatusGroup() {
        if (isUnformattedDevice()) {
            if (hasRunningTask(TaskInfo.TaskType.MAKE_DEVICE)) {
                return StatusGroup.UNFORMATTED_RUNNING;
            } else {
                return StatusGroup.UNFORMATTED;
            }
        }
        // Example: defective, not empty, with a DRAIN task running gives
        // DEFECTIVE_RUNNING_DRAIN_OR_REGENERATE. With no such task, fileCount 4,
        // fileWithErrorCount 4 and both database counts 0 give
        // REGENERATED_DRAINED_DECOMMISSIONED_NOT_EMPTY_BUT_ONLY_FILE_ERRORS, and
        // fileWithErrorCount 3 gives DEFECTIVE.
        if (isDefective()) {
            if (isEmpty()) {
                // This branch leaves the if chain without returning, so control reaches the
                // DECOMMISSIONED case of the switch with isEmpty true.
                if (this.status == DeviceStatus.DECOMMISSIONED) {
                    // continue on
                } else {
                    return StatusGroup.DEFECTIVE_EMPTY;
                }
            } else if (hasRunningTask(TaskInfo.TaskType.DRAIN) || hasRunningTask(TaskInfo.TaskType.REGENERATE)) {
                return StatusGroup.DEFECTIVE_RUNNING_DRAIN_OR_REGENERATE;
            } else {
                if (hasOnlyFaultyFileReferences()) {
                    return StatusGroup.REGENERATED_DRAINED_DECOMMISSIONED_NOT_EMPTY_BUT_ONLY_FILE_ERRORS;
                }
                return StatusGroup.DEFECTIVE;
            }
        }
        // A null status throws NullPointerException here.
        switch (status) {
            case DECOMMISSIONED:
                if (!isEmpty()) {
                    if (hasOnlyFaultyFileReferences()) {
                        return StatusGroup.REGENERATED_DRAINED_DECOMMISSIONED_NOT_EMPTY_BUT_ONLY_FILE_ERRORS;
                    }
                    return StatusGroup.DECOMMISSIONED_NOT_EMPTY;
                }
                // An empty decommissioned device is split by whether all its content entries are
                // available.
                if (isAvailable()) {
                    return StatusGroup.DECOMMISSIONED_EMPTY_AVAILABLE;
                }
                return StatusGroup.DECOMMISSIONED;
            case ONLINE:
                // The faulty-file check comes before availability. So a non-empty online device
                // whose files all have errors and whose database counts are zero lands in this
                // group even when its content is unavailable.
                if (!isEmpty && hasOnlyFaultyFileReferences()) {
                    // Note: this would be the device health status UNDEFECTIVE
                    return StatusGroup.REGENERATED_DRAINED_DECOMMISSIONED_NOT_EMPTY_BUT_ONLY_FILE_ERRORS;
                }
                if (!isAvailable()) {
                    return StatusGroup.ONLINE_UNAVAILABLE_UNDEFECTIVE;
                }
                if (isEmpty()) {
                    return StatusGroup.ONLINE_EMPTY_UNDEFECTIVE;
                }
                return StatusGroup.ONLINE_AVAILABLE_UNDEFECTIVE;
            case OFFLINE:
                // A running FSTRIM task takes precedence over every other offline condition.
                if (hasRunningTask(TaskInfo.TaskType.FSTRIM)) {
                    return StatusGroup.OFFLINE_DUE_TO_RUNNING_TASK;
                }
                if (!isEmpty && hasOnlyFaultyFileReferences()) {
                    // Note: this would be the device health status UNDEFECTIVE
                    return StatusGroup.REGENERATED_DRAINED_DECOMMISSIONED_NOT_EMPTY_BUT_ONLY_FILE_ERRORS;
                }
                // Example: an offline device with all content available and mountState MOUNTED
                // skips this branch. It ends in NOT_ONLINE_EMPTY_UNDEFECTIVE if empty, otherwise
                // in OFFLINE_UNDEFECTIVE.
                if (isAvailable() && (mountState == null || mountState == MountState.UNMOUNTED)) {
                    // Devices without a {@link DeviceDescriptor#mountState} count as unmounted.
                    return StatusGroup.UNMOUNTED_AVAILABLE;
                }
                if (isEmpty()) {
                    return StatusGroup.NOT_ONLINE_EMPTY_UNDEFECTIVE;
                }
                return StatusGroup.OFFLINE_UNDEFECTIVE;
            case DRAIN:
                // Emptiness is checked before running tasks, so an empty draining device is
                // grouped as empty even while a task runs.
                if (isEmpty()) {
                    return StatusGroup.NOT_ONLINE_EMPTY_UNDEFECTIVE;
                }
                // Any of DRAIN, REGENERATE or ENFORCE_PLACEMENT counts as running, not only a
                // drain.
                if (!hasRunningTask(TaskInfo.TaskType.DRAIN) && !hasRunningTask(TaskInfo.TaskType.REGENERATE) &&
                        !hasRunningTask(TaskInfo.TaskType.ENFORCE_PLACEMENT)) {
                    if (hasOnlyFaultyFileReferences()) {
                        return StatusGroup.REGENERATED_DRAINED_DECOMMISSIONED_NOT_EMPTY_BUT_ONLY_FILE_ERRORS;
                    }
                    return StatusGroup.DRAIN_UNDEFECTIVE_NOT_EMPTY_NOT_RUNNING;
                }
                return StatusGroup.DRAIN_UNDEFECTIVE_NOT_EMPTY_RUNNING;
            case REGENERATE:
                if (isEmpty()) {
                    return StatusGroup.NOT_ONLINE_EMPTY_UNDEFECTIVE;
                }
                // Uses the same three task types as the DRAIN case, so a regenerating device with
                // only a DRAIN task running still counts as RUNNING.
                if (!hasRunningTask(TaskInfo.TaskType.REGENERATE) && !hasRunningTask(TaskInfo.TaskType.DRAIN) &&
                        !hasRunningTask(TaskInfo.TaskType.ENFORCE_PLACEMENT)) {
                    if (hasOnlyFaultyFileReferences()) {
                        return StatusGroup.REGENERATED_DRAINED_DECOMMISSIONED_NOT_EMPTY_BUT_ONLY_FILE_ERRORS;
                    }
                    return StatusGroup.REGENERATE_UNDEFECTIVE_NOT_EMPTY_NOT_RUNNING;
                }
                return StatusGroup.REGENERATE_UNDEFECTIVE_NOT_EMPTY_RUNNING;
        }
        // Every current DeviceStatus constant returns inside the switch, so this line is reached
        // only by a constant that has no case above.
        throw new IllegalStateException("Unknown device status: " + status);
    }

    public boolean hasRunningTask(TaskInfo.TaskType taskType) {
        // Linear scan comparing task types by identity; a null task list gives false.
        if (runningTasks == null) {
            return false;
        }
        for (TaskOnTarget task : runningTasks) {
            if (task.getType() == taskType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns if the device is registered in a cluster
     */
    public boolean isRegistered() {
        // Calls equals on the effective hostname, so a null hostname throws NullPointerException.
        return !getHostname().equals(NOT_REGISTERED);
    }

    public boolean hasWarning() {
        // Any one of the four error flags, or at least one file with errors, is enough; status and
        // health are not consulted.
        return hasCrcError || hasIOError || hasSmartError || lifetimeExpires || fileWithErrorCount > 0;
    }

    public boolean isDeviceOfType(DeviceContent.ContentType type) {
        // Null or empty content gives false; otherwise the result is true as soon as one entry has
        // the given content type.
        if (deviceContent == null) {
            return false;
        }
        for (DeviceContent content : deviceContent) {
            if (content.getContentType() == type) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    @Override
    public <E extends Enum<E>> String deriveRenderableGroupId(final E eGroupType) {
        // A null or foreign enum fails instanceof, so Preconditions throws
        // IllegalArgumentException before the cast.
        Preconditions.checkArgument(eGroupType instanceof DeviceGroupType,
                "Group type must be an instance of " + DeviceGroupType.class.getName());

        final DeviceGroupType groupType = (DeviceGroupType) eGroupType;
        // Examples: SERVER on a decommissioned device gives DECOMMISSIONED, STATUS gives the
        // StatusGroup constant name, and MEDIA_TYPE_NO_DECOMMISSIONED on a device with no detected
        // type gives UNKNOWN.
        switch (groupType) {
        case NONE:
            return UNGROUPED_ID;
        case NONE_HIDE_DECOMMISSIONED:
            return UNGROUPED_HIDE_DECOMMISSIONED_ID;
        case SERVER:
            return getServerGroupName();
        case STATUS:
            return getStatusGroup().name();
        case MEDIA_TYPE_NO_DECOMMISSIONED:
            return getDeviceType().name();
        }
        throw new IllegalStateException("Unsupported device group type: " + eGroupType);
    }

    @Override
    public String getRenderableId() {
        return getDeviceId();
    }

    private boolean hasOnlyFaultyFileReferences() {
        // True when both database counts are zero and every counted file has an error. Example:
        // fileCount 7 with fileWithErrorCount 7 gives true, and with 6 gives false. fileCount 0
        // with fileWithErrorCount 0 also gives true, but every caller in getStatusGroup reaches
        // this only for devices whose isEmpty flag is false.
        return volumeDatabaseCount == 0
                && registryDatabaseCount == 0
                && fileCount == fileWithErrorCount;
    }
}
