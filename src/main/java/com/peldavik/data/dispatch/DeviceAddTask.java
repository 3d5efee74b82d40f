/*
 * Registers a newly added device on the loader thread. Each priority's token bucket gets the
 * per-device token count from the device profile, and the device gets an empty per-file tracker
 * map. A stats provider is attached to the stalled-thread detector, and then the caller is told of
 * success. The task is only queued through ObjectLoaderImpl.onDeviceAdded and runs from the loader
 * loop.
 */
package com.peldavik.data.dispatch;

import com.peldavik.proto.RPC;
import com.google.common.base.Preconditions;
import com.peldavik.data.metadata.DeviceProfile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.StalledThreadDetector;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers a device with the object loader.
 */
class DeviceAddTask implements LoaderTask {
    final long deviceId;
    final DeviceProfile layout;
    final Callback<Object, RPC.RPCHeader.ErrorResponse> callback;
    final ObjectLoaderImpl owner;

    DeviceAddTask(final ObjectLoaderImpl owner, final long deviceId,
            final DeviceProfile layout, final Callback<Object, RPC.RPCHeader.ErrorResponse> callback) {
        this.owner = owner;
        this.deviceId = deviceId;
        this.layout = layout;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The maps changed below are plain HashMaps owned by the loader thread, so running
        // elsewhere fails at once with IllegalStateException.
        Preconditions.checkState(owner.isLoaderThread());

        for (Map.Entry<ExecutionPriority, TokenBucket> entry : owner.priorityBuckets.entrySet()) {
            entry.getValue().register(deviceId, layout.getNumTokens(entry.getKey()));
        }

        // Adding a device twice without removing it in between would replace its tracker map; with
        // assertions enabled this throws instead.
        assert !owner.deviceFileLoads.containsKey(deviceId);
        owner.deviceFileLoads.put(deviceId, new HashMap<String, FileObjectTracker>());

        StatsProvider cb = new StatsProvider(owner, deviceId);
        owner.deviceCallbacks.put(deviceId, cb);
        // The name from deviceLoaderName must match the one DeviceRemovalTask uses to unregister
        // this same provider.
        StalledThreadDetector.register(ObjectLoaderImpl.deviceLoaderName(deviceId), cb);

        callback.onSuccess(null);
    }
}
