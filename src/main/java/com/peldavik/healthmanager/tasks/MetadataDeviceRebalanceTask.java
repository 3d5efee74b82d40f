/*
 * Groups online metadata devices by tag and plans at most one REBALANCE_METADATA task per group,
 * and returns all of them in a single decision. evaluate checks the policy switch and the
 * TaskSkipChecker windows first. It then buckets devices either by each of four hardware tags or
 * by their full tag string. planTagRebalance drops devices without capacity data, then checks
 * capacity utilization, high-load replica spread, general replica spread and primary placement in
 * that order, and returns the first imbalance found. The checker, task priority and gauge are set
 * once in the constructor and reused on every evaluate call.
 */
package com.peldavik.healthmanager.tasks;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.monitoring2.MetricGauge;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RebalanceMetadataPolicy;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.registry.database.accounting.DeviceRegistry;
import com.peldavik.registry.placement.CapacityUtils;
import com.peldavik.registry.placement.balance.PrimaryBalancer;
import com.peldavik.registry.placement.balance.ReplicaCounter;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.DeviceContentView;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.health.capacity.DeviceGroupHealth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Balances across available metadata devices */
public class MetadataDeviceRebalanceTask extends HealthCheck {

    private static final String TASK_NAME = "RebalanceMetadataDevices";

    /**
     * Read only in the constructor, so a later change to this setting does not affect an instance
     * that already exists.
     */
    private static final BooleanConstant groupByDeviceHardwareType = new BooleanConstant(
            "healthManager.rebalanceMetadataDevicePolicy.groupByDeviceHardwareType", false);

    /**
     * When grouping by hardware type, only these four tags form groups. Other tags on a device are
     * ignored, so a device with none of them joins no group.
     */
    private static final SortedSet metadataDeviceTags = Collections.unmodifiableSortedSet(
            new TreeSet<>(
                    Arrays.asList(DeviceRegistry.diskTag.get(), DeviceRegistry.ssdTag.get(),
                            DeviceRegistry.smrTag.get(), DeviceRegistry.cloudDiskTag.get())));

    /**
     * Gauge from PrimaryBalancer.loadVolumeMove, handed to every PrimaryBalancer built in
     * planTagRebalance.
     */
    private final MetricGauge deviceHealthStore;
    private final boolean groupByHardwareType;

    /**
     * Allowed spread of high-load replicas across devices, passed to planReplicaPlacement. The
     * next three constants cover services and general replicas, and the general limits default to
     * a looser 5.
     */
    public final static IntegerConstant maxHighLoadReplicasDiffOnDevices =
            new IntegerConstant("registry.placement.balance.maxHighLoadReplicasDiffOnDevices", 1);

    public final static IntegerConstant maxHighLoadReplicasDiffOnServices =
            new IntegerConstant("registry.placement.balance.maxHighLoadReplicasDiffOnServices", 1);

    public final static IntegerConstant maxReplicasDiffOnDevices =
            new IntegerConstant("registry.placement.balance.maxReplicasDiffOnDevices", 5);

    public final static IntegerConstant maxReplicasDiffOnServices =
            new IntegerConstant("registry.placement.balance.maxReplicasDiffOnServices", 5);

    /**
     * Shared across runs. evaluate updates its windows and clock before asking the system state
     * for a skip reason.
     */
    private final TaskSkipChecker rebalanceTask;
    private final int taskPriority;

