/*
 * Reduces a device selection to a set of yes/no flags that say which device actions a menu can
 * offer. getEnabler walks the selected ids and looks up each descriptor. For formatted devices it
 * runs the public static predicates below and ORs each result into a local flag. Unformatted
 * devices only feed the make-device flag. The flags are then passed positionally to the
 * constructor and read back through plain getters, with no setters. The predicates depend only on
 * their arguments and can also be called on their own for a single device.
 */
package com.peldavik.ui.webconsole.client.ui.devices.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.TaskOnTarget;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calculates which actions are enabled for all selected devices.
 */
public class DeviceActionEnabler {
    
    /**
     * Set once the loop meets the first selected device that is not unformatted; it stays true for
     * the rest of the loop.
     */
    private boolean hasPeldavikDeviceSelection;
    
    /**
     * True only when exactly one formatted device is selected. See the toggle in getEnabler: the
     * first device sets it, and any later one clears it.
     */
    private boolean hasSinglePeldavikDeviceSelection;
    
    private boolean hasOnlineSelection;
    
    private boolean hasOfflineSelection;
    
    private boolean hasDecommissionedSelection;
    
    private boolean hasCleanupSelection;
    
    private boolean hasScrubSelection;
    
    private boolean hasDrainSelection;
    
    private boolean hasRegenerateSelection;
    
    /**
     * True when at least one formatted device passes enableSetDeviceType.
     */
    private boolean hasDeviceTypeSelection;
    
    /**
     * Same exactly-one toggle as the single-device flag, but counting only devices that pass
     * enableSetDeviceType.
     */
    private boolean hasSingleDeviceTypeSelection;
    
    private boolean hasUnformattedDeviceSelection;
    
    /**
     * Fed by enableClearHealth, so it marks a defective formatted device rather than an action
     * named after defects.
     */
    private boolean hasDefectiveSelection;
    
    private boolean hasMountSelection;
    
    private boolean hasUnmountSelection;
    
    private boolean hasEjectDriveSelection;
    
    private boolean hasEditDeviceTagsSelection;
    
    private boolean hasLedSelection;
    
    /**
     * This and the next two service flags are only raised by registered devices whose content list
     * holds an entry of the matching content type.
     */
    private boolean hasDataService;
    
    private boolean hasMetadataService;

    private boolean hasDirService;
    
    /**
     * All twenty-one parameters are booleans, so a swapped argument still compiles and silently
     * shows the wrong action. Keep this order identical to the call at the end of getEnabler.
     */
    public DeviceActionEnabler(boolean hasPeldavikDeviceSelection, 
            boolean hasSinglePeldavikDeviceSelection, boolean hasOnlineSelection, 
            boolean hasOfflineSelection, boolean hasDecommissionedSelection, 
            boolean hasCleanupSelection, boolean hasScrubSelection,
            boolean hasDrainSelection, boolean hasRegenerateSelection,
            boolean hasDeviceTypeSelection, boolean hasSingleDeviceTypeSelection,
            boolean hasUnformattedDeviceSelection, boolean hasDefectiveSelection,
            boolean hasMountSelection, boolean hasUnmountSelection,
            boolean hasEjectDriveSelection, boolean hasEditDeviceTagsSelection,
            boolean hasLedSelection, boolean hasDataService, 
            boolean hasMetadataService, boolean hasDirService) {
        this.hasPeldavikDeviceSelection = hasPeldavikDeviceSelection;
        this.hasSinglePeldavikDeviceSelection = hasSinglePeldavikDeviceSelection;
        this.hasOnlineSelection = hasOnlineSelection;
        this.hasOfflineSelection = hasOfflineSelection;
        this.hasDecommissionedSelection = hasDecommissionedSelection;
        this.hasCleanupSelection = hasCleanupSelection;
        this.hasScrubSelection = hasScrubSelection;
        this.hasDrainSelection = hasDrainSelection;
        this.hasRegenerateSelection = hasRegenerateSelection;
        this.hasDeviceTypeSelection = hasDeviceTypeSelection;
        this.hasSingleDeviceTypeSelection = hasSingleDeviceTypeSelection;
        this.hasUnformattedDeviceSelection = hasUnformattedDeviceSelection;
        this.hasDefectiveSelection = hasDefectiveSelection;
        this.hasMountSelection = hasMountSelection;
        this.hasUnmountSelection = hasUnmountSelection;
        this.hasEjectDriveSelection = hasEjectDriveSelection;
        this.hasEditDeviceTagsSelection = hasEditDeviceTagsSelection;
        this.hasLedSelection = hasLedSelection;
        this.hasDataService = hasDataService;
        this.hasMetadataService = hasMetadataService;
        this.hasDirService = hasDirService;
    }

