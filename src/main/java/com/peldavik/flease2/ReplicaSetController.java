/*
 * Applies Flease lease, cell and view events to the local replica state of each database, mapping
 * a cell id to a database name. Lease and cell events are wrapped in tasks and handed to the shard
 * locker. handleLeaseChange moves a replica between PRIMARY, PRIMARY_RESETTING and the backup
 * roles according to who holds the new lease, saving state and scheduling primary reset tasks.
 * setView handles replica set versions announced by peers and starts replication only after a
 * mismatch has lasted a timeout. The lease holder, state fetcher and task scheduler arrive through
 * initialize after construction.
 */
package com.peldavik.flease2;

import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaRole;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.ReplicaSetRegistry;
import com.peldavik.db.replication.ReplicaSetRegistry2;
import com.peldavik.db.replication.ReplicaSetState;
import com.peldavik.db.replication.ReplicaStateStore;
import com.peldavik.db.replication.ReplicationClientCache;
import com.peldavik.db.replication.ReplicationManager;
import com.peldavik.db.replication.ReplicationManager2;
import com.peldavik.replication.state.CatchupManager;
import com.peldavik.db.task.PrimaryResetTask;
import com.peldavik.db.task.TaskRunner;
import com.peldavik.flease.CellStore;
import com.peldavik.flease.Lease;
import com.peldavik.flease.LeaseStatusListener;
import com.peldavik.flease.Membership;
import com.peldavik.flease.cell.CellState;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** Reacts to flease events. */
public class ReplicaSetController implements LeaseStatusListener, CellStore {
  static final Counter3 leaseErrorsMetric =
          new Counter3(
                  "/db/lease_errors",
                  Metrics.MetricDescription.Unit.NO_UNIT,
                  "Number of lease errors");
  private static final Counter3 leaseLostMetric =
          new Counter3(
                  "/db/lease_lost",
                  Metrics.MetricDescription.Unit.NO_UNIT,
                  "Number of leases lost");
  /**
   * Measures how long each listener callback takes; the constructor creates one instance per local
   * device.
   */
  private static final LatencyMetric statusChangeLatency =
          new LatencyMetric(
                  "/db/flease/status_change_processing_latency",
                  "Latency histogram of status listener notification processing durations",
                  LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

  /**
   * Defaults to 5 seconds. setView compares it against the time at which a remote version was
   * first seen to differ from the local one.
   */
  private static final TimeConstant viewIdMismatchTimeout =
          new TimeConstant(
                  "db.flease.viewIdMismatchTriggersStateFetchAfter", 5L, TimeUnit.SECONDS);
  final DeviceId localDevice;
  private final ReplicaFactory deviceRegistry;
  private final DatabaseSystem databaseStore;
  private final ReplicaSetRegistry2 replicaSetStore;
  private final ReplicationManager2 replicaRegistry;
  private final CatchupManager leaseBackend;
  private final ReplicaSetRegistry stateFetchFactory;
  private final ReplicationClientCache replicaSetNotifier;
  private final ShardLocker executor;
  private final ReplicationManager lsnSource;
  private final ReplicaStateStore replicaStateStore;
  private final BlockCache flowController;

  private final LatencyMetricInstance logContext;

  /**
   * Keyed by database name, each entry holds the remote replica set version that first differed
   * from the local one and the time in ms when it was first seen. An entry is removed when state
   * fetching starts or when a different remote version arrives.
   */
  private final HashMap<String, java.util.AbstractMap.SimpleEntry<Integer, Long>>
          pendingReplicaSetChanges;

  /**
   * These are assigned by initialize rather than the constructor; volatile makes the assigned
   * values visible to the threads that deliver events.
   */
  volatile ReplicationSender leaseHolder;
  private volatile LogStage stateFetcher;
  private volatile TaskRunner taskScheduler;

  public ReplicaSetController(DeviceId localDevice,
          ReplicaFactory deviceRegistry,
                              DatabaseSystem databaseStore,
                              ReplicaSetRegistry2 replicaSetStore,
                              ReplicationManager2 replicaRegistry,
                              CatchupManager leaseBackend,
                              ReplicaSetRegistry stateFetchFactory,
                              ReplicationClientCache replicaSetNotifier,
                              ShardLocker executor,
                              ReplicationManager lsnSource,
                              ReplicaStateStore replicaStateStore,
                              BlockCache flowController) {
    this.localDevice = localDevice;
    this.deviceRegistry = deviceRegistry;
    this.databaseStore = databaseStore;
    this.replicaRegistry = replicaRegistry;
    this.replicaSetStore = replicaSetStore;
    this.leaseBackend = leaseBackend;
    this.stateFetchFactory = stateFetchFactory;
    this.replicaSetNotifier = replicaSetNotifier;
    this.executor = executor;
    this.lsnSource = lsnSource;
    this.replicaStateStore = replicaStateStore;
    this.flowController = flowController;

    // Labelled with the device id so that each local device reports its own listener latencies.
    this.logContext = statusChangeLatency.instanceFor("device-id=" + localDevice.getDeviceId());
    this.pendingReplicaSetChanges = new HashMap<>();
  }

  /**
   * Must run before lease events arrive. handleLeaseChange and handlePrimaryAcquired use these
   * fields without null checks, while setView returns early as long as leaseHolder is null.
   */
  public void initialize(ReplicationSender leaseHolder,
                         LogStage stateFetcher,
                         TaskRunner taskScheduler) {
    this.leaseHolder = leaseHolder;
    this.stateFetcher = stateFetcher;
    this.taskScheduler = taskScheduler;
  }

  @Override
  public void onLeaseChange(ByteString cellId, Lease lease) {
    // The timer spans the lockShard call, which is made inside a priority 2 execution context that
    // is closed before the timer stops.
    HistogramTimer t = logContext.start();
    String databaseName = ReplicationSender.fromDatabaseKey(cellId);
    try (ContextScope scope = ExecutionContext.enterWithPriority(2)) {
      executor.lockShard(new LeaseUpdateTask(this, databaseName, databaseName, lease));
    } finally {
      t.stop();
    }
  }

  @Override
  public void onCellChange(ByteString cellId, CellState cause) {
    HistogramTimer t = logContext.start();
    String databaseName = ReplicationSender.fromDatabaseKey(cellId);
    try (ContextScope scope = ExecutionContext.enterWithPriority(2)) {
      // Same hand-off as onLeaseChange, except that the cell state and the raw cell id are passed
      // on to the task.
      executor.lockShard(new LeaseLostTask(this, databaseName, databaseName, cause, cellId));
    } finally {
      t.stop();
    }
  }

  /**
   * Only logs. It changes no replica state and does not add to leaseErrorsMetric.
   */
  void onLeaseError(String databaseName, RPC.RPCHeader.ErrorResponse response) {
    Logging.logMessage(
            Logging.LEVEL_WARN,
            this,
            "(d:%s) Lease error for database %s: %s",
            localDevice,
            databaseName,
            response);
  }

  @Override
  public void setView(ByteString cellId, int viewId, Membership source) {
    // Stopped in the finally block, so every early return below is still timed.
    HistogramTimer t = logContext.start();
    try {
      final String databaseName = ReplicationSender.fromDatabaseKey(cellId);
      ReplicaSetState replicaSetState;
      try {
        // This runs before every other check, so a database that is not ready logs at info level
        // and returns even before a lease holder is set.
        replicaSetState = replicaRegistry.getReplica(databaseName);
      } catch (ErrorResponseException ex) {
        Logging.logMessage(
                Logging.LEVEL_INFO,
                this,
                "(d:%s) Database %s may not be ready for lease events (yet): %s",
                localDevice,
                databaseName,
                ex);
        return;
      }

      if (leaseHolder == null) {
        return; // we are not interested
      }

      // A reference comparison: only views announced by this exact localDevice object are skipped.
      if (source == localDevice) {
        return;
      }

      if (viewId == 0) {
        return;
      }

      ReplicaSet localSet = replicaSetStore.getReplicaSet(databaseName);
      // A local primary keeps its own replica set, so announcements of another version are only
      // logged.
      if (replicaSetState.isLocal()) {
        Logging.logMessage(
                Logging.LEVEL_INFO,
                this,
                "(d:%s) Primary replica of database %s learned about new replica set version %d from %s, likely due to replica add, ignoring. Local replica set is %s.",
                localDevice,
                databaseName,
                viewId,
                source.getMemberId(),
                localSet);
        return;
      }
      // A replica that is already syncing is left alone and keeps its Flease cell, because this
      // return comes before relinquishPrimary.
      if (replicaSetState.getState().getRole() == ReplicaRole.BACKUP_SYNCING) {
        return;
      }

      // Give up the lease for this database before handling the replica set change.
      boolean hadFleaseCell = leaseHolder.relinquishPrimary(databaseName, null);

      // Reached only after the lease was given up above, so even notifications ignored from here
      // on have already cost this replica its cell.
      if (localSet == null) {
        Logging.logMessage(
                Logging.LEVEL_INFO,
                this,
                "(d:%s) Database %s has been notified about a replica set change %d, but there is no known replica set locally. Ignoring.",
                localDevice,
                databaseName,
                viewId);
        return;
      }
      // Equal versions need no state fetch.
      if (localSet.getVersion() == viewId) {
        Logging.logMessage(
                Logging.LEVEL_INFO,
                this,
                "(d:%s) Database %s has been notified about a replica set change, which it knows already. Local replica set is %s, remote version is %d. Ignoring.",
                localDevice,
                databaseName,
                localSet,
                viewId);
        return;
      }

      // State fetching is only scheduled once the same remote version has been seen for
      // longer than viewIdMismatchTimeout.
      java.util.AbstractMap.SimpleEntry<Integer, Long> outdatedReplicaSetAndTimestamp =
              pendingReplicaSetChanges.get(databaseName);
      // Example: remote version 7 seen at t=0 is recorded and the method returns. Version 7 again
      // at t=3000 only logs that it is waiting. Version 8 at t=4000 drops the entry. Version 8 at
      // t=4500 is recorded afresh, so fetching for version 8 cannot start before t=9500.
      if (outdatedReplicaSetAndTimestamp == null) { // handle first mismatch
        pendingReplicaSetChanges.put(
                databaseName, new java.util.AbstractMap.SimpleEntry<>(viewId, Clock.currentTimeMillis()));
        return;
      }
      int outdatedReplicaSetVersion = outdatedReplicaSetAndTimestamp.getKey();
      long outdatedReplicaSetTimestamp = outdatedReplicaSetAndTimestamp.getValue();
      if (outdatedReplicaSetVersion != viewId) { // replica set changed again, forget old one
        pendingReplicaSetChanges.remove(databaseName);
        return;
      }
      // Example: a mismatch first seen at time t=1000 ms with the 5 s timeout does not fetch until
      // Clock.currentTimeMillis() is past 6000 ms.
      if (outdatedReplicaSetTimestamp + viewIdMismatchTimeout.getInMs() > Clock.currentTimeMillis()) {
        Logging.logMessage(
                Logging.LEVEL_INFO,
                this,
                "(d:%s) Database %s has been notified about a replica set change. Local replica set is %s, remote version is %d. Waiting for corresponding LogEntry.",
                localDevice,
                databaseName,
                localSet,
                viewId);
        return;
      }
      // The mismatch persisted long enough: fetch the local LSN and schedule state fetching.
      pendingReplicaSetChanges.remove(databaseName); // we fix it now

      // Starts at ZERO, so a database that does not exist locally is replicated from the
      // beginning.
      LogSequenceNumber localLsn = LogSequenceNumber.ZERO;
      try {
        Database database = databaseStore.peekEntry(databaseName);
        // PURGING and DELETED throw inside the try so that both reach the shared warning below.
        // Because the pending entry was already removed, a later mismatch starts the wait over
        // again.
        switch (database.getState()) {
          case PURGING:
            throw new ErrorResponseException(
                    RPC.ErrorType.RETRY,
                    "(d:"
                            + this.localDevice
                            + ") Could not get local LSN for database %s because it is currently being purged.",
                    databaseName);
          case DELETED:
            throw new ErrorResponseException(
                    RPC.ErrorType.ENTITY_NOT_FOUND,
                    "(d:"
                            + this.localDevice
                            + ") Could not get local LSN for database %s because it has been deleted.",
                    databaseName);
          case NOT_EXISTING:
            localLsn = LogSequenceNumber.ZERO;
            break;
          default:
            localLsn = database.getLsn();
            break;
        }
      } catch (ErrorResponseException ex) {
        Logging.logMessage(
                Logging.LEVEL_WARN,
                this,
                "(d:%s) Could not schedule state fetching task for database %s after view id change: %s",
                localDevice,
                databaseName,
                ex);
        return;
      }
      // Defaults to the peer that announced the view, but prefers the lease holder recorded in the
      // replica's state when that id is non-empty. The cast fails if the source is not a DeviceId.
      DeviceId primaryId = (DeviceId) source;
      String knownPrimary = replicaSetState.getState().getLeaseDeviceId();
      if (knownPrimary != null && !knownPrimary.isEmpty()) {
        primaryId = deviceRegistry.createReplica(knownPrimary);
      }
      // A null result from startReplication is reported in the log as state fetching already in
      // progress.
      boolean scheduledTask = replicaRegistry.startReplication(databaseName, localLsn, primaryId, replicaSetState) != null;

      Logging.logMessage(
              Logging.LEVEL_INFO,
              this,
              "(d:%s) Database %s learned about new replica set version %d from %s (had flease cell: %s, primary %s). Local replica set is %s. %s.",
              localDevice,
              databaseName,
              viewId,
              source.getMemberId(),
              hadFleaseCell,
              knownPrimary,
              localSet,
              scheduledTask
                      ? "Scheduled state fetching from " + primaryId
                      : "State fetching is already in progress");
    } finally {
      t.stop();
    }
  }

  @Override
  public int getViewId(ByteString cellId) {
    // The stored version is asserted to fit in an int. With assertions disabled, a value outside
    // that range is cast, and a negative result is returned as 0.
    long ttl = replicaSetStore.getReplicaSetVersion(ReplicationSender.fromDatabaseKey(cellId));
    assert ttl >= 0;
    assert ttl < Integer.MAX_VALUE;
    return Math.max((int) ttl, 0);
  }

  /**
   * Binds the given replica state into the callback that is returned.
   */
  Callback<Void, RPC.RPCHeader.ErrorResponse> createLeaseReturnCallback(ReplicaSetState replicaSetState) {
    return new LeaseReturnCallback(this, replicaSetState);
  }

  void handleLeaseChange(String databaseName, Lease newLease) {
    try {
      if (Logging.isDebug()) {
        Logging.logMessage(
                Logging.LEVEL_DEBUG,
                this,
                "(d:%s) lease change event: %s, %s",
                localDevice,
                databaseName,
                newLease);
      }
      // A null holder marks a lease release. localPrimary compares the holder string with the
      // toString form of the local device.
      boolean releaseEvent = newLease.getHolder() == null;
      boolean localPrimary =
              newLease.getHolder() != null && localDevice.toString().equals(newLease.getHolder());

      // Throws ErrorResponseException for an unknown database. Like every other exception in this
      // method, it ends in the catch-all below and is only logged.
      ReplicaSetState replicaSetState = replicaRegistry.getReplica(databaseName);

      ReplicaRole currentRole = replicaSetState.getState().getRole();
      switch (currentRole) {
        // Example: role PRIMARY and the new holder is another device. The role becomes BACKUP, the
        // state is saved and lease_lost is incremented. The check after the switch then
        // relinquishes the cell, because the holder is not null.
        case PRIMARY:
          if (!localPrimary) {
            Logging.logMessage(
                    Logging.LEVEL_INFO,
                    this,
                    "(d:%s) Could not renew its lease for database %s, switching to %s mode (new lease is: %s).",
                    localDevice,
                    databaseName,
                    ReplicaRole.BACKUP,
                    newLease);
            replicaSetState.updateState(newLease, ReplicaRole.BACKUP);
            replicaStateStore.save(replicaSetState);
            leaseLostMetric.increment();
          } else {
            if (Logging.isDebug()) {
              Logging.logMessage(
                      Logging.LEVEL_DEBUG,
                      this,
                      "(d:%s) renewed its lease for database %s, remaining in %s (new lease is: %s)",
                      localDevice,
                      databaseName,
                      currentRole,
                      newLease);
            }
            // On renewal the lease is recorded with role PRIMARY. The replica set is then re-read
            // so that a lease this device should no longer hold is given back.
            replicaSetState.updateState(newLease, ReplicaRole.PRIMARY);

            ReplicaSet replicaSet = replicaSetStore.getReplicaSet(databaseName);
            if (replicaSet == null || !replicaSet.contains(localDevice)) {
              Logging.logMessage(
                  Logging.LEVEL_INFO,
                  this,
                  "(d:%s) Database %s is primary, but no longer part of replica set %s, returning lease",
                  localDevice,
                  databaseName,
                  replicaSet);
              leaseHolder.relinquishPrimary(databaseName, null);
            }
            break;
          }
          break;
        case PRIMARY_RESETTING:
          {
            // A lease lost in the middle of a reset fails the running task before the BACKUP state
            // is saved. A renewed lease schedules another PrimaryResetTask through trySchedule.
            if (!localPrimary) {
              Logging.logMessage(
                      Logging.LEVEL_INFO,
                      this,
                      "(d:%s) Lease lost during primary reset for database %s, switching to %s mode (new lease is: %s)",
                      localDevice,
                      databaseName,
                      ReplicaRole.BACKUP,
                      newLease);
              replicaSetState.updateState(newLease, ReplicaRole.BACKUP);
              taskScheduler.failTask(databaseName, "lease timeout during primary reset");
              replicaStateStore.save(replicaSetState);
              leaseLostMetric.increment();
              break;
            } else {
              if (Logging.isDebug()) {
                Logging.logMessage(
                        Logging.LEVEL_DEBUG,
                        this,
                        "(d:%s) Renewed its lease for database %s, remaining in %s mode (new lease is: %s)",
                        localDevice,
                        databaseName,
                        currentRole,
                        newLease);
              }
              replicaSetState.updateState(newLease, ReplicaRole.PRIMARY_RESETTING);
              taskScheduler.trySchedule(
                      new PrimaryResetTask(
                            localDevice,
                            replicaSetState,
                            databaseStore.getEntry(databaseName),
                            leaseBackend,
                            replicaSetStore,
                            stateFetcher,
                            stateFetchFactory,
                            replicaSetNotifier,
                            lsnSource,
                              flowController));
            }
            break;
          }
        case BACKUP:
        case BACKUP_SYNCING:
          {
            // A local holder starts the path to primary. Any other holder is recorded with the
            // current role unchanged, and the state is saved.
            if (localPrimary) {
              handlePrimaryAcquired(newLease, replicaSetState);
            } else {
              if (Logging.isDebug()) {
                Logging.logMessage(
                        Logging.LEVEL_DEBUG,
                        this,
                        "(d:%s) received info about new lease for database %s, remaining in %s mode (new lease is: %s)",
                        localDevice,
                        databaseName,
                        currentRole,
                        newLease);
              }
              replicaSetState.updateState(newLease, currentRole);
              replicaStateStore.save(replicaSetState);
            }
          }
          break;
      }
      // Give up the lease if this replica is not primary anymore; release events are skipped.
      if (!releaseEvent
              && leaseHolder != null
              && (replicaSetState.getState().getRole() == ReplicaRole.BACKUP
              || replicaSetState.getState().getRole() == ReplicaRole.BACKUP_SYNCING)) {
        // The role is read after the switch, so this also covers a PRIMARY or PRIMARY_RESETTING
        // replica that has just been demoted to BACKUP. Release events skip this call.
        leaseHolder.relinquishPrimary(replicaSetState.getDatabaseName(), null);
      }
    } catch (Throwable ex) {
      // Throwable is caught so that no exception from a single event propagates to the caller.
      // Changes made before the failure are kept.
      Logging.logMessage(
              Logging.LEVEL_ERROR,
              this,
              "Exception was thrown and caught while processing the change of the lease state. This is a software bug, please report it! Caught exception: ");
      Logging.logError(Logging.LEVEL_ERROR, this, ex);
    }
  }

  /**
   * Called only from the BACKUP and BACKUP_SYNCING branch once this device has become the lease
   * holder, which the assertion states.
   */
  private void handlePrimaryAcquired(Lease lease, ReplicaSetState replicaSetState) throws ErrorResponseException {
    assert replicaSetState.getState().getRole() == ReplicaRole.BACKUP
            || replicaSetState.getState().getRole() == ReplicaRole.BACKUP_SYNCING
            : "unexpected replica state " + replicaSetState;
    Logging.logMessage(
            Logging.LEVEL_INFO,
            this,
            "(d:%s) Replica acquired primary lease %s for %s in %s, starting replica reset to become PRIMARY",
            localDevice,
            lease,
            replicaSetStore.getReplicaSet(replicaSetState.getDatabaseName()),
            replicaSetState.getDatabaseName());

    // The role change is made on the same replica state object that is passed to both the reset
    // task and its callback.
    replicaSetState.updateState(lease, ReplicaRole.PRIMARY_RESETTING);

    // Uses schedule with a PrimaryResetCallback. The trySchedule call in the PRIMARY_RESETTING
    // branch passes no callback.
    taskScheduler.schedule(
            new PrimaryResetTask(
                    localDevice,
                    replicaSetState,
                    databaseStore.getEntry(replicaSetState.getDatabaseName()),
                    leaseBackend,
                    replicaSetStore,
                    stateFetcher,
                    stateFetchFactory,
                    replicaSetNotifier,
                    lsnSource,
                    flowController),
            new PrimaryResetCallback(this, replicaSetState));
  }
}
