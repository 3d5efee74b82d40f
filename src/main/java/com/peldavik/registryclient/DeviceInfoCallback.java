/*
 * Finishes one device lookup in StorageDeviceLookup: processDeviceState hands it to resolveTarget,
 * and UuidResolveCallback then passes it the address list. It merges those addresses with the
 * registry content and state captured earlier into one DeviceInfo and passes that to the outer
 * callback, such as a ResultAggregator.
 */
package com.peldavik.registryclient;

import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.DIRREGISTRY;

import java.util.List;

/**
 * Receives the resolved addresses of a device and builds its DeviceInfo from the device state
 * captured before resolution.
 */
class DeviceInfoCallback extends Callback {

    DeviceInfoCallback(StorageDeviceLookup owner,
            Callback callback,
            DIRREGISTRY.StorageDeviceState.Content content,
            DeviceTarget deviceKey,
            DIRREGISTRY.StorageDeviceState state) {
        this.owner = owner;
        this.callback = callback;
        this.content = content;
        this.deviceKey = deviceKey;
        this.state = state;
    }

    /**
     * canonicalUris may be null when the target could not be resolved; it is passed to the builder
     * unchanged.
     */
    public void completeWithDeviceInfo(List canonicalUris) {
        // Total bytes comes from the state's device capacity, not from the dynamic capacity bytes
        // that processDeviceState checked. Used bytes is read only after that check confirmed it
        // is present.
        callback.onSuccess(DeviceInfo.builder().setHost(new ServerContext(content.getServiceUuid()))
                .setDeviceKey(deviceKey)
                .setAddresses(canonicalUris)
                .setStatus(state.getStatus())
                .setTags(state.getTags().getTagsList())
                .setAvailable(content.getIsAvailable())
                .setUsedBytes(state.getDynamicInformation().getUsedBytes())
                .setTotalBytes(state.getDeviceCapacity())
                .setVolumeCount(state.getDynamicInformation()
                    .getVolumeDatabaseCount())
                .mergeFailureDomains(state.getFailureDomainInfosList())
                .build());
    }

    public void assertNotReached(Void t) {
        assert false : "This block should be unreachable.";
    }

    /**
     * The value is the address list from UuidResolveCallback, or null when resolution failed.
     */
    @Override
    public void handle(Object o) {
        completeWithDeviceInfo((List) o);
    }

    /**
     * UuidResolveCallback turns resolve failures into success with null. With assertions disabled,
     * this path leaves the outer callback without a result.
     */
    @Override
    public void onError(Object o) {
        assertNotReached((Void) o);
    }

    final StorageDeviceLookup owner;

    final Callback callback;

    final DIRREGISTRY.StorageDeviceState.Content content;

    final DeviceTarget deviceKey;

    final DIRREGISTRY.StorageDeviceState state;
}
