/*
 * Holds one storage device's identity, capacity, file and database counts, error counters, wear
 * readings and mount settings as a serializable value. Callers fill it through the nested Builder
 * and read it back through getters. Each Builder setter stores its argument and returns the same
 * builder, and build() hands the builder to a private constructor that copies every field across.
 * Setters that are never called leave Java defaults: zero, false or null. Beyond plain getters,
 * isDefective reads the attached DeviceHealth, and getDriveWritesPerDay derives a write rate from
 * powerOnHours, totalBytesWritten, totalSpaceInBytes and detectedDeviceType.
 */
package com.peldavik.ui.webconsole.shared.devices;

import com.google.common.collect.ImmutableMap;
import com.peldavik.ui.webconsole.shared.FailureDomainInfo;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class DeviceDescriptorDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Mutable builder whose fields mirror the outer class; deviceContentList and
     * criticalWarningIndicator are carried into differently named outer fields. Nothing is
     * validated. One builder may be built several times, and each build copies the field values
     * current at that moment, while list and map fields are passed on as the same objects.
     */
    public static class Builder {
        private boolean isEmpty;
        private boolean draining;
        private long totalSpaceInBytes;
        private long usedSpaceInBytes;
        private long fileCount;
        private long fileWithErrorCount;
        private long volumeDatabaseCount;
        private long registryDatabaseCount;
        private String deviceLabel;
        private String deviceId;
        private String hostname;
        private String deviceModel;
        private String deviceSerialNumber;
        private String currentMountPath;
        private List<String> deviceTagList;
        private List<DeviceContent> deviceContentList;
        private List<FailureDomainInfo> failureDomainInfoList;
        private ImmutableMap<String, String> attributes;
        /**
         * The device status is kept under the name mode here and in the outer class; status() sets
         * it and getStatus() reads it.
         */
        private DeviceDescriptor.DeviceStatus mode;
        private long ioErrorCount;
        private long crcErrorCount;
        private long smartCrcErrorCount;
        private long lastCleanupMs;
        private long lastFstrimMs;
        private double currentUtilization;
        private DeviceDescriptor.DeviceHardwareType detectedDeviceType;
        private long reallocatedSectorCt;
        private long reportedUncorrect;
        private long commandTimeout;
        private long currentPendingSector;
        private long offlineUncorrectable;
        private long powerOnHours;
        private long totalBytesWritten;
        private long totalBytesRead;
        private long deviceLifeLeft;
        private long deviceTemperatureInC;
        private long availableSpare;
        private long percentageUsed;
        private long unsafeShutdowns;
        private long mediaErrors;
        private long criticalWarningIndicator;
        /**
         * These flags are set independently of deviceLifeLeft and percentageUsed, and nothing ties
         * them together. Because those longs default to 0, only these flags let a reader tell a
         * reported zero from a value never set.
         */
        private boolean hasDeviceLifeLeft;
        private boolean hasPercentageUsed;
        private boolean isPrimaryDevice;
        private DeviceDescriptor.LEDStatus ledStatus;
        private DeviceHealth deviceHealth;
        private String firmwareVersion;
        private DeviceDescriptor.MountState mountState;
        private DeviceDescriptor.TrimDeviceMethod trimDeviceMethod;
        private DeviceDescriptor.FileSystemCheckBeforeMount fileSystemCheckBeforeMount;

        public Builder() {
        }

        /**
         * Decides whether getDriveWritesPerDay can return a value: only SOLID_STATE_DISK and
         * SOLID_STATE_DISK_NVME pass its first check, and leaving this null makes it return null.
         */
        public Builder detectedDeviceType(DeviceDescriptor.DeviceHardwareType detectedDeviceType) {
            this.detectedDeviceType = detectedDeviceType;
            return this;
        }

        public Builder currentMountPath(String currentMountPath) {
            this.currentMountPath = currentMountPath;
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
         * Stored as given; getAttributes returns null if this is never called.
         */
        public Builder attributes(ImmutableMap<String, String> attributes) {
            this.attributes = attributes;
            return this;
        }

        /**
         * Replaces, rather than appends to, any list set earlier. The caller's list object itself
         * is stored, so later changes to it show through in every instance built from this
         * builder.
         */
        public Builder addDeviceContentList(List<DeviceContent> deviceContentList) {
            this.deviceContentList = deviceContentList;
            return this;
        }

        /**
         * Same replace-not-append behaviour as addDeviceContentList; the given list is stored as
         * is.
         */
        public Builder addFailureDomainInfos(List<FailureDomainInfo> failureDomainInfoList) {
            this.failureDomainInfoList = failureDomainInfoList;
            return this;
        }

        /**
         * Kept exactly as given; no check ties it to fileCount or usedSpaceInBytes, so callers
         * must keep them consistent.
         */
        public Builder isEmpty(boolean isEmpty) {
            this.isEmpty = isEmpty;
            return this;
        }

        /**
         * Feeds getDriveWritesPerDay twice, in the ten-times-capacity check and in the
         * denominator. Leaving it at 0 makes that method return null.
         */
        public Builder totalSpaceInBytes(long totalSpaceInBytes) {
            this.totalSpaceInBytes = totalSpaceInBytes;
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
         * Replaces any earlier tag list and stores the given list object, which
         * DeviceGroup.hasMatches-style checks would read as the device's tags.
         */
        public Builder addDeviceTagList(List<String> deviceTagList) {
            this.deviceTagList = deviceTagList;
            return this;
        }

        public Builder usedSpaceInBytes(long usedSpaceInBytes) {
            this.usedSpaceInBytes = usedSpaceInBytes;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder hostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder firmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            return this;
        }

        /**
         * The parameter and the field are both named mode, though the setter and getter are named
         * for status.
         */
        public Builder status(DeviceDescriptor.DeviceStatus mode) {
            this.mode = mode;
            return this;
        }

        public Builder draining(boolean draining) {
            this.draining = draining;
            return this;
        }

        public Builder ioErrorCount(long ioErrorCount) {
            this.ioErrorCount = ioErrorCount;
            return this;
        }

        public Builder crcErrorCount(long crcErrorCount) {
            this.crcErrorCount = crcErrorCount;
            return this;
        }

        public Builder smartCrcErrorCount(long smartCrcErrorCount) {
            this.smartCrcErrorCount = smartCrcErrorCount;
            return this;
        }

        public Builder lastCleanupMs(long lastCleanupMs) {
            this.lastCleanupMs = lastCleanupMs;
            return this;
        }

        public Builder lastFstrimMs(long lastFstrimMs) {
            this.lastFstrimMs = lastFstrimMs;
            return this;
        }

        public Builder currentUtilization(double currentUtilization) {
            this.currentUtilization = currentUtilization;
            return this;
        }

        public Builder reallocatedSectorCt(long reallocatedSectorCt) {
            this.reallocatedSectorCt = reallocatedSectorCt;
            return this;
        }

        public Builder reportedUncorrect(long reportedUncorrect) {
            this.reportedUncorrect = reportedUncorrect;
            return this;
        }

        public Builder commandTimeout(long commandTimeout) {
            this.commandTimeout = commandTimeout;
            return this;
        }

        public Builder currentPendingSector(long currentPendingSector) {
            this.currentPendingSector = currentPendingSector;
            return this;
        }

        public Builder offlineUncorrectable(long offlineUncorrectable) {
            this.offlineUncorrectable = offlineUncorrectable;
            return this;
        }

        /**
         * Compared against ONE_MONTH (720 hours) and divided by 24 in getDriveWritesPerDay, so
         * that method's result is only meaningful when this is given in hours.
         */
        public Builder powerOnHours(long powerOnHours) {
            this.powerOnHours = powerOnHours;
            return this;
        }

        /**
         * Numerator of getDriveWritesPerDay; it must reach ten times totalSpaceInBytes before that
         * method reports anything.
         */
        public Builder totalBytesWritten(long totalBytesWritten) {
            this.totalBytesWritten = totalBytesWritten;
            return this;
        }

        public Builder totalBytesRead(long totalBytesRead) {
            this.totalBytesRead = totalBytesRead;
            return this;
        }

        public Builder deviceLifeLeft(long deviceLifeLeft) {
            this.deviceLifeLeft = deviceLifeLeft;
            return this;
        }

        public Builder deviceTemperatureInC(long deviceTemperatureInC) {
            this.deviceTemperatureInC = deviceTemperatureInC;
            return this;
        }

        public Builder hasDeviceLifeLeft(boolean hasDeviceLifeLeft) {
            this.hasDeviceLifeLeft = hasDeviceLifeLeft;
            return this;
        }

        public Builder availableSpare(long availableSpare) {
            this.availableSpare = availableSpare;
            return this;
        }

        public Builder percentageUsed(long percentageUsed) {
            this.percentageUsed = percentageUsed;
            return this;
        }

        public Builder hasPercentageUsed(boolean hasPercentageUsed) {
            this.hasPercentageUsed = hasPercentageUsed;
            return this;
        }

        public Builder unsafeShutdowns(long unsafeShutdowns) {
            this.unsafeShutdowns = unsafeShutdowns;
            return this;
        }

        public Builder mediaErrors(long mediaErrors) {
            this.mediaErrors = mediaErrors;
            return this;
        }

        /**
         * The constructor copies this into the outer field criticalWarningIndiciator, which
         * getCriticalWarningIndicator returns.
         */
        public Builder criticalWarningIndicator(long criticalWarningIndicator) {
            this.criticalWarningIndicator = criticalWarningIndicator;
            return this;
        }

        public Builder isPrimaryDevice(boolean isPrimaryDevice) {
            this.isPrimaryDevice = isPrimaryDevice;
            return this;
        }

        public Builder ledStatus(DeviceDescriptor.LEDStatus ledStatus) {
            this.ledStatus = ledStatus;
            return this;
        }

        /**
         * The DeviceHealth attached here is what isDefective inspects; leaving it null makes
         * isDefective return false.
         */
        public Builder deviceHealth(DeviceHealth deviceHealth) {
            this.deviceHealth = deviceHealth;
            return this;
        }

        public Builder mountState(DeviceDescriptor.MountState mountState) {
            this.mountState = mountState;
            return this;
        }

        public Builder trimDeviceMethod(DeviceDescriptor.TrimDeviceMethod trimDeviceMethod) {
            this.trimDeviceMethod = trimDeviceMethod;
            return this;
        }

        public Builder fileSystemCheckBeforeMount(DeviceDescriptor.FileSystemCheckBeforeMount fileSystemCheckBeforeMount) {
            this.fileSystemCheckBeforeMount = fileSystemCheckBeforeMount;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values. The builder stays
         * usable, and later setter calls do not change instances already built, except through
         * shared list and map objects.
         */
        public DeviceDescriptorDetails build() {
            return new DeviceDescriptorDetails(this);
        }
    }

    /**
     * Thirty days in hours, TimeUnit.DAYS.toHours(30) = 720; getDriveWritesPerDay returns null for
     * any powerOnHours below this.
     */
    private static final long ONE_MONTH = TimeUnit.DAYS.toHours(30);
    private boolean isEmpty;
    private boolean draining;
    private long totalSpaceInBytes;
    private long usedSpaceInBytes;
    private long fileCount;
    private long fileWithErrorCount;
    private long volumeDatabaseCount;
    private long registryDatabaseCount;
    private String deviceLabel;
    private String deviceId;
    private String hostname;
    private String deviceModel;
    private String deviceSerialNumber;
    private String currentMountPath;
    private List<String> deviceTagList;
    /**
     * Filled from the builder's deviceContentList and returned by getDeviceContentList.
     */
    private List<DeviceContent> deviceContent;
    private List<FailureDomainInfo> failureDomainInfoList;
    private ImmutableMap<String, String> attributes;
    private DeviceDescriptor.DeviceStatus mode;
    private long ioErrorCount;
    private long crcErrorCount;
    private long smartCrcErrorCount;
    private long lastCleanupMs;
    private long lastFstrimMs;
    private double currentUtilization;
    private DeviceDescriptor.DeviceHardwareType detectedDeviceType;
    private long reallocatedSectorCt;
    private long reportedUncorrect;
    private long commandTimeout;
    private long currentPendingSector;
    private long offlineUncorrectable;
    private long powerOnHours;
    private long totalBytesWritten;
    private long totalBytesRead;
    private long deviceLifeLeft;
    private long deviceTemperatureInC;
    private long availableSpare;
    private long percentageUsed;
    private long unsafeShutdowns;
    private long mediaErrors;
    private long criticalWarningIndiciator;
    private boolean hasDeviceLifeLeft;
    private boolean hasPercentageUsed;
    private boolean isPrimaryDevice;
    private DeviceDescriptor.LEDStatus ledStatus;
    private DeviceHealth deviceHealth;
    private String firmwareVersion;
    private DeviceDescriptor.MountState mountState;
    private DeviceDescriptor.TrimDeviceMethod trimDeviceMethod;
    private DeviceDescriptor.FileSystemCheckBeforeMount fileSystemCheckBeforeMount;

    /**
     * Leaves every field at its default: counts 0, utilization 0.0, flags false, references null.
     * isDefective then returns false and getDriveWritesPerDay returns null.
     */
    public DeviceDescriptorDetails() {
    }

    /**
     * Reached only through Builder.build(). It makes one plain assignment per field, with no
     * checks or copies. A new property needs a builder field and setter, an outer field and an
     * assignment here; if the assignment is missing, the property silently stays at its default.
     */
    private DeviceDescriptorDetails(Builder builder) {
        this.attributes = builder.attributes;
        this.deviceContent = builder.deviceContentList;
        this.isEmpty = builder.isEmpty;
        this.deviceLabel = builder.deviceLabel;
        this.deviceId = builder.deviceId;
        this.hostname = builder.hostname;
        this.deviceTagList = builder.deviceTagList;
        this.failureDomainInfoList = builder.failureDomainInfoList;
        this.mode = builder.mode;
        this.totalSpaceInBytes = builder.totalSpaceInBytes;
        this.usedSpaceInBytes = builder.usedSpaceInBytes;
        this.fileCount = builder.fileCount;
        this.fileWithErrorCount = builder.fileWithErrorCount;
        this.volumeDatabaseCount = builder.volumeDatabaseCount;
        this.registryDatabaseCount = builder.registryDatabaseCount;
        this.draining = builder.draining;
        this.deviceModel = builder.deviceModel;
        this.deviceSerialNumber = builder.deviceSerialNumber;
        this.currentMountPath = builder.currentMountPath;
        this.ioErrorCount = builder.ioErrorCount;
        this.crcErrorCount = builder.crcErrorCount;
        this.smartCrcErrorCount = builder.smartCrcErrorCount;
        this.lastCleanupMs = builder.lastCleanupMs;
        this.lastFstrimMs = builder.lastFstrimMs;
        this.currentUtilization = builder.currentUtilization;
        this.detectedDeviceType = builder.detectedDeviceType;
        this.reallocatedSectorCt = builder.reallocatedSectorCt;
        this.reportedUncorrect = builder.reportedUncorrect;
        this.commandTimeout = builder.commandTimeout;
        this.currentPendingSector = builder.currentPendingSector;
        this.offlineUncorrectable = builder.offlineUncorrectable;
        this.powerOnHours = builder.powerOnHours;
        this.totalBytesWritten = builder.totalBytesWritten;
        this.totalBytesRead = builder.totalBytesRead;
        this.deviceLifeLeft = builder.deviceLifeLeft;
        this.deviceTemperatureInC = builder.deviceTemperatureInC;
        this.availableSpare = builder.availableSpare;
        this.percentageUsed = builder.percentageUsed;
        this.unsafeShutdowns = builder.unsafeShutdowns;
        this.mediaErrors = builder.mediaErrors;
        this.criticalWarningIndiciator = builder.criticalWarningIndicator;
        this.hasDeviceLifeLeft = builder.hasDeviceLifeLeft;
        this.hasPercentageUsed = builder.hasPercentageUsed;
        this.isPrimaryDevice = builder.isPrimaryDevice;
        this.ledStatus = builder.ledStatus;
        this.deviceHealth = builder.deviceHealth;
        this.firmwareVersion = builder.firmwareVersion;
        this.mountState = builder.mountState;
        this.trimDeviceMethod = builder.trimDeviceMethod;
        this.fileSystemCheckBeforeMount = builder.fileSystemCheckBeforeMount;
    }

    public String getCurrentMountPath() {
        return currentMountPath;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the list stored from the builder's addDeviceContentList, or null if that was never
     * called.
     */
    public List<DeviceContent> getDeviceContentList() {
        return deviceContent;
    }

    public List<String> getDeviceTagList() {
        return deviceTagList;
    }

    public String getHostname() {
        return hostname;
    }

    public DeviceDescriptor.DeviceStatus getStatus() {
        return mode;
    }

    public long getTotalSpaceInBytes() {
        return totalSpaceInBytes;
    }

    public long getUsedSpaceInBytes() {
        return usedSpaceInBytes;
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getFileWithErrorCount() {
        return fileWithErrorCount;
    }

    public long getVolumeDatabaseCount() {
        return volumeDatabaseCount;
    }

    public long getRegistryDatabaseCount() {
        return registryDatabaseCount;
    }

    public ImmutableMap<String, String> getAttributes() {
        return attributes;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }

    public boolean isDraining() {
        return draining;
    }

    public long getIoErrorCount() {
        return ioErrorCount;
    }

    public long getCrcErrorCount() {
        return crcErrorCount;
    }

    public long getSmartCrcErrorCount() {
        return smartCrcErrorCount;
    }

    public long getLastCleanupMs() {
        return lastCleanupMs;
    }

    public long getLastFstrimMs() {
        return lastFstrimMs;
    }

    public double getCurrentUtilization() {
        return currentUtilization;
    }

    public DeviceDescriptor.DeviceHardwareType getDetectedDeviceType() {
        return detectedDeviceType;
    }

    public long getReallocatedSectorCt() {
        return reallocatedSectorCt;
    }

    public long getReportedUncorrect() {
        return reportedUncorrect;
    }

    public long getCommandTimeout() {
        return commandTimeout;
    }

    public long getCurrentPendingSector() {
        return currentPendingSector;
    }

    public long getOfflineUncorrectable() {
        return offlineUncorrectable;
    }

    public boolean isPrimaryDevice() {
        return isPrimaryDevice;
    }

    public List<FailureDomainInfo> getFailureDomainInfoList() {
        return failureDomainInfoList;
    }

    public long getPowerOnHours() {
        return powerOnHours;
    }

    public long getTotalBytesWritten() {
        return totalBytesWritten;
    }

    public long getTotalBytesRead() {
        return totalBytesRead;
    }

    public long getDeviceLifeLeft() {
        return deviceLifeLeft;
    }

    public long getDeviceTemperatureInC() {
        return deviceTemperatureInC;
    }

    /**
     * Returns the flag as set, whatever getDeviceLifeLeft holds.
     */
    public boolean hasDeviceLifeLeft() {
        return hasDeviceLifeLeft;
    }

    public long getAvailableSpare() {
        return availableSpare;
    }

    public long getPercentageUsed() {
        return percentageUsed;
    }

    /**
     * Returns the flag as set, whatever getPercentageUsed holds.
     */
    public boolean hasPercentageUsed() {
        return hasPercentageUsed;
    }

    public long getUnsafeShutdowns() {
        return unsafeShutdowns;
    }

    public long getMediaErrors() {
        return mediaErrors;
    }

    /**
     * Reads the field filled from the builder's criticalWarningIndicator.
     */
    public long getCriticalWarningIndicator() {
        return criticalWarningIndiciator;
    }

    public DeviceDescriptor.LEDStatus getLedStatus() {
        return ledStatus;
    }

    public DeviceHealth getDeviceHealth() {
        return deviceHealth;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public DeviceDescriptor.MountState getMountState() {
        return mountState;
    }

    public DeviceDescriptor.TrimDeviceMethod getTrimDeviceMethod() {
        return trimDeviceMethod;
    }

    public DeviceDescriptor.FileSystemCheckBeforeMount getFileSystemCheckBeforeMount() {
        return fileSystemCheckBeforeMount;
    }

    /**
     * True only when a DeviceHealth is attached, its status is set, and that status is DEFECTIVE.
     * A missing health object, a missing status or HEALTHY all give false.
     */
    public boolean isDefective() {
        return deviceHealth != null && deviceHealth.getHealthStatus() != null &&
                deviceHealth.getHealthStatus() == DeviceHealth.DeviceHealthStatus.DEFECTIVE;
    }

    /**
     * Average number of full-capacity writes per day over the powered-on time. It returns null in
     * four cases: a type other than the two solid-state types, fewer than 720 power-on hours, less
     * than ten times the capacity written, or a zero denominator. For example, capacity
     * 1,000,000,000,000 bytes, 2400 hours and 50,000,000,000,000 bytes written pass all checks and
     * give 0.5.
     */
    @Nullable
    public Double getDriveWritesPerDay() {
        // Any other type, including a null detectedDeviceType, fails this test and returns null.
        if (detectedDeviceType != DeviceDescriptor.DeviceHardwareType.SOLID_STATE_DISK &&
                detectedDeviceType != DeviceDescriptor.DeviceHardwareType.SOLID_STATE_DISK_NVME) {
            return null;
        }
        // ONE_MONTH is 720, so a device powered on for 719 hours still gets null.
        if (powerOnHours < ONE_MONTH) {
            return null;
        }
        // Only report once at least ten times the capacity has been written
        if (totalBytesWritten < 10 * totalSpaceInBytes) {
            return null;
        }
        // Dividing by 24D converts hours to days as a double and keeps fractions, so 2400 hours
        // gives 100.0 days. Multiplying by capacity gives the bytes written at exactly one full
        // write per day: 100.0 × 1,000,000,000,000 = 100,000,000,000,000.
        double denominator = powerOnHours / 24D * totalSpaceInBytes;
        // By this point powerOnHours is at least 720, so the denominator is zero only when
        // totalSpaceInBytes is 0. That case returns null rather than an infinite or NaN double.
        if (denominator != 0d) {
            return totalBytesWritten / denominator;
        }
        return null;
    }
}
