package com.peldavik.maintenance.placement;

import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.common.lookup.ProgressReporter;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.proto.MRCMANAGEMENT;

import java.util.Collection;

/**
 * Gets a volume's database onto the metadata devices newly added to its replica set: the volume's
 * metadata service is asked to write a checkpoint, which the new replicas copy. At most a given
 * number of volumes at a time; only devices that are available take new replicas.
 */
public class VolumeCopier extends VolumeScanner {

    private final ClusterContext cluster;

    public VolumeCopier(ProgressReporter metadataClients, MaintenanceTaskExecutor executor,
            ClusterContext cluster, int parallelVolumes) {
        super(metadataClients, executor, parallelVolumes);
        this.cluster = cluster;
    }

    /** Why the devices cannot take a replica, or null if they all can. */
    public String checkTargets(Collection<Long> deviceIds) {
        for (long deviceId : deviceIds) {
            DeviceInfo device = cluster.getDevice(deviceId);
            // An unknown device counts the same as one that is not available and online; the first
            // such device decides the answer.
            if (device == null || !device.isAvailableAndOnline()) {
                return "metadata device " + deviceId + " is not available and ONLINE";
            }
        }
        // An empty collection gives null, so a change that only drops replicas is never refused
        // here.
        return null;
    }

    @Override
    void send(String volumeUuid, ResponseCallback callback) {
        // Only success or failure of the checkpoint matters to the run; the response content is
        // not read.
        RpcControl control = new RpcControl(
                MRCMANAGEMENT.TriggerVolumeCheckpointResponse.getDefaultInstance());
        control.setExecutorListener(executor, callback);
        // This replaces the scanner's mode request, so checkpoints go through the same run with
        // the same limit of parallel volumes.
        metadataClients.locate(new VolumeId(volumeUuid)).triggerVolumeCheckpoint(
                MRCMANAGEMENT.TriggerVolumeCheckpointRequest.newBuilder()
                        .setVolumeUuid(volumeUuid).build(),
                control);
    }
}