    public MetadataDeviceRebalanceTask(final MetricRegistry metricRegistry) {
        groupByHardwareType = groupByDeviceHardwareType.get();
        deviceHealthStore = PrimaryBalancer.loadVolumeMove(metricRegistry);
        taskPriority = HealthAction.rebalanceMetadataTaskPriority.get();
        rebalanceTask = new TaskSkipChecker(TaskType.REBALANCE_METADATA, taskPriority);
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public HealthDecision evaluate(long nowMillis, SystemState state, DeviceGroupHealth healthGroups,
            HealthManagerConfig policyConfig) {
        RebalanceMetadataPolicy policy = policyConfig.getRebalanceMetadataPolicy();
        if (!policy.getEnable()) {
            log("--> Skipped: Disabled");
            return null;
        }

        // Policy seconds become milliseconds, e.g. 300 gives 300000. A zero or negative period
        // leaves the checker's current window unchanged.
        long successWindowMs = policy.getRetrySuccessfulPeriodS() * 1000L;
        if (successWindowMs > 0L) {
            rebalanceTask.withFinishedWindow(successWindowMs);
        }

        long failureWindowMs = policy.getRetryFailedPeriodS() * 1000L;
        if (failureWindowMs > 0L) {
            rebalanceTask.withFailedWindow(failureWindowMs);
        }

        // The clock must be set before describeTasks so the windows are measured against this
        // run's time. Any non-empty reason stops the whole evaluation, not just one group.
        rebalanceTask.setCurrentTime(nowMillis);
        String skipReason = state.describeTasks(rebalanceTask);
        if (!Strings.isNullOrEmpty(skipReason)) {
            log(skipReason);
            return null;
        }

        // Insertion order keeps groups in order of first appearance, which fixes the order of the
        // resulting actions.
        Map<String, Collection<DeviceView>> devicesByTag = new LinkedHashMap<>();
        final Collection<DeviceView> devices = state.getDevices();
        for (DeviceView device : devices) {
            // Only devices with usable online metadata content are grouped, but the unfiltered
            // list is still passed on for service mapping.
            if (!device.isOnlineContentUsable(ContentType.METADATA_DEVICE)) {
                continue;
            }

            // A device carrying two of the listed tags lands in both groups and can be planned for
            // in each.
            if (groupByHardwareType) {
                for (String tag : device.getTags()) {
                    if (!metadataDeviceTags.contains(tag)) {
                        continue;
                    }

                    Collection<DeviceView> tagDevices = devicesByTag.get(tag);
                    if (tagDevices == null) {
                        tagDevices = new ArrayList<>();
                        devicesByTag.put(tag, tagDevices);
                    }
                    tagDevices.add(device);
                }
            } else {
                // Here the whole tag string is the key, so devices share a group only when all
                // their tags render identically.
                String tag = device.getTagsString();
                Collection<DeviceView> tagDevices = devicesByTag.get(tag);
                if (tagDevices == null) {
                    tagDevices = new ArrayList<>();
                    devicesByTag.put(tag, tagDevices);
                }
                tagDevices.add(device);
            }
        }

        Collection<HealthAction> actions = new ArrayList<>();
        Collection<AbstractVolume> volumes = state.getVolumes();
        for (Entry<String, Collection<DeviceView>> entry : devicesByTag.entrySet()) {
            // Each group yields at most one action. Balanced groups and groups that are too small
            // return null.
            HealthAction action = planTagRebalance(entry.getKey(), entry.getValue(), devices, volumes);
            if (action == null) {
                continue;
            }

            actions.add(action);
        }

        if (actions.isEmpty()) {
            log("--> Skipped: No metadata device rebalance necessary");
            return null;
        }

        HealthDecision decision = new HealthDecision(TASK_NAME, actions.toArray(new HealthAction[actions.size()]));
        log("--> Decision: " + decision);
        return decision;
    }

    /**
     * The devices collection is the group's own list from the map and is pruned in place. Later
     * checks run only when every earlier one finds nothing to do.
     */
    private HealthAction planTagRebalance(String tag, Collection<DeviceView> devices,
            final Collection<DeviceView> allDevices, final Collection<AbstractVolume> volumes) {
        removeDevicesWithoutTelemetry(devices);

        // This is checked after pruning, so a group of three where two devices lack capacity data
        // is skipped.
        if (devices.size() < 2) {
            log("No rebalance for devices with tag '" + tag + "', as there are less than two devices");
            return null;
        }

        // These ids restrict the replica and primary tasks to the whole group. The assert only
        // runs with assertions enabled.
        Collection<Long> deviceIds = new ArrayList<>();
        for (DeviceView device : devices) {
            DeviceContentView metadataContent = device.getContent(ContentType.METADATA_DEVICE);
            assert metadataContent != null : device;
            deviceIds.add(device.getDeviceId());
        }

        // Maps every device with metadata content, in any state or group, to its service UUID. The
        // counters and the balancer see this wider set, not just the group.
        Map<Long, String> deviceServices = new LinkedHashMap<>();
        Set<String> services = new LinkedHashSet<>();
        for (DeviceView device : allDevices) {
            DeviceContentView metadataContent = device.getContent(ContentType.METADATA_DEVICE);
            if (metadataContent == null) {
                continue;
            }

            deviceServices.put(device.getDeviceId(), metadataContent.getServiceUuid());
            services.add(metadataContent.getServiceUuid());
        }

        // plan rebalance of capacity and replicas
        int numReplicas = 0;
        Multimap<String, Long> highLoadReplicas = ArrayListMultimap.create();
        Multimap<String, Long> otherReplicas = ArrayListMultimap.create();
        Set<String> nonHighLoadUuids = new LinkedHashSet<>();
        // Volumes with an erasure request timestamp are left out of all counts. Every other
        // volume's replicas go into one multimap keyed by its UUID, and its replica count adds to
        // numReplicas.
        for (AbstractVolume volume : volumes) {
            if (volume.hasErasureRequestTimestamp()) {
                continue;
            }

            if (volume.isHighLoadVolume()) {
                highLoadReplicas.putAll(volume.getUuid(), volume.getReplicaDeviceIds());
            } else {
                nonHighLoadUuids.add(volume.getUuid());
                otherReplicas.putAll(volume.getUuid(), volume.getReplicaDeviceIds());
            }
            numReplicas += volume.getReplicaDeviceIds().size();
        }

        // numReplicas covers all volumes, not only this group. For example, 3 volumes with 2
        // replicas each give 6, so a group of 6 devices skips the capacity check while a group of
        // 5 runs it.
        if (numReplicas <= devices.size()) {
            log("--> No rebalance due to device capacity required: Too few volume replicas.");
        } else {
            // A capacity action takes precedence over any placement check.
            HealthAction capacityBalanceAction = planCapacityRebalance(tag, devices);
            if (capacityBalanceAction != null) {
                return capacityBalanceAction;
            }
        }

        // check replica placement, high load volumes first
        ReplicaCounter highLoadReplicaCounts = new ReplicaCounter(services, deviceServices.keySet(), deviceServices,
                highLoadReplicas);
        // High-load replicas are checked first, against tighter default limits of 1 on devices and
        // services.
        HealthAction rebalanceReplicaForHighLoad = planReplicaPlacement(highLoadReplicaCounts, "high-load", deviceIds,
                maxHighLoadReplicasDiffOnDevices.get(), maxHighLoadReplicasDiffOnServices.get());
        if (rebalanceReplicaForHighLoad != null) {
            return rebalanceReplicaForHighLoad;
        }

        // Reached only when high-load replica placement is within its limits.
        ReplicaCounter replicaCounts = new ReplicaCounter(services, deviceServices.keySet(), deviceServices,
                otherReplicas);
        HealthAction rebalanceReplicaPlacement = planReplicaPlacement(replicaCounts, "general", deviceIds,
                maxReplicasDiffOnDevices.get(), maxReplicasDiffOnServices.get());
        if (rebalanceReplicaPlacement != null) {
            return rebalanceReplicaPlacement;
        }

        // Replicas are balanced, we can now check the primary placement.
        PrimaryBalancer primaryBalancer = new PrimaryBalancer(nonHighLoadUuids, highLoadReplicas.keySet(), services,
                deviceServices, deviceHealthStore);
        // High-load primary imbalance is reported before general primary imbalance. Both restrict
        // the task to the whole group.
        if (!primaryBalancer.isHighLoadBalanced()) {
            log("High load primary placement is imbalanced:");
            for (String service : primaryBalancer.getHighLoadVolumesByService().keySet()) {
                log(service + ": " + primaryBalancer.getHighLoadVolumesByService().get(service).size());
            }

            String reason = "REBALANCE metadata task because placement of high load volumes' primary replicas is imbalanced";
            MAINTENANCEDATAMODEL.TaskDescriptor taskDesc = MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                    .setTaskType(TaskType.REBALANCE_METADATA).setTaskPriority(taskPriority)
                    .addAllRestrictToDevices(deviceIds).build();
            return new HealthAction(taskDesc, reason);
        } else if (!primaryBalancer.isPrimaryBalanced()) {
            log("Primary placement is imbalanced:");
            for (String service : primaryBalancer.getPrimaryVolumesByService().keySet()) {
                log(service + ": " + primaryBalancer.getPrimaryVolumesByService().get(service).size());
            }

            String reason = "REBALANCE metadata task because placement of primary replicas is imbalanced";
            MAINTENANCEDATAMODEL.TaskDescriptor taskDesc = MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                    .setTaskType(TaskType.REBALANCE_METADATA).setTaskPriority(taskPriority)
                    .addAllRestrictToDevices(deviceIds).build();
            return new HealthAction(taskDesc, reason);
        }

        log("--> No rebalance due to primary placement required");

        return null;
    }

    /**
     * Devices without telemetry data (capacity) are excluded from the rebalance.
     */
    private void removeDevicesWithoutTelemetry(Collection<DeviceView> devices) {
        // The iterator's remove shrinks the group list while iterating. Removing zero-capacity
        // devices also keeps the later utilization divisions from having a zero divisor.
        Iterator<DeviceView> iter = devices.iterator();
        while (iter.hasNext()) {
            DeviceView deviceView = iter.next();
            if (deviceView.getDeviceCapacity() == 0L) {
                log("Device " + deviceView.getDeviceId()
                        + " has insufficient telemetry information and will be ignored during rebalance.");
                iter.remove();
            }
        }
    }

    /**
     * type only feeds log lines and the reason text. Any imbalance yields one task restricted to
     * all device ids passed in.
     */
    private HealthAction planReplicaPlacement(ReplicaCounter replicaCounter, String type, Collection<Long> deviceIds,
            int maxReplicasDiffOnDevices, int maxReplicasDiffOnServices) {
        boolean isUnbalanced = false;
        String imbalancedOn = "";
        // Service imbalance is checked first; device imbalance is only checked when services are
        // balanced, so imbalancedOn is never both.
        if (!replicaCounter.isServiceCountBalanced(maxReplicasDiffOnServices)) {
            isUnbalanced = true;
            imbalancedOn = "services";

            log(type + " replica placement on services is imbalanced:");
            for (Entry<String, Integer> counter : replicaCounter.getServiceReplicaCounts().entrySet()) {
                log(counter.getKey() + ": " + counter.getValue());
            }
        } else if (!replicaCounter.isDeviceCountBalanced(maxReplicasDiffOnDevices)) {
            isUnbalanced = true;
            // Since this branch runs only when the service branch did not, imbalancedOn is always empty
            // here and the result is just "devices".
            imbalancedOn = imbalancedOn.isEmpty() ? "devices" : imbalancedOn + " and devices";

            log(type + " replica placement on devices is imbalanced:");
            for (Entry<Long, Integer> counter : replicaCounter.getDeviceReplicaCounts().entrySet()) {
                log(counter.getKey() + ": " + counter.getValue());
            }
        }

        if (isUnbalanced) {
            // For example, type "general" with a service imbalance gives "REBALANCE metadata task
            // because general volume replica placement on services is imbalanced".
            String reason = "REBALANCE metadata task because " + type + " volume replica placement on " + imbalancedOn
                    + " is imbalanced";
            MAINTENANCEDATAMODEL.TaskDescriptor taskDesc = MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                    .setTaskType(TaskType.REBALANCE_METADATA).setTaskPriority(taskPriority)
                    .addAllRestrictToDevices(deviceIds).build();
            return new HealthAction(taskDesc, reason);
        }

        log("--> No rebalance due to " + type + " replica placement required");
        return null;
    }

    /**
     * Compares each device's used/capacity ratio with bounds derived from the group average. It
     * returns a task restricted to devices outside those bounds, or null when all devices lie
     * inside.
     */
    private HealthAction planCapacityRebalance(String tag, Collection<DeviceView> devices) {
        long totalUsedGB = 0L;
        long totalCapacityGB = 0L;
        float minUtilization = 100f;
        float maxUtilization = 0f;

        for (DeviceView device : devices) {
            DeviceContentView metadataContent = device.getContent(ContentType.METADATA_DEVICE);
            assert metadataContent != null : device;

            float utilization;
            long deviceUsedBytes = device.getTotalUsedBytes();
            long gb = 1024L * 1024 * 1024;
            utilization = divideRounded(deviceUsedBytes, device.getDeviceCapacity());
            // Totals are in whole GiB by integer division, while each device's ratio uses exact
            // bytes. For example, 80 of 100 GiB and 20 of 100 GiB give ratios 0.8 and 0.2 and an
            // average of 100/200 = 0.5. A device under 1 GiB adds 0 to both totals.
            totalUsedGB += deviceUsedBytes / gb;
            totalCapacityGB += device.getDeviceCapacity() / gb;
            minUtilization = Math.min(minUtilization, utilization);
            maxUtilization = Math.max(maxUtilization, utilization);
        }

        float upperBound, lowerBound, average;
        // If both totals truncate to 0, 0f/0f is NaN, which Math.round maps to 0, so the average
        // becomes 0.
        average = divideRounded(totalUsedGB, totalCapacityGB);
        // The bounds come from CapacityUtils around the average and are rounded like the ratios,
        // so the comparisons are made on four-decimal values.
        upperBound = roundToFourPlaces(
                (float) CapacityUtils.upperUtilizationBound(average));
        lowerBound = roundToFourPlaces(
                (float) CapacityUtils.lowerUtilizationBound(average));

        List<Long> overutilizedDevices = new ArrayList<>();
        List<Long> underutilizedDevices = new ArrayList<>();
        Collection<Long> involvedDevices = new ArrayList<>();
        for (DeviceView device : devices) {
            DeviceContentView metadataContent = device.getContent(ContentType.METADATA_DEVICE);
            assert metadataContent != null : device;

            float utilization = divideRounded(device.getTotalUsedBytes(), device.getDeviceCapacity());
            // Only ratios strictly above the upper bound or strictly below the lower bound count.
            // A device exactly on a bound is not involved.
            if (utilization > upperBound) {
                overutilizedDevices.add(device.getDeviceId());
                involvedDevices.add(device.getDeviceId());
            } else if (utilization < lowerBound) {
                underutilizedDevices.add(device.getDeviceId());
                involvedDevices.add(device.getDeviceId());
            }
        }
        log("Avg. capacity usage: %.2f%%, upperBound: %.2f%%, lowerBound: %.2f%%", 100 * average, 100 * upperBound,
                100 * lowerBound);
        if (overutilizedDevices.isEmpty() && underutilizedDevices.isEmpty()) {
            log("--> No rebalance due to device fills required");
            return null;
        }

        // Sorting only affects the log line; involvedDevices keeps group order.
        Collections.sort(underutilizedDevices);
        Collections.sort(overutilizedDevices);
        log("overutilized: " + overutilizedDevices + ", underutilized: " + underutilizedDevices);

        String reason = String.format(
                "REBALANCE metadata task on tag '%s' for %d overutilized (>=  %.2f%%) and %d underutilized "
                        + "(<= %.2f%%) devices, with an average utilization of %.2f%%",
                tag, overutilizedDevices.size(), upperBound * 100, underutilizedDevices.size(), lowerBound * 100,
                average * 100);
        // Unlike the placement tasks, this task is restricted to the over- and underutilized
        // devices only.
        MAINTENANCEDATAMODEL.TaskDescriptor taskDesc = MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                .setTaskType(TaskType.REBALANCE_METADATA).setTaskPriority(taskPriority)
                .addAllRestrictToDevices(involvedDevices).build();
        return new HealthAction(taskDesc, reason);
    }

    /**
     * Long arguments widen to float before dividing, and the quotient is rounded to four places,
     * e.g. 1/3 gives 0.3333.
     */
    private static float divideRounded(float value1, float value2) {
        return roundToFourPlaces(value1 / value2);
    }

    /**
     * Scales by 10000, rounds to the nearest int and scales back, e.g. 0.12346 becomes 1234.6,
     * then 1235, then 0.1235.
     */
    private static float roundToFourPlaces(float value) {
        return Math.round(value * 10000f) / 10000f;
    }
}
