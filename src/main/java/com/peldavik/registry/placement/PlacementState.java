package com.peldavik.registry.placement;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The replicas of a set of volumes on a set of devices while placement is planned: assigning a
 * replica adds it to the volume's replica list and its metadata size to the device's used bytes,
 * unassigning takes both back.
 */
class PlacementState {
    private final Collection<VolumePlacement> volumes;
    private final Map<Long, DeviceUsage> deviceMap;
    /**
     * A list multimap keeps duplicates, so a volume with two replica ids on one device is listed
     * there twice.
     */
    private final ListMultimap<DeviceUsage, VolumePlacement> volumesByDevice = ArrayListMultimap.create();

    PlacementState(Collection<VolumePlacement> volumes, Map<Long, DeviceUsage> deviceMap) {
        this.volumes = volumes;
        this.deviceMap = deviceMap;
        for (VolumePlacement volume : volumes) {
            for (Long deviceId : (List<Long>) volume.getReplicaDeviceIds()) {
                DeviceUsage device = deviceMap.get(deviceId);
                // Replica ids missing from the device map are skipped, here and in getDevicesOf.
                if (device != null) {
                    volumesByDevice.put(device, volume);
                }
            }
        }
    }

    Collection<DeviceUsage> getDevices() {
        return deviceMap.values();
    }

    Map<Long, DeviceUsage> getDeviceMap() {
        return deviceMap;
    }

    Collection<VolumePlacement> getVolumes() {
        return volumes;
    }

    ListMultimap<DeviceUsage, VolumePlacement> getVolumesByDevice() {
        return volumesByDevice;
    }

    /** The known devices holding a replica of the volume. */
    Collection<DeviceUsage> getDevicesOf(VolumePlacement volume) {
        List<DeviceUsage> devices = new ArrayList<>();
        for (Long deviceId : (List<Long>) volume.getReplicaDeviceIds()) {
            DeviceUsage device = deviceMap.get(deviceId);
            if (device != null) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * @param copy true for a copy that stays valid while replicas are assigned and unassigned,
     *     false for the given collection itself
     */
    List<VolumePlacement> volumesOn(Collection<VolumePlacement> onDevice, boolean copy) {
        // Only a List can be wrapped; any other collection is copied even when copy is false.
        if (copy || !(onDevice instanceof List)) {
            return new ArrayList<>(onDevice);
        }
        // A read-only view that follows later assigns and unassigns; iterating it while they run
        // may fail.
        return Collections.unmodifiableList((List<VolumePlacement>) onDevice);
    }

    void assign(VolumePlacement volume, DeviceUsage device) {
        ((List<Long>) volume.getReplicaDeviceIds()).add(device.getDeviceId());
        volumesByDevice.put(device, volume);
        device.addUsedBytes(volume.getMetadataSizeBytes());
    }

    void assign(VolumePlacement volume, long deviceId) {
        // The id must be in the device map; an unknown one reaches assign as null.
        assign(volume, deviceMap.get(deviceId));
    }

    void unassign(VolumePlacement volume, DeviceUsage device) {
        ((List<Long>) volume.getReplicaDeviceIds()).remove(Long.valueOf(device.getDeviceId()));
        volumesByDevice.remove(device, volume);
        device.subtractUsedBytes(volume.getMetadataSizeBytes());
    }
}
