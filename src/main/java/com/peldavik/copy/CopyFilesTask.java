package com.peldavik.copy;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.common.copy.CopyType;
import com.peldavik.common.copy.LocationType;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.copyfiles.CopyFilesJob;
import com.peldavik.copyfiles.CopyNamespace;
import com.peldavik.copyfiles.FileEntry;
import com.peldavik.copyfiles.MrcMetadataClient;
import com.peldavik.copyfiles.S3CopyTask;
import com.peldavik.copyfiles.TmpDirectory;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.concurrent.atomic.AtomicInteger;

public class CopyFilesTask implements CopyTask {
  private static final long serialVersionUID = 1L;

  private final String taskId;
  private final CopyJobInfo config;
  private final CursorMaintenanceTask descriptor;
  private final CopyJobFactory destinationProvider;
  private final MaintenanceTaskExecutor scheduler;
  private final AccessContext copyHelper;
  private final RetryDispatcher client;

  // Completion state. Thread-safe.
  final AtomicInteger pendingCount;
  final CopyFilesProgressTracker progress;

  // Destination (copyworker dst) state
  private MrcMetadataClient destination;
  private CopyNamespace transfer;
  private final CopyWorkerDispatcher jobs;

  private final HttpClient2 serviceContext;
  private CopyFilesJob s3Copier;
  TmpDirectory fileCopier;
  TaskCallback listener;

  CopyFilesTask(
      CursorMaintenanceTask task,
      CopyJobFactory factory,
      HttpClient2 httpClientFactory,
      CopyJobFactory2 jobFactory,
      MetadataRequests metadataRequests,
      MaintenanceTaskExecutor scheduler,
      RetryDispatcher client,
      CopyJobInfo copyConfig) {
    this.descriptor = task;
    this.client = client;
    this.taskId = task.getTaskDescriptor().getTaskId();
    this.progress = (CopyFilesProgressTracker) task.getProgressTracker();
    this.serviceContext = httpClientFactory;
    this.destinationProvider = factory;
    this.scheduler = scheduler;
    this.config = copyConfig;
    this.copyHelper = CopyFilesTask2.createAccessContext(task, scheduler);
    // Starts at 1 rather than 0, so reaching zero in onFileDone needs one more decrement than the
    // number of files handled.
    this.pendingCount = new AtomicInteger(1);
    this.jobs = jobFactory.createJob(metadataRequests, copyHelper, copyConfig.getCopyId());

    // The constructor accepts only an S3 to Peldavik plain copy; other combinations fail here only
    // with assertions enabled.
    assert copyConfig.getSource().getLocationType() == LocationType.S3;
    assert copyConfig.getDestination().getLocationType() == LocationType.PELDAVIK;
    assert copyConfig.getCopyType() == CopyType.COPY;
  }

  /**
   * Starts the task: checks the copy configuration and continues with {@link
   * #setUpDestination()} once that is done.
   */
  @Override
  public void start(TaskCallback listener) {
    // A second start is detected only with assertions enabled; it would otherwise replace the
    // listener.
    assert this.listener == null : "Task already started.";
    this.listener = listener;
    CopyJobFactory.checkAndRun(config, destinationProvider, new SetupCallback(this));
  }

  /**
   * Continue after the destination is set up. Create the S3 copier, {@link #s3Copier}, and the
   * fileCopier, {@link #fileCopier}, before starting the copy {@link #startCopy()}. Runs at the end
   * of destination setup callback, thus may not use the initial calling thread.
   */
  final void setUpDestination() {
    try {
      destination = destinationProvider.createDestination(config);
    } catch (ErrorResponseException e) {
      handleError("while setting up destination", e.getErrorResponse());
      return;
    }

    // Callback for the listed files, bound to the current task run.
    Callback onEntry = scheduler.wrapCallback(descriptor.getTaskRunId(), new FileEntryCallback(this));
    // A null wrapper means the task run is no longer current, so setup stops silently without
    // reporting.
    if (onEntry == null) {
      return;
    }
    // Hook up the S3 copy loop to start copying.
    s3Copier =
        new CopyFilesJob(
            serviceContext,
            client,
            config.getDelegationCredentials(),
            copyHelper,
            config.getSource().getBucketUrl(),
            config.getSource().getAccessKeyId(),
            config.getSource().getAccessKeySecret(),
            config.getFilter(),
            config.getSource().getPrefix(),
            descriptor.getCursor().getPayloadByteString().toStringUtf8(),
            config.getCopyOptions(),
            onEntry);
    // Create the directory for temporary files to copy the file data into.
    fileCopier = new TmpDirectory(descriptor, destination);
    // Copying starts only after the temporary directory exists, since copied data is written there
    // first.
    fileCopier.createDirectory(new StartCopyCallback(this));
  }

  /**
   * Continue after the temporary file copy directory has been set up: Create the transaction and
   * start the S3 read & copy loop. Runs at the end of the directory creation callback, thus may not
   * use the initial calling thread.
   */
  final void startCopy() {
    // The transaction must exist before the copier starts, because the entries it lists are copied
    // through it.
    transfer = new CopyNamespace(destination, config.getDelegationCredentials(), 1L);
    s3Copier.start();
  }

