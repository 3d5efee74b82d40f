/*
 * Groups storage devices under a tag-group ID and keeps running totals that are updated as each
 * device is added. Each device descriptor is first copied into a DeviceTagGroupElement, which
 * fixes its used fraction at build time. addElement then folds the element into the fullest and
 * emptiest fractions, the byte totals and the utilization range. The getters only read these
 * accumulated fields, so their values reflect only the elements added so far.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.peldavik.ui.webconsole.client.utils.Percent;
import com.peldavik.ui.webconsole.shared.Renderable;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceGroup;

import java.util.ArrayList;
import java.util.List;

public class DeviceTagGroupUnit implements Renderable {

    private static final String ELEMENT_ID_PREFIX = "el-";
    private String name;
    private List<DeviceTagGroupElement> elements;
    private String id;
    float fullestDeviceUsage;
    float emptiestDeviceUsage;
    long groupCapacityBytes;
    long groupUsedBytes;
    long currentObjectLoadingInBytes;
    boolean hasNonEmptyDevice;
    private double minUtilization;
    private double maxUtilization;

    /**
     * Snapshot of one device's descriptor values, taken in the constructor; later changes to the
     * descriptor are not seen here.
     */
    public static class DeviceTagGroupElement {

        private String deviceId;
        private DeviceDescriptor.DeviceStatus status;
        private DeviceDescriptor.DeviceHardwareType deviceHardwareType;
        private long usedBytes;
        private long capacityBytes;
        private long currentObjectLoadingInBytes;
        private float usageFraction;
        private double currentUtilization;
        private boolean isEmpty;
        private boolean isUnformattedDevice;

        public DeviceTagGroupElement(DeviceDescriptor descriptor) {
            this.deviceId = descriptor.getDeviceId();
            this.status = descriptor.getStatus();
            this.deviceHardwareType = descriptor.getDeviceType();
            this.usedBytes = descriptor.getUsedSpaceInBytes();
            this.capacityBytes = descriptor.getTotalSpaceInBytes();
            this.currentUtilization = descriptor.getCurrentUtilization();
            this.isUnformattedDevice = descriptor.isUnformattedDevice();
            this.isEmpty = descriptor.isEmpty();
            this.currentObjectLoadingInBytes = descriptor.getCurrentObjectLoadingInBytes();
            // usageFraction stays 0 for zero-capacity or empty devices; the capacity check also
            // avoids a division by zero. Example: 300 used of 1200 bytes gives 0.25.
            if (capacityBytes != 0 && !isEmpty) {
                this.usageFraction = (float) usedBytes / capacityBytes;
            }
        }

        public String getDeviceId() {
            return deviceId;
        }

        public DeviceDescriptor.DeviceStatus getStatus() {
            return status;
        }

        public DeviceDescriptor.DeviceHardwareType getDeviceHardwareType() {
            return deviceHardwareType;
        }

        public long getUsedBytes() {
            return usedBytes;
        }

        public long getCapacityBytes() {
            return capacityBytes;
        }

        public long getCurrentObjectLoadingInBytes() {
            return currentObjectLoadingInBytes;
        }

        public float getUsageFraction() {
            return usageFraction;
        }

        public double getCurrentUtilization() {
            return currentUtilization;
        }

        public boolean isEmpty() {
            return isEmpty;
        }

        public boolean isUnformattedDevice() {
            return isUnformattedDevice;
        }

        /**
         * Devices that are unformatted or in any status other than ONLINE are left out of the
         * group's usage and byte totals in addAggregate terms of addElement.
         */
        public boolean isUnavailableCapacity() {
            return isUnformattedDevice || status != DeviceDescriptor.DeviceStatus.ONLINE;
        }
    }

    public DeviceTagGroupUnit(String id) {
        this.id = id;
        this.name = DeviceGroup.convertTagGroupIdToName(id);
    }

    /**
     * Order of calls matters only for the 0-as-unset checks below; everything else is a plain
     * running max or sum.
     */
    public void addElement(DeviceTagGroupElement element) {
        // The list is created on the first add, so getElements returns null until an element is
        // added.
        if (elements == null) {
            elements = new ArrayList<>();
        }
        elements.add(element);
        if (!element.isUnavailableCapacity()) {
            if (element.getUsageFraction() > fullestDeviceUsage) {
                fullestDeviceUsage = element.getUsageFraction();
            }
            // A stored 0 is treated as "not yet set", so the next available element always
            // replaces it. Example: fractions 0.2 then 0.5 leave emptiest 0.2 and fullest 0.5.
            if (emptiestDeviceUsage == 0 || element.getUsageFraction() < emptiestDeviceUsage) {
                emptiestDeviceUsage = element.getUsageFraction();
            }
            groupCapacityBytes += element.getCapacityBytes();
            groupUsedBytes += element.getUsedBytes();
            currentObjectLoadingInBytes += element.getCurrentObjectLoadingInBytes();
            hasNonEmptyDevice |= !element.isEmpty();
        }
        // Runs for every element, including unavailable ones; dividing by 100 turns a percentage
        // such as 75 into 0.75.
        double utilization = Percent.capPercentAt100And0(element.getCurrentUtilization())/100;
        // As with emptiestDeviceUsage, 0 marks "unset", so a zero utilization never becomes the
        // stored minimum once a non-zero value is recorded.
        if(minUtilization == 0 && utilization != 0) {
            minUtilization = utilization;
        } else if ( utilization < minUtilization ) {
            minUtilization = utilization;
        }
        if(utilization > maxUtilization) {
            maxUtilization = utilization;
        }
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public List<DeviceTagGroupElement> getElements() {
        return elements;
    }

    /**
     * @return higher number means more even usage. Value range: 0-1
     */
    public float getBalanceLevel() {
        // Spread between the fullest and emptiest available device, subtracted from 1. Example:
        // fullest 0.5 and emptiest 0.2 give 0.7; equal usage gives 1.
        return 1 - (fullestDeviceUsage - emptiestDeviceUsage);
    }

    public float getFullestDeviceUsage() {
        return fullestDeviceUsage;
    }

    public float getEmptiestDeviceUsage() {
        return emptiestDeviceUsage;
    }

    public long getGroupCapacityBytes() {
        return groupCapacityBytes;
    }

    public long getGroupUsedBytes() {
        return groupUsedBytes;
    }

    public float getGroupUsage() {
        // Returns 0 when no available capacity was added, which avoids dividing by zero.
        return groupCapacityBytes == 0 ? 0 : (float)groupUsedBytes / (float)groupCapacityBytes;
    }

    public boolean hasNonEmptyDevice() {
        return hasNonEmptyDevice;
    }

    public double getMinUtilization() {
        return minUtilization;
    }

    public double getMaxUtilization() {
        return maxUtilization;
    }

    public long getCurrentObjectLoadingInBytes() {
        return currentObjectLoadingInBytes;
    }

    @Override
    public <T extends Enum<T>> String deriveRenderableGroupId(T groupType) {
        return getId();
    }

    @Override
    public String getRenderableId() {
        return convertGroupIdToElementId(getId());
    }

    /**
     * Adds the "el-" prefix, so group ID "fast" becomes "el-fast".
     */
    public static String convertGroupIdToElementId(String groupId) {
        return ELEMENT_ID_PREFIX + groupId;
    }
}
