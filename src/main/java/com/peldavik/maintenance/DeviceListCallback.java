/*
 * Turns a list of data devices into a registry snapshot keyed by device id, then tells the
 * delegate callback that loading succeeded. An error leaves the registry as it was and goes to the
 * delegate unchanged.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.RPC;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

class DeviceListCallback extends Callback {

    final DeviceRegistry registry;

    final Callback delegate;

    DeviceListCallback(DeviceRegistry registry, Callback delegate) {
        this.registry = registry;
        this.delegate = delegate;
    }

    public void onDevicesLoaded(List<DeviceInfo> devices) {
        SortedMap<Long, DeviceInfo> newMap = new TreeMap<>();
        for (DeviceInfo device : devices) {
            // If two devices share an id, the later one in the list wins; an empty list yields an
            // empty map but still counts as success.
            newMap.put(device.getDeviceKey().getDeviceId(), device);
        }
        // The map is swapped in with one write to the volatile field, so readers see either the
        // old or the new snapshot, never a partial one.
        registry.devicesById = Collections.unmodifiableSortedMap(newMap);
        delegate.onSuccess(null);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse errorCause) {
        delegate.onFailure(errorCause);
    }

    @Override
    public void handle(Object result) {
        onDevicesLoaded((List) result);
    }

    @Override
    public void onError(Object errorCause) {
        handleError((RPC.RPCHeader.ErrorResponse) errorCause);
    }
}
