package com.peldavik.placement;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.client.JniFileOperations;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.ChunkFetchDispatcher;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.MRCDATAMODEL.FileErrorDetails.ErrorCode;
import com.peldavik.proto.MRCMANAGEMENT.StorageFileCorrections;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Enforces the placement policy for a single file. Corrections are applied per
 * segment and the combined result is handed to the callback.
 */
public class FilePlacementEnforcer extends Callback {

  /** Receives the result of the file. */
  final Callback callback;
  /** Whether deletes are skipped for devices in drain mode. */
  final boolean skipDeleteForDrainMode;
  /** The file to process. */
  final VolumeRef file;
  /** The current task state and result for the file. */
  final FileTaskState taskState;
  /** Progress recorder of the task, may be null. */
  final FileProgressRecorder listener;
  /** Storage descriptor with the newest file layout reported by the segments. */
  private FILEDATAMODEL.FileStorageDescriptor storageDescriptor;
  private final MetadataRequests metadata;
  private final ReplicaSetOperations placementContext;
  final ChunkFetchDispatcher placementService;
  private final LocalStorageTarget replicaSource;
  private final JniFileOperations client;
  private final MaintenanceDispatcher context;
  /** Number of segments which have not reported yet. */
  int pendingResponses;

  public FilePlacementEnforcer(
      VolumeRef file,
      MetadataRequests metadata,
      ReplicaSetOperations placementContext,
      ChunkFetchDispatcher placementService,
      JniFileOperations client,
      LocalStorageTarget replicaSource,
      MaintenanceDispatcher context,
      boolean skipDeleteForDrainMode,
      FileProgressRecorder listener,
      Callback callback) {
    this.metadata = metadata;
    this.placementContext = placementContext;
    this.placementService = placementService;
    this.client = client;
    this.replicaSource = replicaSource;
    this.context = context;
    this.callback = callback;
    this.file = file;
    this.skipDeleteForDrainMode = skipDeleteForDrainMode;
    this.listener = listener;
    this.storageDescriptor = file.getFileStorageDescriptor();
    this.taskState = new FileTaskState(this);
  }

