/*
 * Holds the cluster's data devices as a sorted, read-only map from device id to device info. The
 * map is refilled by asking the lookup service, and DeviceListCallback applies its answer. Lookups
 * read whichever snapshot the volatile field holds at that moment. An id not in the map is
 * answered with a device built by the shared factory for the data-device type.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceDirectory;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.device.DeviceSet;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.registryclient.StorageDeviceLookup;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.function.Function;

public class DeviceRegistry implements ClusterContext {

    private static final Function<Long, DeviceInfo> deviceFactory = ClusterContext.unknownDeviceFactory(DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);

    private final StorageDeviceLookup loader;

    /**
     * DeviceListCallback replaces this map as a whole rather than editing it, which is why
     * volatile is enough for readers.
     */
    volatile SortedMap<Long, DeviceInfo> devicesById;

    public DeviceRegistry(StorageDeviceLookup loader) {
        this.loader = loader;
        // Starts empty, so before the first load devices() returns an empty list and every
        // getDevice call goes to the factory.
        devicesById = Collections.emptySortedMap();
    }

    public void loadDevices(LocalStorageTarget target, Callback callback) {
        // The caller's callback hears of success only after the new map has been installed.
        loader.listDataDevices(target, new DeviceListCallback(this, callback));
    }

    @Override
    public void checkUpToDate(DIRTYPES.DatabaseSequenceNumber min) {}

    public List<DeviceInfo> devices() {
        // Copies the values so callers get a list in ascending id order that later snapshots will
        // not change.
        return Collections.unmodifiableList(new ArrayList<>(devicesById.values()));
    }

    public List<DeviceInfo> listUnsupported() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getSequenceNumber() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeviceSet getDeviceSet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeviceInfo getDevice(long deviceKey) {
        DeviceInfo result = devicesById.get(deviceKey);
        if (result == null) {
            result = deviceFactory.apply(deviceKey);
        }
        return result;
    }

    @Override
    public DeviceDirectory getDeviceDirectory() {
        // Hands over the snapshot read at this moment, together with the same factory used for
        // unknown ids.
        return new DeviceDirectory(devicesById, deviceFactory);
    }

    @Override
    public Collection unsupportedDevices() {
        return listUnsupported();
    }

    @Override
    public Collection getDevices() {
        return devices();
    }
}
