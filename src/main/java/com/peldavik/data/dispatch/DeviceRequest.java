/*
 * Loader-thread task that files a batch of operations for one device and one file into a priority
 * bucket. run looks up the device's per-file trackers, creating a tracker on first use, and tries
 * to enqueue a PendingRequest. If the device is not registered or the bucket refuses, it releases
 * the reply handle by the operation count and fails the completion callback instead.
 */
package com.peldavik.data.dispatch;

import com.google.common.base.Preconditions;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;
import java.util.Map;

class DeviceRequest implements LoaderTask {

    final ObjectHandle reply;
    final long deviceId;
    final List operations;
    final Callback complete;
    final String fileKey;
    final ReplicatedFile file;
    final ExecutionPriority queueType;
    final long version;

    final ObjectLoaderImpl device;

    DeviceRequest(ObjectLoaderImpl device, long deviceId, ObjectHandle reply,
                  List operations, Callback complete, String fileKey,
                  ReplicatedFile file, ExecutionPriority queueType,
                  long version) {
        this.device = device;
        this.deviceId = deviceId;
        this.reply = reply;
        this.operations = operations;
        this.complete = complete;
        this.fileKey = fileKey;
        this.file = file;
        this.queueType = queueType;
        this.version = version;
    }

    @Override
    public void run() {

        // Only the loader thread may run this, since the device's maps and buckets below are read
        // and changed here with no lock.
        Preconditions.checkState(device.isLoaderThread());
        Map<String, FileObjectTracker> trackers = device.deviceFileLoads.get(deviceId);
        // A missing map means the device is not registered, so the whole batch is released and
        // failed with a device-not-available error.
        if (trackers == null) {
            // not registered
            reply.onReleased(operations.size());
            complete.onFailure(ErrorResponses.deviceNotAvailable("device " + deviceId + " is not available"));
            return;
        }

        FileObjectTracker tracker = trackers.get(fileKey);
        if (tracker == null) {
            // there are no pending operations yet for this file, create entry
            tracker = new FileObjectTracker(file);
            trackers.put(fileKey, tracker);
        }

        // check if we have space left in queue, and if we have it register with buffer
        PendingRequest request = new PendingRequest(tracker, operations, queueType, version, reply, complete);
        // If the bucket refuses and the tracker holds no requests, such as one created just above,
        // it is removed and detached so no empty entry stays behind.
        if (!device.priorityBuckets.get(queueType).tryEnqueue(request)) {
            if (!tracker.hasRequests()) {
                // cleanup unused tracker
                FileObjectTracker removed = trackers.remove(fileKey);
                assert removed == tracker;
                removed.detach();
            }

            reply.onReleased(operations.size());
            complete.onFailure(ObjectLoaderImpl.backlogError);
            return;
        }

        // The per-priority counter is bumped only after a successful enqueue, and the request
        // joins the tracker last.
        device.priorityMetrics.get(queueType).increment();
        tracker.addRequest(request);
    }
}
