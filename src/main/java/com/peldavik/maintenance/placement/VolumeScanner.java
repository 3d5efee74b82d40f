package com.peldavik.maintenance.placement;

import com.peldavik.common.ids.VolumeId;
import com.peldavik.common.lookup.ProgressReporter;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.proto.MRCMANAGEMENT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Asks the metadata service of each of a task's volumes whether it serves the volume (its mode),
 * at most a given number of volumes at a time, so that replicas of volumes whose service does not
 * answer are left where they are.
 */
public class VolumeScanner {

    final ProgressReporter metadataClients;
    final MaintenanceTaskExecutor executor;
    private final int parallelVolumes;

    public VolumeScanner(ProgressReporter metadataClients, MaintenanceTaskExecutor executor,
            int parallelVolumes) {
        this.metadataClients = metadataClients;
        this.executor = executor;
        this.parallelVolumes = parallelVolumes;
    }

    /**
     * Sends the request for each volume; {@code done} gets, on the task's executor, the reason of
     * each volume that failed (by volume uuid) once all have answered.
     */
    public void run(String taskRunId, Collection<String> volumeUuids,
            Callback<Map<String, String>, Void> done) {
        // The uuids are copied, so later changes to the caller's collection do not affect this
        // run.
        new Run(taskRunId, new ArrayList<>(volumeUuids).iterator(), done).next();
    }

    /** The request to the volume's metadata service. */
    void send(String volumeUuid, ResponseCallback callback) {
        RpcControl control = new RpcControl(MRCMANAGEMENT.GetVolumeModeResponse.getDefaultInstance());
        control.setExecutorListener(executor, callback);
        metadataClients.locate(new VolumeId(volumeUuid)).getVolumeMode(
                MRCMANAGEMENT.GetVolumeModeRequest.newBuilder().setVolumeUuid(volumeUuid).build(),
                control);
    }

    /** One pass over the volumes, with at most parallelVolumes requests outstanding. */
    private class Run {
        private final String taskRunId;
        private final Iterator<String> pending;
        private final Callback<Map<String, String>, Void> done;
        /**
         * Kept sorted by volume uuid.
         */
        private final Map<String, String> failures = new TreeMap<>();
        private int outstanding;

        Run(String taskRunId, Iterator<String> pending, Callback<Map<String, String>, Void> done) {
            this.taskRunId = taskRunId;
            this.pending = pending;
            this.done = done;
        }

        synchronized void next() {
            // Refills up to parallelVolumes outstanding requests; with zero or less nothing is
            // sent and done gets an empty map at once.
            while (outstanding < parallelVolumes && pending.hasNext()) {
                String volumeUuid = pending.next();
                // Null once the task has ended: its answers are dropped.
                ResponseCallback callback = executor.wrapRpcCallback(taskRunId,
                        control -> answered(volumeUuid, control));
                if (callback == null) {
                    // Returning skips the done check: an ended task sends nothing more and reports
                    // nothing while volumes remain.
                    return;
                }
                outstanding++;
                send(volumeUuid, callback);
            }
            // Reached with nothing outstanding only once every sent request has answered; with no
            // volumes done is called at once with an empty map.
            if (outstanding == 0) {
                done.onSuccess(failures);
            }
        }

        void answered(String volumeUuid, RpcControl control) {
            try {
                // Throws for a failed call; its message becomes the volume's reason.
                control.getResponse();
            } catch (Exception e) {
                synchronized (this) {
                    failures.put(volumeUuid, e.getMessage());
                }
            }
            // Decremented whether or not the call failed, so every answer frees its slot.
            synchronized (this) {
                outstanding--;
            }
            // Each answer refills the window from the thread that delivered it.
            next();
        }
    }
}
