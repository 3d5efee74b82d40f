package com.peldavik.f.reaccount;

import static com.peldavik.f.reaccount.ReadSource.DATABASE_LOG;
import static com.peldavik.proto.MAINTENANCEDATAMODEL.ReaccountVolumeProgress.Step.CHECKPOINTING;
import static com.peldavik.proto.MAINTENANCEDATAMODEL.ReaccountVolumeProgress.Step.READING_CHECKPOINT_AND_LOG;
import static com.peldavik.proto.MAINTENANCEDATAMODEL.ReaccountVolumeProgress.Step.SETUP_STREAMING;
import static com.peldavik.proto.MAINTENANCEDATAMODEL.ReaccountVolumeProgress.Step.WRITE_NEW_ACCOUNTING;

import com.google.common.base.Preconditions;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.metadata.DemandType;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.accounting.UsageAccumulator;
import com.peldavik.proto.MRCMANAGEMENT.LogSequenceNumber;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Collections;

/**
 * The state machine to run the reaccounting of a volume. Uses the callbacks defined in this
 * package as states in the state machine and handles errors directly.
 */
public class ReaccountTask implements CopyTask {
  final MaintenanceTask context;
  private final MetadataRequests metadataService;

  /**
   * Called when the reaccounting task terminates either with or without an error. Initialized by
   * {@link #start(TaskCallback)}.
   */
  TaskCallback completion;

  /**
   * The ongoing reaccounting session. An accumulator that is initially read from the checkpoint and
   * then adds changes from the log on top. After that it is persisted as the new checkpoint.
   */
  private UsageAccumulator accountingSession;

  /**
   * Flag to indicate whether the task is currently scheduled for checkpoint changeset streaming. If
   * {@link #close()} is called without this flag being set to {@code false}, then a request is
   * sent to the database to drop the subscription.
   */
  boolean checkpointed;

  public ReaccountTask(MaintenanceTask task, MetadataRequests metadataService) {
    this.context = task;
    this.metadataService = metadataService;
  }

  @Override
  public void start(TaskCallback completion) {
    // One-shot: a second start would overwrite the completion callback.
    assert this.completion == null : "Task already started.";
    this.completion = completion;

    // When metrics were already collected, the up-front size query is skipped and checkpointing
    // starts at once.
    if (((ReaccountProgressReporter) this.context.getProgressTracker()).getCollectedMetrics()
        .hasCollectedMetrics()) {
      beginCheckpoint();
    } else {
      // get the total size up front (instead of during the reaccounting)
      metadataService.getSizeAndFileCountInSet(context.getTaskDescriptor()
              .getRestrictToVolumesBytes(0), DemandType.LOGICAL, Collections.emptySet(),
          new CheckpointCallback(this));
    }
  }

  final void beginCheckpoint() {
    // A fresh accumulator per checkpoint; the reporter reads its entry count for file progress.
    this.accountingSession = new UsageAccumulator();
    ((ReaccountProgressReporter) this.context.getProgressTracker()).setFileCounter(
        this.accountingSession);
    ((ReaccountProgressReporter) this.context.getProgressTracker()).setStep(
        CHECKPOINTING);

    // CheckpointCreatedCallback is expected to go on to setupStreaming with the checkpoint's
    // sequence number.
    this.metadataService.createVolumeCheckpoint(
        this.context.getTaskDescriptor().getRestrictToVolumesBytes(0),
        new CheckpointCreatedCallback(this));
  }

  void setupStreaming(LogSequenceNumber sequenceNumber) {
    ((ReaccountProgressReporter) this.context.getProgressTracker()).setStep(
        SETUP_STREAMING);

    // The accumulator receives live updates; the callback marks the task checkpointed so close
    // drops the subscription.
    this.metadataService.subscribeToUpdateStream(
        this.accountingSession,
        this.context.getTaskDescriptor().getRestrictToVolumesBytes(0), new LogSequenceCallback(this,
            sequenceNumber));
  }

  final void readCheckpointAndLog(final LogSequenceNumber startSequenceNumber,
      final LogSequenceNumber endSequenceNumber) {
    ((ReaccountProgressReporter) this.context.getProgressTracker()).setStep(
        READING_CHECKPOINT_AND_LOG);

    // counts down both reads and reports only the first error to the task
    final Callback next = new ReadCompletionCounter(this);

    // use the checkpoint as initial value and add the live update stream on top
    this.metadataService.iterateVolumeAccounting(this.accountingSession,
        this.context.getTaskDescriptor().getRestrictToVolumesBytes(0),
        startSequenceNumber,
        new CheckpointReadCallback(this, next));

    // A null end sequence number means the log read is counted as done right away, so the counter
    // still reaches zero.
    if (endSequenceNumber == null) {
      // without an end of the database log there is nothing to read from it
      next.onSuccess(DATABASE_LOG);
    } else {
      // Runs alongside the checkpoint read; whichever finishes last triggers writeNewAccounting.
      this.metadataService.iterateVolumeAccountingDbLog(this.accountingSession,
          this.context.getTaskDescriptor().getRestrictToVolumesBytes(0), startSequenceNumber,
          endSequenceNumber, new DatabaseLogReadCallback(this, next));
    }
  }

  final void writeNewAccounting() {
    ((ReaccountProgressReporter) this.context.getProgressTracker()).setStep(
        WRITE_NEW_ACCOUNTING);
    this.metadataService.writeNewVolumeAccounting(this.accountingSession,
        this.context.getTaskDescriptor().getRestrictToVolumesBytes(0),
        new ReaccountCompletionCallback(this));
  }

  void handleError(ErrorResponse response) {
    // A possible failover abandons the task so it can restart elsewhere; any other error finishes
    // it with the message.
    if (ErrorClassifier.isRetryable(response)) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Reaccounting task '%s' abandoned because of a "
              + "possible database failover: %s / %s", this.context.getTaskDescriptor().getTaskId(),
          response.getErrorMessage(), response.getErrorType());

      this.completion.abandon(
          "Abandoned to be restarted elsewhere, because " + response
              .getErrorMessage() + " / " + response.getErrorType());
    } else {
      Logging.logMessage(Logging.LEVEL_WARN, this,
          "Reaccounting task '%s' failed because of the " + "unrecoverable error: %s / %s",
          this.context.getTaskDescriptor().getTaskId(), response.getErrorMessage(),
          response.getErrorType());
      this.completion.finish(
          response.getErrorMessage() + " / " + response
              .getErrorType());
    }
  }

  @Override
  public String describe(boolean verbose) {
    return (this.accountingSession == null) ? "" : this.accountingSession.toReport(verbose);
  }

  @Override
  public void close() {
    // Cleared only after the new accounting is written, so any earlier exit drops the subscription
    // here.
    if (this.checkpointed) {
      // the subscription is still there, so drop it
      try {
        this.metadataService.dropSubscription(
            this.context.getTaskDescriptor().getRestrictToVolumesBytes(0));
      } catch (ErrorResponseException e) {
        // Expected failures are tolerated; anything else throws IllegalStateException from close.
        Preconditions.checkState(ErrorClassifier.isRetryableException(e),
            "Unexpected database access failure: " + e);
      }
    }
  }
}
