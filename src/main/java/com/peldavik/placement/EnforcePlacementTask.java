/*
 * Enforces the placement policy over one volume's files as a chain of asynchronous calls. start
 * checks that the cluster state is recent enough and invalidates the volume in the policy
 * processor. If no metrics were collected yet, it asks for the size and file count; otherwise it
 * goes straight to initialize, which fetches the metadata layout version. The layout decides the
 * file id ordering used by startQueue to build the file queue. The queue hands each file to
 * onCorrection, which runs a FilePlacementEnforcer whose result returns through FileResultCallback
 * to checkFileState, where a failed file is read again and any other result updates progress and
 * the cursor.
 */
package com.peldavik.placement;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.collect.ImmutableSet;
import com.peldavik.client.JniFileOperations;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.ChunkFetchDispatcher;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.f.volumeprogress.PlacementProgressRecorder;
import com.peldavik.metadata.DemandType;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.volume.MetadataLayout;
import com.peldavik.metadata.accounting2.AccountingService;
import com.peldavik.metadata.policy.PolicyProcessor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EnforcePlacementSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * Maintenance task that enforces the placement policy for the files of a
 * volume, optionally restricted to a set of devices.
 */
public class EnforcePlacementTask implements CopyTask, CorrectionListener {

  /**
   * Supplies the descriptor, cursor and progress tracker; the tracker is cast to both
   * PlacementProgressRecorder and FileProgressRecorder, so it must implement both.
   */
  final CursorMaintenanceTask taskContext;
  /** Current file enforce settings. */
  private MAINTENANCEDATAMODEL.EnforcePlacementSettings placementSettings;
  /** Receives the result of the individual file tasks. */
  private final Callback completion;
  private final MetadataRequests metadataService;
  private final ReplicaSetOperations replicaSetOperations;
  /**
   * Not used here directly; each FilePlacementEnforcer gets it, and orphaned files use it to fetch
   * chunks.
   */
  private final ChunkFetchDispatcher placementService;
  /**
   * Closed in close and appended to the text returned by describe.
   */
  private final LocalStorageTarget description;
  private final ClusterContext clusterContext;
  /**
   * Used only once, in start, to invalidate the volume before any file is read.
   */
  private final PolicyProcessor volumeLocks;
  /**
   * Shared by all file enforcers; its cache is cleared in close.
   */
  private final JniFileOperations client;
  private final MaintenanceDispatcher context;
  /** Devices the task is restricted to. */
  private ImmutableSet allowedDevices;
  /** Callback to report the end of the task. */
  private TaskCallback taskControl;
  /** Queue of the files to process. */
  private FileProcessingPool replicaQueue;
  /**
   * Updated for the task's volume only in finish, after the queue is done.
   */
  private final AccountingService accounting;

  /**
   * Every collaborator is shared with the file enforcers, which all report to the single
   * completion callback created here.
   */
  public EnforcePlacementTask(
      CursorMaintenanceTask taskContext,
      LocalStorageTarget description,
      MetadataRequests metadataService,
      ReplicaSetOperations replicaSetOperations,
      ChunkFetchDispatcher placementService,
      ClusterContext clusterContext,
      PolicyProcessor volumeLocks,
      JniFileOperations client,
      MaintenanceDispatcher context,
      AccountingService accounting) {
    this.taskContext = taskContext;
    this.description = description;
    this.metadataService = metadataService;
    this.replicaSetOperations = replicaSetOperations;
    this.placementService = placementService;
    this.clusterContext = clusterContext;
    this.volumeLocks = volumeLocks;
    this.client = client;
    this.context = context;
    this.accounting = accounting;
    // One callback instance serves every file, so each file result ends up in checkFileState of
    // this task.
    this.completion = new FileResultCallback(this);
  }

