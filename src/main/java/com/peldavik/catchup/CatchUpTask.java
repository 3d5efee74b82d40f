/*
 * Drives a catch-up pass over one volume. start checks that the update log has reached the
 * descriptor's minimum sequence number and invalidates the volume's cached policy settings. It
 * then collects file count and size only when the progress tracker holds no collected metrics, and
 * otherwise goes straight to initialize, which asks for the layout version through LayoutCallback.
 * startProgressTracking opens a layout request from the cursor position and hands it to a
 * FileProcessingPool with this task as listener. onCorrection feeds each file to processFile,
 * SegmentGroupTask results come back through handle, and every finished file moves the cursor to
 * the first unfinished file. Retryable errors abandon the task and others finish it with a
 * message.
 */
package com.peldavik.catchup;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.collect.Sets;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.scrub2.ScrubOutcome;
import com.peldavik.f.scrub2.ScrubProgressCounter;
import com.peldavik.metadata.DemandType;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.policy.PolicyProcessor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CatchUpSettings;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Comparator;
import java.util.HashSet;
import java.util.NoSuchElementException;

/** Task resets replica sets and rebuilds erasure coded stripes of the files of a volume. */
public class CatchUpTask extends Callback implements CopyTask, CorrectionListener {
  /**
   * Source of the descriptor, cursor and progress tracker; package-private so FileCountCallback
   * can write collected metrics through it.
   */
  final CursorMaintenanceTask task;
  private final MetadataRequests metadataClient;
  private final ReplicaSetOperations layoutCache;
  /**
   * Created here and owned by this task: shared with every segment group built in processFile,
   * appended to the describe text and closed in close.
   */
  private final LocalStorageTarget resources;
  private final ClusterContext sequenceTracker;
  private final PolicyProcessor volumeSettings;
  private final MaintenanceDispatcher replicaService;

  /**
   * Null until start; the assert in start relies on this to reject a second start.
   */
  private TaskCallback taskCallback;
  private MAINTENANCEDATAMODEL.CatchUpSettings catchUpSettings;
  /**
   * Null until startProgressTracking runs; completeTask dereferences it, so file results must not
   * arrive before it is set.
   */
  private FileProcessingPool progressTracker;

  public CatchUpTask(
      CursorMaintenanceTask task,
      MetadataRequests client,
      ReplicaSetOperations layoutCache,
      ClusterContext sequenceTracker,
      PolicyProcessor volumeSettings,
      MaintenanceDispatcher replicaService) {
    this.task = task;
    this.metadataClient = client;
    this.layoutCache = layoutCache;
    this.sequenceTracker = sequenceTracker;
    this.volumeSettings = volumeSettings;
    this.replicaService = replicaService;
    resources = new LocalStorageTarget();
  }

  @Override
  public void start(TaskCallback taskCallback) {
    assert this.taskCallback == null : "Task already started.";

    catchUpSettings = task.getTaskDescriptor().getCatchUpSettings();
    this.taskCallback = taskCallback;

    try {
      // An ErrorResponseException from either step is passed to onFailure and start returns before
      // any metadata request is sent.
      sequenceTracker.checkUpToDate(
          task.getTaskDescriptor().getMinimumUpdateLogSequenceNumber());
      volumeSettings.invalidateVolume(task.getTaskDescriptor().getRestrictToVolumesBytes(0));
    } catch (ErrorResponseException e) {
      onFailure(e.getErrorResponse());
      return;
    }
    // If metrics were already collected, the count query is skipped and layout initialization
    // starts at once.
    if (!((ScrubProgressCounter) task.getProgressTracker())
        .getCollectedMetrics()
        .hasCollectedMetrics()) {
      // The demand type follows onlyMarkedAsCatchUpRequired, and the device filter is copied into
      // a new set; FileCountCallback then either finishes on zero files or calls initialize.
      metadataClient.getSizeAndFileCountInSet(
          task.getTaskDescriptor().getRestrictToVolumesBytes(0),
          catchUpSettings.getOnlyMarkedAsCatchUpRequired()
              ? DemandType.CATCH_UP_DEMAND
              : DemandType.PHYSICAL,
          new HashSet<>(task.getTaskDescriptor().getRestrictToDevicesList()),
          new FileCountCallback(this));
    } else {
      initialize();
    }
  }

  /**
   * Reached from start or from FileCountCallback, hence package-private and final; the answer goes
   * to LayoutCallback.
   */
  final void initialize() {
    // retrieve the latest layout version to start scrubbing
    metadataClient.getMetadataLayoutVersion(
        task.getTaskDescriptor().getRestrictToVolumes(0), new LayoutCallback(this));
  }

  /**
   * Resumes from the cursor's stored file id, which completeTask keeps at the first unfinished
   * file, so files finished in an earlier run of this descriptor are not requested again. The
   * request is registered as the tracker's filtered file counter before the pool's first
   * requestMore.
   */
  void startProgressTracking(Comparator orderBy) {
    final FileRequestSink request =
        metadataClient.createLayoutRequest(
            task.getTaskDescriptor().getRestrictToVolumesBytes(0),
            Sets.newHashSet(task.getTaskDescriptor().getRestrictToDevicesList()),
            task.getCursor().getFirstLong(),
            catchUpSettings.getDowntimeBeginTimestampMs(),
            catchUpSettings.getOnlyMarkedAsCatchUpRequired());
    ((ScrubProgressCounter) task.getProgressTracker()).setFilteredFileCounter(request);
    progressTracker = new FileProcessingPool(request, this, orderBy);
    progressTracker.requestMore();
  }