    public boolean hasPeldavikDeviceSelection() {
        return hasPeldavikDeviceSelection;
    }

    public boolean hasSinglePeldavikDeviceSelection() {
        return hasSinglePeldavikDeviceSelection;
    }

    public boolean hasOnlineSelection() {
        return hasOnlineSelection;
    }

    public boolean hasOfflineSelection() {
        return hasOfflineSelection;
    }

    public boolean hasDecommissionedSelection() {
        return hasDecommissionedSelection;
    }
    
    public boolean hasCleanupSelection() {
        return hasCleanupSelection;
    }

    public boolean hasScrubSelection() {
        return hasScrubSelection;
    }


    public boolean hasDrainSelection() {
        return hasDrainSelection;
    }

    public boolean hasRegenerateSelection() {
        return hasRegenerateSelection;
    }
    
    public boolean hasDeviceTypeSelection() {
        return hasDeviceTypeSelection;
    }
    
    public boolean hasSingleDeviceTypeSelection() {
        return hasSingleDeviceTypeSelection;
    }

    public boolean hasUnformattedDeviceSelection() {
        return hasUnformattedDeviceSelection;
    }

    public boolean hasDefectiveSelection() {
        return hasDefectiveSelection;
    }
    
    public boolean hasMountSelection() {
        return hasMountSelection;
    }

    public boolean hasUnmountSelection() {
        return hasUnmountSelection;
    }

    public boolean hasEjectDriveSelection() {
        return hasEjectDriveSelection;
    }

    public boolean hasEditDeviceTagsSelection() {
        return hasEditDeviceTagsSelection;
    }

    public boolean hasLedSelection() {
        return hasLedSelection;
    }

    public boolean hasDataService() {
        return hasDataService;
    }
    
    public boolean hasMetadataService() {
        return hasMetadataService;
    }
    
    public boolean hasDirService() {
        return hasDirService;
    }
    
    /**
     * Wraps one device into a one-element set and map and delegates to the set-based overload. A
     * null or empty id leaves both empty, so every flag comes back false. A non-empty id with a
     * null descriptor is stored, but the loop skips it because the lookup yields null.
     */
    public static final DeviceActionEnabler getEnabler(final String deviceId, 
            final DeviceDescriptor device) {
        final Set<String> ids = Sets.newHashSet();
        final Map<String, DeviceDescriptor> deviceById = 
                Maps.newHashMap();
        if (!Strings.isNullOrEmpty(deviceId)) {
            ids.add(deviceId);
            deviceById.put(deviceId, device);
        }
        return getEnabler(ids, deviceById);
    }
    