  /**
   * Reads the placement settings and, unless metrics were already collected,
   * fetches the file count and size before the files are processed.
   */
  @Override
  public void start(TaskCallback taskCallback) {
    // These checks reject a second call to start, but only when assertions are enabled.
    assert taskControl == null : "Task already started.";
    assert placementSettings == null : "Task already started.";
    assert allowedDevices == null : "Task already started.";

    // Set first because handleError and finish both report through taskControl, and handleError
    // can run a few lines below.
    taskControl = taskCallback;
    MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor = taskContext.getTaskDescriptor();
    placementSettings = taskDescriptor.getEnforcePlacementSettings();
    // Only the first restricted volume is used throughout the task, so the descriptor must list at
    // least one volume for index 0 to exist.
    allowedDevices = ImmutableSet.copyOf(taskDescriptor.getRestrictToDevicesList());

    try {
      // Any failure here goes to handleError, which abandons the task on a retryable error and
      // finishes it otherwise.
      clusterContext.checkUpToDate(taskDescriptor.getMinimumUpdateLogSequenceNumber());
      volumeLocks.invalidateVolume(taskDescriptor.getRestrictToVolumesBytes(0));
    } catch (ErrorResponseException e) {
      handleError(e.getErrorResponse());
      // Returning keeps the task from requesting metrics or layout after it has already reported
      // its end.
      return;
    }

    // When the tracker already holds collected metrics, the size and file count query is skipped
    // and the queue is set up right away.
    if (!((PlacementProgressRecorder) taskContext.getProgressTracker())
        .getCollectedMetrics()
        .hasCollectedMetrics()) {
      // With a target failure domain type the query uses FAILURE_DOMAIN_TARGET_DEMAND and passes
      // that type; without one it uses PHYSICAL and passes null.
      metadataService.getSizeAndFileCountInDomain(
          taskDescriptor.getRestrictToVolumesBytes(0),
          placementSettings.hasTargetFailureDomainType()
              ? DemandType.FAILURE_DOMAIN_TARGET_DEMAND
              : DemandType.PHYSICAL,
          allowedDevices,
          placementSettings.hasTargetFailureDomainType()
              ? placementSettings.getTargetFailureDomainType()
              : null,
          new TaskCountCallback(this));
    } else {
      initialize();
    }
  }

  /** Requests the metadata layout version of the volume before the queue is started. */
  final void initialize() {
    // InitializeCallback turns the returned version into the file id ordering and then calls
    // startQueue.
    metadataService.getMetadataLayoutVersion(
        taskContext.getTaskDescriptor().getRestrictToVolumes(0),
        new InitializeCallback(this));
  }

  /**
   * Creates the file queue and requests the first files.
   */
  private void startQueue(Comparator ordering) {
    // The request starts at the cursor's value and uses the same failure domain type choice as
    // start: the settings' type if present, else null.
    final FileRequestSink sink =
        metadataService.createFailureDomainRequest(
            taskContext.getTaskDescriptor().getRestrictToVolumesBytes(0),
            allowedDevices,
            taskContext.getCursor().getFirstLong(),
            placementSettings.getTieringOnly(),
            placementSettings.hasTargetFailureDomainType()
                ? placementSettings.getTargetFailureDomainType()
                : null);

    ((PlacementProgressRecorder) taskContext.getProgressTracker()).setFilteredFileCounter(sink);

    // The pool gets this task as its CorrectionListener, so every file it produces arrives at
    // onCorrection.
    replicaQueue = new FileProcessingPool(sink, this, ordering);
    replicaQueue.requestMore();
  }

  /** Enforces the placement of a single file. */
  public void startFilePlacement(VolumeRef file) {
    // A new enforcer per file, including files read again after a failure; drain mode handling
    // comes from the task settings.
    new FilePlacementEnforcer(
            file,
            metadataService,
            replicaSetOperations,
            placementService,
            client,
            description,
            context,
            placementSettings.getSkipDeleteForDrainModeDevices(),
            (FileProgressRecorder) taskContext.getProgressTracker(),
            completion)
        .execute();
  }

  @Override
  public void finish() {
    // Accounting is updated for the one restricted volume before the end is reported, so it runs
    // only on the normal finish path.
    accounting.updateVolumes(
        Collections.singleton(
            taskContext.getTaskDescriptor().getRestrictToVolumesBytes(0)));
    // A null message is passed here, whereas handleError passes the error text for a failed task.
    taskControl.finish(null);
  }

