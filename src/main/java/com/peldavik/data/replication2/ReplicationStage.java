/*
 * Coordinates the replicated files of one storage device: it opens files either through a fast
 * single-replica primary path or by enqueuing the replica list for a lease, runs queued operations
 * once a role is ready, and turns replica errors into a failed state that closes the file. Lease
 * changes, cell failures, replica set changes, resets and injected errors arrive as callbacks and
 * are submitted to the partitioned executor as tasks tagged with the file id. Each state
 * transition goes through setHandler or setHandlerAndRun with the role the caller expects. If
 * another thread changed the role first, the transition fails and the caller retries or drops its
 * work. Error paths meet in failLease, which installs the failed state, clears the primary, closes
 * the file in the cache and notifies waiters, in that order.
 */
package com.peldavik.data.replication2;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.data.BackupOperation;
import com.peldavik.data.DeviceAccess;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityHandler;
import com.peldavik.data.capability.OpenFileTable;
import com.peldavik.data.capability.ReleasingCallback;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.dispatch.ObjectLoader;
import com.peldavik.data.replication4.BackupServiceClient;
import com.peldavik.data.replication3.ReplicationOperation;
import com.peldavik.flease.LeaseStatusListener;
import com.peldavik.flease.FleaseService;
import com.peldavik.flease.Lease;
import com.peldavik.flease.cell.CellState;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Cancellable;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.PartitionedExecutor;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class ReplicationStage
  implements LeaseStatusListener, CapabilityHandler {
  /**
   * Passed as the open version where no particular open is being failed, for example by
   * processPendingOps and the lease status callback.
   */
  public final static int UNSET_VERSION = -1;
  /**
   * Failed-state error installed by processRequest, and the type that reportReplicaError keeps
   * unchanged when the peer list has become null.
   */
  public static final RPC.RPCHeader.ErrorResponse REPLICA_SET_OUTDATED_ERROR =
      ErrorResponses.getErrorResponse(RPC.ErrorType.REPLICA_SET_OUTDATED,
                                      "Replica has just been deleted from the set.");

  /**
   * Replaces the reported error in reportReplicaError when the health client matches a quorum of
   * the peer list.
   */
  private final static RPC.RPCHeader.ErrorResponse MAJORITY_INACCESSIBLE_ERROR =
      ErrorResponses.getErrorResponse(RPC.ErrorType.MAJORITY_INACCESSIBLE,
                                      "A majority of the replica set devices are inaccessible.");

  /**
   * Incremented once per onCellChange call.
   */
  private final static Counter3 leaseFailureMetric =
      new Counter3("/osd/replication/lease_failure", Metrics.MetricDescription.Unit.NO_UNIT,
                   "Number of lease coordination failures");

  /**
   * Incremented once per tryOpenReplica call, whichever open path it takes.
   */
  private final static Counter3 leaseOpenCellMetric =
      new Counter3("/osd/replication/lease_open_cell", Metrics.MetricDescription.Unit.NO_UNIT,
                   "Number of lease coordination attempts");

  private final static Metric fileFailureMetric =
      new CounterMetric("/data/replication/file_failures", Metrics.MetricDescription.Unit.NO_UNIT,
                        "number of file failures encountered in the replication stage");
  /**
   * Per-device counter labelled with the device config, incremented only after failLease has
   * installed a failed state.
   */
  private final Counter replicationFailureMetric;
  private final static String REGULAR_TYPE_TAG = "type=regular";
  /**
   * Tag passed to releaseLease when the fast open path took the lease directly.
   */
  private final static String FAST_TYPE_TAG = "type=fast";

  /**
   * Defaults to true; when set, a file with an empty peer list may skip the replica-list lease and
   * open as primary at once.
   */
  private static final BooleanConstant fastFleaseOpenEnabled =
      new BooleanConstant("data.rwre.fastFleaseOpenEnabled", true);

  final StorageDevice device;
  final FleaseService leaseClient;
  private final BackupServiceClient deviceHealth;
  private final ObjectLoader fileCache;
  final ReplicaStates states;
  /**
   * Maps lease keys to open files; LeaseStatusCallback resolves its key through it.
   */
  final OpenFileTable leaseRegistry;
  /**
   * Hook run by failLease when the failure is not returned to the client (didReturn false);
   * openFailedHook covers the other case.
   */
  final ReplicationHook openHook;
  private final ReplicationHook openFailedHook;
  private final PartitionedExecutor executor;

  public ReplicationStage(StorageDevice device, FleaseService leaseClient,
                          ObjectLoader fileCache, OpenFileTable leaseRegistry,
                          BackupServiceClient deviceHealth, PartitionedExecutor executor) {
    this.device = device;
    this.leaseRegistry = leaseRegistry;
    this.leaseClient = leaseClient;
    this.deviceHealth = deviceHealth;
    this.fileCache = fileCache;
    this.executor = executor;
    // The stage passes itself, so the states it creates can call back into it.
    states = new ReplicaStates(this, deviceHealth, fileCache);
    replicationFailureMetric = fileFailureMetric.counter(device.getConfig().getLabel());
    openHook = new ReplicationOpenHook(this, leaseClient);
    openFailedHook = new ReadyNotifier(this, leaseClient);
  }

  /**
   * Creates a stage that uses the given replica states.
   */
  ReplicationStage(StorageDevice device, FleaseService leaseClient,
                   ObjectLoader fileCache, OpenFileTable leaseRegistry,
                   BackupServiceClient deviceHealth, PartitionedExecutor executor,
                   ReplicaStates states) {
    this.device = device;
    this.leaseRegistry = leaseRegistry;
    this.leaseClient = leaseClient;
    this.deviceHealth = deviceHealth;
    this.fileCache = fileCache;
    this.executor = executor;
    // Unlike the public constructor, this one takes a ready ReplicaStates instead of building one
    // around this stage.
    this.states = states;
    replicationFailureMetric = fileFailureMetric.counter(device.getConfig().getLabel());

    openHook = new ReplicationOpenHook(this, leaseClient);
    openFailedHook = new ReadyNotifier(this, leaseClient);
  }

  public DeviceAccess getDevice() {
    return device;
  }

  public BackupServiceClient getDeviceHealth() {
    return deviceHealth;
  }

  /**
   * Returns the lease holder named by the flease service only if it is another device that is
   * still in the file's replica set. An empty or missing description, the local device holding the
   * lease, or a holder outside the set all yield null.
   */
  public DeviceTarget getTargetDevice(ReplicatedFile file) {
    String current = leaseClient.describeLease(file.getCellId());
    if (current == null || current.isEmpty())
      return null;

    DeviceTarget leader = new DeviceTarget(current, DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);
    if (device.getConfig().equals(leader))
      return null;

    if (!(file.getReplicaSet().getDeviceIdList().contains(leader.getDeviceId())))
      return null;

    return leader;
  }

  @Override
  public Cancellable checkRequest(ReplicatedFile file, Callback callback) {
    assert file.getFileId() != null;
    Preconditions.checkArgument(device.getConfig().equals(file.getDeviceTarget()),
                                "invalid target device %s for replication stage of device %s",
                                file.getDeviceTarget(), device.getConfig());

    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
                         "closed flease cell on file close (f:%s d:%s state:%s)",
                         file.getFileId(), file.getDeviceTarget(),
                         file.getOperationsHandler().getReplicaState());
    }

    // Closing with queued operations is logged as an error but does not stop the close.
    boolean hasPendingOps = file.getPendingSize() > 0;
    if (hasPendingOps) {
      Logging.logMessage(Logging.LEVEL_ERROR, this,
                         "closed file with pending operations!!! (f:%s d:%s state:%s)",
                         file.getFileId(), file.getDeviceTarget(),
                         file.getOperationsHandler().getReplicaState());
      // The flease cell's status is logged for diagnosis while queued operations are still outstanding.
      leaseClient.logCellStatus(file.getCellId());
    }
    final ReplicaReturnHandler returnHandler = new ReplicaReturnHandler(this, callback);
    try {
      // Only the caller whose transition succeeds does the cleanup, so a file closed twice is
      // cleaned up once.
      if (file.setHandlerAndRun(null, ReplicaStates.initial(), returnHandler)) {
        file.setPrimaryDevice((DeviceTarget) null);
        file.releaseLease(null);
        fileCache.closeFile(file);
      }
    } catch (ErrorResponseException e) {
      assert e.getErrorType() == RPC.ErrorType.RETRY_OTHER_IMMEDIATELY
          : "Expected concurrent close error, but got " + e;
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                           "File close hook failed due exception (f:%s d:%s): %s", file.getFileId(),
                           file.getDeviceTarget(), e);
      }
    }
    return null;
  }

  @Override
  public Cancellable processRequest(ReplicatedFile file, final Callback callback) {
    assert file.getFileId() != null;
    Preconditions.checkArgument(device.getConfig().equals(file.getDeviceTarget()),
                                "invalid target device %s for replication stage of device %s",
                                file.getDeviceTarget(), device.getConfig());

    ReplicaGiveUpHandler giveUpHandler = new ReplicaGiveUpHandler(this, callback);
    try {
      if (file.setHandlerAndRun(null, states.createFailedState(REPLICA_SET_OUTDATED_ERROR), giveUpHandler)) {
        file.setPrimaryDevice((DeviceTarget) null);
        file.releaseLease(null);
        if (Logging.isDebug()) {
          Logging.logMessage(Logging.LEVEL_DEBUG, this,
                             "closed flease cell on delete (f:%s d:%s state:%s)", file.getFileId(),
                             file.getDeviceTarget(), file.getOperationsHandler().getReplicaState());
        }
        fileCache.closeFile(file);
      }
    } catch (ErrorResponseException e) {
      assert e.getErrorType() == RPC.ErrorType.RETRY_OTHER_IMMEDIATELY
          : "Expected concurrent close error, but got " + e;
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                           "File delete hook failed due exception (f:%s d:%s): %s",
                           file.getFileId(), file.getDeviceTarget(), e);
      }
    }
    return null;
  }

  @Override
  public void onResult(ReplicatedFile file, List replicaList) {
    Preconditions.checkArgument(device.getConfig().equals(file.getDeviceTarget()),
                                "invalid target device %s for replication stage of device %s",
                                file.getDeviceTarget(), device.getConfig());

    ReplicationFileRef fileRef = file.acquireReplicationRef(false);
    if (fileRef == null)
      return;

    executor.submit(new ReplicaSetChangeTask(this, file.getFileId(),
                                             new ReleasingCallback(fileRef, new ReplicaDeviceErrorCallback(this, fileRef)), file, replicaList, fileRef));
  }

  /**
   * Same as reportReplicaError with didReturn false, so a failure here uses the give-up hook.
   */
  public void reportFailure(final ReplicatedFile file, long openVersion,
                            RPC.RPCHeader.ErrorResponse failure, final ReplicaOperations state,
                            ExecutionPolicy errorPolicy) {
    reportReplicaError(file, openVersion, failure, false, state, errorPolicy);
  }

  /**
   * @return non-null error response if an error was found
   */
  public RPC.RPCHeader.ErrorResponse openReplicated(ReplicatedFile file, Task task) {
    boolean retry = false;
    do {
      retry = false;

      RPC.RPCHeader.ErrorResponse deviceError = device.getUnavailableError();
      if (deviceError != null) {
        return deviceError;
      }

      List replicaList = file.getPeers();
      if (replicaList == null) {
        return ReplicaOperations.primaryDeletedError;
      }

      try {
        // restartIfFailed never returns a FAILED state, which the assertion below relies on.
        ReplicaOperations state = restartIfFailed(file, file.getOperationsHandler());

        ReplicaRole role = state.getReplicaState();
        assert role != ReplicaRole.FAILED;

        if (role == ReplicaRole.UNKNOWN) {
          DeviceTarget primaryTarget = file.getPrimaryDevice();
          if (primaryTarget == null || file.isPrimaryLocal()) {
            // resetOnly is false, so a fast primary open also sends the device class request.
            retry = tryOpenReplica(file, role, replicaList, fastFleaseOpenEnabled.get(), false, task);
          } else {
            boolean hasAcquired = openBackupReplica(file, role, task);
            // setHandler failed because another thread changed the role, so the loop re-reads the
            // state.
            if (!hasAcquired) {
              retry = true;
            }
          }
        } else if (state.isReady()) {
          assert !retry;
          assert role == ReplicaRole.PRIMARY || role == ReplicaRole.BACKUP;
          processPendingOps(file, state, task.getContext());
        }
      } catch (ErrorResponseException e) {
        return e.getErrorResponse();
      }
    } while (retry);

    return null;
  }

  /**
   * Executes the pending operations of the file.
   */
  public void processPendingOps(ReplicatedFile file, ReplicaOperations state, ExecutionPolicy errorPolicy) {
    if (file.isClosed())
      return;

    RPC.RPCHeader.ErrorResponse deviceError = device.getUnavailableError();
    if (deviceError != null) {
      file.notifyFailure(UNSET_VERSION, deviceError, errorPolicy);
      return;
    }

    if (!state.isReady()) {
      assert state.getReplicaState() != ReplicaRole.FAILED;
      // not yet ready to execute pending operations
      return;
    }

    // Draining moves every queued operation out of the file, so each one is either submitted or
    // run here exactly once.
    Queue<ReplicationOperation> ops = file.drainPending();
    if (ops.isEmpty())
      return;

    ReplicationOperation run = null;
    ReplicationOperation peek = ops.peek();
    // Only the head may run inline, and only if the error policy admits it. For a queue [a, b, c]
    // with a admitted, b and c go to the executor and a then runs on this thread; if a is not
    // admitted, all three are submitted.
    if (peek.isAdmittedBy(errorPolicy)) {
      run = ops.poll();
    }

    for (ReplicationOperation op : ops) {
      op.setHandler(state);
      executor.submit(op);
    }

    if (run != null) {
      // The inline operation gets the caller's error policy through replaceRequest before it runs;
      // submitted operations are not given it.
      run.replaceRequest(errorPolicy);
      run.setHandler(state);
      run.run();
    }
  }

  /**
   * Becomes primary straight from a lease this device already holds. It installs a PRIMARY state
   * with null as the expected role, registers the lease as the file's listener and makes the local
   * device the primary. With resetOnly it only schedules a reset. Otherwise it sends the device
   * class request, and the replica set version read beforehand goes to FastOpenCallback.
   */
  private void openFastPrimary(ReplicatedFile file, Lease lease, ReplicaRole role, boolean resetOnly, Task task)
      throws ErrorResponseException {
    assert lease.getHolder() != null && lease.getHolder().equals(device.getConfig().toString()) : lease;

    ReplicaOperations state = states.createState(ReplicaRole.PRIMARY);
    boolean hasSet = file.setHandler(null, state);
    assert hasSet;

    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                       "fast open set primary (f:%s primary:%s, state:%s->%s)", file.getFileId(),
                       file.getDeviceTarget(), role, ReplicaRole.PRIMARY);

    file.setListener(lease);
    file.setPrimaryDevice(file.getDeviceTarget());

    ExecutionContext.logTraced("reSt:statusChg:doReset");

    // The reference is handed to resetFile or to the ClosingCallback, which owns it from then on.
    ReplicationFileRef fileRef = file.acquireReplicationRef(false);
    assert fileRef != null : "File must not be closed: " + file;

    if (resetOnly) {
      resetFile(fileRef, state);
      return;
    }

    long observedVersion = file.getReplicaSetVersion();
    state.sendDeviceClassRequest(device.getDeviceClass(), fileRef,
                                 new ClosingCallback(fileRef, new FastOpenCallback(this, file, state, observedVersion)), task);
  }

  /**
   * Installs the opening state only if the role is still the given one; the hook then enqueues the
   * replica list for the file's lease cell. A false return means the role changed in between.
   */
  private boolean scheduleListUpdate(ReplicatedFile file, ReplicaRole role, List replicaList)
      throws ErrorResponseException {
    ReplicaListReassignHook hook = new ReplicaListReassignHook(this, replicaList);
    if (file.setHandlerAndRun(role, ReplicaStates.openingState(), hook)) {
      return true;
    }
    return false;
  }

  /**
   * @return true if the open has to be retried
   */
  private boolean tryOpenReplica(ReplicatedFile file, ReplicaRole role, List replicaList, boolean fastFleaseEnabled, boolean resetOnly, Task task)
      throws ErrorResponseException {
    assert role == ReplicaRole.BACKUP || role == ReplicaRole.UNKNOWN;
    assert !fastFleaseEnabled || role == ReplicaRole.UNKNOWN;

    leaseOpenCellMetric.increment();

    file.acquireLease();
    Lease preliminary;
    if (fastFleaseOpenEnabled.get() && replicaList.isEmpty() &&
        (preliminary = leaseClient.acquireLease(file.getCellId())) != null) {
      // The lease hold is released with the fast tag before the open, whether or not
      // openFastPrimary then throws.
      file.releaseLease(FAST_TYPE_TAG);
      openFastPrimary(file, preliminary, role, resetOnly, task);
    } else if (!scheduleListUpdate(file, role, replicaList)) {
      file.releaseLease(null);
      return true;
    }
    return false;
  }

  /**
   * Installs a BACKUP state if the role is unchanged and sends the device class request, with the
   * file reference owned by a ClosingCallback. False means another thread changed the role.
   */
  private boolean openBackupReplica(ReplicatedFile file, ReplicaRole role, Task task)
      throws ErrorResponseException {
    ReplicaOperations state = states.createState(ReplicaRole.BACKUP);
    if (file.setHandler(role, state)) {
      ReplicationFileRef fileRef = file.acquireReplicationRef(false);
      assert fileRef != null : "File must not be closed: " + file;
      state.sendDeviceClassRequest(device.getDeviceClass(), fileRef,
                                   new ClosingCallback(fileRef), task);

      return true;
    } else {
      return false;
    }
  }

  /**
   * Swaps a FAILED state for a fresh initial state. If another thread replaced the handler first,
   * the current handler is re-read and checked again, so the loop ends only with a non-failed
   * state, either its own or one set concurrently.
   */
  private static ReplicaOperations restartIfFailed(ReplicatedFile file, ReplicaOperations state)
      throws ErrorResponseException {
    while (state.getReplicaState() == ReplicaRole.FAILED) {
      ReplicaOperations newState = ReplicaStates.initial();
      if (file.setHandler(ReplicaRole.FAILED, newState)) {
        ExecutionContext.logTraced("ReplSt:restart");
        if (Logging.isDebug()) {
          Logging.logMessage(Logging.LEVEL_DEBUG, file, "File restart after failure (f:%s)",
                             file.getFileId());
        }
        return newState;
      }
      state = file.getOperationsHandler();
    }
    return state;
  }

  public final static ByteString FILE_PREFIX = BackupOperation.FILE_PREFIX;

  /**
   * Lease keys may carry the file prefix; for a key made of FILE_PREFIX followed by abc the result
   * is abc, and a key without the prefix is returned unchanged.
   */
  private static ByteString stripFilePrefix(ByteString leaseKey) {
    if (leaseKey.startsWith(FILE_PREFIX))
      return leaseKey.substring(FILE_PREFIX.size());
    else
      return leaseKey;
  }

  @Override
  public void onLeaseChange(ByteString leaseKey, Lease lease) {
    leaseKey = stripFilePrefix(leaseKey);
    String fileId = leaseKey.toStringUtf8();
    executor.submit(
        new ReplicaStatusTask(this, fileId, new LeaseStatusCallback(this, leaseKey, fileId), fileId,
                              leaseKey, lease));
    ExecutionContext.logTraced("reSt:statusChg:done");
  }

  /**
   * Submits a replica set reset that records the replica set version at submit time. The task is
   * submitted inside a priority scope set from the file's highest sequence number, and the scope
   * closes right after submission. The given reference passes to ResetCallback, which closes it.
   */
  void resetFile(ReplicationFileRef fileRef, ReplicaOperations state) {
    ExecutionContext.logTraced("reSt:statusChg:doReset");

    ReplicatedFile file = fileRef.getFile();
    long observedVersion = file.getReplicaSetVersion();
    try (ContextScope scope = ExecutionContext.enterWithPriority(file.getHighestSequence())) {
      executor.submit(
          new ReplicaSetTask(this, file.getFileId(),
                        new ResetCallback(this, fileRef, file, observedVersion, state),
                        state, fileRef, file, observedVersion));
    }
  }

  @Override
  public void onCellChange(ByteString leaseKey, CellState reason) {
    ByteString fileKey = stripFilePrefix(leaseKey);
    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "lease failed (cell:%s, reason:%s)",
                         leaseKey.toStringUtf8(), reason);
    }
    leaseFailureMetric.increment();
    String fileId = fileKey.toStringUtf8();
    executor.submit(
        new LeaseLostTask(this, fileId, new LeaseFailureHandler(this, fileKey, fileId),
                          leaseKey, fileKey, reason));
  }

  /**
   * Polls until the executor has nothing pending or the timeout in milliseconds runs out, waking
   * at least every tenth of the timeout. For example, 500 gives 50 ms waits and 5 gives 1 ms. It
   * is synchronized because wait needs the monitor, and it throws InterruptedException if work is
   * still pending afterwards.
   */
  public synchronized void waitForLeases(int timeout) throws InterruptedException {
    int interval = Math.max(1, timeout / 10);
    long started = System.currentTimeMillis();
    while (executor.hasPending() && System.currentTimeMillis() < started + timeout)
      wait(interval);
    if (executor.hasPending())
      throw new InterruptedException();
  }

  void scheduleInjectedError(ReplicatedFile file) {
    executor.submit(new InjectedErrorTask(this, file.getFileId(), file));
  }

  /**
   * Handles a new errorState from the replica operations
   */
  private void handleReplicaError(ReplicatedFile file, long openVersion, QuorumErrorState errorState,
                                  final ReplicaOperations state, ExecutionPolicy errorPolicy) {
    RPC.RPCHeader.ErrorResponse deviceError = device.getUnavailableError();
    if (deviceError != null) {
      failLease(file, openVersion, state, deviceError, true, null, errorPolicy);
      return;
    }

    RPC.RPCHeader.ErrorResponse replicaError = computeReplicaError(file, errorState, state);
    RPC.RPCHeader.ErrorResponse reportedError =
        replicaError == null ? errorState.getQuorumError() : replicaError;

    boolean didReturn =
        errorState.hasError() && replicaError.getErrorType() != RPC.ErrorType.MAJORITY_INACCESSIBLE;

    if (didReturn)
      reportedError = ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                                                      reportedError.getErrorMessage());
    failLease(file, openVersion, state, reportedError, didReturn, errorState, errorPolicy);
  }

  /**
   * Returns the error to report without always failing the file. An unavailable device's error and
   * the plain quorum error leave the file as it is. A mapped replica error fails the file, with
   * didReturn true only when the error state contains DEVICE_FULL.
   */
  public RPC.RPCHeader.ErrorResponse handleDeviceError(ReplicatedFile file, long openVersion,
                                                       QuorumErrorState errorState, ReplicaOperations state, ExecutionPolicy errorPolicy) {
    RPC.RPCHeader.ErrorResponse deviceError = device.getUnavailableError();
    if (deviceError != null) {
      return deviceError;
    }

    RPC.RPCHeader.ErrorResponse replicaError = computeReplicaError(file, errorState, state);
    if (replicaError == null) {
      replicaError = errorState.getQuorumError();
    } else {
      failLease(file, openVersion, state, replicaError,
                errorState.hasErrorOfType(RPC.ErrorType.DEVICE_FULL), null, errorPolicy);
    }
    return replicaError;
  }

  /**
   * @return the error that the error state maps to, or null if there is none
   */
  private RPC.RPCHeader.ErrorResponse computeReplicaError(ReplicatedFile file,
                                                          QuorumErrorState errorState, ReplicaOperations state) {
    RPC.RPCHeader.ErrorResponse replicaError = null;
    if (state.getReplicaState() == ReplicaRole.FAILED) {
      assert state instanceof FailedOperationHandler;
      return state.getNotImplementedError();
    }

    replicaError = errorState.findError(outdatedErrorTypes);
    if (replicaError != null) {
      return replicaError;
    }

    if (errorState.hasError()) {
      if (errorState.getError().getErrorType() == RPC.ErrorType.RETRY ||
          errorState.getError().getErrorType() == RPC.ErrorType.RETRY_OTHER_IMMEDIATELY) {
        return errorState.getError();
      }
      replicaError = errorState.getError();
      if (replicaError.getErrorType() == RPC.ErrorType.ERRNO) {
        replicaError = ErrorResponses.storageError(replicaError.getErrorMessage());
      } else if (replicaError.getErrorType() == RPC.ErrorType.OBJECT_CHECKSUM_MISMATCH) {
        replicaError = ErrorResponses.getErrorResponse(RPC.ErrorType.NETWORK_ERROR, replicaError.getErrorMessage());
      } else if (replicaError.getErrorType() == RPC.ErrorType.OBJECT_VERSION_MISMATCH) {
        replicaError = ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, replicaError.getErrorMessage());
      }
    }

    List replicaList = file.getPeers();
    if (replicaList == null) {
      // the device was removed from the replica set
      replicaError =
                   ErrorResponses.getErrorResponse(RPC.ErrorType.REPLICA_SET_OUTDATED,
                                                   "Device %s has just been deleted from the replica set of file %s.",
                                                   file.getDeviceTarget(), file.getFileId());
    } else {
      // The local device counts as one replica on top of its peers. With two peers the size is 3;
      // if quorumSize(3) returns 2 and the local device plus one peer are inaccessible, 3 - 2 = 1
      // < 2 and the result becomes MAJORITY_INACCESSIBLE.
      int replicaSize = replicaList.size() + 1;
      int quorum = PrimaryReplicaHandler.quorumSize(replicaSize);

      int inaccessible = 0;
      // A replica counts as inaccessible if the error state reports an error from it or the health
      // client reports it through isBackupTarget.
      if (errorState.isLocalDeviceError() || deviceHealth.isBackupTarget(device.getConfig())) {
        inaccessible++;
      }
      for (Object o : replicaList) {
        DeviceTarget replica = (DeviceTarget) o;
        if (errorState.hasErrorFrom(replica) || deviceHealth.isBackupTarget(replica)) {
          inaccessible++;
        }
      }

      if (replicaSize - inaccessible < quorum) {
        replicaError =
                     ErrorResponses.getErrorResponse(RPC.ErrorType.MAJORITY_INACCESSIBLE,
                                                     "A majority of the replica set devices of file %s are inaccessible. "
                                                         + "(%d/%d q:%d)", file.getFileId(), inaccessible, replicaSize,
                                                     quorum);
      }
    }

    if (replicaError == null)
      replicaError = errorState.findError(retryErrorTypes);
    return replicaError;
  }


  /**
   * Fails the file's lease for the given replica error.
   */
  public void reportReplicaError(ReplicatedFile file, long openVersion,
                                 RPC.RPCHeader.ErrorResponse replicaError, final boolean didReturn,
                                 final ReplicaOperations state, ExecutionPolicy errorPolicy) {

    // Compared by identity, so only that exact response object is ignored, not every error of its
    // type.
    if (replicaError == ReplicaOperations.replicaTerminatedError)
      return;
    // the state has already failed
    if (state.getReplicaState() == ReplicaRole.FAILED)
      return;

    RPC.RPCHeader.ErrorResponse deviceError = device.getUnavailableError();
    if (deviceError != null) {
      failLease(file, openVersion, state, deviceError, true, null, errorPolicy);
      return;
    }

    List replicaList = file.getPeers();
    if (replicaList == null) {
      // the device was removed from the replica set
      if (replicaError.getErrorType() != RPC.ErrorType.REPLICA_SET_OUTDATED) {
        replicaError =
                     ErrorResponses.getErrorResponse(RPC.ErrorType.REPLICA_SET_OUTDATED,
                                                     "Device %s has just been deleted from the replica set of file %s.",
                                                     file.getDeviceTarget(), file.getFileId());
      }
      failLease(file, openVersion, state, replicaError, false, null, errorPolicy);
      return;
    }

    if (!replicaList.isEmpty()
        && deviceHealth.matchesBackup(PrimaryReplicaHandler.quorumSize(replicaList.size() + 1), replicaList)) {
      replicaError = MAJORITY_INACCESSIBLE_ERROR;
    } else if (!replicaList.isEmpty()) {
      if (!QuorumErrorState.replicaErrorTypes.contains(replicaError.getErrorType())) {
        if (!(didReturn && (replicaError.getErrorType() == RPC.ErrorType.OBJECT_CHECKSUM_MISMATCH ||
                            replicaError.getErrorType() == RPC.ErrorType.OBJECT_VERSION_MISMATCH))) {
          replicaError =
                       ErrorResponses.storageError("replicated file failed: " + replicaError.getErrorMessage());
        }
      }
    }

    failLease(file, openVersion, state, replicaError, didReturn, null, errorPolicy);
  }

  /**
   * The failed state replaces the handler only if the role is still the one of the given state. If
   * another transition won, or the swap throws, nothing else happens. So the metric, the cleared
   * primary, the cache close and the notification happen once per failure. didReturn picks the
   * return hook over the give-up hook.
   */
  private void failLease(ReplicatedFile file, long openVersion, ReplicaOperations state,
                         RPC.RPCHeader.ErrorResponse replicaFailure, boolean didReturn, QuorumErrorState errorState,
                         ExecutionPolicy errorPolicy) {
    try {
      ReplicationHook hook = didReturn ? openFailedHook : openHook;
      if (!file.setHandlerAndRun(state.getReplicaState(), states.createFailedState(replicaFailure), hook))
        return;
    } catch (ErrorResponseException e) {
      return;
    }

    replicationFailureMetric.increment();
    Logging.logMessage(Logging.LEVEL_INFO, this,
                       "(d:%s) Replicated file failed, %s lease and cancelling pending operations; the file will be reopenend as needed (f:%s, state:%s): %s/%s",
                       file.getDeviceTarget(), didReturn ? "returning" : "giving up", file.getFileId(),
                       state.getReplicaState(), replicaFailure.getErrorType(), replicaFailure.getErrorMessage());

    file.setPrimaryDevice((DeviceTarget) null);
    fileCache.closeFile(file);
    // Waiters are notified only after the file is closed in the cache, so a reopen they trigger
    // starts from a closed file.
    file.notifyFailureWith(openVersion, replicaFailure, errorState, errorPolicy);
  }


  private static final Set outdatedErrorTypes =
      Collections.unmodifiableSet(EnumSet.of(RPC.ErrorType.REPLICA_SET_OUTDATED));

  private static final Set retryErrorTypes = Collections
      .unmodifiableSet(EnumSet.of(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY));
}
