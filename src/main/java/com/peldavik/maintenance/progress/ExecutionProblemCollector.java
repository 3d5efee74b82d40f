/*
 * Walks task records, sorts each RPC target of their long-running operations into a device,
 * volume, service or remote cluster, and checks it against the live system state for problems.
 * Each check counts one operation per target and, on a problem, bumps that category's counter and
 * caches the target id in that category's set, so later visits skip the registry lookup. State
 * builds up over every task passed to accept, so all accept calls should come before
 * applyExecutionProblems. That method then writes the totals as an execution problem for a running
 * task, or the collected scheduling reasons for a queued or scheduled one.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.DeviceContentView;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.MountState;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.ExecutionProblem;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.ExecutionProblem.CounterByRpcTarget;
import com.peldavik.proto.MAINTENANCEAPI.TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState.SchedulingReason;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress.LongRunningOperation;
import com.peldavik.registry.database.accounting.DeviceRegistry;
import com.peldavik.systemstate.TaskVisitor;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExecutionProblemCollector implements TaskVisitor {
    private final SystemState registry;
    private final ServerContext localServiceId;

    /**
     * Operation counts per target, bumped on every visit whether or not a problem is found; keys
     * are device ids, volume strings, service uuids and remote cluster ids.
     */
    private final Map<Long, Integer> deviceOpCounts;
    private final Map<String, Integer> volumeOpCounts;
    private final Map<String, Integer> serviceOpCounts;
    private final Map<String, Integer> remoteOpCounts;

    /**
     * Ids already found to have a problem; each check consults these before the registry, so a
     * problem target is classified once and later visits only bump the matching counter.
     */
    private final Set<String> deletedVolumes;
    private final Set<String> noPrimaryVolumes;
    private final Set<String> remoteClusters;
    private final Set<Long> offlineDevices;
    private final Set<Long> fullDevices;
    private final Set<Long> unmountedDevices;
    private final Set<Long> defectiveDevices;
    private final Set<Long> unregisteredDevices;
    private final Set<Long> busyDevices;
    private final Set<String> unavailableServices;

    private EnumSet<MAINTENANCEDATAMODEL.PersistentTaskState.SchedulingReason> schedulingReasons;

    /**
     * These count operations, not distinct ids: one offline device referenced by three targets
     * gives offlineCount 3 while offlineDevices holds one entry.
     */
    private int offlineCount;
    private int fullCount;
    private int unmountedCount;
    private int defectiveCount;
    private int unregisteredCount;
    private int busyCount;
    private int deletedVolumeCount;
    private int noPrimaryVolumeCount;
    private int remoteCount;
    private int unavailableServiceCount;

    /**
     * Compared with a strict greater-than, so a utilization of exactly 0.75 is not busy.
     */
    private static final double UTILIZATION_LIMIT = 0.75;
    // 20 GiB
    private static final long MIN_FREE_BYTES = 21474836480L;

    public ExecutionProblemCollector(ServerContext localServiceId, SystemState registry) {
        this.localServiceId = localServiceId;
        this.registry = registry;

        volumeOpCounts = new HashMap<>();
        deviceOpCounts = new HashMap<>();
        serviceOpCounts = new HashMap<>();
        remoteOpCounts = new HashMap<>();

        deletedVolumes = new HashSet<>();
        noPrimaryVolumes = new HashSet<>();
        remoteClusters = new HashSet<>();
        offlineDevices = new HashSet<>();
        fullDevices = new HashSet<>();
        unmountedDevices = new HashSet<>();
        defectiveDevices = new HashSet<>();
        unregisteredDevices = new HashSet<>();
        busyDevices = new HashSet<>();
        unavailableServices = new HashSet<>();

        // An EnumSet keeps each reason once, however many tasks report it, and iterates in enum
        // declaration order.
        schedulingReasons = EnumSet.noneOf(MAINTENANCEDATAMODEL.PersistentTaskState.SchedulingReason.class);
    }

    /**
     * Checks every RPC target of the task's long running operations for problems
     * and records the task's latest scheduling reason. Always returns {@code false}.
     */
    @Override
    public boolean accept(TaskRecord task) {
        // A task without progress adds only its scheduling reason below.
        if (task.hasTaskProgress()) {
            for (MAINTENANCEDATAMODEL.TaskProgress.LongRunningOperation lrOperation : task.getTaskProgress().getLongRunningOperationList()) {
                for (String serializedTarget : lrOperation.getRpcTargetList()) {
                    // The parsers are tried in a fixed order (device, volume, server context,
                    // remote), so a string that more than one would accept is classified by the
                    // first that does.
                    DeviceTarget deviceTarget = DeviceTarget.parse(serializedTarget);
                    if(deviceTarget != null) {
                        // The check results are not used here; only the counters and sets they
                        // update matter.
                        checkDevice(deviceTarget.getDeviceId(), deviceTarget.getType());
                        continue;
                    }

                    VolumeId volumeId = VolumeId.parse(serializedTarget);
                    if(volumeId != null) {
                        checkVolume(String.valueOf(volumeId));
                        continue;
                    }

                    // The bare "registry:" target is mapped to the local service id instead of
                    // being parsed.
                    ServerContext serverContext = serializedTarget.equals("registry:")
                            ? localServiceId : ServerContext.parse(serializedTarget);
                    if(serverContext != null) {
                        checkService(String.valueOf(serverContext));
                        continue;
                    }

                    if(RpcTargets.hasTargetType(serializedTarget, TargetType.REMOTE)) {
                        checkRemoteCluster(serializedTarget);
                        continue;
                    }

                    // With assertions disabled an unrecognized target is skipped without being
                    // counted.
                    assert false : "Unrecognizable RPC target: " + serializedTarget + " for operation: "
                            + lrOperation.getOperationId();
                }
            }
        }

        // Recorded for every task, even one without progress.
        MAINTENANCEDATAMODEL.PersistentTaskState.SchedulingReason reason = task.getLatestSchedulingReason();
        if (reason != null) {
            schedulingReasons.add(reason);
        }

        return false;
    }

    public void applyExecutionProblems(MAINTENANCEAPI.TaskInfo.Builder taskInfoBuilder) {
        // Execution problems are attached only to running tasks and scheduling reasons only to
        // queued or scheduled ones; any other state gets neither.
        if(taskInfoBuilder.getTaskState() == MAINTENANCEAPI.TaskState.RUNNING) {
            MAINTENANCEAPI.TaskInfo.ExecutionProblem.Builder executionProblemBuilder = buildExecutionProblem();
            // Null means no device, volume or service target was seen, so a task whose targets are
            // all remote clusters gets no execution problem.
            if (executionProblemBuilder != null) {
                taskInfoBuilder.setExecutionProblem(executionProblemBuilder);
            }
        }

        if (taskInfoBuilder.getTaskState() == MAINTENANCEAPI.TaskState.QUEUED
                || taskInfoBuilder.getTaskState() == MAINTENANCEAPI.TaskState.SCHEDULED) {
            if (!schedulingReasons.isEmpty()) {
                for (MAINTENANCEDATAMODEL.PersistentTaskState.SchedulingReason schedulingReason : schedulingReasons) {
                    taskInfoBuilder.addSchedulingReason(TaskInfoMapper.toSchedulingReason(schedulingReason));
                }
            }
        }
    }

    /**
     * A volume missing from the registry is treated as deleted and cached. Otherwise each replica
     * device is checked as a metadata device; the |= keeps the loop going, so every replica is
     * counted: with three replicas of which two are offline, offlineCount grows by 2 and true is
     * returned. The volume itself is not cached as unhealthy, so the next visit checks its
     * replicas again.
     */
    private boolean checkVolume(String volumeAsString) {
        volumeOpCounts.put(volumeAsString, volumeOpCounts.getOrDefault(volumeAsString, 0)+1);

        if(deletedVolumes.contains(volumeAsString)) {
            deletedVolumeCount++;
            return true;
        }
        if(noPrimaryVolumes.contains(volumeAsString)) {
            noPrimaryVolumeCount++;
            return true;
        }

        AbstractVolume volume = registry.getVolume(volumeAsString);
        if (volume == null) {
            deletedVolumes.add(volumeAsString);
            deletedVolumeCount++;
            return true;
        }

        boolean hasUnhealthyDevice = false;
        for (long deviceId : volume.getReplicaDeviceIds()) {
            hasUnhealthyDevice |= checkDevice(deviceId, DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE);
        }
        if (hasUnhealthyDevice) {
            return true;
        }

        return false;
    }

    /**
     * A device lands in at most one problem set, since the first match returns, which makes the
     * order of the cached lookups irrelevant. The live checks run in a fixed order: offline,
     * unmounted, defective, content and service, full, busy.
     */
    private boolean checkDevice(long deviceId, DIRTYPES.ServiceOrDeviceType type){
        deviceOpCounts.put(deviceId, deviceOpCounts.getOrDefault(deviceId, 0)+1);

        if(offlineDevices.contains(deviceId)) {
            offlineCount++;
            return true;
        }

        if(fullDevices.contains(deviceId)) {
            fullCount++;
            return true;
        }

        if(defectiveDevices.contains(deviceId)) {
            defectiveCount++;
            return true;
        }

        if(unmountedDevices.contains(deviceId)) {
            unmountedCount++;
            return true;
        }

        if (unregisteredDevices.contains(deviceId)) {
            unregisteredCount++;
            return true;
        }

        if (busyDevices.contains(deviceId)) {
            busyCount++;
            return true;
        }

        // An unknown device is logged and reported healthy without being cached, so each later
        // visit logs again.
        DeviceView deviceInfo = registry.getDevice(deviceId);
        if (deviceInfo == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Deregistered device %d of type %s requested", deviceId, type);
            assert false : "Deregistered device: " + deviceId;
            return false;
        }

        if (deviceInfo.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.OFFLINE) {
            offlineDevices.add(deviceId);
            offlineCount++;
            return true;
        }

        if(deviceInfo.getMountState() == DIRDATAMODEL.StorageDevice.MountState.UNMOUNTED){
            unmountedDevices.add(deviceId);
            unmountedCount++;
            return true;
        }

        if(deviceInfo.getDeviceHealth().getHealthStatus()
                == DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.DEFECTIVE) {
            defectiveDevices.add(deviceId);
            defectiveCount++;
            return true;
        }

        // Only the first content entry of the type matching the requested device type is examined,
        // because of the break below. If there is none, or its service uuid is empty, the device
        // counts as unregistered.
        DIRDATAMODEL.DeviceContent.ContentType contentType =
                DeviceRegistry.toContentType(type);

        boolean hasMatchingContent = false;
        for(DeviceContentView contentView : deviceInfo.getContents()) {
            if(contentView.getContentType() != contentType) {
                continue;
            }

            final String serviceUuid = contentView.getServiceUuid();
            if(!serviceUuid.isEmpty()) {
                // An unreachable service makes the device a problem without adding it to any
                // device set; the operation is counted under unavailable services instead.
                if (checkService(serviceUuid)) {
                    return true;
                }

                hasMatchingContent = true;
            } else {
                assert !hasMatchingContent;
            }

            break;
        }

        if(!hasMatchingContent) {
            unregisteredDevices.add(deviceId);
            unregisteredCount++;
            return true;
        }

        long totalSpace = deviceInfo.getDeviceCapacity();
        // A capacity of zero or less skips this check. Example: capacity 100 GiB with 85 GiB used
        // leaves 15 GiB, below the 20 GiB minimum, so the device is full.
        if (totalSpace > 0 && totalSpace - deviceInfo.getTotalUsedBytes() < MIN_FREE_BYTES){
            fullDevices.add(deviceId);
            fullCount++;
            return true;
        }

        if (deviceInfo.getCurrentUtilization() > UTILIZATION_LIMIT){
            busyDevices.add(deviceId);
            busyCount++;
            return true;
        }

        return false;
    }

    /**
     * Every remote cluster target is treated as a problem and always returns true; the set only
     * gathers the distinct ids, and both branches bump the counter alike.
     */
    private boolean checkRemoteCluster(String remoteClusterId) {
        remoteOpCounts.put(remoteClusterId, remoteOpCounts.getOrDefault(remoteClusterId, 0) + 1);

        if(remoteClusters.contains(remoteClusterId)){
            remoteCount++;
            return true;
        }

        remoteClusters.add(remoteClusterId);
        remoteCount++;
        return true;
    }

    /**
     * Only unreachable services are cached, so a reachable one is looked up again on each visit.
     */
    private boolean checkService(String serviceUuid) {
        serviceOpCounts.put(serviceUuid, serviceOpCounts.getOrDefault(serviceUuid, 0) + 1);

        if (unavailableServices.contains(serviceUuid)) {
            unavailableServiceCount++;
            return true;
        }

        if (!registry.getService(serviceUuid).isReachable()) {
            unavailableServices.add(serviceUuid);
            unavailableServiceCount++;
            return true;
        }

        return false;
    }

    private MAINTENANCEAPI.TaskInfo.ExecutionProblem.Builder buildExecutionProblem(){
        // Remote cluster counts are not part of this test, so remote targets alone yield null.
        if(deviceOpCounts.isEmpty() && volumeOpCounts.isEmpty() && serviceOpCounts.isEmpty()) {
            return null;
        }

        MAINTENANCEAPI.TaskInfo.ExecutionProblem.Builder executionProblem = MAINTENANCEAPI.TaskInfo.ExecutionProblem.newBuilder();

        // A category is written only when its counter is positive; the ids come from hash sets, so
        // their order is unspecified.
        if(offlineCount > 0){
            executionProblem.setOperationsForOfflineDevice(offlineCount)
                    .addAllOfflineDeviceId(offlineDevices);
        }

        if(unmountedCount > 0){
            executionProblem.setOperationsForUnmountedDevice(unmountedCount)
                    .addAllUnmountedDeviceId(unmountedDevices);
        }

        if(fullCount > 0){
            executionProblem.setOperationsForFullDevice(fullCount)
                    .addAllFullDeviceId(fullDevices);
        }

        if(defectiveCount > 0){
            executionProblem.setOperationsForDefectiveDevice(defectiveCount)
                    .addAllDefectiveDeviceId(defectiveDevices);
        }

        if(unregisteredCount > 0){
            executionProblem.setOperationsForUnregisteredDevice(unregisteredCount)
                    .addAllUnregisteredDeviceId(unregisteredDevices);
        }

        if (busyCount > 0){
            executionProblem.setOperationsForBusyDevice(busyCount)
                    .addAllBusyDevice(busyDevices);
        }

        if (unavailableServiceCount > 0) {
            executionProblem.setOperationsForUnavailableService(unavailableServiceCount)
                    .addAllUnavailableServiceUuid(unavailableServices);
        }

        if (deletedVolumeCount > 0){
            executionProblem.setOperationsForDeletedVolume(deletedVolumeCount)
                    .addAllDeletedVolumeUuid(deletedVolumes);
        }

        if (noPrimaryVolumeCount > 0) {
            executionProblem.setOperationsForNoPrimaryVolume(noPrimaryVolumeCount)
                    .addAllNoPrimaryVolumeUuid(noPrimaryVolumes);
        }

        if (remoteCount > 0) {
            executionProblem.setOperationsForRemoteCluster(remoteCount)
                    .addAllRemoteCluster(remoteClusters);
        }

        // These per-target counts cover every visited target, healthy or not, and device ids are
        // written as decimal strings.
        for(Map.Entry e : volumeOpCounts.entrySet()){
            executionProblem.addOperationCountPerVolumeUuid(MAINTENANCEAPI.TaskInfo.ExecutionProblem.CounterByRpcTarget.newBuilder()
                    .setIdentifier((String) e.getKey())
                    .setCount((Integer) e.getValue()));
        }

        for(Map.Entry e : deviceOpCounts.entrySet()){
            executionProblem.addOperationCountPerDeviceId(MAINTENANCEAPI.TaskInfo.ExecutionProblem.CounterByRpcTarget.newBuilder()
                    .setIdentifier(Long.toString((Long) e.getKey()))
                    .setCount((Integer) e.getValue()));
        }

        for(Map.Entry e : serviceOpCounts.entrySet()){
            executionProblem.addOperationCountPerServiceUuid(MAINTENANCEAPI.TaskInfo.ExecutionProblem.CounterByRpcTarget.newBuilder()
                    .setIdentifier((String) e.getKey())
                    .setCount((Integer) e.getValue()));
        }

        return executionProblem;
    }
}