  @Override
  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    // Retryable errors abandon the task; other errors finish it with the text "message / type",
    // e.g. "not found / ERRNO".
    if (ErrorClassifier.isRetryable(error)) {
      // Abandon the task so that it can be restarted elsewhere.
      Logging.logMessage(
          6,
          this,
          "Enforce placement task '%s' abandoned because of a possible database failover: %s / %s",
          taskContext.getTaskDescriptor().getTaskId(),
          error.getErrorMessage(),
          error.getErrorType());
      taskControl.abandon(
          "Abandoned to be restarted elsewhere, because "
              + error.getErrorMessage()
              + " / "
              + error.getErrorType());
    } else {
      Logging.logMessage(
          4,
          this,
          "Enforce file placement task '%s' failed because of the unrecoverable error: %s / %s",
          taskContext.getTaskDescriptor().getTaskId(),
          error.getErrorMessage(),
          error.getErrorType());
      taskControl.finish(error.getErrorMessage() + " / " + error.getErrorType());
    }
  }

  /**
   * Reads a file again if one of its segments could not be processed,
   * otherwise records its result.
   */
  private void checkFileState(FileTaskState taskState) {
    // A failed file is read again through verifyPlacement and placed once more, and it is not
    // marked finished, so the cursor cannot move past it.
    if (taskState.isFailed()) {
      metadataService.verifyPlacement(
          taskState.getFile().getVolumeId(),
          taskState.getFile().getFileId(),
          allowedDevices,
          new PlacementStartCallback(this));
    } else {
      applyFileState(taskState);
    }
  }

  @Override
  public String describe(boolean html) {
    // Before startQueue has run there is no queue, so only the description text is returned.
    return ((replicaQueue == null) ? "" : replicaQueue.describe(html)) + description;
  }

  /** Updates the task progress with the result of a file. */
  private void applyFileState(FileTaskState taskState) {
    // Unknown files are left out of all counters, but they are still marked finished so the cursor
    // can advance.
    if (taskState.isVolumeUnknown()) {
      recordLastSegment(taskState.getFile());
      return;
    }

    // Deferred files count only as skipped, with no bytes or event recorded.
    if (taskState.isDeferred()) {
      ((PlacementProgressRecorder) taskContext.getProgressTracker())
          .incrementFilesSkipped();
      recordLastSegment(taskState.getFile());
      return;
    }

    ((PlacementProgressRecorder) taskContext.getProgressTracker()).incrementFilesProcessed();
    ((PlacementProgressRecorder) taskContext.getProgressTracker())
        .addBytesProcessed(taskState.getFile().getFileSize());

    // A file with an incomplete segment is recorded as unsatisfiable in addition to being counted
    // as processed.
    if (taskState.isSkipDelete()) {
      ((PlacementProgressRecorder) taskContext.getProgressTracker())
          .recordUnsatisfiableVolume(taskState.getFile());
    }

    ((PlacementProgressRecorder) taskContext.getProgressTracker())
        .recordEvent(taskState.getStatus());

    // This runs last, after all counters are updated, on every path that does not return earlier.
    recordLastSegment(taskState.getFile());
  }

  /** Update the cursor. */
  private void recordLastSegment(VolumeRef file) {
    // The file leaves the pending set first, so the cursor moves to the next file that is still
    // pending, not to this one.
    replicaQueue.markFinished(file.getFileId());
    try {
      // For example, if files 5 and 9 are pending and 5 finishes, the cursor becomes 9; if none
      // are left, first() throws and the old value stays.
      taskContext.getCursor().setFirstLong((Long) replicaQueue.first());
    } catch (NoSuchElementException e) {
      // No pending files left.
    }
  }

  @Override
  public void close() {
    description.close();
    client.clearCache();
  }

  /** Enforces the placement of a file handed over by the file queue. */
  @Override
  public void onCorrection(CorrectionEvent event) {
    // The queue must deliver VolumeRef instances, because the event is cast to VolumeRef without a
    // check.
    startFilePlacement((VolumeRef) event);
  }

  /** Receives the result of a file's placement: reads it again if it failed, else records it. */
  static class FileResultCallback extends Callback {
    /**
     * The task whose checkFileState and handleError receive every file result.
     */
    final EnforcePlacementTask task;

    FileResultCallback(EnforcePlacementTask task) {
      this.task = task;
    }

    @Override
    public void handle(Object result) {
      // The result object must be the FileTaskState produced by the enforcer.
      task.checkFileState((FileTaskState) result);
    }

    @Override
    public void onError(Object errorResponse) {
      // An error from any file ends or abandons the whole task through handleError.
      task.handleError((RPC.RPCHeader.ErrorResponse) errorResponse);
    }
  }

  /**
   * Starts the file queue once the volume's metadata layout version is known: file ids come in
   * the order of the layout's file id index, signed before layout 7, unsigned from layout 7 on.
   */
  static class InitializeCallback extends Callback {
    /**
     * The task whose startQueue is called once the layout version arrives.
     */
    final EnforcePlacementTask task;

    InitializeCallback(EnforcePlacementTask task) {
      this.task = task;
    }

    @Override
    public void handle(Object layoutVersion) {
      // From layout 7 on, the id -1 (all bits set) sorts after 1 because of unsigned comparison,
      // while before layout 7 it sorts first.
      Comparator<Long> fileIdOrder = MetadataLayout.isV7OrNewer((Integer) layoutVersion)
          ? Long::compareUnsigned : Comparator.naturalOrder();
      task.startQueue(fileIdOrder);
    }

    @Override
    public void onError(Object errorResponse) {
      // A failed layout lookup ends the task before any queue exists.
      task.handleError((RPC.RPCHeader.ErrorResponse) errorResponse);
    }
  }
}
