/*
 * Schedules maintenance work against the JNI client. The schedule* methods wrap the caller's
 * callback through the task registry, sometimes add progress tracking, and pass an Operation to
 * runTask, which submits an OperationRunner to the executor and records its Future in tasksByPath.
 * The queue* methods instead hand RpcRequest objects to the LocalRequestLimiter. Fail-fast tasks
 * are refused with EAGAIN once the number of tracked futures reaches the executor's maximum depth,
 * while cancelTask and releaseTaskCompleted remove futures again. getRows reports these counts and
 * rates, and the static metrics and I/O policy are read by the task and callback classes.
 */
package com.peldavik.client;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ContextExecutorService;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RateCounter;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.statusserver.StatusProvider;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A class to schedule callbacks to do work with the JNI, asynchronously.
 */
public class MaintenanceJniClient implements StatusProvider, Closeable {

  /**
   * The default retry behaviour is INFINITELY, stored as the enum's string form; the key can
   * override it.
   */
  public static final StringConstant retryBehavior =
      new StringConstant(
          "maintenance.client.retryBehavior", RetryOptions.RetryBehavior.INFINITELY.toString());

  /**
   * The default is half of the available cores, rounded down, so a one-core host gets 0;
   * maxParallelism still never returns less than 1.
   */
  public static final IntegerConstant maxJniThreads =
      new IntegerConstant(
          "maintenance.client.maxJniThreads", CpuPinning.getAvailableCores().length / 2);

  /**
   * Bytes of expected data per worker thread for metadata services, 52428800 (50 MiB) by default;
   * maxParallelism divides by it.
   */
  static final LongConstant metadataCachePerThread =
      new LongConstant(
          "metadata.maintenance.client.cachePerThread",
          52428800L);

  /**
   * Per-thread byte budget for storage services and for the default branch of maxParallelism,
   * 104857600 (100 MiB) by default.
   */
  static final LongConstant otherCachePerThread =
      new LongConstant(
          "other.maintenance.client.cachePerThread",
          104857600L);