  /** Invoked once the metadata holding layout info for a file was fetched. */
  public void processFile(VolumeRef volume) {
    // A file with no layout or no segments counts as processed but adds no bytes, and is released
    // from the pool at once.
    if (volume.getFileLayout() == null || volume.getFileLayout().getSegmentList().isEmpty()) {
      ((ScrubProgressCounter) task.getProgressTracker()).incrementFilesProcessed();
      completeTask(volume);
      return;
    }

    // The SegmentGroupTask constructor can throw while building its segment tasks; the error then
    // goes to onFailure and the file is never marked finished.
    try {
      new SegmentGroupTask(
              volume,
              task.getTaskDescriptor().getRestrictToDevicesList(),
              metadataClient,
              layoutCache,
              resources,
              replicaService,
              this)
          .startSegments();
    } catch (ErrorResponseException e) {
      onFailure(e.getErrorResponse());
    }
  }

  @Override
  public void finish() {
    taskCallback.finish(null);
  }

  /**
   * Retryable errors abandon the task so it can be restarted elsewhere; any other error finishes
   * it with "message / type". Both FileCountCallback and handleError route here.
   */
  public void reportError(RPC.RPCHeader.ErrorResponse response) {
    if (ErrorClassifier.isRetryable(response)) {
      Logging.logMessage(
          6,
          this,
          "Catch up task '%s' abandoned because of a possible database failover: %s / %s",
          task.getTaskDescriptor().getTaskId(),
          response.getErrorMessage(),
          response.getErrorType());
      taskCallback.abandon(
          "Abandoned to be restarted elsewhere, because "
              + response.getErrorMessage()
              + " / "
              + response.getErrorType());
    } else {
      Logging.logError(
          4,
          this,
          new Exception(String.valueOf(response)),
          "Catch up task '%s' failed because of the unrecoverable error: %s / %s",
          task.getTaskDescriptor().getTaskId(),
          response.getErrorMessage(),
          response.getErrorType());
      taskCallback.finish(response.getErrorMessage() + " / " + response.getErrorType());
    }
  }

  public void handleError(RPC.RPCHeader.ErrorResponse response) {
    reportError(response);
  }

  /**
   * The file and its full size are counted as processed even when a segment failed; the failure is
   * recorded as an outcome before the file is released from the pool.
   */
  public void handleResult(SegmentResult result) {
    ((ScrubProgressCounter) task.getProgressTracker()).incrementFilesProcessed();
    ((ScrubProgressCounter) task.getProgressTracker())
        .addBytesProcessed(result.getVolume().getFileSize());
    setFailureStatus(result);
    completeTask(result.getVolume());
  }

  /**
   * A null layout counts as INCONSISTENT_REPLICA_SET_RESET. Both EC failure kinds count as
   * EC_REPAIR_FAILURE, and any other layout value throws UnsupportedOperationException.
   */
  private void setFailureStatus(SegmentResult result) {
    if (result.getLayout() == null) {
      ((ScrubProgressCounter) task.getProgressTracker())
          .countScrubOutcome(ScrubOutcome.INCONSISTENT_REPLICA_SET_RESET);
      return;
    }
    switch (result.getLayout()) {
      case REPLICA_RESET_FAILED:
        ((ScrubProgressCounter) task.getProgressTracker())
            .countScrubOutcome(ScrubOutcome.REPLICA_CONSISTENCY_RESET_FAILURE);
        break;
      case EC_CATCHUP_FAILED:
        ((ScrubProgressCounter) task.getProgressTracker())
            .countScrubOutcome(ScrubOutcome.EC_REPAIR_FAILURE);
        break;
      case EC_STRIPE_REBUILD_FAILED:
        ((ScrubProgressCounter) task.getProgressTracker())
            .countScrubOutcome(ScrubOutcome.EC_REPAIR_FAILURE);
        break;
      default:
        throw new UnsupportedOperationException("Unsupported error type: " + result.getLayout());
    }
  }

  @Override
  public String describe(boolean full) {
    // Before startProgressTracking only the resources' text is returned.
    return (progressTracker == null ? "" : progressTracker.describe(full))
        + resources;
  }

  /**
   * Moves the cursor to the first entry the pool still holds in its ordering. For example, with
   * ascending order and files 10, 11 and 12 unfinished, finishing 10 moves the cursor to 11.
   */
  private void completeTask(VolumeRef volume) {
    progressTracker.markFinished(volume.getFileId());
    try {
      task.getCursor().setFirstLong((Long) progressTracker.first());
    } catch (NoSuchElementException e) {
      // no unfinished files left
    }
  }

  @Override
  public void close() {
    resources.close();
  }

  @Override
  public void handle(Object o) {
    // Results of the SegmentGroupTask built in processFile arrive here, because this task is its
    // parent callback.
    handleResult((SegmentResult) o);
  }

  @Override
  public void onError(Object o) {
    handleError((RPC.RPCHeader.ErrorResponse) o);
  }

  @Override
  public void onCorrection(CorrectionEvent entry) {
    // Pool entries are cast to VolumeRef; each one starts the per-file work.
    processFile((VolumeRef) entry);
  }
}
