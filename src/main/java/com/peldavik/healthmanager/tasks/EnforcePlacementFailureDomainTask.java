/*
 * Issues on-demand ENFORCE_FILE_PLACEMENT tasks for volumes that have files in failure domains
 * weaker than the volume's storage policy requires. evaluate requires the policy to be both
 * enabled and on-demand, and no data rebalance to be running. collectViolatingVolumes then finds
 * the violating volumes, and buildTask turns them into one action per target failure-domain type.
 * A volume must stay in violation across evaluations for longer than onDemandThreshold before it
 * is picked. firstSeenMs keeps the time each volume was first seen violating across calls, so the
 * threshold is only reached through repeated evaluate calls with advancing times.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.EnforcePlacementPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EnforcePlacementSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.common.placement.failuredomain.FailureDomain;
import com.peldavik.registry.usage.FileCountStats;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.health.capacity.DeviceGroupHealth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EnforcePlacementFailureDomainTask extends HealthCheck {
    private static final String taskName = "EnforcePlacementFailureDomain";
    /**
     * A volume must be seen violating for longer than this, 3 minutes by default, before it is put
     * into a task.
     */
    static final TimeConstant onDemandThreshold =
            new TimeConstant("healthManager.enforcePlacementPolicy.onDemandThreshold", 3, TimeUnit.MINUTES);
    /**
     * Passed to the skip checker as its finished-task window in the constructor.
     */
    private static final TimeConstant onDemandGracePeriod = new TimeConstant(
            "healthManager.enforcePlacementPolicy.onDemandSuccessGracePeriod", 3, TimeUnit.MINUTES);

    /**
     * Passed to the skip checker as task types that conflict with placement enforcement.
     */
    private static final Set<MAINTENANCEDATAMODEL.TaskType> enforceTaskTypes =
            Collections.unmodifiableSet(EnumSet.of(MAINTENANCEDATAMODEL.TaskType.CHECK_FILES_IN_VOLUME,
                    MAINTENANCEDATAMODEL.TaskType.DRAIN_DATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.ENFORCE_VOLUME_FILE_PLACEMENT,
                    MAINTENANCEDATAMODEL.TaskType.REACCOUNT_VOLUME,
                    MAINTENANCEDATAMODEL.TaskType.REGENERATE_DATA_DEVICE));

    /**
     * Maps a volume UUID to the time it was first seen violating. An entry is removed when the
     * volume is put into a task, stops violating, is skipped, has no failure-domain requirement or
     * is marked for erasure. The whole map is cleared while the policy is off.
     */
    private final Map<String, Long> firstSeenMs = new HashMap<>();
    private final TaskSkipChecker scheduler;
    private final int priority = HealthAction.enforcePlacementPriority.get();
    /**
     * Reported by fillStatus and set by buildTask, findOnDemandTasks and the disabled path; an
     * early return during a rebalance leaves the previous value in place.
     */
    private int volumesWithViolations;

    public EnforcePlacementFailureDomainTask() {
        scheduler = new TaskSkipChecker(MAINTENANCEDATAMODEL.TaskType.ENFORCE_VOLUME_FILE_PLACEMENT, priority)
                .withDefaultFailedWindow()
                .withDefaultCanceledWindow()
                .withFinishedWindow(onDemandGracePeriod.getInMs())
                .withConflictingTypes(enforceTaskTypes);
    }

    @Override
    public String getName() {
        return taskName;
    }

    @Override
    public void fillStatus(
            Collection dgs, Collection dgHealth,
            HEALTHMANAGER.HealthManagerStatus.Builder status) {
        // Not all volumes that apparently violate the policy reach the threshold.
        status.setVolumesWithFailureDomainRequirementViolations(volumesWithViolations);
    }

    @Override
    public HealthDecision evaluate(
            long now, SystemState state,
            DeviceGroupHealth dgh,
            GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig hmConfig) {
        final GLOBALCONFIGURATION.SystemConfiguration.EnforcePlacementPolicy enforcePolicy =
                hmConfig.getEnforcePlacementPolicy();
        // Both flags must be set. Clearing firstSeenMs here makes the threshold start over once
        // the policy is turned back on.
        if (!enforcePolicy.getEnable() || !enforcePolicy.getOnDemand()) {
            log("--> Skipped: Disabled");
            firstSeenMs.clear();
            volumesWithViolations = 0;
            return null;
        }

        // firstSeenMs is kept on this path, so time spent while a rebalance runs still counts
        // toward the threshold.
        if (state.hasTasksOfType(MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICE)) {
            log("--> Skipped: On-demand enforce placement candidates cannot be determined, if data "
                    + "rebalancing is currently in progress");
            return null;
        }

        final HealthDecision taskList = findOnDemandTasks(now, state);
        if (taskList == null) {
            log("--> Skipped: No on-demand enforce placement tasks required");
            return null;
        }

        log("--> Decision: " + taskList);
        return taskList;
    }

    /**
     * Returns null and resets the count when no volume has passed the threshold yet, even if some
     * volumes are still being timed in firstSeenMs.
     */
    HealthDecision findOnDemandTasks(long now, SystemState state) {
        final Map<GLOBALCONFIGURATION.FailureDomainType, Collection<String>> perType =
                collectViolatingVolumes(now, state);
        if (perType.isEmpty()) {
            volumesWithViolations = 0;
            return null;
        }
        return buildTask(perType);
    }

    private Map<GLOBALCONFIGURATION.FailureDomainType, Collection<String>> collectViolatingVolumes(
            long now, SystemState state) {
        this.scheduler.setCurrentTime(now);
        /*
         * Multiple volumes violating, to multiple degrees. We assemble the task to fix those that
         * have been in violation for longer than the allowed threshold.
         *
         * Then we assemble multiple tasks, each checking only one failure domain level.
         */
        final Map<GLOBALCONFIGURATION.FailureDomainType, Collection<String>> perType =
                new EnumMap<>(GLOBALCONFIGURATION.FailureDomainType.class);
        MAIN:
        for (AbstractVolume volume : state.getVolumes()) {
            if (volume.hasErasureRequestTimestamp()) {
                firstSeenMs.remove(volume.getUuid());
                continue;
            }

            final FailureDomain minimumRequirement = volume.getStoragePolicy();
            // A volume whose policy asks for no failure domain cannot violate, so any timing entry
            // it has is dropped.
            if (minimumRequirement == FailureDomain.NONE) {
                firstSeenMs.remove(volume.getUuid());
                continue;
            }

            final String msg = volume.describeCheck(this.scheduler);
            if (!Strings.isNullOrEmpty(msg)) {
                log(msg);
                firstSeenMs.remove(volume.getUuid());
                continue;
            }

            // Looking at file placement requests distribution
            for (Map.Entry<FailureDomain, FileCountStats> statEntry : volume.getStatsMap().entrySet()) {
                // Only files placed in failure domains weaker than the requirement count as violations.
                if (statEntry.getKey().compareTo(minimumRequirement) >= 0 ||
                        statEntry.getValue().getFileCount() <= 0) {
                    continue;
                }
                // putIfAbsent keeps the first sighting, so the elapsed time is 0 on the first
                // evaluation that sees a violation.
                firstSeenMs.putIfAbsent(volume.getUuid(), now);
                // For example, a volume first seen at 10,000 ms with the default threshold of
                // 180,000 ms is picked only once now exceeds 190,000. Picking it removes its
                // entry, so a later violation is timed afresh.
                if (now - firstSeenMs.get(volume.getUuid()) > onDemandThreshold.getInMs()) {
                    // Volumes are grouped by the type derived from their required domain, not by
                    // the weaker domain their files actually sit in.
                    Collection<String> volumes = perType.get(FailureDomain.getFailureDomainTypeForDistance(minimumRequirement));
                    if (volumes == null) {
                        volumes = new ArrayList<>();
                        perType.put(FailureDomain.getFailureDomainTypeForDistance(minimumRequirement), volumes);
                    }
                    volumes.add(volume.getUuid());
                    firstSeenMs.remove(volume.getUuid());
                }
                // One violating entry is enough, so continue MAIN skips the remaining entries and
                // the removal below; each volume is added at most once.
                continue MAIN;
            }
            // Reached only when no entry violates, so the volume's timing restarts if it violates
            // again later.
            firstSeenMs.remove(volume.getUuid());
        }
        return perType;
    }

    /**
     * One builder is reused for every type. clearRestrictToVolumes drops the previous type's UUIDs
     * and setEnforcePlacementSettings replaces the settings before each build, so each action
     * carries only its own volumes.
     */
    private HealthDecision buildTask(
            Map<GLOBALCONFIGURATION.FailureDomainType, Collection<String>> perType) {
        final MAINTENANCEDATAMODEL.TaskDescriptor.Builder builder =
                MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                        .setTaskType(MAINTENANCEDATAMODEL.TaskType.ENFORCE_FILE_PLACEMENT)
                        .setTaskPriority(priority);

        final List<HealthAction> actions = new ArrayList<>(perType.keySet().size());
        int violatedVolumes = 0;
        // EnumMap iterates keys in enum declaration order, so the actions follow the order of
        // FailureDomainType constants.
        for (Map.Entry<GLOBALCONFIGURATION.FailureDomainType, Collection<String>> entry : perType.entrySet()) {
            violatedVolumes += entry.getValue().size();
            actions.add(new HealthAction(
                    builder
                            .clearRestrictToVolumes()
                            .addAllRestrictToVolumes(entry.getValue())
                            .setEnforcePlacementSettings(
                                    MAINTENANCEDATAMODEL.EnforcePlacementSettings.newBuilder()
                                            .setTargetFailureDomainType(entry.getKey()))
                            .build(),
                    String.format(
                            "Some files do not provide the requested failure domain properties of %s-level failure domains",
                            entry.getKey())));
        }
        // Each volume sits under exactly one type, so this sum is a count of distinct volumes.
        volumesWithViolations = violatedVolumes;
        return new HealthDecision(taskName, actions.toArray(new HealthAction[actions.size()]));
    }
}