  @Override
  public void cancel(TaskCallback listener) {
    assert this.listener == listener;
    try {
      jobs.cancelCopy();
    } catch (ErrorResponseException e) {
      Logging.logMessage(
          Logging.LEVEL_INFO,
          this,
          "Error during cancelling task %s when cancelling all associated Copyworker jobs: %s",
          taskId,
          e);
    }
    // Do not wait for the release of copyworkers or the cleanup of the tmp directory.
    listener.finish(null);
  }

  /** Starts copying one file entry on a callback bound to the current task run. */
  void runCopy(final FileEntry entry) {
    // Done callback for copying the current entry.
    final Callback onDone =
        scheduler.wrapCallback(descriptor.getTaskRunId(), new CopyDoneCallback(this, entry));
    // Entries arriving after the task run has changed are dropped without being counted.
    if (onDone == null) {
      return;
    }
    launchCopy(entry, onDone);
  }

  private void launchCopy(final FileEntry entry, final Callback onDone) {
    new S3CopyTask(
            descriptor.getTaskRunId(),
            config.getDelegationCredentials(),
            config.getSource(),
            destination,
            transfer,
            fileCopier.getFileId(),
            entry,
            jobs,
            scheduler,
            onDone)
        .startCopy();
  }

  void recordFileError(FileEntry dir) {
    progress.countNoActionFile();
    onFileDone(dir);
  }

  /** Handle an error after trying to copy a file. Runs asynchronously. */
  void handleCopyError(FileEntry fileEntry, TaskResult error) {
    if (!(error instanceof TaskFailure)) {
      throw new UnsupportedOperationException("Unknown copy error type: " + error);
    }
    TaskFailure requestError = (TaskFailure) error;
    String errorMessage = requestError.getDetails();
    // The file is counted as done before its error category is recorded.
    onFileDone(fileEntry);
    switch (requestError.getOperation()) {
      case CREATE_TMP_FILE:
        progress.recordCreationError(fileEntry, errorMessage);
        break;
      case COPY_FILE_DATA:
        // An ENTITY_NOT_FOUND error counts as a file that needs no action.
        if (requestError.getErrorResponse().getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) {
          progress.countNoActionFile();
        } else {
          progress.recordCopyError(fileEntry, errorMessage);
        }
        break;
      case COMMIT_TMP_FILE:
        progress.recordCommitError(fileEntry, errorMessage);
        break;
      default:
        throw new UnsupportedOperationException(
            "Unknown file copy operation: " + requestError.getOperation());
    }
  }

  @Override
  public String describe(boolean detailed) {
    // Before the destination is set up there is no copier, so the report is empty.
    if (s3Copier == null) {
      return "";
    } else {
      return s3Copier.describeProgress(detailed);
    }
  }

  /**
   * Called asynchronously after a file has been handled. Finishes the task once no file is pending
   * and moves the cursor past the given entry.
   */
  void onFileDone(FileEntry cursorUpdate) {
    // Once the task left RUNNING, neither the pending count nor the cursor moves, so a cancelled
    // state is kept.
    if (progress.getTaskState() != MAINTENANCEDATAMODEL.TaskState.State.RUNNING) {
      // Do not update the state. The task has moved to a different state
      // (e.g. cancelled), that state must not be overwritten.
      return;
    }
    // Reaching zero triggers finalization once; the cursor update below still runs for this entry.
    if (pendingCount.decrementAndGet() == 0) {
      // The last pending file is done: finish the copy jobs, then delete the temporary files
      // directory.
      finalizeTask(new FinishCallback(this));
    }
    if (cursorUpdate == null) {
      return;
    }
    // The cursor moves past this entry so a restarted run resumes after it.
    s3Copier.updateCursor(cursorUpdate, descriptor.getCursor());
  }

  final void finishTask(String message) {
    // Delete the temporary files directory, then finish the task with the message.
    fileCopier.deleteDirectory(new FinishWithMessageCallback(this, message));
  }

  private void finalizeTask(Callback next) {
    // Copy jobs are released before the next callback runs.
    jobs.finishCopy(new ReleaseCallback(this, next));
  }

  private String describe() {
    return "CopyFilesTask " + taskId;
  }

  final void handleError(String message, RPC.RPCHeader.ErrorResponse error) {
    // Errors that a new volume primary can retry abandon the task instead of failing it, so the
    // run can resume there.
    if (ErrorClassifier.isRetryable(error)) {
      // The task is abandoned rather than failed, so it can continue on the new volume primary.
      Logging.logMessage(
          Logging.LEVEL_INFO,
          this,
          describe()
              + " abandoned %s because of error from database: %s / %s, will continue on new volume primary",
          message,
          error.getErrorMessage(),
          error.getErrorType());
      listener.abandon(
          "Abandoned "
              + message
              + " because of error "
              + error.getErrorMessage()
              + " / "
              + error.getErrorType());
    } else {
      Logging.logMessage(
          Logging.LEVEL_WARN,
          this,
          describe() + " failed %s because of the unrecoverable error: %s",
          message,
          error);
      // Unrecoverable errors still go through finishTask so the temporary directory is deleted
      // first.
      finishTask("Failed " + message + ": " + error.getErrorMessage() + " / " + error.getErrorType());
    }
  }
}
