/*
 * Holds the latest volume proto together with the log sequence number it came from. updateVolume
 * replaces the proto only when the new version is strictly newer, re-reading the label and
 * rebuilding the replica ids in the same step.
 */
package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.common.HighLoadChecker;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.registry.certificate.DynamicInfoProvider;
import com.peldavik.maintenance.TaskId;

import java.util.Collection;

public class LiveVolume extends AbstractVolume {
    /**
     * Volatile so that getProto readers see the newest proto without taking the lock.
     */
    private volatile DIRDATAMODEL.FilesystemVolume volumeProto;
    private LogSequenceNumber version;

    LiveVolume(DIRDATAMODEL.FilesystemVolume proto, ReplicaStateMonitor replicaStates,
               FileStatsRegistry statistics, ReplicaLocator replicaLocator, HighLoadChecker labelStore,
               PolicyLoader policyLoader, DynamicInfoProvider dynamicInfoSource, MaintenanceSettings pendingChecker,
               LogSequenceNumber version) {
        super(replicaStates, policyLoader, replicaLocator, statistics, labelStore, dynamicInfoSource, pendingChecker);
        assert !proto.getDeleted();
        this.volumeProto = proto;
        this.version = version;
        loadReplicaDeviceIds(proto);
        refreshLabels();
    }

    @Override
    public DIRDATAMODEL.FilesystemVolume getProto() {
        return volumeProto;
    }

    void addTask(TaskEntry task) {
        assert subtaskTypes.contains(task.getTaskType()) || !task.isRootTask() :
                "Only subtasks may be associated with volume " + this + " - " + task;
        tasks.addTask(task);
    }

    void registerCheck(TaskId taskId) {
        tasks.removeTask(taskId);
    }

    /**
     * Returns the previous replica ids so the caller can compare them with the new set; returns
     * null when the update is rejected as stale.
     */
    synchronized Collection updateVolume(LogSequenceNumber newVersion, DIRDATAMODEL.FilesystemVolume newVolumeProto) {
        assert getUuid().equals(newVolumeProto.getUuid()) : "uuid must not change";
        if (isStaleVersion(newVersion)) {
            return null;
        }
        refreshLabels();
        version = newVersion;
        volumeProto = newVolumeProto;
        Collection prevReplicaDeviceIds = replicaDeviceIds;
        loadReplicaDeviceIds(newVolumeProto);
        return prevReplicaDeviceIds;
    }

    private synchronized boolean isStaleVersion(LogSequenceNumber newVersion) {
        // A volume with no version accepts any update; once a version is set, a null version, an
        // equal version or an older version is rejected.
        return version != null && (newVersion == null || version.compareWith(newVersion) >= 0);
    }
}
