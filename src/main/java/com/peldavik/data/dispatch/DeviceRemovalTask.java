/*
 * Undoes DeviceAddTask on the loader thread. It unregisters the device's stats provider and its
 * entries in every priority bucket, then removes the device's file trackers. Each tracker's
 * waiting requests are failed with a device-not-available error and completed, the tracker is
 * detached, and the caller is told of success. The device must have been added before, which the
 * asserts check.
 */
package com.peldavik.data.dispatch;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.StalledThreadDetector;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collection;
import java.util.Map;

/**
 * Unregisters a device from the object loader and fails its pending requests.
 */
class DeviceRemovalTask implements LoaderTask {
    final long deviceId;
    final Callback<Object, RPC.RPCHeader.ErrorResponse> callback;
    final ObjectLoaderImpl owner;

    DeviceRemovalTask(final ObjectLoaderImpl owner, final long deviceId,
            final Callback<Object, RPC.RPCHeader.ErrorResponse> callback) {
        this.owner = owner;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    public void run() {
        Preconditions.checkState(owner.isLoaderThread());

        assert owner.deviceCallbacks.containsKey(deviceId);
        // The provider removed from deviceCallbacks is the same instance that DeviceAddTask
        // registered under this name.
        StalledThreadDetector.unregister(ObjectLoaderImpl.deviceLoaderName(deviceId), owner.deviceCallbacks.remove(deviceId));

        for (final TokenBucket b : owner.priorityBuckets.values()) {
            b.unregister(deviceId);
        }

        assert owner.deviceFileLoads.containsKey(deviceId);
        Map<String, FileObjectTracker> data = owner.deviceFileLoads.remove(deviceId);
        // A single error response is built once and shared by every request that is failed below.
        final RPC.RPCHeader.ErrorResponse errorResponse = ErrorResponses.deviceNotAvailable("device " + deviceId + " is not available");

        for (final FileObjectTracker fileLoad : data.values()) {
            // abort hands back the requests still waiting on this file; each one is marked failed
            // and completed so that its own callback fires before the tracker is detached.
            Collection<PendingRequest> requests = fileLoad.abort();
            for (PendingRequest r : requests) {
                r.setFailure(errorResponse);
                r.complete() ;
            }
            fileLoad.detach();
        }

        callback.onSuccess(null);
    }
}
