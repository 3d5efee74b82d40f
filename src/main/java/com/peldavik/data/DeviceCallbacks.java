/*
 * Passes capability requests from the lease layer to the device's chunk store. processRequest uses
 * statFile and checkRequest uses openFileAsync, both with a deferred execution policy, and the
 * caller's Callback is adapted through ResponseSink.ofCallback. onResult is not supported: any
 * call throws.
 */
package com.peldavik.data;

import com.peldavik.data.capability.CapabilityHandler;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Cancellable;
import com.peldavik.foundation.concurrent.ExecutionPolicy;

import java.util.List;

/**
 * Forwards capability requests to the device's chunk store.
 */
class DeviceCallbacks implements CapabilityHandler {
    final StorageDevice device;

    DeviceCallbacks(StorageDevice device) {
        this.device = device;
    }

    @Override
    public Cancellable processRequest(ReplicatedFile chunk, Callback done) {
        return device.chunkStore.statFile(chunk, ResponseSink.ofCallback(done), ExecutionPolicy.deferred());
    }

    @Override
    public void onResult(ReplicatedFile chunk, List c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cancellable checkRequest(ReplicatedFile chunk, Callback done) {
        return device.chunkStore.openFileAsync(chunk, ResponseSink.ofCallback(done), ExecutionPolicy.deferred());
    }
}