  /**
   * Latency per JNI operation, qualified by labels of the form "jni=<name>" and bucketed in
   * microseconds.
   */
  static final LatencyHistogramMetric jniLatencyMetric =
      new LatencyHistogramMetric(
          "/maintenance/jni_latency",
          "Total task service RPC latencies",
          LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

  /**
   * Gauge of in-flight JNI calls per label: each start adds 1.0 and each completion adds -1.0
   * under the same label, so the value per label is the number of calls currently running.
   */
  static final Metric jniInflightMetric =
      new Metric(
          "/maintenance/jni_inflight",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Current number of JNIs requests in flight.");

  /**
   * Counts failures by POSIX errno number; its bucket bounds come from errnoValues.
   */
  static final Histogram jniErrnoMetric =
      new Histogram(
          "/maintenance/jni_errnos",
          "Counters for the different POSIX error codes encountered by the maintenance JNI client.",
          errnoValues(),
          Metrics.MetricDescription.Unit.NO_UNIT);

  /**
   * Fixed I/O policy for maintenance traffic: sync writes and direct I/O are always off, and
   * checksums are computed and verified on both client and server for writes and reads.
   * Prefetching and implicit locking are off, lost locks surface as I/O errors, and the page cache
   * is always flushed.
   */
  public static final FILEDATAMODEL.IoPolicy ioPolicy =
      FILEDATAMODEL.IoPolicy.newBuilder()
          .setSyncWrites(FILEDATAMODEL.ModeOverride.DISABLE_ALWAYS)
          .setDirectIo(FILEDATAMODEL.ModeOverride.DISABLE_ALWAYS)
          .setEnableClientChecksumComputationBeforeWrite(true)
          .setEnableClientChecksumVerificationAfterRead(true)
          .setEnableServerChecksumComputationBeforeWrite(true)
          .setEnableServerChecksumVerificationAfterRead(true)
          .setLostLockBehavior(FILEDATAMODEL.LostLockBehavior.LOST_LOCK_IO_ERROR)
          .setImplicitLockingMode(FILEDATAMODEL.ImplicitLockingMode.NO_LOCKING)
          .setEnableDirectWritebacks(false)
          .setEnablePrefetching(false)
          .setNotifyDataserviceOnClose(true)
          .setKeepPageCacheMode(FILEDATAMODEL.PageCacheMode.FLUSH_ALWAYS)
          .setRpcRetryMode(FILEDATAMODEL.RpcRetryMode.RETRY_MAINTENANCE)
          .setLockScope(FILEDATAMODEL.IoPolicy.LockScope.GLOBAL)
          .setIoPriority(FILEDATAMODEL.IoPolicy.IoPriority.NORMAL_PRIORITY)
          .setIoPriorityOverride(-2)
          .setDeferWritebackAfterCloseUpToS(0)
          .build();

  /**
   * Serialized once at class initialization, so the policy's encoding is computed a single time
   * and reused.
   */
  static final byte[] ioPolicyBytes = ioPolicy.toByteArray();

  private static final String jniPrefix = "jni=";
  /**
   * Joins the parent id and the child name in conditionalKey.
   */
  private static final String separator = ".";

  private final String clientName;
  private final MaintenanceTaskExecutor taskRegistry;

  final JniClientAdapter connection;
  private final ContextExecutorService executor;
  /**
   * Renews open responses before queued RPC requests run; EcRebuildStateTask and
   * ValidateFileSizeTask read it through this field.
   */
  final OpenResponseRenewer responseResolver;
  /**
   * pendingCounter and completedCounter feed the two rate columns of getRows.
   */
  private final RateCounter pendingCounter;
  private final RateCounter completedCounter;

  /* Futures of tasks submitted by the schedule* methods, keyed by task path. */
  private final Multimap<String, Future> tasksByPath;

  /**
   * Receives the queue* requests; these never pass through the executor or tasksByPath.
   */
  private final LocalRequestLimiter dispatcher;
  /**
   * Prefixed server name built from the connection's client UUID, passed as the last argument to
   * startOperation in the queue* methods.
   */
  private final String clientIdentity;

  public MaintenanceJniClient(
      String connectionName,
      JniClientAdapter connection,
      MaintenanceTaskExecutor taskRegistry,
      LocalRequestLimiter dispatcher,
      ContextExecutorService executor) {
    this(connectionName, connection, taskRegistry, dispatcher, executor, OpenResponseRenewer.DEFAULT);
  }

  public MaintenanceJniClient(
      String connectionName,
      JniClientAdapter connection,
      MaintenanceTaskExecutor taskRegistry,
      LocalRequestLimiter dispatcher,
      ContextExecutorService executor,
      OpenResponseRenewer responseResolver) {
    this.clientName = connectionName;
    this.connection = connection;
    this.taskRegistry = taskRegistry;
    this.dispatcher = dispatcher;
    this.executor = executor;
    this.responseResolver = responseResolver;
    this.tasksByPath = HashMultimap.create();
    this.pendingCounter = new RateCounter();
    this.completedCounter = new RateCounter();
    // This is computed once here, so the connection's client UUID must be available at
    // construction.
    this.clientIdentity = new ServerContext(connection.getClientUuid()).getPrefixedName();
  }

  @Override
  public synchronized List getRows() {
    return Collections.singletonList(
        Arrays.asList(
            clientName,
            String.valueOf(tasksByPath.size()),
            String.valueOf(executor.getMaxDepth()),
            String.valueOf(pendingCounter.formatRate()),
            String.valueOf(completedCounter.formatRate()),
            String.valueOf(Math.max(tasksByPath.size() - executor.getMaxDepth(), 0))));
  }

  public void scheduleCatchUpSegment(
      String path,
      String mrcFileId,
      long requestedOverlayDataVersion,
      long segmentVersion,
      Collection overlayVersions,
      boolean failFast,
      Callback callback) {

    // On null the method returns without scheduling anything; every schedule* method begins with
    // this same check.
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }
    // No progress tracking wraps this callback, unlike in the unlink, delete, symlink and rmdir
    // methods.
    runTask(
        path,
        new CatchUpSegmentTask(
            this,
            "catchUpSegment",
            mrcFileId,
            requestedOverlayDataVersion,
            2,
            failFast,
            false,
            segmentVersion,
            overlayVersions),
        callback);
  }

  public void scheduleRebuildObject(
      String path,
      String mrcFileId,
      long deviceGroupGeneration,
      long objectVersion,
      int rebuildTargetDrive,
      long objectExpectedSize,
      boolean failFast,
      Callback callback) {

    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }

    runTask(
        path,
        new RebuildObjectTask(
            this,
            "rebuildObject",
            mrcFileId,
            deviceGroupGeneration,
            2,
            failFast,
            false,
            objectVersion,
            objectExpectedSize,
            rebuildTargetDrive),
        callback);
  }

