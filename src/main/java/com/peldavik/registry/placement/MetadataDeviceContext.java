/*
 * Builds a fresh DeviceDirectory from the current system state, keeping only devices with
 * METADATA_DEVICE content. getDevice, getDevices and getDeviceSet each rebuild it, so two calls
 * can see different devices. Each directory is handed a factory for ids it does not hold.
 */
package com.peldavik.registry.placement;

import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceDirectory;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.device.DeviceSet;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.systemstate.DeviceContentView;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemStateProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * The metadata devices the registry places volume replicas on, read from the current system
 * state on each call: each device with its service as host, the service's failure domains, its
 * tags, status, capacity, used bytes and volume databases; available while its service is
 * reachable.
 */
public class MetadataDeviceContext implements ClusterContext {

    /**
     * Shared by every directory built here; ClusterContext supplies it for the METADATA_DEVICE
     * type.
     */
    private static final Function<Long, DeviceInfo> unknownDevice =
            ClusterContext.unknownDeviceFactory(DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE);

    @Override
    public DeviceDirectory getDeviceDirectory() {
        // Keyed and sorted by device id.
        SortedMap<Long, DeviceInfo> devices = new TreeMap<>();
        for (DeviceView device : SystemStateProvider.getCurrentSystemState().getDevices()) {
            DeviceContentView content = device.getContent(ContentType.METADATA_DEVICE);
            // Devices carrying no metadata content are skipped and stay unknown to the directory.
            if (content == null) {
                continue;
            }
            // The host is the serving service's uuid, so devices of one service share a host,
            // which distance in CandidateSource compares by string; availability follows whether
            // the metadata content is usable.
            devices.put(device.getDeviceId(), DeviceInfo.builder()
                    .setHost(new ServerContext(content.getServiceUuid()))
                    .setDeviceIdAndType(device.getDeviceId(), DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE)
                    .setStatus(device.getDeviceStatus())
                    .setAvailable(device.isContentUsable(ContentType.METADATA_DEVICE))
                    .setTags(device.getTags())
                    .setTotalBytes(device.getDeviceCapacity())
                    .setUsedBytes(device.getTotalUsedBytes())
                    .setVolumeCount(device.getVolumeDatabaseCount())
                    .mergeFailureDomains(new ArrayList<>(content.getServiceList()))
                    .build());
        }
        return new DeviceDirectory(devices, unknownDevice);
    }

    @Override
    public DeviceInfo getDevice(long deviceId) {
        // Each lookup rebuilds the whole directory from the system state.
        return getDeviceDirectory().getDevice(deviceId);
    }

    @Override
    public Collection<DeviceInfo> getDevices() {
        return getDeviceDirectory().getDevices();
    }

    @Override
    public DeviceSet getDeviceSet() {
        // One directory serves both the device list and the set, so they agree.
        DeviceDirectory directory = getDeviceDirectory();
        return new DeviceSet(new ArrayList<>(directory.getDevices()), directory);
    }

    /** The system state is the registry's own, always current. */
    @Override
    public void checkUpToDate(DIRTYPES.DatabaseSequenceNumber minimum) {
    }
}
