package com.peldavik.registryclient;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Turns a GetStorageDevices response into the list of DeviceInfo of the data devices: each device
 * state is resolved on its own, and the caller's callback gets the devices not left out once all
 * are done.
 */
class DataDevicesCallback implements ResponseCallback {

    DataDevicesCallback(StorageDeviceLookup owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * A response that cannot be read fails the callback and no device is processed.
     */
    @Override
    public void handleResponse(RpcControl response) {
        final List<DIRREGISTRY.StorageDeviceState> devices;
        try {
            devices = ((DIRREGISTRY.GetStorageDevicesResponse) response.getResponse())
                    .getDeviceList();
        } catch (IOException ex) {
            callback.onFailure(ErrorResponses.fromIOException(ex));
            return;
        }
        // The aggregator completes on its last result, so an empty list is answered here.
        if (devices.isEmpty()) {
            callback.onSuccess(Collections.emptyList());
            return;
        }
        // The aggregator counts one result per device handed on below. Every device must report to
        // it, even one that is left out, or the callback is never answered.
        ResultAggregator aggregator = new ResultAggregator(devices.size(), callback);
        for (DIRREGISTRY.StorageDeviceState device : devices) {
            owner.processDeviceState(device, aggregator);
        }
    }

    final StorageDeviceLookup owner;

    final Callback callback;
}
