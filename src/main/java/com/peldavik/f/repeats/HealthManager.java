/*
 * Runs the registry's periodic health round while the local replica is primary: onPrimaryChanged
 * schedules run() with a fixed delay, and on demotion cancels it and resets the policies. Each
 * round first folds task results into volume and device state and removes stale services. It then
 * applies the registry policy and, unless that policy is suspended or the config is disabled, asks
 * each HealthCheck in list order for a HealthDecision and executes it in one transaction. It ends
 * by evaluating system health. The same policies list is handed to HealthManagerState, and the
 * status-provider methods read the decision log, policy states, health status and metrics built up
 * by these rounds.
 */
package com.peldavik.f.repeats;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.maintenance.TaskId;
import com.peldavik.core.TaskScheduler;
import com.peldavik.maintenance.progress.TaskProgressInterpreter;
import com.peldavik.core.repeats.decision.DecisionEntry;
import com.peldavik.core.repeats.decision.DecisionLog;
import com.peldavik.healthmanager.decisions.DeviceAction;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.healthmanager.decisions.SnapshotDeleteAction;
import com.peldavik.healthmanager.tasks.CatchUpCheck;
import com.peldavik.healthmanager.tasks.CatchupMarkedFilesCheck;
import com.peldavik.healthmanager.tasks.CleanupCheck;
import com.peldavik.healthmanager.tasks.CleanupVolumeTask;
import com.peldavik.healthmanager.tasks.EnforcePlacementFailureDomainTask;
import com.peldavik.healthmanager.tasks.EnforcePlacementPeriodicTask;
import com.peldavik.healthmanager.tasks.EraseSnapshotPolicy;
import com.peldavik.healthmanager.tasks.EraseVolumePolicy;
import com.peldavik.healthmanager.tasks.FstrimTaskPolicy;
import com.peldavik.core.repeats.tasks.GetTasksVisitor;
import com.peldavik.healthmanager.tasks.HandleDefectiveDevicesCheck;
import com.peldavik.healthmanager.tasks.HandleDoubleDeviceFailuresCheck;
import com.peldavik.healthmanager.tasks.HealthCheck;
import com.peldavik.healthmanager.tasks.MetadataDeviceRebalanceTask;
import com.peldavik.healthmanager.tasks.NotRegisteredDeviceRegenerateTask;
import com.peldavik.healthmanager.tasks.PeriodicRecodeCheck;
import com.peldavik.healthmanager.tasks.RebalanceDataDevicesPolicy;
import com.peldavik.healthmanager.tasks.RegenerateUnavailableServiceRule;
import com.peldavik.healthmanager.tasks.ReleaseRolloutPolicy;
import com.peldavik.healthmanager.tasks.ResetAccountingPolicy;
import com.peldavik.healthmanager.tasks.RetentionCleanupPolicy;
import com.peldavik.healthmanager.tasks.ScrubPolicy;
import com.peldavik.core.repeats.tasks.ServiceAvailabilityCheck;
import com.peldavik.healthmanager.tasks.TieringTask;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.DefectTracker;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.HealthManagerState;
import com.peldavik.systemstate.Service;
import com.peldavik.systemstate.ServiceEntry;
import com.peldavik.systemstate.StorageDeviceState;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.VolumeUpdate;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent.SubjectType;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.MountState;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel.EntityType;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel.Namespace;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RegistryConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RegistryPlacementPolicy;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus.SystemHealth;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.maintenance.TaskScraper;
import com.peldavik.statusserver.HealthManagerStatusProvider;
import com.peldavik.metrics.AbstractMetric;
import com.peldavik.metrics.Gauge;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.util.IsoTimestamp;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implements DatabaseListener so that the addListener call in the constructor routes primary
 * changes here, and Runnable so that the scheduler can invoke run() as the round body.
 */