  public void scheduleRebuildStripes(
      String path,
      String mrcFileId,
      long deviceGroupGeneration,
      long objectVersion,
      Collection stripesToRebuild,
      boolean failFast,
      Callback callback) {

    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }

    runTask(
        path,
        new RebuildStripesTask(
            this,
            "rebuildStripes",
            mrcFileId,
            deviceGroupGeneration,
            2,
            failFast,
            false,
            objectVersion,
            stripesToRebuild),
        callback);
  }

  public void scheduleCheckConsistency(
      String path,
      String mrcId,
      long deviceGroupGeneration,
      long objectVersion,
      boolean failFast,
      Callback callback) {
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }

    runTask(
        path,
        new CheckConsistencyTask(
            this,
            "checkConsistency",
            mrcId,
            deviceGroupGeneration,
            2,
            failFast,
            false,
            objectVersion),
        callback);
  }

  /**
   * Unlike the schedule* methods, this skips the task registry and runTask. The request goes to
   * the dispatcher, and a tracked operation starts right away, keyed by the global file id from
   * the open response's access capability and by clientIdentity.
   */
  void queueEcRebuildState(
      String path,
      int requestIndex,
      LongRunningOperationTracker volumeProgress,
      MRCLOWLEVEL.openResponse openResponse,
      ByteString mrcId,
      long objectId,
      long mtimeS,
      Callback callback) {
    // mrcId becomes the task's fileId, objectId its generation and mtimeS its deadline; path is
    // the initial description and requestIndex the priority.
    EcRebuildStateTask request =
        new EcRebuildStateTask(
            this,
            path,
            requestIndex,
            volumeProgress.startOperation(
                OperationType.GET_EC_REBUILD_STATE.toString(),
                openResponse
                    .getFileStorageDescriptor()
                    .getAccessCapability()
                    .getGlobalFileIdBytes(),
                clientIdentity),
            mrcId,
            objectId,
            openResponse,
            mtimeS);
    dispatcher.submit(request, callback);
  }

  void queueUpdateFileSize(
      String path,
      int requestIndex,
      LongRunningOperationTracker volumeProgress,
      MRCLOWLEVEL.openResponse openResponse,
      ByteString mrcId,
      long objectId,
      Callback callback) {
    // Same flow as queueEcRebuildState, except that objectId is passed on as the expected size.
    ValidateFileSizeTask request =
        new ValidateFileSizeTask(
            this,
            path,
            requestIndex,
            volumeProgress.startOperation(
                OperationType.UPDATE_FILE_SIZE.toString(),
                openResponse
                    .getFileStorageDescriptor()
                    .getAccessCapability()
                    .getGlobalFileIdBytes(),
                clientIdentity),
            mrcId,
            objectId,
            openResponse);
    dispatcher.submit(request, callback);
  }

  public void scheduleUnlinkByPath(
      String path,
      LongRunningOperationTracker volumeProgress,
      ByteString parentId,
      ByteString parentName,
      long parentMtimeS,
      Callback callback) {

    // The registry wrap runs before startTrackedCallback, so no tracked callback is created for a
    // path the registry declines.
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }

    // Tracked under UNLINK_FILE, with a global file id formed from parentId and parentMtimeS and a
    // volume taken from parentId's UTF-8 text.
    runTask(
        path,
        new UnlinkByPathTask(
            this,
            "unlinkFileByAbsolutePath",
            parentId,
            parentName,
            parentMtimeS,
            /* failFast */ false),
        volumeProgress.startTrackedCallback(
            OperationType.UNLINK_FILE.toString(),
            CapabilityFactory.formatGlobalFileId(parentId, parentMtimeS).toStringUtf8(),
            VolumeId.toPrefixedString(parentId.toStringUtf8()),
            callback));
  }

  public void scheduleUnlinkByParentAndName(
      String path,
      LongRunningOperationTracker volumeProgress,
      ByteString parentId,
      long fileId,
      ByteString fileName,
      long parentMtimeS,
      Callback callback) {
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }

    // The parent id's UTF-8 text serves as the volume name, both for the task and for the
    // tracker's volume key.
    String volumeName = parentId.toStringUtf8();
    runTask(
        path,
        new UnlinkByParentAndNameTask(
            this,
            "unlinkFileByParentAndName",
            parentId,
            /* name= */ null,
            parentMtimeS,
            /* failFast */ false,
            volumeName,
            fileId,
            fileName),
        volumeProgress.startTrackedCallback(
            OperationType.UNLINK_FILE.toString(),
            CapabilityFactory.formatGlobalFileId(parentId, parentMtimeS).toStringUtf8(),
            VolumeId.toPrefixedString(volumeName),
            callback));
  }

  public void scheduleDeleteFileData(
      String path,
      LongRunningOperationTracker volumeProgress,
      ByteString fileId,
      ByteString ignoredParentName,
      long targetVersion,
      FILEDATAMODEL.FileStorageDescriptor fileDescriptor,
      Callback callback) {
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }
    // fileId's UTF-8 text serves as the volume name; the tracking id combines fileId with
    // targetVersion.
    String volumeName = fileId.toStringUtf8();
    runTask(
        path,
        new DeleteFileDataTask(
            this,
            "deleteFileData",
            fileId,
            ignoredParentName,
            targetVersion,
            /* failFast */ false,
            volumeName,
            fileDescriptor),
        volumeProgress.startTrackedCallback(
            OperationType.DELETE_FILE_DATA.toString(),
            CapabilityFactory.formatGlobalFileId(fileId, targetVersion).toStringUtf8(),
            VolumeId.toPrefixedString(volumeName),
            callback));
  }

  public void scheduleDeleteFile(
      String path,
      LongRunningOperationTracker volumeProgress,
      ByteString volumeId,
      long version,
      ByteString metadataVersion,
      long fileId,
      Callback callback) {
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }
    String volumeName = volumeId.toStringUtf8();
    // Tracked as UNLINK_FILE rather than as a delete type, with an id formed from volumeId and
    // fileId.
    runTask(
        path,
        new DeleteFileTask(
            this,
            "deleteFile",
            volumeId,
            metadataVersion,
            version,
            /* failFast */ false,
            volumeName,
            fileId),
        volumeProgress.startTrackedCallback(
            OperationType.UNLINK_FILE.toString(),
            CapabilityFactory.formatGlobalFileId(volumeId, fileId).toStringUtf8(),
            VolumeId.toPrefixedString(volumeName),
            callback));
  }

  public void scheduleSymlink(
      String path,
      LongRunningOperationTracker volumeProgress,
      ByteString parentId,
      ByteString ignoredParentName,
      long parentMtimeS,
      ByteString linkTarget,
      Callback callback) {
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }
    // The task is always built fail-fast, so submitTask can refuse it with EAGAIN when the queue
    // is full; tracking uses linkTarget, not parentId, for both the file id and the volume.
    runTask(
        path,
        new SymlinkTask(this, "symlink", true, parentId, ignoredParentName),
        volumeProgress.startTrackedCallback(
            OperationType.SYMLINK.toString(),
            CapabilityFactory.formatGlobalFileId(linkTarget, parentMtimeS).toStringUtf8(),
            VolumeId.toPrefixedString(linkTarget.toStringUtf8()),
            callback));
  }

  public void scheduleRmdir(
      String path,
      LongRunningOperationTracker volumeProgress,
      ByteString parentId,
      ByteString name,
      long parentMtimeS,
      Callback callback) {
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }
    // Also fail-fast, unlike rmdirByParentAndName, which passes false.
    runTask(
        path,
        new RmdirTask(this, "rmdir", parentId, name, parentMtimeS, /* failFast */ true),
        volumeProgress.startTrackedCallback(
            OperationType.RMDIR.toString(),
            CapabilityFactory.formatGlobalFileId(parentId, parentMtimeS).toStringUtf8(),
            VolumeId.toPrefixedString(parentId.toStringUtf8()),
            callback));
  }

  public void scheduleRmdirByParentAndName(
      String path,
      LongRunningOperationTracker volumeProgress,
      ByteString parentId,
      long childId,
      ByteString childName,
      long parentMtimeS,
      Callback callback) {
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }
    // parentId is passed both as the parent and again as a separate later argument, while the
    // parent name is null.
    runTask(
        path,
        new RmdirByParentAndNameTask(
            this,
            "rmdirByParentAndName",
            /* parentId= */ parentId,
            /* parentName= */ null,
            parentMtimeS,
            /* failFast */ false,
            parentId,
            childId,
            childName),
        volumeProgress.startTrackedCallback(
            OperationType.RMDIR.toString(),
            CapabilityFactory.formatGlobalFileId(parentId, parentMtimeS).toStringUtf8(),
            VolumeId.toPrefixedString(parentId.toStringUtf8()),
            callback));
  }

  public void scheduleConditionalUnlink(
      String path,
      LongRunningOperationTracker volumeProgress,
      String volumeName,
      long parentId,
      ByteString childName,
      long atimeS,
      long ctimeS,
      boolean failFast,
      Callback callback) {
    // These checks run only when assertions are enabled.
    assert atimeS >= 0 : "expectedAtimeS must be >= 0, but was: " + atimeS;
    assert ctimeS >= 0 : "expectedCtimeS must be >= 0, but was: " + ctimeS;
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }
    // Tracked under a conditionalKey built from the parent id and child name.
    runTask(
        path,
        new ConditionalUnlinkTask(
            this,
            "conditionalUnlink",
            false,
            volumeName,
            parentId,
            childName,
            atimeS,
            ctimeS,
            failFast),
        volumeProgress.startTrackedCallback(
            OperationType.CONDITIONAL_UNLINK.toString(),
            conditionalKey(parentId, childName),
            VolumeId.toPrefixedString(volumeName),
            callback));
  }

  public void scheduleConditionalRename(
      String path,
      LongRunningOperationTracker volumeProgress,
      String volumeName,
      long fromParentId,
      ByteString fromName,
      long toParentId,
      ByteString toName,
      boolean overwrite,
      long fromParentAtimeS,
      long fromParentCtimeS,
      boolean checkToParentAtime,
      boolean checkToParentCtime,
      boolean failFast,
      Callback callback) {
    // Preconditions are a non-empty source name and non-negative source-parent times, enforced
    // only when assertions are enabled.
    assert !fromName.isEmpty();
    assert fromParentAtimeS >= 0 : "expectedAtimeS must be >= 0, but was: " + fromParentAtimeS;
    assert fromParentCtimeS >= 0 : "expectedCtimeS must be >= 0, but was: " + fromParentCtimeS;

    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }
    // The tracking key names the source entry, built from fromParentId and fromName.
    runTask(
        path,
        new ConditionalRenameTask(
            this,
            "conditionalRename",
            false,
            volumeName,
            fromParentId,
            fromName,
            toParentId,
            toName,
            overwrite,
            fromParentAtimeS,
            fromParentCtimeS,
            checkToParentAtime,
            checkToParentCtime,
            failFast),
        volumeProgress.startTrackedCallback(
            OperationType.CONDITIONAL_RENAME.toString(),
            conditionalKey(fromParentId, fromName),
            VolumeId.toPrefixedString(volumeName),
            callback));
  }

  public void scheduleConvertEcEncryption(
      String path,
      String mrcFileId,
      long deviceGroupGeneration,
      long overlayVersion,
      boolean failFast,
      Callback callback) {
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }

    runTask(
        path,
        new ConvertEcEncryptionTask(
            this,
            "convertEcEncryption",
            mrcFileId,
            deviceGroupGeneration,
            2,
            failFast,
            false,
            overlayVersion),
        callback);
  }

  public void scheduleMergeUnderlayVersion(
      String path,
      String mrcFileId,
      long deviceGroupGeneration,
      long underlayVersion,
      long tipVersion,
      long mergeFromEpoch,
      long mergeToEpoch,
      boolean failFast,
      Callback callback) {
    callback = taskRegistry.wrapCallback(path, callback);
    if (callback == null) {
      return;
    }

    // Opens the file in THIS_OVERLAY_WITH_UNDERLAYS mode, passed along with the underlay and tip
    // versions and the epoch range.
    runTask(
        path,
        new MergeUnderlayVersionTask(
            this,
            "mergeUnderlayVersion",
            mrcFileId,
            deviceGroupGeneration,
            2,
            failFast,
            false,
            MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode.THIS_OVERLAY_WITH_UNDERLAYS,
            underlayVersion,
            tipVersion,
            mergeFromEpoch,
            mergeToEpoch),
        callback);
  }

  /**
   * Example: parent 42 and child "a.txt" give "42.a.txt".
   */
  private static String conditionalKey(long parentId, ByteString childName) {
    return String.join(separator, String.valueOf(parentId), childName.toStringUtf8());
  }

  /**
   * Precondition: the registry must no longer report the path active. removeAll both drops every
   * future filed under the path and returns them, and each is cancelled with interruption allowed;
   * an unknown path is a no-op.
   */
  public synchronized void cancelTask(String localPath) {
    assert !taskRegistry.isTaskActive(localPath) : "Task " + localPath + " is still running.";
    for (Future f : tasksByPath.removeAll(localPath)) {
      f.cancel(true /* mayInterruptIfRunning */);
    }
  }

  @Override
  public void close() {
    // Stops new submissions first. Only an interrupt during the wait of up to 60 seconds triggers
    // shutdownNow, and the connection is released in either case.
    executor.shutdown();
    try {
      executor.awaitTermination(60, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {
      executor.shutdownNow();
    }
    connection.release();
  }

  void runTask(String title, Operation operation, Callback callback) {
    // Work is submitted only while the registry reports the title active; otherwise the call does
    // nothing.
    if (taskRegistry.isTaskActive(title)) {
      try {
        OperationRunner runner = new OperationRunner(this, title, operation, callback);
        Future taskFuture = submitTask(runner);
        // TaskWatchdog takes the Future returned by submitTask, so it can only be built once
        // submission has succeeded.
        TaskWatchdog watchdog = new TaskWatchdog(this, runner, taskFuture);
        watchdog.start();
      } catch (RejectedExecutionException ignored) {
        // Rejected tasks are dropped; every rejection has already notified the callback.
      }
    }
  }

  private synchronized Future submitTask(OperationRunner task) {
    // Only fail-fast operations are refused for depth: with maxDepth 8 and 8 futures tracked, a
    // fail-fast task gets EAGAIN "NOT_QUEUED" while a non-fail-fast one is still submitted.
    if (task.operation.isFailFast() && tasksByPath.size() >= executor.getMaxDepth()) {
      task.request.onFailure(
          new PosixErrorException(RPC.POSIXErrno.POSIX_ERROR_EAGAIN, "NOT_QUEUED"));
      throw new RejectedExecutionException();
    }
    Future taskFuture;
    try {
      taskFuture = executor.submit(task);
    } catch (RejectedExecutionException e) {
      task.request.onFailure(
          new PosixErrorException(RPC.POSIXErrno.POSIX_ERROR_EAGAIN, "NOT_QUEUED"));
      throw e;
    }
    // The future is recorded only after a successful submit, so tasksByPath.size() counts accepted
    // tasks, which is what the depth check compares.
    tasksByPath.put(task.describe, taskFuture);
    return taskFuture;
  }

  private synchronized void releaseTaskPending(String title, Future taskFuture) {
    tasksByPath.remove(title, taskFuture);
    pendingCounter.record();
  }

  /**
   * Removes only this exact title-future pair, so other futures under the same path stay tracked,
   * and counts one completion for the rate column.
   */
  final synchronized void releaseTaskCompleted(String title, Future taskFuture) {
    tasksByPath.remove(title, taskFuture);
    completedCounter.record();
  }

  /**
   * Computes a thread count for totalExpectedSize bytes: the size divided by the per-thread
   * budget, cast to int, capped by maxJniThreads and raised to at least 1. With the defaults, 500
   * MiB (524288000 bytes) on a storage service gives 5, which a 16-core host caps at 8 and so
   * leaves at 5; 10 MiB gives 0, which becomes 1.
   */
  public static int maxParallelism(long totalExpectedSize, DIRTYPES.ServiceOrDeviceType type) {
    assert (type == DIRTYPES.ServiceOrDeviceType.METADATA_SERVICE
            || type == DIRTYPES.ServiceOrDeviceType.STORAGE_SERVICE)
        : "Unsupported service type: " + type;
    long bytesPerThread;
    switch (type) {
      case METADATA_SERVICE:
        bytesPerThread = metadataCachePerThread.get();
        break;
      case STORAGE_SERVICE:
      // Any other type falls through to the storage budget when assertions are off.
      default:
        bytesPerThread = otherCachePerThread.get();
        break;
    }
    return Math.max(
        1, Math.min((int) (totalExpectedSize / bytesPerThread), maxJniThreads.get()));
  }

  /** Sorted errno numbers used as histogram bounds, always starting with 0. */
  private static long[] errnoValues() {
    // Collects every enum constant's number, sorts them and prepends 0 when the smallest is not 0:
    // e.g. numbers {5, 1, 2} become {0, 1, 2, 5}, while {2, 0, 1} becomes {0, 1, 2}.
    RPC.POSIXErrno[] errnos = RPC.POSIXErrno.values();
    long[] values = new long[errnos.length];
    for (int i = 0; i < errnos.length; i++) {
      values[i] = errnos[i].getNumber();
    }
    Arrays.sort(values);
    if (values[0] == 0) {
      return values;
    }
    long[] withZero = new long[values.length + 1];
    System.arraycopy(values, 0, withZero, 1, values.length);
    return withZero;
  }
}
