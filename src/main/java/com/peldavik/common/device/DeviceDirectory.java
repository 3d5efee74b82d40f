package com.peldavik.common.device;

import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.proto.DIRTYPES;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Function;

/**
 * An immutable snapshot of devices by id. Ids it does not hold get the placeholder of the unknown
 * device function, so lookups never return null.
 */
public class DeviceDirectory {

    /**
     * Shared empty snapshot whose placeholders are typed as data devices.
     */
    public static final DeviceDirectory EMPTY = new DeviceDirectory(Collections.emptySortedMap(),
            ClusterContext.unknownDeviceFactory(DIRTYPES.ServiceOrDeviceType.DATA_DEVICE));

    private final SortedMap<Long, DeviceInfo> devicesById;
    private final Function<Long, DeviceInfo> unknownDevice;
    private final Set<String> availableServices;

    public DeviceDirectory(SortedMap<Long, DeviceInfo> devicesById,
            Function<Long, DeviceInfo> unknownDevice) {
        this(devicesById, Collections.emptySet(), Collections.emptySet(), unknownDevice);
    }

    /**
     * @param servicesInUse uuids of the services whose unsuitable devices still hold file data
     * @param availableServices uuids of the services with an available device
     */
    public DeviceDirectory(SortedMap<Long, DeviceInfo> devicesById, Set<String> servicesInUse,
            Set<String> availableServices, Function<Long, DeviceInfo> unknownDevice) {
        // Stored as given, without copying; callers must not change these afterwards, or the
        // snapshot is no longer immutable.
        this.devicesById = devicesById;
        this.unknownDevice = unknownDevice;
        this.availableServices = availableServices;
    }

    /** Whether the device's service has an available device, i.e. is reachable. */
    public boolean isHealthy(DeviceInfo device) {
        // Compares the host's string form with the uuids; with the short constructor the set is
        // empty, so no device is healthy.
        return availableServices.contains(device.getHost().toString());
    }

    public DeviceInfo getDevice(long deviceId) {
        DeviceInfo device = devicesById.get(deviceId);
        return device == null ? unknownDevice.apply(deviceId) : device;
    }

    /**
     * The directory's current entries of the given devices (DeviceInfos or device ids), in the
     * given order; unknown ones get the placeholder.
     */
    public List<DeviceInfo> resolve(Collection<?> devices) {
        List<DeviceInfo> resolved = new ArrayList<DeviceInfo>(devices.size());
        for (Object device : devices) {
            // An element that is neither a DeviceInfo nor a Number throws ClassCastException; a
            // DeviceInfo is replaced by the directory's own entry for its id.
            resolved.add(getDevice(device instanceof DeviceInfo
                    ? ((DeviceInfo) device).getDeviceKey().getDeviceId() : ((Number) device).longValue()));
        }
        return resolved;
    }

    /** The devices of the ids, in the given order (unknown ids get the placeholder). */
    public List<DeviceInfo> resolveDevices(List<Long> deviceIds) {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>(deviceIds.size());
        for (Long deviceId : deviceIds) {
            devices.add(getDevice(deviceId));
        }
        return devices;
    }

    /** The devices in id order. */
    public Collection<DeviceInfo> getDevices() {
        // A read-only view of the map's values, not a copy.
        return Collections.unmodifiableCollection(devicesById.values());
    }

    /** The known devices among the ids, in the given order; unknown ids are skipped. */
    public List<DeviceInfo> getDevices(Collection<Long> deviceIds) {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>(deviceIds.size());
        for (Long deviceId : deviceIds) {
            DeviceInfo device = devicesById.get(deviceId);
            // Unlike resolveDevices, unknown ids are dropped here rather than replaced by
            // placeholders.
            if (device != null) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * The hardware types (device classes) of the known devices among the ids, each once; the ids
     * may be numbers or their decimal strings (as capabilities list them).
     */
    public Collection<DIRREGISTRY.DeviceHardwareType> getDeviceClasses(Collection<?> deviceIds) {
        // An EnumSet returns the classes in enum declaration order, not input order.
        Set<DIRREGISTRY.DeviceHardwareType> classes = EnumSet.noneOf(DIRREGISTRY.DeviceHardwareType.class);
        for (Object deviceId : deviceIds) {
            DeviceInfo device;
            try {
                // Going through the string accepts both 42L and "42"; null or non-numeric entries
                // throw here and are skipped.
                device = devicesById.get(Long.valueOf(String.valueOf(deviceId)));
            } catch (NumberFormatException e) {
                continue;
            }
            if (device != null && device.getHardwareType() != null) {
                classes.add(device.getHardwareType());
            }
        }
        return classes;
    }

    /** The hosts of the devices, each once, in device id order. */
    public Collection<ServerContext> getServices() {
        Set<ServerContext> services = new LinkedHashSet<ServerContext>();
        for (DeviceInfo device : devicesById.values()) {
            // Placeholders and other devices with an empty host are left out.
            if (!device.getHost().isEmpty()) {
                services.add(device.getHost());
            }
        }
        return services;
    }
}