public class HealthManager implements DatabaseListener, HealthManagerStatusProvider,
    Runnable {

  /**
   * Serves as the initial delay and as the fixed delay between rounds, and also bounds the window
   * in processDeviceStatuses for task errors that count as new; the default is 31 seconds.
   */
  public static final TimeConstant HEALTH_CHECK_INTERVAL =
    new TimeConstant("healthManager.checkInterval", 31L, TimeUnit.SECONDS);

  /**
   * Read once when the DecisionLog is built, so changing the constant later does not resize an
   * existing log.
   */
  private static final IntegerConstant MAX_DECISION_LOG_ENTRIES =
      new IntegerConstant("healthManager.maxDecisionLogEntries", 200);

  /**
   * Client services unseen for longer than this are deleted by removeStaleService; a value of zero
   * or less turns client removal off. The default is 3 days.
   */
  private static final TimeConstant unregisterClientAfter =
      new TimeConstant("unregisterUnavailableClientAfter", 3L, TimeUnit.DAYS);
  /**
   * Same rule for non-client services, but the default is -1 days, so non-client services are
   * never removed unless the constant is set to a positive value.
   */
  private static final TimeConstant unregisterServiceAfter =
      new TimeConstant("unregisterUnavailableServiceAfter", -1L, TimeUnit.DAYS);

  /**
   * Actor name recorded on every audit event that this class writes.
   */
  public static final ByteString HEALTH_MANAGER_NAME =
      ByteString.copyFromUtf8("HealthManager");

  /**
   * Only a device in one of these statuses gets an empty-since stamp and is reported to
   * decisionActions when it becomes empty; an empty device in any other status is left unstamped.
   */
  private static final Set unusableDeviceStatuses =
      Collections.unmodifiableSet(
          EnumSet.of(DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED,
              DIRDATAMODEL.StorageDevice.Status.DRAIN,
              DIRDATAMODEL.StorageDevice.Status.REGENERATE));

  /**
   * Started at the top of run() and stopped in its finally block, so failed rounds and rounds
   * ended by terminal errors are timed as well.
   */
  private static final LatencyHistogramMetric runtimeMetric =
      new LatencyHistogramMetric(
          "/health_manager/runtime",
          "Latencies of health manager activity periods.",
          LatencyHistogramMetric.LATENCY_BOUNDS_MICROS
  );

  /**
   * Set to the round's start time before any work is done, so it advances even when the round
   * fails.
   */
  private static final Gauge lastExecutionTimestampMetric =
      new Gauge(
          "/health_manager/last_execution_timestamp",
          Metrics.MetricDescription.Unit.MILLISECONDS,
          "Timestamp of the last health manager activity."
  );

  /**
   * Incremented once for a round skipped because the registry policy is suspended, because the
   * config is disabled, or because of a non-terminal error; terminal errors do not count.
   */
  private static final Gauge skippedRoundsMetric =
      new Gauge(
          "/health_manager/skipped_rounds",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Number of skipped health manager loops (Disabled or because of errors)."
  );

  /**
   * Set to 1 or 2 by evaluateSystemHealth and cleared on loss of primacy; it is not part of
   * metricsByName.
   */
  private static final Gauge systemHealthMetric =
      new Gauge(
	  "/health_manager/system_health",
	  Metrics.MetricDescription.Unit.NO_UNIT,
	  "Current system health: 0 unknown, 1 healthy, 2 degraded"
  );

  /**
   * This field must come after the metric fields, because buildMetricsMap reads them during static
   * initialization and would see nulls if it ran earlier.
   */
  public static final Map metricsByName =
      Collections.unmodifiableMap(buildMetricsMap());

  /**
   * Used to register this listener and to fetch the strict primary device id for the registry
   * policy.
   */
  private final ReplicaStatus database;
  private final ConfigurationSource configSource;
  /**
   * Holds only decisions whose transaction committed, bounded by MAX_DECISION_LOG_ENTRIES.
   */
  private final DecisionLog decisionLog;
  /**
   * Built over the policies list and evaluated at the end of every round; its status becomes
   * healthStatus.
   */
  private final HealthManagerState policyEngine;
  private final DeviceGroupHealth deviceGroups;
  /**
   * Deletes snapshots in executeDecision and is passed to the erase policy for volume erasure.
   */
  private final EventDispatcher volumeClient;
  /**
   * Receives follow-up lists of devices and task records only after the transactions that found
   * them have committed.
   */
  private final DecisionActions decisionActions;
  /**
   * Applied every round before the enable check, and its finishRun is always called.
   */
  private final GetTasksVisitor registryPolicy;
  /**
   * Kept as a field as well as in policies because eraseVolumes calls it directly, outside the
   * generic policy callbacks.
   */
  private final EraseVolumePolicy eraseVolumePolicy;

  
  /**
   * The order of this list is the order in which updateVolume, updateFromTasks, evaluate and
   * finishRun are called on the policies.
   */
  final List<HealthCheck> policies;
  private final ScheduledExecutorService scheduler;
  /**
   * Handle of the active schedule; set when the replica becomes primary, and cancelled and nulled
   * when it stops being primary.
   */
  private ScheduledFuture scheduledCheck;
  /**
   * Health from the previous evaluation, used so that health log lines are written only on a
   * change; null until the first evaluation.
   */
  private volatile HEALTHMANAGER.HealthManagerStatus.SystemHealth lastSystemHealth;
  /**
   * Latest status from policyEngine; it stays null until the first evaluation, and
   * getHealthManagerStatus returns the default instance in that case.
   */
  private volatile HEALTHMANAGER.HealthManagerStatus healthStatus;

  public HealthManager(
      ReplicaStatus database,
      EvalEngine evalEngine,
      DefectTracker defectTracker,
      ConfigurationSource configSource,
      ScheduledExecutorService scheduler,
      EventDispatcher volumeClient,
      GetTasksVisitor registryPolicy,
      DeviceGroupHealth deviceGroups,
      DecisionActions decisionActions) {
    this.database = database;
    this.configSource = configSource;
    this.scheduler = scheduler;
    this.volumeClient = volumeClient;
    this.registryPolicy = registryPolicy;
    this.deviceGroups = deviceGroups;
    this.decisionActions = decisionActions;
    decisionLog = new DecisionLog(MAX_DECISION_LOG_ENTRIES.get());
    // The list is handed to HealthManagerState while still empty and is filled by the additions
    // that follow.
    policies = new ArrayList();
    policyEngine = new HealthManagerState(policies, deviceGroups);

    // CatchUpCheck is added first, so it is evaluated ahead of the device, placement and cleanup
    // policies in each round.
    policies.add(new CatchUpCheck());

    policies.add(new HandleDefectiveDevicesCheck(defectTracker));
    policies.add(new HandleDoubleDeviceFailuresCheck(defectTracker));
    policies.add(new NotRegisteredDeviceRegenerateTask());
    policies.add(new RegenerateUnavailableServiceRule());

    policies.add(new TieringTask());
    policies.add(new EnforcePlacementPeriodicTask());
    policies.add(new EnforcePlacementFailureDomainTask());
    policies.add(new RebalanceDataDevicesPolicy());
    policies.add(new MetadataDeviceRebalanceTask(evalEngine));
    policies.add(new CleanupCheck());
    policies.add(new CleanupVolumeTask());
    policies.add(new RetentionCleanupPolicy());
    policies.add(new FstrimTaskPolicy(policyEngine));

    policies.add(new ScrubPolicy());

    // Also added to the list below, so this policy receives the per-volume and per-device
    // callbacks in addition to the direct erase calls.
    eraseVolumePolicy = new EraseVolumePolicy();
    policies.add(eraseVolumePolicy);
    policies.add(new EraseSnapshotPolicy());

    policies.add(
        new ResetAccountingPolicy(
            ResetAccountingPolicy.createAttributeStore(evalEngine)));
    policies.add(new ReleaseRolloutPolicy(evalEngine, policyEngine));

    policies.add(new ServiceAvailabilityCheck());

    policies.add(new PeriodicRecodeCheck());
    policies.add(new CatchupMarkedFilesCheck());

    // Registration happens after the list is complete, so any primary callback it triggers runs
    // against the full set of policies.
    database.addListener(this);
  }

  @Override
  public void run() {
    MetricTimer timer = runtimeMetric.startTimer();
    // A single timestamp is shared by every step of the round, so all checks and all audit
    // decisions in one round use the same time.
    long now = Clock.currentTimeMillis();
    lastExecutionTimestampMetric.set(now);
    try {
      GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig healthManagerConfig =
          configSource.getHealthManagerConfig();

      // Task results and device states are applied even when the config is disabled, with the flag
      // passed on to device availability. The registry policy and the decisions follow, and health
      // is evaluated last so that it reflects this round's changes.
      applyPeriodicChecks(healthManagerConfig.getEnable(), now);

      runRegistryPolicies(now, healthManagerConfig);

      evaluateSystemHealth(healthManagerConfig);

    } catch (ErrorResponseException e) {
      // A terminal error ends the round at debug level without counting as skipped; the schedule
      // stays alive because nothing escapes run().
      if (ErrorClassifier.isTerminalError(e)) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "HealthManager exited with error: " + e.getMessage());
        return;
      }
      skippedRoundsMetric.add(1);
      Logging.logMessage(Logging.LEVEL_ERROR, this,
          "Could not monitor health state due to error: %s", e.getMessage());
    } catch (Throwable e) {
      // Catching Throwable is what keeps the schedule running: with scheduleWithFixedDelay, an
      // exception escaping run() would suppress every later execution.
      skippedRoundsMetric.add(1);
      Logging.logError(Logging.LEVEL_ERROR, this,
          "Could not monitor health state due to error", e);
    } finally {
      timer.stop();
    }
  }

  /**
   * Applies task results to volumes and devices and removes services that
   * have not been seen for too long.
   * Each service is handled in its own transaction.
   */
  void applyPeriodicChecks(boolean enabled, long now) throws ErrorResponseException {
    // Device and volume processing runs before stale-service removal and commits in its own
    // transactions.
    processDeviceStatuses(enabled, now);

    SystemState systemState = SystemStateProvider.getCurrentSystemState();
    // Each service gets its own transaction, so removals committed for earlier services remain in
    // place if a later one throws.
    for (Service service : systemState.getServices()) {
      try (CacheTransaction transaction =
          SystemStateProvider.getSystemStateView()) {
        removeStaleService(service, transaction, now);
        transaction.commit();
      }
    }
    // A fresh state is fetched after the commits, so the group metrics include the services
    // removed above.
    deviceGroups.updateHealthMetrics(SystemStateProvider.getCurrentSystemState());
  }

  void evaluateSystemHealth(GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig healthManagerConfig) {
    // Evaluated against the current state after this round's decisions, not against the state that
    // the policies saw.
    policyEngine.evaluate(
        healthManagerConfig,
        configSource.getRegistryConfig(),
        SystemStateProvider.getCurrentSystemState());

    healthStatus = policyEngine.getHealthManagerStatus();
    // A log line is written only on a transition: HEALTHY is logged when the previous value is
    // null or DEGRADED, and DEGRADED is logged with its reasons when the previous value is null or
    // HEALTHY. Any other value throws after healthStatus has already been replaced, without
    // updating lastSystemHealth, and run() counts the round as skipped.
    switch (healthStatus.getSystemHealth()) {
      case HEALTHY:
	systemHealthMetric.set(1);
	if (lastSystemHealth == null
	    || lastSystemHealth
		    == HEALTHMANAGER.HealthManagerStatus.SystemHealth.DEGRADED) {

	  Logging.logMessage(Logging.LEVEL_INFO, this,
	      "HealthManager evaluates that system is healthy");
	}
	break;
      case DEGRADED:
	systemHealthMetric.set(2);
	if (lastSystemHealth == null
	    || lastSystemHealth
		    == HEALTHMANAGER.HealthManagerStatus.SystemHealth.HEALTHY) {

	  StringBuilder sb =
	      new StringBuilder(
		  "HealthManager evaluates that system health is degraded:\n");
	  for (String reason : healthStatus.getSystemHealthReasonList()) {
	    sb.append(" * ");
	    sb.append(reason);
	    sb.append("\n");
	  }
	  Logging.logMessage(Logging.LEVEL_INFO, this, sb + "");
	}
	break;
      default:
	throw new UnsupportedOperationException(
	    "Unknown system health status: "
		+ healthStatus.getSystemHealth());
    }
    lastSystemHealth = healthStatus.getSystemHealth();
  }

  void runRegistryPolicies(long now, GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig healthManagerConfig)
          throws ErrorResponseException {
    // The finally block calls finishRun even if reading the config or applying the registry policy
    // throws; the exception still reaches run().
    try {
      GLOBALCONFIGURATION.SystemConfiguration.RegistryConfig registryConfig =
              configSource.getRegistryConfig();
      GLOBALCONFIGURATION.SystemConfiguration.RegistryPlacementPolicy registryPlacementPolicy =
              configSource.getRegistryPlacementPolicy();
      SystemState systemState = SystemStateProvider.getCurrentSystemState();
      registryPolicy.applyRegistryPolicy(systemState, now, registryConfig,
          registryPlacementPolicy, database.getPrimaryDeviceIdStrict());
    } finally {
      registryPolicy.finishRun(now);
    }

    // Checked only after the registry policy has run, so suspension stops the health decisions but
    // not the registry policy.
    if (GetTasksVisitor.isSuspended()) {
      skippedRoundsMetric.add(1);
      return;
    }

    // A disabled config skips only the decisions; applyPeriodicChecks has already run, and
    // evaluateSystemHealth still runs after this method returns.
    if (!healthManagerConfig.getEnable()) {
      skippedRoundsMetric.add(1);
      Logging.logMessage(Logging.LEVEL_WARN, this, "Health Manager is disabled!");
      return;
    }

    runPolicyDecisions(now, healthManagerConfig);
  }

  @Override
  public void onPrimaryChanged(boolean primary,
                               DIRTYPES.DatabaseSequenceNumber dbSequenceNumber) {
    Logging.logMessage(Logging.LEVEL_INFO, this, "HealthManager primaryStateChanged to: %s",
        primary);
    if (primary) {
      // The first round runs one full interval after promotion, not immediately.
      long interval = HEALTH_CHECK_INTERVAL.getInMs();
      try {
        // The local replica became the primary: start the periodic check.
        scheduledCheck = scheduler.scheduleWithFixedDelay(this, interval,
            interval, TimeUnit.MILLISECONDS);
        // If the scheduler rejects the task, the exception is swallowed and scheduledCheck keeps
        // whatever value it had before.
        Logging.logMessage(Logging.LEVEL_INFO, this,
            "HealthManager will check system health state every %d milliseconds.",
            interval);
      } catch (RejectedExecutionException ree) {
        // ignore
      }

    } else {
      // cancel(true) interrupts a round that is in progress; the metrics and policy resets below
      // run whether or not a schedule existed.
      if (scheduledCheck != null) {
        // Interrupt execution if an update is running.
        scheduledCheck.cancel(true);
        scheduledCheck = null;
        Logging.logMessage(Logging.LEVEL_INFO, this,
            "Registry is no longer primary. Health Manager stopped.");
      }

      // Clearing the metrics and resetting each policy stops a non-primary replica from reporting
      // stale values and keeps policy state from one primary term out of the next.
      systemHealthMetric.clear();
      
      deviceGroups.resetMetrics();

      for (Iterator i = policies.iterator(); i.hasNext(); ) {
        HealthCheck policy = (HealthCheck) i.next();
        policy.reset();
      }
    }
  }

  /**
   * Applies task results to volumes and devices and tracks since when
   * devices are empty.
   */
  void processDeviceStatuses(
      boolean enabled,
      long now) throws ErrorResponseException {
    // The snapshot is taken once, but each volume and device is read again through its own
    // transaction before it is changed.
    SystemState systemState = SystemStateProvider.getCurrentSystemState();
    // Starts as the shared immutable empty list, which is replaced by an ArrayList only when the
    // first record is added, because adding to the empty list would throw.
    Collection recordsWithErrors = Collections.emptyList();
    for (AbstractVolume volume : systemState.getVolumes()) {

      try (CacheTransaction transaction =
          SystemStateProvider.getSystemStateView()) {

        VolumeUpdate volumeUpdate =
            transaction.getVolumeUpdate(volume.getUuid());
        // Null when the volume disappeared after the snapshot was taken; the transaction is then
        // closed without a commit.
        if (volumeUpdate == null) {
          // could be deleted in between
          continue;
        }

        // All policies update the volume in list order, then any erase is applied, and both are
        // committed together.
        for (HealthCheck policy : policies) {
          policy.updateVolume(volumeUpdate);
        }
        eraseVolumes(volumeUpdate, transaction);
        transaction.commit();
      }

      // Uses the snapshot volume's task queue, not the transaction's update. A record is kept only
      // if it has a positive new-file error count and ended no earlier than now minus the check
      // interval plus the scrape interval; with the 31-second default and a scrape interval of Q
      // ms, the cutoff is now - 31000 - Q, and a record ending exactly at the cutoff is kept.
      for (TaskRecord taskRecord : (Iterable<TaskRecord>) volume.getTaskQueue()) {
        // Only handle errors over the last health check cycle.
        if (taskRecord.getNewFileWithErrorCount() <= 0
            || taskRecord.getEndTimestampMs() < now - (HEALTH_CHECK_INTERVAL
            .getInMs() + TaskScraper.TASK_QUERY_INTERVAL.getInMs())) {
          continue;
        }

        if (recordsWithErrors.isEmpty()) {
          recordsWithErrors = new ArrayList();
        }
        recordsWithErrors.add(taskRecord);
      }
    }

    // Both lists are filled inside the loop and handed over only after every device transaction
    // has committed.
    List defectiveDevices = new ArrayList();
    List unusableDevices = new ArrayList();
    for (DeviceView device : systemState.getDevices()) {

      try (CacheTransaction transaction =
          SystemStateProvider.getSystemStateView()) {

        StorageDeviceState deviceState = transaction.getDeviceState(device);

        if (deviceState == null) {
          // could be deleted in between
          continue;
        }
        // FSTRIM results are applied before the policies see the device, so updateFromTasks reads
        // the adjusted status and trim time.
        resetFstrimTask(deviceState, transaction);

        for (HealthCheck policy : policies) {
          policy.updateFromTasks(deviceState);
        }

        // The enabled flag reaches device availability here even when the health decisions are
        // skipped.
        deviceState.updateAvailability(enabled);

        // Update time information about devices (empty detection)

        if (!deviceState.isEmpty()
            && deviceState.getDeviceEmptySinceMs() > 0) {

          // No longer empty.
          deviceState.setDeviceEmptySinceMs(0L);

        } else if (deviceState.isEmpty()
            && deviceState.getDeviceEmptySinceMs() == 0L
            && unusableDeviceStatuses.contains(deviceState.getDeviceStatus())) {

          // The stamp is set only once per emptying: only when the device is empty, not yet
          // stamped, and in an unusable status. It is reset to 0 once data returns, so a device
          // that empties again is stamped and reported again, going to the defective list if
          // defective and otherwise to the unusable list.
          deviceState.setDeviceEmptySinceMs(now);
          if (deviceState.isDefective()) {
            defectiveDevices.add(device);
          } else {
            unusableDevices.add(device);
          }
        }
        transaction.commit();
      }
    }

    // Each follow-up is called only when its list is non-empty.
    if (!defectiveDevices.isEmpty()) {
      decisionActions.applyDefectiveDevices(defectiveDevices);
    }
    if (!unusableDevices.isEmpty()) {
      decisionActions.applyUnusableDevices(unusableDevices);
    }

    if (!recordsWithErrors.isEmpty()) {
      decisionActions.applyErroredRecords(recordsWithErrors);
    }
  }

  /**
   * Helper method for this.processDeviceStatuses().
   * Handles results of the FstrimTask and resumes the device if needed.
   */
  private void resetFstrimTask(StorageDeviceState deviceState,
      CacheTransaction transaction) {
    // A device with no FSTRIM record is left unchanged.
    TaskRecord task =
        deviceState.getTask(MAINTENANCEDATAMODEL.TaskType.FSTRIM_DEVICE);
    if (task == null) {
      return;
    }

    // The device is resumed only when it is OFFLINE, the latest mode change was made by the health
    // manager, and hasTask reports no FSTRIM task, even though getTask returned a record; the
    // audit event names that record and its state.
    if (deviceState.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.OFFLINE
        && deviceState.getLatestDeviceModeChangeOwner()
        == DIRDATAMODEL.StorageDevice.OwnerType.HEALTH_MANAGER
        && !deviceState.hasTask(MAINTENANCEDATAMODEL.TaskType.FSTRIM_DEVICE)) {
      // set the device online when it is not needed anymore
      // will not resume if someone else made the device OFFLINE
      transaction.recordAuditEvent(
          HEALTH_MANAGER_NAME,
          "Changed device status to "
              + DIRDATAMODEL.StorageDevice.Status.ONLINE,
          DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
          Long.toString(deviceState.getDeviceId()),
          ByteString.copyFromUtf8(
              String.format("Maintenance task %s %s",
                  task.getId(), task.getTaskState())));

      deviceState.setDeviceStatus(DIRDATAMODEL.StorageDevice.Status.ONLINE,
          DIRDATAMODEL.StorageDevice.OwnerType.HEALTH_MANAGER);
    }

    // Records that need attention or were canceled leave the previous lastFstrimMs untouched;
    // every other record sets it to the record's end timestamp.
    if (TaskProgressInterpreter.needsAttention(task) ||
        task.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.CANCELED) {
      // Don't update lastFstrimMs for tasks that need attention or were canceled.
      return;
    }

    deviceState.setLastFstrimMs(task.getEndTimestampMs());
  }

  private void eraseVolumes(VolumeUpdate volumeUpdate,
                            CacheTransaction transaction) {
    // Only volumes carrying an ERASE_VOLUME record reach the erase policy, in the caller's
    // transaction, which the caller commits.
    if (volumeUpdate.getTask(MAINTENANCEDATAMODEL.TaskType.ERASE_VOLUME) == null) {
      // nothing to be done.
      return;
    }

    eraseVolumePolicy.eraseVolume(volumeUpdate, transaction, volumeClient);


  }

  /**
   * Deletes services that have not been seen for the configured time.
   */
  private void removeStaleService(Service service,
                                  CacheTransaction transaction,
                                  long now) {
    // The recursive call below passes the transaction's entry without a null check, so null is
    // handled here together with already deleted services.
    if (service == null) {
      return;
    } else if (service.isDeleted()) {
      return;
    }

    long lastSeen = service.getLastSeenTimestampMs();
    // The elapsed time since the service was last seen. For example, a client last seen 4 days ago
    // exceeds the 3-day default and is deleted, while one seen exactly 3 days ago is kept, because
    // the check is >=.
    long threshold = now - lastSeen;
    if (service.getServiceType() == DIRDATAMODEL.NetworkServiceRegistration.ServiceType.CLIENT) {
      // For clients, a setting of zero or less disables removal, and so does an elapsed time that
      // is not yet greater than the setting.
      if (unregisterClientAfter.getInMs() <= 0) {
        return;
      } else if (unregisterClientAfter.getInMs() >= threshold) {
        return;
      }
    } else {
      // For all other service types the same rule uses unregisterServiceAfter, whose -1 default
      // keeps them.
      if (unregisterServiceAfter.getInMs() <= 0) {
        return;
      } else if (unregisterServiceAfter.getInMs() >= threshold) {
        return;
      }
    }

    // When the snapshot object is not the transaction's own entry, the checks are repeated on that
    // entry, so the deletion is applied to the object the transaction commits.
    ServiceEntry serviceObj = transaction.getEntry(service);
    if (serviceObj != service) {
      assert !(service instanceof ServiceEntry);
      removeStaleService(serviceObj, transaction, now);
      return;
    }

    // Besides the deletion mark, the service gets the system label "disks-clean" in the same
    // transaction.
    serviceObj.markDeleted();
    transaction.setLabel(
        DIRDATAMODEL.StoredLabel.Namespace.SYSTEM,
        DIRDATAMODEL.StoredLabel.EntityType.SERVICE, serviceObj.getUuid(),
        "disks-clean");
    Logging.logMessage(
        serviceObj.getServiceType()
            == DIRDATAMODEL.NetworkServiceRegistration.ServiceType.CLIENT ? 7 : 6,
        this, "Deleted %s %s on %s from Registry (last seen %s)",
        serviceObj.getServiceType(), serviceObj.getUuid(),
        serviceObj.getHostname(), IsoTimestamp.getIsoTimestamp(lastSeen));
  }

  /**
   * Determines repairs and updates to the status of devices or volumes that the HealthManager
   * should make.
   */
  void runPolicyDecisions(long now, GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig healthManagerConfig) {

    // Precondition: runRegistryPolicies calls this method only after checking that the config is
    // enabled.
    assert healthManagerConfig.getEnable() : healthManagerConfig;

    // Each policy is evaluated against a freshly fetched state, so it sees changes committed by
    // earlier policies' decisions in the same round.
    for (Iterator policyIterator = policies.iterator();
         policyIterator.hasNext(); ) {

      HealthCheck policy = (HealthCheck) policyIterator.next();
      try {
        HealthDecision policyDecision =
            policy.evaluate(
                now,
                SystemStateProvider.getCurrentSystemState(),
                deviceGroups,
                healthManagerConfig);
        // A null decision means the policy has nothing to do, but finishRun still runs.
        if (policyDecision == null) {
          continue;
        }

        executeDecision(now, policyDecision);

      } finally {
        // finishRun runs even if evaluate or executeDecision throws; that exception then ends the
        // loop, and the remaining policies are not evaluated in this round.
        policy.finishRun(now);
      }
    }
  }

  /**
   * Lets the checked RPC and error-response exceptions be rethrown from the catch blocks below
   * without being declared.
   */
  @SneakyThrows
  void executeDecision(long now, HealthDecision policyDecision) {

    // Filled inside the transaction but used only after a successful commit.
    List defectiveDevices = new ArrayList();

    // (1) Apply changes to devices.
    try (CacheTransaction transaction =
        SystemStateProvider.getSystemStateView()) {
      // Device changes, snapshot deletions and task starts share one transaction and are committed
      // together at the end of the try block.
      for (Iterator deviceIterator =
           policyDecision.getDeviceActions().iterator();
           deviceIterator.hasNext(); ) {
        DeviceAction deviceAction = (DeviceAction) deviceIterator.next();
        StorageDeviceState deviceState =
            transaction.getDeviceState(deviceAction.getDeviceId());
        // An unknown device fails the assertion when assertions are enabled, and is otherwise
        // skipped.
        if (deviceState == null) {
          assert false : "device " + deviceAction.getDeviceId()
              + " unknown";
          continue;
        }

        if (deviceAction.hasDeviceHealth()) {
          // An audit event is written only when setDeviceHealth returns true, and only then is a
          // DEFECTIVE action queued for applyDeviceDefects.
          boolean publish =
              deviceState.setDeviceHealth(deviceAction.getDeviceHealth());
          if (publish) {
            transaction.recordAuditEvent(
                HEALTH_MANAGER_NAME,
                "Changed device health to "
                    + deviceAction.getDeviceHealth().getHealthStatus(),
                DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                Long.toString(deviceAction.getDeviceId()),
                deviceAction.getAuditDetails());
            if (deviceAction.getDeviceHealth().getHealthStatus()
                .equals(
                    DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.DEFECTIVE)) {
              defectiveDevices.add(deviceAction);
            }
          }
        }

        if (deviceAction.hasDeviceHealthMetricSample()) {
          deviceState.setDeviceHealthMetricSample(
              deviceAction.getDeviceHealthMetricSample());
        }

        if (deviceAction.hasNewStatus()) {
          // The new status goes first to ServiceAvailability and then to TaskScheduler; only
          // TaskScheduler's return value controls the log line and the audit event.
          ServiceAvailability.updateStatus(
              transaction, deviceAction.getNewStatus(),
              Collections.singleton(deviceState));
          boolean publish =
              TaskScheduler.changeStatus(transaction, deviceState,
                  deviceAction.getNewStatus());
          if (publish) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                "Set device %d to new mode %s",
                deviceAction.getDeviceId(), deviceAction.getNewStatus());
            transaction.recordAuditEvent(
                HEALTH_MANAGER_NAME,
                "Changed device status to " + deviceAction.getNewStatus(),
                DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                Long.toString(deviceAction.getDeviceId()),
                deviceAction.getAuditDetails());
          }
        }

        if (deviceAction.hasMountState()) {
          boolean published =
              deviceState.updateMountState(deviceAction.getMountState());
          if (published) {
            transaction.recordAuditEvent(
                HEALTH_MANAGER_NAME,
                "Changed device mount state to "
                    + deviceAction.getMountState(),
                DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                Long.toString(deviceAction.getDeviceId()),
                deviceAction.getAuditDetails());
          }
        }

        if (deviceAction.hasLedStatus()) {
          boolean published =
              deviceState.setLedStatus(deviceAction.getLedStatus());
          if (published) {
            transaction.recordAuditEvent(
                HEALTH_MANAGER_NAME,
                "Changed device LED status to "
                    + deviceAction.getLedStatus(),
                DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                Long.toString(deviceAction.getDeviceId()),
                deviceAction.getAuditDetails());
          }
        }

      }

      // (2) Delete snapshots. Snapshots that are already gone are ignored.
      boolean deletedSnapshot = false;
      // Each deletion is an RPC sent as it runs, before the transaction commits. Not-found errors
      // are ignored so that an already deleted snapshot does not fail the decision; any other
      // PBRPC error propagates to the catch blocks below.
      for (SnapshotDeleteAction action : policyDecision.getSnapshotActions()) {
        try {
          volumeClient.deleteSnapshot(action.getVolumeUuid(),
              action.getSnapshotName());
          transaction.recordAuditEvent(HEALTH_MANAGER_NAME, "Delete Snapshot",
              DIRDATAMODEL.AuditEvent.SubjectType.VOLUME,
              action.getVolumeUuid(),
              action.getAuditDetails());
          deletedSnapshot = true;
        } catch (PBRPCException e) {
          if (!ErrorClassifier.isNotFoundError(e.getErrorResponse())
              && e.getErrorType()
              != RPC.ErrorType.ENTITY_NOT_FOUND) {
            // Escalate other errors.
            throw e;
          }
        }
      }
      // Stop if none of the requested snapshots could be deleted.
      if (!policyDecision.getSnapshotActions().isEmpty()
          && !deletedSnapshot) {
        // If snapshot actions were requested and none was deleted, the method returns with the
        // transaction uncommitted: the step 1 changes are not committed, no tasks start, and the
        // decision is not logged.
        assert !transaction.hasDroppedUpdates() :
            "Unexpected device updates were dropped.";
        return;
      }

      // (3) Start new tasks.
      for (Iterator iterator = policyDecision.getTaskActions().iterator();
           iterator.hasNext(); ) {

        HealthAction healthAction = (HealthAction) iterator.next();
        MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor =
            healthAction.getTaskDescriptor();

        // The task is added with the health manager as owner and empty bytes, and its new id is
        // used in the audit text.
        TaskId taskId = transaction.addTask(taskDescriptor.toBuilder(),
                MAINTENANCEDATAMODEL.PersistentTaskState.OwnerType.HEALTH_MANAGER,
                ByteString.EMPTY).getTaskId();

        // The same text is audited on the task, on each restricted volume and on each restricted
        // device; a task restricted to 2 volumes and 1 device writes 4 events.
        String auditString =
          "Start " + taskDescriptor.getTaskType() + " (" + taskId + ")";
        transaction.recordAuditEvent(HEALTH_MANAGER_NAME, auditString,
            DIRDATAMODEL.AuditEvent.SubjectType.TASK, String.valueOf(taskId),
            healthAction.getAuditDetails());

        for (String volumeUuid : taskDescriptor.getRestrictToVolumesList()) {
          transaction.recordAuditEvent(HEALTH_MANAGER_NAME, auditString,
              DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, volumeUuid,
              healthAction.getAuditDetails());
        }

        for (long deviceId : taskDescriptor.getRestrictToDevicesList()) {
          transaction.recordAuditEvent(HEALTH_MANAGER_NAME, auditString,
              DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
              Long.toString(deviceId),
              healthAction.getAuditDetails());
        }
      }
      transaction.commit();

    } catch (ErrorResponseException e) {
      // Terminal errors are rethrown to run(), which ends the round quietly. Other errors log
      // IO_ERROR at debug level and everything else at error level, and the decision is not
      // recorded.
      if (ErrorClassifier.isTerminalError(e)) {
        throw e;
      }

      if (e.getErrorType() == RPC.ErrorType.IO_ERROR) {
        Logging.logError(Logging.LEVEL_DEBUG, this,
            "Could not execute PolicyDecision " + policyDecision, e);
      } else {
        Logging.logError(Logging.LEVEL_ERROR, this,
            "Could not execute PolicyDecision " + policyDecision, e);
      }
      return;
    } catch (Exception e) {
      // Any other exception is logged and swallowed, so runPolicyDecisions moves on to the next
      // policy.
      Logging.logError(Logging.LEVEL_ERROR, this,
          "Could not execute PolicyDecision " + policyDecision, e);
      return;
    }

    // Reached only after the commit has succeeded.
    decisionLog.record(new DecisionEntry(now, policyDecision));

    if (!defectiveDevices.isEmpty()) {
      // Defect follow-ups run after the commit and after logging, and only for devices whose
      // health change reported true as DEFECTIVE.
      decisionActions.applyDeviceDefects(defectiveDevices, policyDecision);
    }
  }

  /**
   * Exports the DecisionLog kept by HealthManager.
   *
   * @return the log entries
   */
  @Override
  public ImmutableList getDecisionEntries() {
    return decisionLog.getEntries();
  }

  @Override
  public String getHealthManagerConfigString() {
    try {
      // The error text is returned instead of thrown, so a status page can still show something.
      return configSource.getHealthManagerConfig().toString();
    } catch (ErrorResponseException ex) {
      return "Cannot retrieve health manager config: " + ex;
    }
  }

  @Override
  public Map getDeviceGroupStatus() {
    return deviceGroups.getGroupDescriptions();
  }

  @Override
  public Map getPolicyStates() {
    // TreeMap orders the entries by policy name; a policy whose name equals another's replaces the
    // earlier entry, including the registry policy's entry.
    SortedMap statesByPolicyName = new TreeMap();
    statesByPolicyName.put(
        registryPolicy.getName(), registryPolicy.getStatus().toString());
    for (Iterator iterator = policies.iterator(); iterator.hasNext(); ) {
      HealthCheck policy = (HealthCheck) iterator.next();
      statesByPolicyName
          .put(policy.getName(), policy.getStatus().toString());
    }
    return statesByPolicyName;
  }

  @Override
  public HEALTHMANAGER.HealthManagerStatus getHealthManagerStatus() {
    // Before the first evaluation, the default instance is returned instead of null.
    return healthStatus == null
        ? HEALTHMANAGER.HealthManagerStatus.getDefaultInstance() :
        healthStatus;
  }

  @Override
  public Map getMetricDescriptions() {
    return metricsByName;
  }

  private static Map buildMetricsMap() {
    // LinkedHashMap keeps the listed order; the system health gauge is not included.
    Map metricsByName = new LinkedHashMap();
    AbstractMetric[] metrics = {runtimeMetric, lastExecutionTimestampMetric,
        skippedRoundsMetric};
    for (AbstractMetric metric : Arrays.asList(metrics)) {
      metricsByName.put(metric.getName(), metric);
    }
    return metricsByName;
  }

  /**
   * Unlike getHealthManagerConfigString, a config error propagates out of this method. Sections
   * appear in a fixed order: status, config, each policy with the registry policy first, the
   * decision log, then device groups.
   */
  public String getSupportData() throws ErrorResponseException {
    StringBuffer sb = new StringBuffer();

    sb.append("Current HealthManager Status\n");
    sb.append("============================\n");
    sb.append(getHealthManagerStatus());
    sb.append("\n");

    sb.append("Current HealthManager Config\n");
    sb.append("============================\n");
    sb.append(configSource.getHealthManagerConfig() + "\n");
    sb.append("\n");

    sb.append("Policies\n");
    sb.append("========\n");
    sb.append(registryPolicy.getName() + "\n");
    sb.append("---------------\n");
    sb.append(registryPolicy.getStatus().toString() + "\n");
    for (Iterator iterator = policies.iterator(); iterator.hasNext(); ) {
      HealthCheck policy = (HealthCheck) iterator.next();
      sb.append(policy.getName() + "\n");
      sb.append("---------------\n");
      sb.append(policy.getStatus().toString() + "\n");
    }

    sb.append("Decision Log\n");
    sb.append("============\n");
    sb.append(decisionLog.toString() + "\n");

    sb.append("Device Groups\n");
    sb.append("=============\n");
    sb.append(deviceGroups.getReport() + "\n");

    return sb.toString();
  }

  /**
   * Prepended to the error report to form the audit details for both changes below.
   */
  private final static ByteString DISABLED_AUTO_MOUNT_MESSAGE =
      ByteString.copyFromUtf8("Disabled automatic mounting for defective device: ");

  /**
   * Sets the device to be defect and disables auto mounting.
   *
   * @return false if the device is already defective with the same error report
   */
  @SneakyThrows
  public boolean disableAutoMounting(String fsUuid, ByteString errorReport) {
    try (CacheTransaction transaction =
        SystemStateProvider.getSystemStateView()) {

      StorageDeviceState deviceState = transaction.getDeviceByFsUuid(ByteString.copyFromUtf8(fsUuid));
      if (deviceState == null) {
        throw new ErrorResponseException(
            RPC.ErrorType.ENTITY_NOT_FOUND,
            "No device found for fsUuid %s", fsUuid);
      }

      DIRDATAMODEL.StorageDevice.DeviceHealth deviceHealth =
          deviceState.getDeviceHealth();

      if (deviceHealth.getHealthStatus()
          == DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.DEFECTIVE
          && deviceHealth.getErrorReportBytes().equals(errorReport)) {
        // Already set as expected.
        return false;
      }

      ByteString auditDetails =
          DISABLED_AUTO_MOUNT_MESSAGE.concat(errorReport);

      boolean published =
          deviceState.updateMountState(
              DIRDATAMODEL.StorageDevice.MountState.UNMOUNTED);
      if (published) {
        transaction.recordAuditEvent(
            HEALTH_MANAGER_NAME,
            "Changed device mount state to "
            + DIRDATAMODEL.StorageDevice.MountState.UNMOUNTED,
            DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
            Long.toString(deviceState.getDeviceId()),
            auditDetails);
      }

      boolean publish =
          deviceState.setDeviceHealth(
              deviceHealth.toBuilder().setErrorReportBytes(errorReport).setHealthStatus(
                  DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.DEFECTIVE)
                  .build());
      if (publish) {
        transaction.recordAuditEvent(
            HEALTH_MANAGER_NAME,
            "Changed device health to "
            + DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.DEFECTIVE,
            DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
            Long.toString(deviceState.getDeviceId()),
            auditDetails);
      }

      transaction.commit();
    }

    return true;
  }

  public List getDeviceGroupList() {
    // Delegates to the shared DeviceGroupHealth, which applyPeriodicChecks updates each round.
    return deviceGroups.getGroups();
  }
}
