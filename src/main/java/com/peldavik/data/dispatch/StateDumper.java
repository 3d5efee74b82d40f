/*
 * Loader-queue task that builds a snapshot of the dispatcher's state as ordered label/value pairs
 * and hands the map to the describe callback's onSuccess. It reads queue sizes, device id sets,
 * per-priority bucket details and per-file tracker descriptions from the loader, so it must run on
 * the loader thread.
 */
package com.peldavik.data.dispatch;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.concurrent.Callback;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Internal task that dumps state as part of the loader queue.
 */
class StateDumper implements LoaderTask {

    final ObjectLoaderImpl device;
    final Callback describe;

    StateDumper(ObjectLoaderImpl device, Callback describe) {

        this.device = device;
        this.describe = describe;
    }

    @Override
    public void run() {

        Preconditions.checkState(device.isLoaderThread());

        // A LinkedHashMap keeps insertion order, so each section header entry stays in front of
        // the lines it introduces; a repeated key would overwrite its earlier value in place.
        Map<String, String> state = new LinkedHashMap<>();

        // INTERFACE
        state.put("INTERFACE", "---------------------------------------------------------------");
        state.put("Inbound operations queued (count):", Integer.toString(device.pendingRequests.size()));
        state.put("Outbound operations queued (count):", Integer.toString(device.completedRequests.size()));

        // DEVICES
        state.put("DEVICES", "---------------------------------------------------------------");
        state.put("Writeable devices (ids):", String.valueOf(device.deviceLoaders.keySet()));
        state.put("Online devices (ids):", String.valueOf(device.deviceFileLoads.keySet()));

        // BACKLOG
        state.put("BACKLOG", "---------------------------------------------------------------");
        // One line per priority with its min and max share, followed by whatever its bucket adds.
        for (ExecutionPriority priority : ExecutionPriority.values()) {
            state.put("p:" + priority + " (r/w):", priority.getMinShare() + "/" + priority.getMaxShare());
            device.priorityBuckets.get(priority).addDebugInfo(priority, state);
        }

        // STATE
        if (!device.deviceFileLoads.isEmpty()) {
            state.put("STATE", "---------------------------------------------------------------");
            for (long deviceId : device.deviceFileLoads.keySet()) {
                Collection<FileObjectTracker> trackers = device.deviceFileLoads.get(deviceId).values();
                state.put("d:" + deviceId + " files (count):", Integer.toString(trackers.size()));
                for (FileObjectTracker t : trackers) {
                    t.describe(state);
                }
            }
        }

        describe.onSuccess(state);
    }
}
