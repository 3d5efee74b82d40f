/*
 * Runs an RPC service that copies data between two endpoints, using a job registry keyed by copy
 * ID and two bounded thread pools. startCopy checks the request, builds and validates both
 * endpoints, and registers a task. A newly registered task goes to the small or large pool
 * according to its estimated byte count, while a request for an ID already registered attaches to
 * the existing task. cancelCopy, getCopyStatus and getAllCopyJobs read that registry by ID or
 * prefix and reply with results built by each task. A single scheduler thread runs periodic
 * cleanup and initial-response tasks, and shutdown stops the pools and scheduler before cancelling
 * every registered task.
 */
package com.peldavik.data.copy;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.client.ClientConnection;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.health.ActivityLog;
import com.peldavik.http.HttpClient2;
import com.peldavik.proto.COPYWORKER.CancelCopyRequest;
import com.peldavik.proto.COPYWORKER.CancelCopyResponse;
import com.peldavik.proto.COPYWORKER.CopyEntry;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.COPYWORKER.CopyworkerSlots;
import com.peldavik.proto.COPYWORKER.GetAllCopyJobsRequest;
import com.peldavik.proto.COPYWORKER.GetAllCopyJobsResponse;
import com.peldavik.proto.COPYWORKER.GetCopyStatusRequest;
import com.peldavik.proto.COPYWORKER.GetCopyStatusResponse;
import com.peldavik.proto.COPYWORKER.StartCopyRequest;
import com.peldavik.proto.COPYWORKER.StartCopyResponse;
import com.peldavik.proto.COPYWORKERServiceSkeleton;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import com.peldavik.statusserver.StatusProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CopyWorker extends COPYWORKERServiceSkeleton implements StatusProvider {
  public static final IntegerConstant largeFileCopyExecutors =
      new IntegerConstant("copyworker.largeFileCopyExecutors", 5);
  /**
   * Serves as the queue capacity of the large-file pool. Its default is read from
   * largeFileCopyExecutors when the class loads, so the default of 5 threads gives 10 queued jobs.
   */
  public static final IntegerConstant maxConcurrentLargeFileJobs =
      new IntegerConstant(
          "copyworker.maxConcurrentLargeFileJobs", 2 * largeFileCopyExecutors.get());

  private static final IntegerConstant smallFileCopyExecutors =
      new IntegerConstant("copyworker.smallFileCopyExecutors", 30);
  /**
   * Serves as the queue capacity of the small-file pool. With the default of 30 threads, the
   * default queue holds 90 jobs.
   */
  private static final IntegerConstant maxConcurrentSmallFileJobs =
      new IntegerConstant(
          "copyworker.maxConcurrentSmallFileJobs", 3 * smallFileCopyExecutors.get());

  /**
   * Defaults to 200 * 1024 * 1024 = 209,715,200 bytes, which is computed in int arithmetic and
   * stays below Integer.MAX_VALUE.
   */
  public static final LongConstant smallFileSizeLimit =
      new LongConstant("copyworker.smallFileSizeLimit", 200 * 1024 * 1024);

  private static final TimeConstant cleanupPeriod =
      new TimeConstant("copyworker.cleanupPeriod", 30, TimeUnit.SECONDS);
  /**
   * Serves two purposes: it is the scheduler period of InitialResponseTask, and its millisecond
   * value is the delay handed to setResponseHandler when a duplicate startCopy attaches to a
   * running job.
   */
  static final TimeConstant copyInitialResponseDelay =
      new TimeConstant("copyworker.copyInitialResponseDelay", 10, TimeUnit.SECONDS);

  static final ActivityLog activityLog = new ActivityLog("/copyworker/activity", "datamover");

  private final HttpClient2 fileSystemContext;

  /**
   * Holds jobs keyed by copy ID and is shared by all RPC handlers. The scheduled tasks can reach
   * it through the worker instance passed to them.
   */
  final TaskRegistry copyJobs = new TaskRegistry();

  private final ScheduledExecutorService scheduler;

  // We use two seperate thread pools: one for jobs with a 'large' expected data transfer, and one
  // for jobs with 'small' expected data transfer.
  private final ThreadPoolExecutor smallFileExecutor;
  private final ThreadPoolExecutor largeFileExecutor;
  /**
   * Holds one pool built from the parent connection, which every CopyEndpoint created in startCopy
   * shares.
   */
  private final ClientPool clientPool;

  public CopyWorker(ClientConnection parentConn, HttpClient2 fileSystemContext) {
    clientPool = new ClientPool(new PooledClient(parentConn));
    this.fileSystemContext = fileSystemContext;
    // Core and maximum sizes are equal, so the pool keeps a fixed thread count. Once all threads
    // are busy, further jobs wait in the bounded queue, and when that queue is full, execute
    // throws the RejectedExecutionException that startCopy catches.
    largeFileExecutor =
        new ThreadPoolExecutor(
            largeFileCopyExecutors.get(),
            largeFileCopyExecutors.get(),
            60,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(maxConcurrentLargeFileJobs.get()),
            new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                .setNameFormat("CpWkr-L-%d")
                .build());
    largeFileExecutor.allowCoreThreadTimeOut(true); // Kill available Threads after 60s.

    smallFileExecutor =
        new ThreadPoolExecutor(
            smallFileCopyExecutors.get(),
            smallFileCopyExecutors.get(),
            60,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(maxConcurrentSmallFileJobs.get()),
            new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                .setNameFormat("CpWkr-S-%d")
                .build());
    smallFileExecutor.allowCoreThreadTimeOut(true);

    // Runs both periodic tasks on one thread, so a run of one task never overlaps a run of the
    // other.
    scheduler =
        Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                .setNameFormat("CpWkrInitialResponseAndCleanup-%d")
                .build());

    // Each task first runs after one full period, 30 s by default for cleanup. With a fixed delay,
    // the next run is counted from the end of the previous one.
    scheduler.scheduleWithFixedDelay(
        new CleanupTask(this), cleanupPeriod.getInS(), cleanupPeriod.getInS(), TimeUnit.SECONDS);
    scheduler.scheduleWithFixedDelay(
        new InitialResponseTask(this),
        copyInitialResponseDelay.getInS(),
        copyInitialResponseDelay.getInS(),
        TimeUnit.SECONDS);
  }

  /**
   * Both pool fields point at the same executor here, so every job runs on it whatever its size,
   * and both slot counts subtract the same queue. No scheduler exists, so no periodic tasks run,
   * which is why shutdown checks scheduler for null.
   */
  CopyWorker(
      ThreadPoolExecutor smallFileExecutor,
      ClientPool clientPool,
      HttpClient2 fileSystemContext) {
    this.smallFileExecutor = smallFileExecutor;
    this.largeFileExecutor = smallFileExecutor;
    this.scheduler = null;
    this.clientPool = clientPool;
    this.fileSystemContext = fileSystemContext;
  }

  @Override
  public void startCopy(StartCopyRequest request, RpcContext context) {
    ServiceAccessControl.allowOnlyServices(context);

    ErrorResponses.checkArgument(
        request.hasSource()
            && request.hasTarget()
            && request.hasStartOffset()
            && request.hasCopyId(),
        "Missing arguments in request %s",
        request);
    // A length of -1 passes this check, but any value below -1 is rejected.
    ErrorResponses.checkArgument(request.getLength() >= -1, "Invalid length: %s", request);
    final String copyId = request.getCopyId();

    // Both endpoints are validated before anything is registered or queued.
    CopyEndpoint source = new CopyEndpoint(request.getSource(), clientPool, fileSystemContext);
    source.validate();
    CopyEndpoint target = new CopyEndpoint(request.getTarget(), clientPool, fileSystemContext);
    target.validate();

    CopyWorkerTask copyWorkerTask =
        new CopyWorkerTask(
            source,
            target,
            request.getStartOffset(),
            request.getLength(),
            request.getDoNotTruncateTargetBeforeCopy(),
            request.getTaskId(),
            context);

    try {
      // A returned reference identical to the new task is treated as meaning the new task was
      // stored. Any other reference is a job already registered under this ID, so a repeated ID
      // never queues a second task.
      CopyWorkerTask existingCopyJob = copyJobs.putTask(copyId, copyWorkerTask);
      if (existingCopyJob == copyWorkerTask) {
        // The chosen pool depends only on the estimate. For example, an estimate of -1 goes to the
        // large pool and one of 100 MiB goes to the small pool.
        if (isLargeFile(request.getEstimatedBytesToCopy())) {
          largeFileExecutor.execute(copyWorkerTask);
        } else {
          smallFileExecutor.execute(copyWorkerTask);
        }
        // The counter is incremented only after execute returns, so a rejected job is never
        // counted.
        CopyWorkerTask.queuedCopyJobs.increment();
      } else {
        // An existing copy job is running; attach to it and respond after a delay instead of
        // immediately.
        existingCopyJob.setResponseHandler(context, copyInitialResponseDelay.getInMs());
      }
    } catch (RejectedExecutionException e) {
      // Removing the registration lets a later request reuse the ID. The client is told no job was
      // created instead of receiving an error.
      copyJobs.removeTask(copyId);
      context.sendResponse(StartCopyResponse.newBuilder().setNewCopyJobCreated(false).build(), null);
    }
  }

  private boolean isLargeFile(long expectedBytesToCopy) {
    // An estimate exactly at the limit counts as small because the comparison is strict. Any
    // negative estimate counts as large.
    if (expectedBytesToCopy < 0 || expectedBytesToCopy > smallFileSizeLimit.get()) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void cancelCopy(CancelCopyRequest request, RpcContext context) {
    ServiceAccessControl.allowOnlyServices(context);

    ErrorResponses.checkArgument(
        request.hasCopyId(), "Missing arguments in request %s", request);

    // An unknown ID yields successfulCancel false with no last result.
    boolean successfulCancel = false;

    String copyId = request.getCopyId();
    CopyWorkerTask copyJob = copyJobs.getTask(copyId);
    CopyResult lastCopyResult = null;
    if (copyJob != null) {
      successfulCancel = copyJob.cancel();
      // The result is built after cancel(), so it reflects the task's state after the cancel
      // attempt.
      lastCopyResult = copyJob.buildResult();
    }
    CancelCopyResponse.Builder respBuilder =
        CancelCopyResponse.newBuilder().setSuccessfulCancel(successfulCancel);
    if (lastCopyResult != null) {
      respBuilder.setLastCopyResult(lastCopyResult);
    }
    context.sendResponse(respBuilder.build(), null);
  }

  @Override
  public void getCopyStatus(GetCopyStatusRequest request, RpcContext context) {
    ServiceAccessControl.allowOnlyServices(context);

    GetCopyStatusResponse.Builder respBuilder = GetCopyStatusResponse.newBuilder();
    // Produces one result per requested ID in request order, with INVALID_ID for IDs not in the
    // registry. The assert below checks that the counts match.
    for (String copyId : request.getCopyIdList()) {
      final CopyWorkerTask copyJob = copyJobs.getTask(copyId);
      CopyResult result;
      if (copyJob != null) {
        result = copyJob.buildResult();
        // The result is captured before removeIfFailedRetry runs, so any removal it performs does
        // not change what this response reports.
        copyJobs.removeIfFailedRetry(copyId, result.getCopyStatus());
      } else {
        result = CopyResult.newBuilder()
            .setCopyStatus(CopyResult.CopyStatusType.INVALID_ID).build();
      }

      // Overwrites the copy ID on each result so that every entry carries the ID the caller asked
      // for.
      result = result.toBuilder().setCopyId(copyId).build();
      respBuilder.addCopyResult(result);
    }
    respBuilder.setAvailableCopyworkerSlots(
        CopyworkerSlots.newBuilder()
            .setAvailableSmallCopySlots(getAvailableSmallCopySlots())
            .setAvailableLargeCopySlots(getAvailableLargeCopySlots()));

    assert(request.getCopyIdCount() == respBuilder.getCopyResultCount());

    context.sendResponse(respBuilder.build(), null);
  }

  /**
   * Counts only free queue places, because running jobs have already left the queue. For example,
   * a capacity of 10 with 3 jobs queued gives 7 slots.
   */
  private int getAvailableLargeCopySlots() {
    return maxConcurrentLargeFileJobs.get() - largeFileExecutor.getQueue().size();
  }

  private int getAvailableSmallCopySlots() {
    return maxConcurrentSmallFileJobs.get() - smallFileExecutor.getQueue().size();
  }

  @Override
  public void getAllCopyJobs(GetAllCopyJobsRequest request, RpcContext context) {
    ServiceAccessControl.allowOnlyServices(context);

    // An empty prefix matches every registered ID, since startsWith("") is always true.
    final String copyIdPrefix = request.getCopyIdPrefix();
    final GetAllCopyJobsResponse.Builder respBuilder = GetAllCopyJobsResponse.newBuilder();
    for (Map.Entry<String, CopyWorkerTask> copyJob : copyJobs.taskEntries()) {
      String copyId = copyJob.getKey();
      if (copyId.startsWith(copyIdPrefix)) {
        final CopyResult result = copyJob.getValue().buildResult();
        CopyEntry.Builder entry = CopyEntry.newBuilder();

        // As in getCopyStatus, the result is taken before removeIfFailedRetry, so the entry still
        // reports the status it had.
        copyJobs.removeIfFailedRetry(copyId, result.getCopyStatus());
        entry.setCopyId(copyId);
        entry.setCopyResult(result);
        respBuilder.addEntry(entry);
      }
    }

    context.sendResponse(respBuilder.build(), null);
  }

  /**
   * shutdownNow interrupts running workers and drops jobs still queued. The registry is then
   * cancelled, and each pool gets up to a minute to finish, so the whole call can block for up to
   * two minutes.
   */
  public void shutdown() {
    Logging.logMessage(
        Logging.LEVEL_INFO,
        this,
        "Shutting down the copy worker, cancelling %d tasks",
        copyJobs.size());
    smallFileExecutor.shutdownNow();
    largeFileExecutor.shutdownNow();
    if (scheduler != null) {
      scheduler.shutdownNow();
    }
    copyJobs.cancelAll();

    try {
      smallFileExecutor.awaitTermination(1, TimeUnit.MINUTES);
      largeFileExecutor.awaitTermination(1, TimeUnit.MINUTES);
    } catch (InterruptedException ex) {
      // The interrupt flag is restored so callers can see the interruption, and the second wait is
      // skipped if the first one is interrupted.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The first row combines the registry summary with the active client count. Each following row
   * comes from the snapshot taken just before, one row per job.
   */
  public ImmutableList getDebugInfo() {
    ImmutableList.Builder<List<String>> resultBuilder = ImmutableList.builder();

    List<List<String>> copyJobsSnapshot = copyJobs.snapshot();
    resultBuilder.add(
        Lists.newArrayList(
            copyJobs.summary() + ", Active embedded clients:" + clientPool.getActiveClientCount()));
    for (List<String> jobInfo : copyJobsSnapshot) {
      resultBuilder.add(jobInfo);
    }
    return resultBuilder.build();
  }

  /**
   * The status page shows the same rows as getDebugInfo.
   */
  @Override
  public List getRows() {
    return getDebugInfo();
  }

  public ClientPool getClientPool() {
    return clientPool;
  }

  TaskRegistry getCopyJobs() {
    return copyJobs;
  }
}