    /**
     * Each resulting flag is true if any one qualifying device in the selection enables it, not
     * only if all of them do. For ids {a, b}, where a is ONLINE and b is OFFLINE, both
     * hasOnlineSelection (from b) and hasOfflineSelection (from a) end up true. A null or empty
     * set returns an enabler with all flags false. devicesById is read without a null check, so it
     * must be non-null whenever selectedIds has entries.
     */
    public static final DeviceActionEnabler getEnabler(
            final Set<String> selectedIds, 
            final Map<String, DeviceDescriptor> devicesById) {
        boolean hasPeldavikDeviceSelection = false;
        boolean hasSinglePeldavikDeviceSelection = false;
        boolean hasOnlineSelection = false;
        boolean hasOfflineSelection = false;
        boolean hasDecommissionedSelection = false;
        boolean hasCleanupSelection = false;
        boolean hasScrubSelection = false;
        boolean hasDrainSelection = false;
        boolean hasRegenerateSelection = false;
        boolean hasDeviceTypeSelection = false;
        boolean hasSingleDeviceTypeSelection = false;
        boolean hasUnformattedDeviceSelection = false;
        boolean hasDefectiveSelection = false;
        boolean hasMountSelection = false;
        boolean hasUnmountSelection = false;
        boolean hasEjectDriveSelection = false;
        boolean hasEditDeviceTagsSelection = false;
        boolean hasLedSelection = false;
        boolean hasDataService = false;
        boolean hasMetadataService = false;
        boolean hasDirService = false;
        if (selectedIds != null && !selectedIds.isEmpty()) {
            for (String deviceId : selectedIds) {
                final DeviceDescriptor selectedDevice = devicesById.get(deviceId);
                // Ids that have no descriptor in the map are ignored rather than treated as
                // errors, so a stale selection just contributes nothing.
                if (selectedDevice == null) {
                    continue;
                }
                if (!selectedDevice.isUnformattedDevice()) {
                    // Reads the old value before it is set to true. First device: single = !false
                    // = true. Second device: single = !true = false. Any further device keeps it
                    // false, so it ends true only for a count of exactly one.
                    hasSinglePeldavikDeviceSelection = !hasPeldavikDeviceSelection;
                    hasPeldavikDeviceSelection = true;
                    if (enableOnline(selectedDevice)) {
                        hasOnlineSelection = true;
                    }
                    if (enableOffline(selectedDevice)) {
                        hasOfflineSelection = true;
                    }
                    if (enableDecommissioned(selectedDevice)) {
                        hasDecommissionedSelection = true;
                    }
                    // The cleanup, drain and regenerate checks take separate fields instead of the
                    // descriptor, so they can also be evaluated from raw content and status
                    // values.
                    if (isCleanupSuitableDevice(selectedDevice.
                            getDeviceContentList(), selectedDevice.getStatus(),
                            selectedDevice.isUnformattedDevice())) {
                        hasCleanupSelection = true;
                    }
                    if (isScrubSuitableDevice(selectedDevice)) {
                        hasScrubSelection = true;
                    }
                    if (isDrainSuitableDevice(selectedDevice.
                            getDeviceContentList(), selectedDevice.getStatus(),
                            selectedDevice.isUnformattedDevice())) {
                        hasDrainSelection = true;
                    }
                    if (isRegenerateSuitableDevice(selectedDevice.
                            getDeviceContentList(), selectedDevice.getStatus(), 
                            selectedDevice.isEmpty(), 
                            selectedDevice.isUnformattedDevice())) {
                        hasRegenerateSelection = true;
                    }
                    if (enableEditDeviceTags(selectedDevice)) {
                        hasEditDeviceTagsSelection = true;
                    }
                    if (enableSetDeviceType(selectedDevice)) {
                        // Same exactly-one trick as above, applied only to devices that pass
                        // enableSetDeviceType. Devices that fail the check neither set nor clear
                        // it.
                        hasSingleDeviceTypeSelection = !hasDeviceTypeSelection;
                        hasDeviceTypeSelection = true;
                    }
                    if (enableClearHealth(selectedDevice)) {
                        hasDefectiveSelection = true;
                    }
                    if (enableMount(selectedDevice)) {
                        hasMountSelection = true;
                    }
                    if (enableUnmount(selectedDevice)) {
                        hasUnmountSelection = true;
                    }
                    if (enableEjectDrive(selectedDevice)) {
                        hasEjectDriveSelection = true;
                    }
                    // Unregistered devices and those without a content list add no service flags.
                    // Content types other than the three handled fall to the default branch and
                    // are ignored.
                    if (selectedDevice.getDeviceContentList() != null &&
                            selectedDevice.isRegistered()) {
                        for (DeviceContent content 
                                : selectedDevice.getDeviceContentList()) {
                            switch (content.getContentType()) {
                                case DATA_DEVICE:
                                    hasDataService = true;
                                    break;
                                case METADATA_DEVICE:
                                    hasMetadataService = true;
                                    break;
                                case DIR_DEVICE:
                                	hasDirService = true;
                                	break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (enableLED(selectedDevice)) {
                        hasLedSelection = true;
                    }
                } else if (isMakeDeviceTaskSuitableDevice(selectedDevice)){
                    hasUnformattedDeviceSelection = true;
                }
            }
        }
        // The argument order must match the constructor's parameter list one to one.
        return  new DeviceActionEnabler(
                hasPeldavikDeviceSelection, 
                hasSinglePeldavikDeviceSelection,
                hasOnlineSelection, 
                hasOfflineSelection, 
                hasDecommissionedSelection, 
                hasCleanupSelection, 
                hasScrubSelection,
                hasDrainSelection, 
                hasRegenerateSelection,
                hasDeviceTypeSelection, 
                hasSingleDeviceTypeSelection,
                hasUnformattedDeviceSelection,
                hasDefectiveSelection,
                hasMountSelection,
                hasUnmountSelection,
                hasEjectDriveSelection,
                hasEditDeviceTagsSelection,
                hasLedSelection,
                hasDataService,
                hasMetadataService, 
                hasDirService);
    }
    
    /**
     * Offered for any formatted device, whatever its status or mount state.
     */
    public static boolean enableLED(DeviceDescriptor device) {
        return !device.isUnformattedDevice();
    }
    
    public static boolean enableEditDeviceTags(DeviceDescriptor device) {
        return !device.isUnformattedDevice();
    }
    
    /**
     * Requires the device to be formatted, empty and not DECOMMISSIONED. Any other status is
     * accepted, as long as the device is empty.
     */
    public static boolean enableSetDeviceType(DeviceDescriptor device) {
        return !device.isUnformattedDevice()
                && device.getStatus() != DeviceDescriptor.DeviceStatus.DECOMMISSIONED
                && device.isEmpty();
    }
    
    /**
     * Requires a formatted device that currently reports itself as defective.
     */
    public static boolean enableClearHealth(DeviceDescriptor device) {
        return !device.isUnformattedDevice()
                && device.isDefective();
    }
    
    /**
     * Only an explicit UNMOUNTED state enables mounting, so a null mount state never offers it.
     */
    public static boolean enableMount(DeviceDescriptor device) {
        return !device.isUnformattedDevice()
                && device.getMountState() == DeviceDescriptor.MountState.UNMOUNTED;
    }
    
    /**
     * A null mount state is treated like MOUNTED, so a device with an unknown state is offered
     * unmount but not mount.
     */
    public static boolean enableUnmount(DeviceDescriptor device) {
        return !device.isUnformattedDevice()
                && (device.getMountState() == null
                || device.getMountState() == DeviceDescriptor.MountState.MOUNTED);
    }
    
    /**
     * All four conditions must hold: formatted, OFFLINE, defective and empty. For example, an
     * OFFLINE defective device that still holds data is refused.
     */
    public static boolean enableEjectDrive(DeviceDescriptor device) {
        return !device.isUnformattedDevice()
                && device.getStatus() == DeviceDescriptor.DeviceStatus.OFFLINE
                && device.isDefective()
                && device.isEmpty();
    }
    
    /**
     * Offers going online from OFFLINE, DECOMMISSIONED, DRAIN or REGENERATE. A device that is
     * already ONLINE, or has any other status, returns false.
     */
    public static final boolean enableOnline(
            final DeviceDescriptor device) {
        if (device.isUnformattedDevice()) {
            return false;
        }
        final DeviceDescriptor.DeviceStatus status = device.getStatus();
        return status == DeviceDescriptor.DeviceStatus.OFFLINE
                || status == DeviceDescriptor.DeviceStatus.DECOMMISSIONED
                || status == DeviceDescriptor.DeviceStatus.DRAIN
                || status == DeviceDescriptor.DeviceStatus.REGENERATE;
    }
    
    /**
     * ONLINE and DECOMMISSIONED devices can always go offline, and other statuses apart from DRAIN
     * and REGENERATE cannot. For DRAIN and REGENERATE, only a running task of the same kind blocks
     * it. A DRAIN device running a REGENERATE task returns true, but a DRAIN device running a
     * DRAIN task returns false.
     */
    public static final boolean enableOffline(
            final DeviceDescriptor device) {
        if (device.isUnformattedDevice()) {
            return false;
        }
        final DeviceDescriptor.DeviceStatus status = device.getStatus();
        if (status == DeviceDescriptor.DeviceStatus.ONLINE
                || status == DeviceDescriptor.DeviceStatus.DECOMMISSIONED) {
            return true;
        }
        // Draining or regenerating devices can go offline unless the matching task is running
        if (status == DeviceDescriptor.DeviceStatus.DRAIN
                || status == DeviceDescriptor.DeviceStatus.REGENERATE) {
            final List<TaskOnTarget> tasks = device.getRunningTasks();
            // A null task list is treated the same as an empty one: nothing is running, so going
            // offline is allowed.
            if (tasks == null || tasks.isEmpty()) {
                return true;
            } else {
                for (TaskOnTarget task : tasks) {
                    if ((task.getType() == TaskInfo.TaskType.DRAIN 
                                && status 
                                        == DeviceDescriptor.DeviceStatus.DRAIN
                            || 
                            (task.getType() == TaskInfo.TaskType.REGENERATE 
                                && status 
                                    == DeviceDescriptor.DeviceStatus.REGENERATE))) {
                        return false;
                    }
                }
                // None of the running tasks matched the device's own status, so they do not block
                // going offline.
                return true;
            }
        }
        // Covers OFFLINE and any status not named above.
        return false;
    }
    
    /**
     * Decommissioning is offered from OFFLINE, DRAIN or REGENERATE. An ONLINE device must go
     * offline first.
     */
    public static final boolean enableDecommissioned(
            final DeviceDescriptor device) {
        if (device.isUnformattedDevice()) {
            return false;
        }
        final DeviceDescriptor.DeviceStatus status = device.getStatus();
        return status == DeviceDescriptor.DeviceStatus.OFFLINE 
                || status == DeviceDescriptor.DeviceStatus.DRAIN
                || status == DeviceDescriptor.DeviceStatus.REGENERATE;
    }
    
    /**
     * The inverse of the formatted-device branch: only unformatted devices with no MAKE_DEVICE
     * task already running qualify.
     */
    public static boolean isMakeDeviceTaskSuitableDevice(final DeviceDescriptor device) {
        return device.isUnformattedDevice() 
                && !device.hasRunningTask(TaskInfo.TaskType.MAKE_DEVICE);
    }
    
    /**
     * Needs a formatted, available device that is not DECOMMISSIONED. Scrub does not look at the
     * content list.
     */
    public static final boolean isScrubSuitableDevice(DeviceDescriptor device) {
        if (!device.isUnformattedDevice() && device.isAvailable() && 
                device.getStatus() != DeviceDescriptor.DeviceStatus.DECOMMISSIONED) {
            return true;
        }
        return false;
    }

    /**
     * Scans the entries in order and returns at the first decisive one. An unavailable entry
     * returns false. An available DATA_DEVICE entry returns true when the status is ONLINE or
     * DRAIN. Entries after that point are not checked. With ONLINE status, [DATA available,
     * METADATA unavailable] gives true, while [METADATA unavailable, DATA available] gives false.
     * With OFFLINE status, the data entry matches nothing, and the result ends false.
     */
    public static final boolean isCleanupSuitableDevice(
            final List<DeviceContent> deviceContentList, 
            final DeviceDescriptor.DeviceStatus deviceStatus, final boolean isUnformattedDevice) {
        if (isUnformattedDevice || deviceContentList == null 
                || deviceContentList.isEmpty()) {
            return false;
        }

        for (DeviceContent serviceDeviceContent : deviceContentList) {
            if (!serviceDeviceContent.getAvailable()) {
                return false;
            }

            if (serviceDeviceContent.getContentType() 
                    == DeviceContent.ContentType.DATA_DEVICE) {
                if (deviceStatus == DeviceDescriptor.DeviceStatus.ONLINE 
                        || deviceStatus == DeviceDescriptor.DeviceStatus.DRAIN) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Any formatted device with at least one content entry qualifies unless it is DECOMMISSIONED.
     * Whether the entries are available is not checked.
     */
    public static boolean isDrainSuitableDevice(
            final List<DeviceContent> deviceContentList, 
            final DeviceDescriptor.DeviceStatus deviceStatus, final boolean unformattedDevice) {
        if (unformattedDevice || deviceContentList == null 
                || deviceContentList.isEmpty()) {
            return false;
        }
        return deviceStatus != DeviceDescriptor.DeviceStatus.DECOMMISSIONED;
    }

    /**
     * Needs at least one content entry, like drain. Unlike drain, it excludes a DECOMMISSIONED
     * device only when that device is also empty. A DECOMMISSIONED device that still holds data
     * returns true.
     */
    public static boolean isRegenerateSuitableDevice(
            final List<DeviceContent> deviceContentList, 
            final DeviceDescriptor.DeviceStatus deviceStatus, final boolean isDeviceEmpty, 
            final boolean isUnformattedDevice) {
        if (isUnformattedDevice || deviceContentList == null 
                || deviceContentList.isEmpty()) {
            return false;
        }
        if(deviceStatus == DeviceDescriptor.DeviceStatus.DECOMMISSIONED
                && isDeviceEmpty) {
            return false;
        }
        return true;
    }
}
