/*
 * Schedules one on-demand CATCH_UP task, limited to files marked as needing catch-up, for volumes
 * that have stayed eligible for longer than onDemandThreshold. evaluate checks the policy flags
 * and whether a rebalance is running. It then calls evaluateVolumes, which uses
 * collectMarkedVolumes to pick volumes and createTask to turn them into a decision.
 * collectMarkedVolumes keeps each volume's first-seen time in firstSeenTimes across calls, so the
 * same instance must be evaluated repeatedly for the threshold to pass. The number of selected
 * volumes is stored for fillStatus.
 */
package com.peldavik.healthmanager.tasks;

import com.google.common.base.Strings;
import com.peldavik.constants.TimeConstant;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.CatchupPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CatchUpSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskSkipChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Checks which volumes contains files for which a catch up is necessary. */
public class CatchupMarkedFilesCheck extends HealthCheck {
  private static final String checkName = "CatchupMarkedFiles";

  /**
   * For how long does a volume has to be flagged with catch up marks to become eligible for
   * on-demand catch up.
   */
  static final TimeConstant onDemandThreshold =
      new TimeConstant("healthManager.catchupPolicy.onDemandThreshold", 3L, TimeUnit.MINUTES);

  /** For how long after a successful catch up check no new catch up is issued. */
  private static final TimeConstant onDemandGracePeriod =
      new TimeConstant(
          "healthManager.catchupPolicy.onDemandSuccessGracePeriod", 3L, TimeUnit.MINUTES);

  /**
   * Given to catchUpSelector as its conflicting task types.
   */
  private static final Set blockingTaskTypes =
      Collections.unmodifiableSet(
          EnumSet.of(
              TaskType.CHECK_FILES_IN_VOLUME,
              TaskType.DRAIN_DATA_DEVICE,
              TaskType.REGENERATE_DATA_DEVICE,
              TaskType.ENFORCE_VOLUME_FILE_PLACEMENT,
              TaskType.REACCOUNT_VOLUME,
              TaskType.SCRUB_VOLUME));

  /**
   * Maps volume UUID to the instant it was first seen eligible; the entry is removed whenever the
   * volume stops qualifying or is selected, which restarts its wait.
   */
  private final Map firstSeenTimes = new HashMap<>();
  private final int taskPriority = HealthAction.catchupMarkedFilesPriority.get();
  private final TaskSkipChecker catchUpSelector;

  /**
   * Number of volumes selected by the latest evaluateVolumes call, reported by fillStatus; set to
   * 0 when the policy is disabled.
   */
  private int volumesWithCatchupMarks;

  public CatchupMarkedFilesCheck() {
    // The selector checks against CATCH_UP_DATA_DEVICE tasks at this check's priority, uses the
    // grace period as its finished window and blockingTaskTypes as conflicting types.
    this.catchUpSelector =
        new TaskSkipChecker(TaskType.CATCH_UP_DATA_DEVICE, taskPriority)
            .withDefaultFailedWindow()
            .withDefaultCanceledWindow()
            .withFinishedWindow(onDemandGracePeriod.getInMs())
            .withConflictingTypes(blockingTaskTypes);
  }

  @Override
  public String getName() {
    return checkName;
  }

  @Override
  public void fillStatus(
      final Collection devices,
      final Collection services,
      final HealthManagerStatus.Builder healthManagerStatusBuilder) {
    healthManagerStatusBuilder.setVolumesWithCatchupFileMarks(volumesWithCatchupMarks);
  }

  @Override
  public HealthDecision evaluate(
      final long instant,
      final SystemState systemState,
      final DeviceGroupHealth deviceGroupHealth,
      final HealthManagerConfig healthManagerConfig) {
    CatchupPolicy catchupPolicy = healthManagerConfig.getCatchupPolicy();

    if (!catchupPolicy.getEnable() || !catchupPolicy.getOnDemand()) {
      log("--> Skipped: Disabled");

      // Clearing the first-seen times means every volume must wait the full threshold again once
      // the policy is re-enabled.
      firstSeenTimes.clear();
      volumesWithCatchupMarks = 0;

      return null;
    }

    // Returns before evaluateVolumes, so firstSeenTimes and the reported count keep their previous
    // values while rebalancing runs.
    if (systemState.hasTasksOfType(TaskType.REBALANCE_DATA_DEVICE)) {
      log("--> Skipped: On-demand catch up candidates cannot be determined, "
          + "if data rebalancing is currently in progress");

      return null;
    }

    HealthDecision healthDecision = evaluateVolumes(instant, systemState);

    if (null == healthDecision) {
      log("--> Skipped: No on-demand catch up tasks required");

      return null;
    }

    log("--> Decision: " + healthDecision);

    return healthDecision;
  }

  HealthDecision evaluateVolumes(final long instant, final SystemState systemState) {
    Collection volumesForCatchup = collectMarkedVolumes(instant, systemState);
    volumesWithCatchupMarks = volumesForCatchup.size();

    if (volumesForCatchup.isEmpty()) return null;

    return createTask(volumesForCatchup);
  }

  private Collection collectMarkedVolumes(long instant, SystemState systemState) {
    // The selector needs the current time before describeCheck is called on any volume.
    catchUpSelector.setCurrentTime(instant);

    // Immutable empty list, replaced by an ArrayList on the first selected volume.
    Collection volumesForCatchup = Collections.emptyList();
    for (AbstractVolume volume : systemState.getVolumes()) {
      String uuid = volume.getUuid();

      if (volume.hasErasureRequestTimestamp()) {
        // Volumes requested for erasure are skipped
        firstSeenTimes.remove(uuid);
        continue;
      }

      if (volume.getCatchUpRequiredFileCount() == 0) {
        // Volumes without catch-up marks are skipped
        firstSeenTimes.remove(uuid);
        continue;
      }

      // A non-empty message means the selector rules out scheduling now; it is logged and the
      // volume's wait restarts.
      String canSchedule = volume.describeCheck(catchUpSelector);
      if (!Strings.isNullOrEmpty(canSchedule)) {
        log(canSchedule);
        firstSeenTimes.remove(uuid);
        continue;
      }

      // putIfAbsent keeps the earliest instant across evaluations.
      firstSeenTimes.putIfAbsent(uuid, instant);

      // The comparison is strict: with the default 180,000 ms, a volume first seen at 1,000,000 is
      // selected at 1,180,001 but not at 1,180,000.
      if (instant - (Long) firstSeenTimes.get(uuid) > onDemandThreshold.getInMs()) {
        if (volumesForCatchup.isEmpty()) volumesForCatchup = new ArrayList<>();
        volumesForCatchup.add(uuid);

        firstSeenTimes.remove(uuid); // Do not create tasks repeatedly
      }
    }
    return volumesForCatchup;
  }

  private HealthDecision createTask(Collection volumesForCatchup) {
    // One task covers all selected volumes, and setOnlyMarkedAsCatchUpRequired limits it to marked
    // files.
    TaskDescriptor taskDescriptor =
        TaskDescriptor.newBuilder()
            .setTaskType(TaskType.CATCH_UP)
            .setTaskPriority(taskPriority)
            .addAllRestrictToVolumes(volumesForCatchup)
            .setCatchUpSettings(
                CatchUpSettings.newBuilder()
                    .setOnlyMarkedAsCatchUpRequired(true))
            .build();

    HealthAction healthAction =
        new HealthAction(
            taskDescriptor,
            String.format(
                "Files are marked as requiring catch up on %d volumes", volumesForCatchup.size()));

    return new HealthDecision(checkName, healthAction);
  }
}
