/*
 * Folds device descriptors, one call at a time, into the totals for one device group: hardware and
 * status counts, warning counts, a sticky worst-case state per content type, and min/max ranges
 * for usage and utilization. updateSummary runs a fixed series of private steps for each
 * descriptor, and nothing is ever reset, so each group needs its own instance. The three
 * DeviceTypeState fields stay null until a device with a matching content type arrives. After that
 * they can only degrade. For minUsage and minUtilization, zero means "not yet set", so a zero
 * value never becomes the minimum. GroupSummaryWidget reads the results through the getters.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.client.utils.Percent;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

import java.util.List;

public class GroupSummary {
    /**
     * Holds the worst case across every device that contributes one content type. initGreenState
     * sets the best case, and setWorstCase only moves flags one way: registered and available
     * toward false, primary and hasCounter toward true. Because of this, the final state does not
     * depend on the order in which devices arrive.
     */
    public static class DeviceTypeState {
        private boolean isPrimary;
        private boolean isRegistered;
        private boolean isAvailable;
        private boolean hasCounter;

        /**
         * Only GroupSummary can create instances, and it calls initGreenState right after
         * construction. Without that call, isRegistered and isAvailable would start as false.
         */
        private DeviceTypeState() {
        }

        public void initGreenState() {
            isPrimary = false;
            isRegistered = true;
            isAvailable = true;
            hasCounter = false;
        }

        public boolean isPrimary() {
            return isPrimary;
        }

        public boolean isRegistered() {
            return isRegistered;
        }

        public boolean isAvailable() {
            return isAvailable;
        }

        public boolean isHasCounter() {
            return hasCounter;
        }

        /**
         * Every flag is sticky. For example, availabilities true, false, true leave isAvailable
         * false from the second call onward. A counterValue of zero or less leaves hasCounter
         * unchanged, and any positive value sets it for good.
         */
        public void setWorstCase(boolean registered, boolean available, boolean primary, long counterValue) {
            if (!registered) {
                this.isRegistered = false;
            }
            if (!available) {
                this.isAvailable = false;
            }
            if (primary) {
                this.isPrimary = true;
            }
            hasCounter |= counterValue > 0;
        }
    }

    /**
     * Gets one entry per non-null descriptor, in call order, and duplicates are not filtered.
     * getDeviceIds returns this live list itself.
     */
    private List<String> deviceIds = Lists.newArrayList();

    // Hardware types
    private int ssdCounter;
    private int nvmeCounter;
    private int rotatingDiskCounter;
    private int shingledDiskCounter;

    // row states
    private int onlineCounter;
    private int offlineCounter;
    private int unavailableCounter;
    private int defectiveCounter;
    private int fullDeviceCounter;
    private int unformattedDeviceCounter;
    private int maintenanceCounter;

    // Device types status
    private DeviceTypeState dataType;
    private DeviceTypeState metadataType;
    private DeviceTypeState directoryType;

    // Usage
    private float minUsage;
    private float maxUsage;

    // Utilization
    private double minUtilization;
    private double maxUtilization;

    // Warning parameters
    private int crcErrorCounter;
    private int ioErrorCounter;
    private int smartErrorCounter;
    private int lifetimeExpiresCounter;

    /**
     * Calculate the status information and add it to the current summary.
     *
     * @param deviceInfo
     *         The device descriptor
     * @param failUsable
     *         If true only formatted online devices count for the usage aggregation
     */
    public void updateSummary(DeviceDescriptor deviceInfo, boolean failUsable) {
        // A null descriptor is ignored completely: no counter changes and no id is added.
        if (deviceInfo == null) {
            return;
        }
        // Counter types
        incrementHardwareCounter(deviceInfo.getDeviceType());
        // The counters below count every device whatever failUsable is. failUsable only filters
        // the min/max usage step.
        incrementStatusCounter(deviceInfo.getStatus());
        incrementUnavailableCounterAndCalculateUtilization(deviceInfo);
        incrementDefectiveCounter(deviceInfo.isDefective());
        incrementUnformattedCounter(deviceInfo.isUnformattedDevice());
        incrementWarningCounters(deviceInfo);

        setMinMaxUsage(deviceInfo, failUsable);

        deviceIds.add(deviceInfo.getDeviceId());
    }

    /**
     * Increments the warning counters of the row.
     */
    private void incrementWarningCounters(DeviceDescriptor deviceInfo) {
        // Each flag is counted separately, so a device with both a CRC and an IO error raises both
        // counters.
        if (deviceInfo.hasCrcError()) {
            crcErrorCounter++;
        }
        if (deviceInfo.hasIOError()) {
            ioErrorCounter++;
        }
        if (deviceInfo.hasSmartError()) {
            smartErrorCounter++;
        }
        if (deviceInfo.getLifetimeExpires()) {
            lifetimeExpiresCounter++;
        }
    }

    /**
     * Increments the unformatted counter of the row.
     */
    private void incrementUnformattedCounter(boolean unformatted) {
        if (unformatted) {
            unformattedDeviceCounter++;
        }
    }

    /**
     * Increments the right hardware counter depending on the hardware type
     * of the device.
     */
    private void incrementHardwareCounter(
            DeviceDescriptor.DeviceHardwareType deviceType) {
        // This guard is needed because a switch on a null enum throws NullPointerException.
        if (deviceType == null) {
            return;
        }
        switch (deviceType) {
        case ROTATING_DISK :
            rotatingDiskCounter++;
            break;
        case SHINGLED_DISK :
            shingledDiskCounter++;
            break;
        case SOLID_STATE_DISK :
            ssdCounter++;
            break;
        case SOLID_STATE_DISK_NVME :
            nvmeCounter++;
            break;
        default :
            // Other hardware types are not counted
            break;
        }
    }

    /**
     * Increments the right status counter depending on the status type of the
     * device.
     */
    private void incrementStatusCounter(
            DeviceDescriptor.DeviceStatus deviceStatus) {
        if (deviceStatus == null) {
            return;
        }

        // Statuses other than these four are not counted. So online, offline and maintenance
        // together can add up to fewer than the number of devices.
        switch (deviceStatus) {
        case ONLINE :
            onlineCounter++;
            break;
        case OFFLINE :
            offlineCounter++;
            break;
        case DRAIN :
        case REGENERATE :
            maintenanceCounter++;
            break;
        default :
            break;
        }
    }

    /**
     * Increments the right unavailable counter
     * and calculates the utilization.
     */
    private void incrementUnavailableCounterAndCalculateUtilization(
            DeviceDescriptor deviceInfo) {
        if (deviceInfo == null || deviceInfo.getDeviceContentList() == null) {
            return;
        }

        // Makes sure a device adds at most 1 to unavailableCounter, even when several of its
        // contents are unavailable.
        boolean isUnavailableCounted = false;
        for (DeviceContent deviceContentInfo : deviceInfo
                .getDeviceContentList()) {

            // Type state
            switch (deviceContentInfo.getContentType()) {
            case DATA_DEVICE :
                if (dataType == null) {
                    dataType = new DeviceTypeState();
                    dataType.initGreenState();
                }
                dataType.setWorstCase(deviceInfo.isRegistered(),
                        deviceContentInfo.getAvailable(),
                        deviceInfo.isPrimaryDevice(),
                        deviceInfo.getFileCount());
                break;
            case DIR_DEVICE :
                if (directoryType == null) {
                    directoryType = new DeviceTypeState();
                    directoryType.initGreenState();
                }
                directoryType.setWorstCase(deviceInfo.isRegistered(),
                        deviceContentInfo.getAvailable(),
                        deviceInfo.isPrimaryDevice(),
                        deviceInfo.getRegistryDatabaseCount());
                break;
            case METADATA_DEVICE :
                if (metadataType == null) {
                    metadataType = new DeviceTypeState();
                    metadataType.initGreenState();
                }
                metadataType.setWorstCase(deviceInfo.isRegistered(),
                        deviceContentInfo.getAvailable(),
                        deviceInfo.isPrimaryDevice(),
                        deviceInfo.getVolumeDatabaseCount());
                break;
            default :
                break;
            }

            // Availability of each device
            if (!deviceContentInfo.getAvailable()) {
                // If only one of the contents is unavailable the whole device
                // is unavailable. We count it only once
                if (!isUnavailableCounted) {
                    this.unavailableCounter++;
                    isUnavailableCounted = true;
                }
            }

            // Determine max and min utilization of data devices
            if (deviceContentInfo.getContentType() == DeviceContent.ContentType.DATA_DEVICE) {
                // The utilization is read from the device, not the content entry. It is passed
                // through Percent.capPercentAt100And0 and then scaled, so 45 becomes 0.45. A
                // device with two data contents feeds the same value twice, which leaves min and
                // max unchanged.
                double utilization = (Percent
                        .capPercentAt100And0(deviceInfo
                                .getCurrentUtilization())) / 100.0;
                // Zero means "unset" here, so a zero utilization never becomes the minimum. For
                // example, utilizations 0, 0.3, 0.1 give min 0.1 and max 0.3. If every value is 0,
                // both stay 0.
                if (minUtilization == 0) {
                    if (utilization != 0) {
                        minUtilization = utilization;
                    }
                } else if (utilization < minUtilization) {
                    minUtilization = utilization;
                }

                if (utilization > maxUtilization) {
                    maxUtilization = utilization;
                }
            }
        }
    }

    /**
     * Increments the defective counter.
     */
    private void incrementDefectiveCounter(boolean deviceIsDefective) {
        if (deviceIsDefective) {
            this.defectiveCounter++;
        }
    }

    /**
     * Sets the min and max usage.
     */
    private void setMinMaxUsage(DeviceDescriptor deviceInfo,
            boolean failUsedForUsageCalculation) {
        float deviceUsed;
        // A total of zero is caught first to avoid dividing by zero. An empty device is forced to
        // 0. Otherwise used 750 over total 1000 gives 0.75.
        if (deviceInfo.getTotalSpaceInBytes() == 0
                || deviceInfo.isEmpty()) {
            deviceUsed = 0;
        } else {
            deviceUsed = (float) deviceInfo.getUsedSpaceInBytes()
                    / (float) deviceInfo.getTotalSpaceInBytes();
        }

        // If the device is full increment the full counter
        if (deviceUsed >= 1) {
            fullDeviceCounter++;
        }

        //Calculate usage of available tenant devices only
        if (failUsedForUsageCalculation && (deviceInfo
                .isUnformattedDevice() || deviceInfo.getStatus() != DeviceDescriptor.DeviceStatus.ONLINE)) {
            return;
        }
        // Uses the same zero-as-unset rule as utilization. For example, usages 0, 0.2, 0.6 give
        // min 0.2 and max 0.6.
        if (deviceUsed != 0 && (minUsage == 0 || deviceUsed < minUsage)) {
            minUsage = deviceUsed;
        }
        if (deviceUsed > maxUsage) {
            maxUsage = deviceUsed;
        }
    }

    /**
     * Returns the internal list itself, so callers that change it also change this summary.
     */
    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public int getSsdCounter() {
        return ssdCounter;
    }

    public int getNvmeCounter() {
        return nvmeCounter;
    }

    public int getRotatingDiskCounter() {
        return rotatingDiskCounter;
    }

    public int getShingledDiskCounter() {
        return shingledDiskCounter;
    }

    public int getOnlineCounter() {
        return onlineCounter;
    }

    public int getOfflineCounter() {
        return offlineCounter;
    }

    public int getMaintenanceCounter() {
        return maintenanceCounter;
    }

    public int getUnavailableCounter() {
        return unavailableCounter;
    }

    public int getDefectiveCounter() {
        return defectiveCounter;
    }

    public int getCrcErrorCounter() {
        return crcErrorCounter;
    }

    public int getIoErrorCounter() {
        return ioErrorCounter;
    }

    public int getSmartErrorCounter() {
        return smartErrorCounter;
    }

    public int getLifetimeExpiresCounter() {
        return lifetimeExpiresCounter;
    }

    public int getFullDeviceCounter() {
        return fullDeviceCounter;
    }

    public int getUnformattedDeviceCounter() {
        return unformattedDeviceCounter;
    }

    public float getMinUsage() {
        return minUsage;
    }

    public float getMaxUsage() {
        return maxUsage;
    }

    /**
     * Computed as 1 minus the usage spread. For example, min 0.2 and max 0.6 give 0.6, and equal
     * min and max give 1. If no usage was recorded, both are 0 and the result is 1.
     */
    public float getBalanceLevel() {
        return 1 - (maxUsage - minUsage);
    }

    public double getMinUtilization() {
        return minUtilization;
    }

    public double getMaxUtilization() {
        return maxUtilization;
    }

    public DeviceTypeState getDataType() {
        return dataType;
    }

    public DeviceTypeState getMetadataType() {
        return metadataType;
    }

    public DeviceTypeState getDirectoryType() {
        return directoryType;
    }
}