  /**
   * Acts on the correction status of the file: reports it unchanged, handles
   * orphaned or expired files, or starts the corrections of each segment.
   */
  public void execute() {
    // Each branch must end in exactly one call to the callback, either directly or through the
    // callback of the request it starts; a branch that returns without one leaves the file
    // unreported.
    switch (file.getCorrectionStatus()) {
      case OK -> {
        assert file.getCorrections().isEmpty();
        callback.onSuccess(taskState);
      }
      case FILE_ORPHANED -> {
        assert file.getCorrections().isEmpty();
        taskState.status = PlacementEvent.ORPHANED_FILE;
        metadata.forgetOrphanedFile(
            file.getVolumeId(), file.getFileId(), false, new PlacementListCallback(this));
      }
      case REPLICA_SET_DOES_NOT_MATCH_POLICY -> {
        taskState.status = PlacementEvent.REPLICA_SET_POLICY_MISMATCH;
        if (file.getCorrections().isEmpty()) {
          callback.onSuccess(taskState);
        } else {
          Multimap<Long, MRCMANAGEMENT.StorageFileCorrections> segments =
              HashMultimap.create();
          for (MRCMANAGEMENT.StorageFileCorrections correction : file.getCorrections()) {
            segments.put(correction.getSegmentOffset(), correction);
          }
          // Set before any placer starts, because a placer may report synchronously and would
          // otherwise decrement a counter that is still zero. Example: corrections at offsets 0, 0
          // and 4096 give two segments, so two responses are expected.
          pendingResponses = segments.keySet().size();
          try {
            for (long segment : segments.keySet()) {
              SegmentPlacer placer =
                  new SegmentPlacer(
                      file,
                      segment,
                      metadata,
                      placementContext,
                      replicaSource,
                      client,
                      context,
                      segments.get(segment),
                      skipDeleteForDrainMode,
                      this);
              placer.startPending();
            }
          } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
          }
        }
      }
      case FILE_UNKNOWN_TO_VOLUME, VOLUME_UNKNOWN -> {
        taskState.volumeUnknown = true;
        callback.onSuccess(taskState);
      }
      case TMP_FILE_EXPIRED, RETENTION_EXPIRED -> {
        assert file.isExpired() : file;
        taskState.status = PlacementEvent.RETENTION_EXPIRED;
        long version = file.getVersion();
        ByteString metadataVersion = file.getMetadataVersion();
        client.deleteFile(
            file.getVolumeId(), version, metadataVersion, file.getFileId(),
            new RetentionExpiredCallback(this));
      }
      // Any status not listed here is treated as fatal, not skipped, so a new status value needs
      // its own branch.
      default -> FatalErrorHandler.handle(
          new UnsupportedOperationException(
              file.getCorrectionStatus() + " not supported by the enforce file placement task"));
    }
  }

  /**
   * Collects the result of one segment. Fatal states are recorded as file
   * errors right away; once all segments have reported, the newest storage
   * descriptor is stored on the file and the task is finished.
   *
   * @param result the result of a single segment
   */
  public void handleReplicaResult(SegmentStatus result) {
    // After a file error has been recorded, later segment results are dropped so the callback is
    // called only once.
    if (taskState.reported) {
      return;
    }

    recordResultFlags(result);

    // A failed segment makes the whole file get read again, so the file error is not recorded in
    // that case.
    if (!taskState.failed) {
      if (taskState.status == PlacementEvent.MAJORITY_INACCESSIBLE) {
        failWithCode(
            MRCDATAMODEL.FileErrorDetails.ErrorCode.MAJORITY_INACCESSIBLE, taskState.statusMessage);
        return;
      }

      if (taskState.status == PlacementEvent.LOST) {
        failWithCode(MRCDATAMODEL.FileErrorDetails.ErrorCode.LOST, taskState.statusMessage);
        return;
      }

      // An erasure coding repair failure is recorded with the same LOST error code as a lost file.
      if (taskState.status == PlacementEvent.EC_REPAIR_FAILED) {
        failWithCode(MRCDATAMODEL.FileErrorDetails.ErrorCode.LOST, taskState.statusMessage);
        return;
      }
    }

    // Keeps the descriptor with the highest layout version; on equal versions the one already held
    // wins.
    if (result.getDescriptor().getFileLayout().getVersion()
        > storageDescriptor.getFileLayout().getVersion()) {
      storageDescriptor = result.getDescriptor();
    }

    // Segments that took an early return above never decrement this, so the file finishes through
    // the file error path instead.
    pendingResponses--;
    if (pendingResponses == 0) {
      file.setFileStorageDescriptor(storageDescriptor);
      finishOrUpdate();
    }
  }

  /**
   * Record status flags from a segment result. These flags are sticky: once a
   * segment reports them, the task-level summary reflects them.
   */
  private void recordResultFlags(SegmentStatus result) {
    if (result.isNotFound()) {
      taskState.volumeUnknown = true;
      return;
    }
    if (result.isSkipped()) {
      taskState.deferred = true;
      return;
    }
    if (result.isUnavailable()) {
      taskState.failed = true;
      return;
    }
    if (result.isIncomplete()) {
      taskState.skipDelete = true;
    }
    if (result.getCode() != PlacementEvent.OK) {
      taskState.status = result.getCode();
      taskState.statusMessage = result.getErrorMessage();
    }
  }

  public void reportError(RPC.RPCHeader.ErrorResponse errorResponse) {
    if (taskState.reported) {
      return;
    }
    taskState.reported = true;
    callback.onFailure(errorResponse);
  }

  /**
   * Validates the file size of a corrected file, otherwise reports the result
   * directly.
   */
  private void finishOrUpdate() {
    // Only a file that kept the policy mismatch status, meaning no segment reported a worse code,
    // has its size validated after correction.
    if (taskState.volumeUnknown
        || taskState.status != PlacementEvent.REPLICA_SET_POLICY_MISMATCH) {
      callback.onSuccess(taskState);
    } else {
      client.queueUpdateFileSize(
          file.resolveStorageDescriptor(storageDescriptor),
          file.getVolumeId(),
          file.getFileId(),
          new FileSizeValidationCallback(this));
    }
  }

  private void failWithCode(
      MRCDATAMODEL.FileErrorDetails.ErrorCode errorCode, String logMsg) {
    failTask(errorCode, logMsg, null);
  }

  /**
   * Marks the task as reported and records the file error in the metadata.
   * @param code error code to be used by the file error details.
   * @param logMsg message to be added to the metadata.
   * @param message log message that describes the cause.
   */
  final void failTask(
          MRCDATAMODEL.FileErrorDetails.ErrorCode code, String logMsg, String message) {
    taskState.reported = true;
    metadata.setFileError(
        taskState.getFile().getVolumeId(),
        taskState.getFile().getFileId(),
        code,
        logMsg,
        new PlacementLogCallback(this, message));
  }

  @Override
  public void handle(Object response) {
    handleReplicaResult((SegmentStatus) response);
  }

  @Override
  public void onError(Object errorResponse) {
    reportError((RPC.RPCHeader.ErrorResponse) errorResponse);
  }
}
