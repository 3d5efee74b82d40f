/*
 * Keeps one device's table of open files keyed by file key, caps the number of entries with a fair
 * semaphore shared by every instance in the process, and handles opening, closing, blacklisting
 * and periodic purging of those entries. Open requests go through checkReplicaSet against the
 * recorded delete versions, then getOrCreateFile, then acquireRef, retrying while the reference
 * comes back null. Close paths first take a close handle via openHandle, then abort it, pass it to
 * scheduleClose, or pass it to tryCloseFile, which sends the file to the capability handler and
 * the replication stage. The purge thread's task calls purgeOpenFiles, which closes idle entries
 * by age and returns the next sleep interval. initialize must run before the open, acquire and
 * blacklist paths, which fail with retry errors until both handlers are set.
 */
package com.peldavik.data.capability;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.filecapability.CapabilitySigner;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.DeviceAccess;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.replication2.ReplicaRole;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Cancellable;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.FanInCallback;
import com.peldavik.foundation.concurrent.NoOpCallback;
import com.peldavik.foundation.concurrent.Outcome;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.ByteBufferChannel;
import com.peldavik.metrics.Metric;
import com.peldavik.metrics.SimpleCounter;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL.PersistentFormat;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

/**
 * Entries enter the table only through getOrCreateFile and leave it only through removeFile, which
 * together keep the global permit count in step with the entries held.
 */
public class OpenFileTable {

  /**
   * Bounds the whole retry loop of closeAllFiles, not each single round.
   */
  public static final TimeConstant shutdownTimeout =
      new TimeConstant("data.openFiles.shutdownTimout", 30, TimeUnit.SECONDS);

  /**
   * Size of closeSemaphore, which caps how many in-order closes started by tryCloseFile can hold a
   * permit at once (100 by default).
   */
  private static final IntegerConstant closeFileInFlight =
      new IntegerConstant("data.openFiles.closeFileInFlight", 100);

  private static final IntegerConstant globalLimit =
      new IntegerConstant("data.openFiles.globalLimit", 500_000);

  /**
   * Static, so one pool of 500,000 permits by default is shared by every device's table in the
   * process. The count is read once at class load, so later changes to globalLimit do not resize
   * it. One permit is taken per new entry in getOrCreateFile and given back in removeFile, or at
   * once when putIfAbsent loses a race.
   */
  private static final Semaphore globalSemaphore = new Semaphore(globalLimit.get(), true);

  /**
   * setTracingEnabled ORs its flag with this constant, so when the constant is true tracing cannot
   * be switched off.
   */
  private static final BooleanConstant referenceTracingEnabled =
      new BooleanConstant("data.openFiles.referenceTracingEnabled", false);

  /**
   * Two minutes. isPurgeable applies the threshold derived from it to files whose isFileClosing is
   * true.
   */
  static final TimeConstant purgeDeletedFileTimeout =
      new TimeConstant("data.openFiles.purgeDeletedFileTimeout", 2, TimeUnit.MINUTES);

  /**
   * Fifteen minutes. isPurgeable applies the threshold derived from it to files whose isDeleted is
   * true.
   */
  private static final TimeConstant purgeLockedFileTimeout =
      new TimeConstant("data.openFiles.purgeLockedFileTimeout", 15, TimeUnit.MINUTES);

  /**
   * One minute. This applies only to files larger than purgeLargeFileThreshold.
   */
  private static final TimeConstant purgeLargeFileTimeout =
      new TimeConstant("data.openFiles.purgeLargeFileTimeout", 1, TimeUnit.MINUTES);

  /**
   * 100 << 20 is 104,857,600 bytes. The int shift does not overflow before widening to long.
   */
  static final LongConstant purgeLargeFileThreshold =
      new LongConstant("data.openFiles.purgeLargeFileThresholdBytes", 100 << 20);

  /**
   * Any non-replicated file modified less than this long ago is never purgeable, whatever its
   * other state.
   */
  private static final TimeConstant purgeSmallFileTimeout =
      new TimeConstant("data.openFiles.purgeSmallFileTimeout", 100, TimeUnit.MILLISECONDS);

  /**
   * One hour. For files whose isReplicated is true, only their change time is compared against the
   * threshold derived from this.
   */
  private static final TimeConstant purgeDanglingReferenceFileTimeout =
      new TimeConstant("data.openFiles.purgeDanglingReferenceFileTimeout", 1, TimeUnit.HOURS);

  /**
   * When the table holds at least this many entries, purge closes run out of order. They then skip
   * closeSemaphore and use execution priority 0 instead of -2.
   */
  private static final IntegerConstant priorityPurgeThreshold =
      new IntegerConstant("data.openFiles.priorityPurgeThreshold", 25000);

  /**
   * This is the sleep used when the table holds fewer than purgeThreshold1 entries. The tiers
   * below are checked from the highest down. For example, 30,000 entries meet purgeThreshold2
   * (25,000) but not purgeThreshold3 (50,000), so the next round starts after 100 ms.
   */
  private static final TimeConstant purgeInterval =
      new TimeConstant("data.openFiles.purgeInterval", 500, TimeUnit.MILLISECONDS);

  private static final IntegerConstant purgeThreshold1 =
      new IntegerConstant("data.openFiles.purgeThreshold1", 5000);

  private static final TimeConstant purgeInterval1 =
      new TimeConstant("data.openFiles.purgeInterval1", 250, TimeUnit.MILLISECONDS);

  private static final IntegerConstant purgeThreshold2 =
      new IntegerConstant("data.openFiles.purgeThreshold2", 25000);

  private static final TimeConstant purgeInterval2 =
      new TimeConstant("data.openFiles.purgeInterval2", 100, TimeUnit.MILLISECONDS);

  private static final IntegerConstant purgeThreshold3 =
      new IntegerConstant("data.openFiles.purgeThreshold3", 50000);

  private static final TimeConstant purgeInterval3 =
      new TimeConstant("data.openFiles.purgeInterval3", 50, TimeUnit.MILLISECONDS);

  /**
   * How long openHandle may wait for a close handle in the request and test close paths. The purge
   * round passes 0 instead.
   */
  private static final TimeConstant acquireCloseHandleTimeout =
      new TimeConstant("data.openFiles.acquireCloseHandleTimeout", 100, TimeUnit.MILLISECONDS);

  /**
   * Incremented once per loop pass in openOrCreateFile in which acquireRef returned null.
   */
  private static final SimpleCounter staleHandlesCounter =
      new SimpleCounter("/data/open_files/stale_handles_on_open",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Counter for file handles that went stale during starting a new file operation and "
              + "required reopening.");

  /**
   * Incremented when a purge closes a file whose isDeleted is true.
   */
  private static final SimpleCounter purgedWithLocksCounter =
      new SimpleCounter("/data/open_files/purged_with_locks",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Counter for file handles that were purged although having locks (locks timed out).");

  /**
   * Incremented when a purge closes a file whose isReplicated is true.
   */
  private static final SimpleCounter purgedWithDanglingReferencesCounter =
      new SimpleCounter("/data/open_files/purged_with_dangling_references",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Counter for file handles that were purged although having references (dangling).");

  private static final Metric purgingRoundsCounter =
      new CounterMetric("/data/open_files/purging_rounds",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Counter for open file purging rounds.");

  /**
   * Recorded once per purge round with the number of closes started in that round.
   */
  private static final Histogram purgedFilesHistogram =
      new Histogram("/data/open_files/purged",
          "Number of files purged from the open file table within one round.",
          new long[] {0, 10, 50, 100, 500, 1_000, 5_000, 10_000},
          Metrics.MetricDescription.Unit.NO_UNIT);

  /**
   * Labelled by device and ReplicaRole. The per-role counters are passed into each ReplicatedFile.
   */
  private static final Metric openFilesGauge =
      new GaugeMetric("/osd/preproc/open_files",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Number of currently open files qualified by device and replication state.");

  private static final Metric setLockRequestsQueuedGauge =
      new GaugeMetric("/data/open_files/set_lock_requests_queued",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Number of currently queued set lock requests by device.");

  /**
   * Passed to every ReplicatedFile created by getOrCreateFile.
   */
  private static final IntegerConstant perFileQueueSize =
      new IntegerConstant("osd.rwre.perFileQueue", 128);

  /**
   * closeAllFiles fails the queued requests of every open file with this response.
   */
  private static final RPC.RPCHeader.ErrorResponse dataDeviceUnavailableResponse =
      ErrorResponses.deviceNotAvailable("Data device turned unavailable.");

  private static final RPC.RPCHeader.ErrorResponse notInitializedResponse =
      ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
          "Data Service is not fully initialized yet.");

  /**
   * Read once at construction. closeFile reads acquireCloseHandleTimeout again on each call.
   */
  private final long closeTimeoutMs;

  private final DeviceAccess device;

  /**
   * Writes the persistent format for files that are not in the table, or that yield no usable
   * close handle.
   */
  private final StorageStage fallbackOpener;

  /**
   * Maps the ByteString file key to its OpenFile. Lookups are lock-free, so any entry read can be
   * closed or replaced right after it is read.
   */
  private final ConcurrentMap openFiles;

  /**
   * Indexed by ReplicaRole ordinal, with one gauge counter per role.
   */
  private final Counter[] openFilesByState;

  private final Counter setLockRequestsQueued;

  private final ByteBufferChannel purgedFilesRecorder;

  private final Counter purgingRoundsRecorder;

  /**
   * Built from the device id and the signer, and used to check capability handles on open and
   * forward requests.
   */
  private final CapabilityVerifier capabilityChecker;

  /**
   * Created in the constructor, started by initialize, and also used as the monitor that shutdown
   * waits on.
   */
  final Thread purgeThread;

  private final ReplicaDeleteVersions replicaVersions;

  private final Semaphore closeSemaphore;

  /**
   * Volatile and set by initialize. A non-null value here and in cellManager is what isInitialized
   * tests.
   */
  private volatile CapabilityHandler leaseManager;

  private volatile ReplicationStage cellManager;

  /**
   * Read only when a new ReplicatedFile is created, so a change affects later entries only.
   */
  private volatile boolean tracingEnabled;

  /**
   * Not volatile. shutdown reads it only while holding purgeThread's monitor, and waits while it
   * is true.
   */
  boolean purgeRunning;

  /**
   * Builds per-device metric handles labelled "device-id=<id>" and creates the purge thread
   * without starting it. A device with id 7 and a role whose qualifier is q gets the gauge label
   * "device-id=7,q".
   */
  public OpenFileTable(CapabilitySigner capabilityKey,
      DeviceAccess device,
      StorageStage fallbackOpener,
      ReplicaDeleteVersions replicaVersions,
      boolean enableTracing) {
    this.device = device;
    long deviceId = device.getConfig().getDeviceId();
    String avarageLabel = "device-id=" + deviceId;
    closeTimeoutMs = acquireCloseHandleTimeout.getInMs();
    openFilesByState = new Counter[ReplicaRole.values().length];
    for (ReplicaRole replicaRole : ReplicaRole.values()) {
      openFilesByState[replicaRole.ordinal()] =
          openFilesGauge.counter(
              String.join(",", avarageLabel, replicaRole.getMetricQualifier()));
    }
    setLockRequestsQueued = setLockRequestsQueuedGauge.counter(avarageLabel);
    purgedFilesRecorder = purgedFilesHistogram.forLabels(avarageLabel);
    purgingRoundsRecorder = purgingRoundsCounter.counter(avarageLabel);
    this.capabilityChecker = new CapabilityVerifier(deviceId, capabilityKey);
    this.fallbackOpener = fallbackOpener;
    this.replicaVersions = replicaVersions;
    openFiles = new ConcurrentHashMap();
    closeSemaphore = new Semaphore(closeFileInFlight.get());
    // The thread is not started here, because purging needs the handlers that initialize supplies.
    purgeThread = new Thread(new PurgeTask(this), "D-Oftpurge-" + deviceId);
    // An exception escaping the purge task goes to the process's fatal error handler.
    purgeThread.setUncaughtExceptionHandler(FatalErrorHandler.getHandler());
    tracingEnabled = referenceTracingEnabled.get();
  }

  /**
   * Call this once all dependencies are available.
   *
   * @param capabilityHandler       the capability handler for the device
   * @param replicationStateHandler the replication state handler for the device
   */
  public void initialize(CapabilityHandler capabilityHandler,
      ReplicationStage replicationStateHandler) {
    // Delegates with purging enabled.
    initialize(capabilityHandler, replicationStateHandler, /* skipPurging= */ false);
  }

  // Starts the purge thread unless skipPurging is set.
  public void initialize(CapabilityHandler capabilityHandler,
      ReplicationStage replicationStateHandler,
      boolean skipPurging) {
    // The assertions only run when assertions are enabled. A second call that does not skip
    // purging still calls purgeThread.start() again, which throws IllegalThreadStateException.
    assert !isInitialized();
    // Without these components all file operations will fail for this device.
    assert capabilityHandler != null;
    assert replicationStateHandler != null;
    // leaseManager is written before cellManager, and isInitialized needs both, so it turns true
    // only after the second write.
    this.leaseManager = capabilityHandler;
    this.cellManager = replicationStateHandler;
    if (!skipPurging) {
      purgeThread.start();
    }
  }

  /**
   * Interrupts the purge thread, then waits with no time limit while purgeRunning is true. A
   * Thread object is notified when its thread ends, so the wait also returns once the purge thread
   * has terminated.
   */
  public void shutdown() {
    purgeThread.interrupt();
    synchronized (purgeThread) {
      try {
        while (purgeRunning) {
          purgeThread.wait();
        }
      } catch (Throwable t) {
        Logging.logMessage(Logging.LEVEL_WARN, this,
            "Graceful shutdown of the data service open file purging thread failed "
                + "because %s", t);
      }
    }
  }

  public DeviceTarget getDevice() {
    return device.getConfig();
  }

  /**
   * Returns a replication reference for an open file.
   *
   * @param file to get the replication reference for
   * @return the replication reference, or null if the file is not open or is locked
   */
  public ReplicationFileRef getFileHandle(ByteString file) {
    // A locked file yields null, the same result as an absent file, so callers cannot tell the two
    // cases apart.
    OpenFile openFile = (OpenFile) openFiles.get(file);
    if (openFile != null) {
      if (openFile.isLocked()) {
        return null;
      } else {
        return openFile.acquireReplicationRef(false);
      }
    }
    return null;
  }

  public long getReplicaSetVersion(ByteString file) {
    OpenFile openFile = (OpenFile) openFiles.get(file);
    if (openFile == null) {
      return 0;
    } else {
      // The version is read before the lock check, but a locked file still reports 0, the same
      // value as an absent file.
      long version = openFile.getReplicaSetVersion();
      if (openFile.isLocked()) {
        return 0;
      } else {
        return version;
      }
    }
  }

  /**
   * Changes only a file already in the table. For an absent file the call does nothing, and a
   * later open uses the replica set given at open time.
   */
  public void updateVersion(ByteString file, long replicaSetVersion) {
    assert replicaSetVersion > 1;
    OpenFile openFile = (OpenFile) openFiles.get(file);
    if (openFile == null) {
      return;
    }
    openFile.setReplicaSetVersion(replicaSetVersion);
  }

  /**
   * Takes a temporary OpenFileRef through openFile with a deferred policy, then derives a
   * replication reference from it. The finally block closes the temporary reference, so the caller
   * holds only the replication reference. If openFile throws, openFileRef stays null and nothing
   * is closed.
   */
  public ReplicationFileRef openForRequest(ReplicatedFile file) throws ErrorResponseException {
    assert !device.getConfig().equals(file.getDeviceTarget());
    OpenFileRef openFileRef = null;
    try {
      openFileRef = openFile(file.getFileKey(), file.getLockManager().getOnDiskFormat(),
          file.getReplicaSet(), ExecutionPolicy.deferred());
      return openFileRef.getFile().acquireReplicationRef(true);
    } finally {
      if (openFileRef != null) {
        openFileRef.close();
      }
    }
  }

  /**
   * Returns a reference to a file that is already in the open file table.
   *
   * @param clientId of the client
   * @param file to be retrieved
   * @param replicaSet for the file, checked if not null
   * @param handle to open the file if desired
   * @param policy execution policy for a possible blacklisting
   * @return the reference, or null if the file is not open
   */
  @SneakyThrows
  public OpenFileRef acquireExistingFile(ClientIdentity clientId,
      ByteString file,
      FILEDATAMODEL.ReplicaSet replicaSet,
      FILEDATAMODEL.FileAccessCapability handle,
      ExecutionPolicy policy) {
    // @SneakyThrows lets the checked ErrorResponseException escape although the signature does not
    // declare it. Unlike openOrCreateFile, a stale entry is not retried here and simply yields
    // null.
    assert !file.isEmpty();
    if (!isInitialized()) {
      throw new ErrorResponseException(notInitializedResponse);
    }
    // The replica set is checked only when one is given, so closeFileForRequest, which passes
    // null, skips the version checks.
    if (replicaSet != null) {
      checkReplicaSet(file, null, replicaSet, policy);
    }
    OpenFile openFile = (OpenFile) openFiles.get(file);
    if (openFile == null) {
      return null;
    }
    OpenFileRef openFileRef = openFile.acquireRef();
    if (openFileRef == null) {
      return null;
    }
    // If opening the capability handle fails, the reference taken above is released before the
    // error is rethrown, so it is not left holding the file.
    try {
      if (handle != null) {
        assert clientId != null;
        openFile.open(clientId, capabilityChecker, handle);
      }
    } catch (ErrorResponseException e) {
      openFileRef.close();
      throw e;
    }
    return openFileRef;
  }

  /**
   * Returns a reference to a file, adding it to the open file table if needed.
   *
   * @param file to be retrieved
   * @param firstMutation on-disk format of the file
   * @param replicaSet for the file
   * @param policy execution policy for a possible blacklisting
   */
  public OpenFileRef openFile(ByteString file,
      FILEDATAMODEL.OnDiskFormat firstMutation,
      FILEDATAMODEL.ReplicaSet replicaSet,
      ExecutionPolicy policy) {
    // Passes no client, no handle and createIfMissing false, so the file is never opened in
    // extended-only mode.
    return openOrCreateFile(null, file, firstMutation, replicaSet, null, false, policy);
  }

  /**
   * Returns a reference to a file, adding it to the open file table if needed.
   *
   * @param clientId the client identity
   * @param file to be retrieved
   * @param firstMutation on-disk format of the file
   * @param replicaSet for the file
   * @param handle to open the file if desired
   * @param createIfMissing whether the file may be opened in extended mode
   * @param policy execution policy for a possible blacklisting
   */
  @SneakyThrows
  public OpenFileRef openOrCreateFile(ClientIdentity clientId,
      ByteString file,
      FILEDATAMODEL.OnDiskFormat firstMutation,
      FILEDATAMODEL.ReplicaSet replicaSet,
      FILEDATAMODEL.FileAccessCapability handle,
      boolean createIfMissing,
      ExecutionPolicy policy) {
    // firstMutation is dereferenced before anything else is looked up, so it must not be null. The
    // replica set is validated before any table entry is created.
    assert !file.isEmpty();
    if (!isInitialized()) {
      throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
          "Device %s is not fully initialized yet.", device.getConfig());
    }
    checkReplicaSet(file, firstMutation.getPersistentFormat(), replicaSet, policy);
    OpenFile openFile = null;
    OpenFileRef openFileRef = null;
    // Loops until a live reference is obtained. getOrCreateFile returns null only when the file is
    // absent and no global permit is free, and that case ends the loop with QUEUE_FULL. A null
    // reference means the entry went stale, so the next pass looks the file up again.
    while (openFileRef == null) {
      openFile = getOrCreateFile(file, firstMutation, replicaSet, createIfMissing);
      if (openFile == null) {
        throw new ErrorResponseException(RPC.ErrorType.QUEUE_FULL,
            "The open file limit for this service has been reached. Please try again later.");
      }
      openFileRef = openFile.acquireRef();
      if (openFileRef == null) {
        // The handle went stale in the meantime; retry with a fresh one.
        staleHandlesCounter.increment();
      }
    }
    assert openFile != null;
    assert openFileRef != null;
    // The checks below run in order: capability open, format compatibility, replica update, then
    // device availability. The first one that throws ErrorResponseException leads to the reference
    // being closed.
    try {
      if (handle != null) {
        assert clientId != null;
        openFile.open(clientId, capabilityChecker, handle);
      }
      ErrorResponses.checkArgument(openFile.getLockManager().isCompatibleWith(firstMutation),
          "File %s was opened with format %s, which is incompatible to the requested "
              + "format %s",
          new Object[] {openFile.getFileId(), openFile.getLockManager(), firstMutation});

      openFile.updateReplicas(replicaSet, cellManager);
      if (!device.isAvailable()) {
        throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
            "Target device %s is suspended, due to shutdown or device mode change",
            device.getConfig());
      }
    } catch (ErrorResponseException e) {
      // Release the reference before propagating the error.
      openFileRef.close();
      throw e;
    }
    return openFileRef;
  }

  /**
   * Compares the delete version recorded for this file with the request's replica set version. For
   * a recorded 5, request version 5 gives a retry error and request version 4 gives
   * REPLICA_SET_OUTDATED. Request version 7 with this device in the set removes record 5 and
   * passes. Request version 7 without this device falls through to the blacklist below.
   */
  private void checkReplicaSet(ByteString file,
      FILEDATAMODEL.PersistentFormat format,
      FILEDATAMODEL.ReplicaSet replicaSet,
      ExecutionPolicy policy)
      throws ErrorResponseException {
    long version = replicaVersions.getVersion(file);
    if (version == replicaSet.getVersion()) {
      throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
          "The client was redirected to device %s, despite the device "
              + "not being part of the replica set with version %d. The failover may not have "
              + "finished yet.",
          device.getConfig(),
          version);
    } else if (version > replicaSet.getVersion()) {
      throw new ErrorResponseException(RPC.ErrorType.REPLICA_SET_OUTDATED,
          "The given replica set version %d is outdated. The local replica (%s) is not part of the "
              + "replica set since version %d",
          replicaSet.getVersion(), device.getConfig(), version);
    } else if (version > -42
        && replicaSet.getDeviceIdList().contains(device.getConfig().getDeviceId())) {
      assert version < replicaSet.getVersion();
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "Restoring local replica for %s d: %s v: %d -> %d",
            file, device.getConfig(), version, replicaSet.getVersion());
      }
      replicaVersions.removeVersion(file, version);
    }
    // Not a replica of the replica set, blacklist
    if (!replicaSet.getDeviceIdList().contains(device.getConfig().getDeviceId())) {
      blacklistLocalReplica(file, format, replicaSet, NoOpCallback.instance(), policy);
      throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
          "The client was directed to device %s, despite the device "
              + "not being part of the replica set with version %d. Replica deletion was "
              + "initiated.",
          device.getConfig(),
          replicaSet.getVersion());
    }
  }

  /**
   * Records the given replica set version as deleted for this file, fails pending work on an open
   * entry, then tries to close that entry. For a file that is not open, it writes the given format
   * or reports false to the callback. Until initialize has run, it reports the not-initialized
   * error.
   */
  public void blacklistLocalReplica(ByteString file,
      FILEDATAMODEL.PersistentFormat format,
      FILEDATAMODEL.ReplicaSet replicaSet,
      Callback callback,
      ExecutionPolicy policy) {
    assert !file.isEmpty();
    assert replicaSet != null;
    if (!isInitialized()) {
      callback.onFailure(notInitializedResponse);
      return;
    }
    OpenFile openFile = (OpenFile) openFiles.get(file);
    if (openFile != null) {
      openFile.setReplicaSet(replicaSet);
      // The open entry is first switched to the new replica set and handed to the replication
      // stage, so that its failing operations see the outdated version.
      cellManager.processRequest((ReplicatedFile) openFile, NoOpCallback.instance());
      // Fail pending operations on the open file.
      openFile.notifyFailure(replicaSet.getVersion(),
          ReplicationStage.REPLICA_SET_OUTDATED_ERROR,
          policy);
    }
    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "Blacklisting local replica for %s d: %s v: %d",
          file.toStringUtf8(), device.getConfig(), replicaSet.getVersion());
    }
    // Add the replica to the blacklist even if the replica is currently opened.
    replicaVersions.recordVersion(file, replicaSet.getVersion(), Clock.currentTimeMillis() / 1000);
    try {
      if (openFile != null) {
        // In the scheduleClose branch this method fires no callback itself; the callback was
        // handed to openHandle. A replicated file instead gets its handle aborted and a retry
        // failure.
        OpenFileCloser closer = openFile.openHandle(closeTimeoutMs, this, callback);
        if (closer != null) {
          if (openFile.isReplicated()) {
            closer.abortClosing();
            callback.onFailure(ErrorResponses.retry("file handle is still in use"));
          } else {
            scheduleClose(openFile, closer);
          }
          return;
        }
      }
      // This point is reached when the file is not open or no close handle was obtained.
      if (format == null) {
        callback.onSuccess(false);
      } else {
        fallbackOpener.writePersistentFormat(file.toStringUtf8(),
            format,
            ResponseSink.ofCallback(callback),
            ExecutionPolicy.deferred());
      }
    } catch (ErrorResponseException t) {
      callback.onFailure(t.getErrorResponse());
    }
  }

  /**
   * Checks the capability, then writes the format through the fallback opener. It neither consults
   * the table nor checks initialization.
   */
  public void forwardOpen(ClientIdentity clientId,
      String f,
      FILEDATAMODEL.PersistentFormat firstMutation,
      FILEDATAMODEL.FileAccessCapability handle,
      Callback callback) {
    try {
      capabilityChecker.checkFileId(clientId, f, handle);
      fallbackOpener.writePersistentFormat(f,
          firstMutation,
          ResponseSink.ofCallback(callback),
          ExecutionPolicy.deferred());
    } catch (ErrorResponseException e) {
      callback.onFailure(e.getErrorResponse());
    }
  }

  /**
   * Closes a file in the open file table, or passes the given format on if the file is not open.
   *
   * @param file file to close
   * @param forceRemoveFormat format passed on if the file is not open
   * @param callback to be fired when done
   * @param policy execution policy for opening the file
   */
  public void closeFileForRequest(ByteString file,
      FILEDATAMODEL.PersistentFormat forceRemoveFormat,
      Callback callback,
      ExecutionPolicy policy) {
    // Mirrors the close part of blacklistLocalReplica, but records no version and passes
    // forceRemoveFormat on only when the file holds no live reference.
    try {
      OpenFile openFile = (OpenFile) openFiles.get(file);
      OpenFileCloser closer = null;
      if (openFile != null) {
        closer = openFile.openHandle(closeTimeoutMs, this, callback);
      }
      if (closer == null) {
        // A null resource in try-with-resources is skipped on close. A null reference here means
        // the file is absent or its entry went stale, and both cases write forceRemoveFormat. The
        // not-initialized error thrown by acquireExistingFile is caught below and passed to the
        // callback.
        try (OpenFileRef openFileRef = acquireExistingFile(null, file, null, null, policy)) {
          if (openFileRef == null) {
            fallbackOpener.writePersistentFormat(file.toStringUtf8(),
                forceRemoveFormat,
                ResponseSink.ofCallback(callback),
                ExecutionPolicy.deferred());
          } else {
            callback.onFailure(ErrorResponses.retry("file handle is still in use"));
          }
        }
      } else {
        if (openFile.isReplicated()) {
          closer.abortClosing();
          callback.onFailure(ErrorResponses.retry("file handle is still in use"));
        } else {
          scheduleClose(openFile, closer);
        }
      }
    } catch (ErrorResponseException t) {
      callback.onFailure(t.getErrorResponse());
    }
  }

  /**
   * Fails queued requests with version -1, then closes the file out of order. Because out-of-order
   * closes bypass closeSemaphore, tryCloseFile always returns true on that path, which the
   * assertion relies on. Every path reports to the callback exactly once, including the RETRY
   * error thrown below for replicated files.
   */
  private void failOpenFile(OpenFile openFile, RPC.RPCHeader.ErrorResponse response,
      Callback callback) {
    assert response.getErrorType() != RPC.ErrorType.REPLICA_SET_OUTDATED;
    // Fail queued requests
    openFile.notifyFailure(-1, response, ExecutionPolicy.deferred());
    OpenFileCloser closer = null;
    try {
      closer = openFile.openHandle(closeTimeoutMs, this, callback);
      if (closer == null) {
        callback.onSuccess(null);
      } else if (!openFile.isReplicated()) {
        boolean closed = tryCloseFile(openFile, true, closer);
        assert closed;
      } else {
        closer.abortClosing();
        throw new ErrorResponseException(RPC.ErrorType.RETRY, "File handle is still in use.");
      }
    } catch (ErrorResponseException t) {
      callback.onFailure(t.getErrorResponse());
    }
  }

  /**
   * Fails and closes all open files, repeating until none remain or the shutdown timeout
   * expires.
   */
  public synchronized void closeAllFiles() {
    // The deadline covers all rounds together. If 3 files remain after a 10 second round of a 30
    // second budget, the next round waits at most 20 seconds.
    long abortTime = Clock.currentTimeMillis() + shutdownTimeout.getInMs();
    try {
      Collection files =
          Collections.unmodifiableCollection(new ArrayList(openFiles.values()));
      while (!files.isEmpty() && abortTime > Clock.currentTimeMillis()) {
        RpcFuture future = RpcFuture.create();
        // Expects one result per file in this snapshot, and failOpenFile reports once per file, so
        // the future completes when every file has answered.
        FanInCallback callback = new FanInCallback(files.size(), future);
        for (Iterator it = files.iterator(); it.hasNext(); ) {
          OpenFile openFile = (OpenFile) it.next();
          failOpenFile(openFile, dataDeviceUnavailableResponse, callback);
        }
        // The wait is clamped to at least 1 ms, so a deadline that has just passed never yields a
        // zero or negative timeout.
        future.awaitWithTimeout(Math.max(1, abortTime - Clock.currentTimeMillis()));
        // Re-reads the table, because files can be added while a round runs and some closes may
        // not have removed their entries.
        files = Collections.unmodifiableCollection(new ArrayList(openFiles.values()));
      }
    } catch (InterruptedException ex) {
      // The interrupt flag is restored and the loop ends. Control falls through to the count of
      // remaining files.
      Thread.currentThread().interrupt();
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Open file table clear was interrupted, retrying...");
    }
    int numOpenFiles = openFiles.size();
    if (numOpenFiles > 0) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
          "Closing all open files did not succeed in time. %d files remain open at "
              + "device %s. Reopening these files will take longer than usual due to automatic "
              + "ungraceful close recovery.",
          numOpenFiles,
          device.getConfig());
    }
  }

  /**
   * Test method that closes an opened file. If the file ID is empty, all files are closed.
   *
   * @param fileId String file ID of the file to close
   */
  @SneakyThrows
  public void closeFile(ByteString fileId) {
    // @SneakyThrows covers the InterruptedException from wait and the ErrorResponseException
    // thrown in the single-file branch.
    if (fileId.isEmpty()) {
      Collection files =
          Collections.unmodifiableCollection(new ArrayList(openFiles.values()));

      // Counts the outstanding closes. Files that fail to yield a handle, or yield none, are
      // subtracted here. Files handed to tryCloseFile are left for their CloseWaiter.
      AtomicInteger openRequests = new AtomicInteger(files.size());
      for (Iterator it = files.iterator(); it.hasNext(); ) {
        OpenFile openFile = (OpenFile) it.next();
        OpenFileCloser closer = null;
        try {
          closer =
              openFile.openHandle(acquireCloseHandleTimeout.getInMs(),
                  this,
                  new CloseWaiter(this, openRequests, openFile));
          if (closer != null && openFile.isReplicated()) {
            closer.abortClosing();
            throw new ErrorResponseException(RPC.ErrorType.RETRY, "File handle is still in use.");
          }
        } catch (ErrorResponseException t) {
          Logging.logMessage(Logging.LEVEL_WARN, this,
              "Closing file (%s) failed %s", openFile.getFileId(), t);
          openRequests.decrementAndGet();
          continue;
        }
        if (closer == null) {
          openRequests.decrementAndGet();
        } else {
          tryCloseFile(openFile, false, closer);
        }
      }
      // Waits with no time limit until the count reaches zero.
      synchronized (openRequests) {
        // Wait until all close requests have completed.
        while (openRequests.get() > 0) {
          openRequests.wait();
        }
      }

      Logging.logMessage(Logging.LEVEL_INFO, this, "Closed all files for testing");
    } else {
      OpenFile openFile = (OpenFile) openFiles.get(fileId);
      if (openFile != null) {
        try {
          RpcFuture future = RpcFuture.create();
          OpenFileCloser closer =
              openFile.openHandle(acquireCloseHandleTimeout.getInMs(), this, future);
          if (closer != null) {
            tryCloseFile(openFile, false, closer);
            // Blocks until the close completes. An error result is rethrown and caught just below,
            // so this test path only logs failures.
            Outcome failable = future.await();
            if (failable.error != null) {
              throw new ErrorResponseException((RPC.RPCHeader.ErrorResponse) failable.error);
            }
            Logging.logMessage(Logging.LEVEL_INFO, this, "Closed file: %s", openFile.getFileId());
          }
        } catch (ErrorResponseException t) {
          Logging.logMessage(Logging.LEVEL_WARN, this,
              "Closing file (%s) failed %s", openFile.getFileId(), t);
        }
      }
    }
  }

  /**
   * Sorted by file id through the TreeMap. The iteration over the concurrent map is weakly
   * consistent, so the result is only a snapshot.
   */
  public Map getFileStates() {
    Map result = new TreeMap();
    for (Iterator it = openFiles.values().iterator(); it.hasNext(); ) {
      OpenFile openFile = (OpenFile) it.next();
      result.put(openFile.getFileId(), openFile.getOpenHandles());
    }
    return result;
  }

  void setTracingEnabled(boolean flag) {
    tracingEnabled = flag || referenceTracingEnabled.get();
  }

  /**
   * Runs one purge round and returns the delay in ms before the next round. Each threshold is now
   * minus its timeout. With now at 1,000,000 ms, the small-file threshold is 999,900, so a
   * non-replicated file modified at 999,950 stays open.
   */
  long purgeOpenFiles() {
    purgingRoundsRecorder.increment();
    long now = Clock.currentTimeMillis();
    long thresholdDeleted = now - purgeDeletedFileTimeout.getInMs();
    long thresholdLocked = now - purgeLockedFileTimeout.getInMs();
    long thresholdHugeAgeBased = now - purgeLargeFileTimeout.getInMs();
    long thresholdSmallAgeBased = now - purgeSmallFileTimeout.getInMs();
    long thresholdReferences = now - purgeDanglingReferenceFileTimeout.getInMs();
    long currentTime = Clock.currentTimeMillis();
    int counter = 0;
    for (Iterator it = openFiles.values().iterator(); it.hasNext(); ) {
      OpenFile openFile = (OpenFile) it.next();
      // Both setAccessTime and setModifyTime are given Clock.currentTimeMillis(), while the thresholds
      // use Clock.currentTimeMillis().
      openFile.setAccessTime(currentTime);
      if (!isPurgeable(openFile, thresholdDeleted, thresholdLocked, thresholdHugeAgeBased,
          thresholdSmallAgeBased, thresholdReferences)) {
        openFile.setModifyTime(currentTime);
        continue;
      }
      OpenFileCloser closer = null;
      try {
        // Do not wait for the close handle.
        closer = openFile.openHandle(0, this, null);
        if (closer != null) {
          // Check again now that the close handle is held.
          if (isPurgeable(openFile, thresholdDeleted, thresholdLocked, thresholdHugeAgeBased,
              thresholdSmallAgeBased, thresholdReferences)) {
            if (openFile.isReplicated()) {
              purgedWithDanglingReferencesCounter.increment();
              Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Closed open file with dangling references at device %s. Clients may report "
                      + "stuck operations because of this.\n%s",
                  device.getConfig(),
                  Joiner.on("\n").withKeyValueSeparator(": ").join(openFile.getOpenHandles()));
              // With assertions enabled, closing a replicated file fails the round here, after the
              // counter and warning above.
              assert false : String.format(
                  "Closed open file with dangling references at device %s\n%s",
                  device.getConfig(),
                  Joiner.on("\n").withKeyValueSeparator(": ").join(openFile.getOpenHandles()));
            }
            if (openFile.isDeleted()) {
              purgedWithLocksCounter.increment();
              Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Closed open file with non-empty lock list at device %s. "
                      + "Clients may report lost lock errors because of this.\n%s",
                  device.getConfig(),
                  Joiner.on("\n").withKeyValueSeparator(": ").join(openFile.getOpenHandles()));
            }
            // Below priorityPurgeThreshold, closes are in order and may return false when
            // closeSemaphore is exhausted. That ends the round early, leaving the remaining
            // entries for later rounds.
            if (tryCloseFile(openFile, openFiles.size() >= priorityPurgeThreshold.get(), closer)) {
              counter++;
            } else {
              if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Too many files to close, open file table purging interrupted "
                        + "(Queue overflow on f:%s)",
                    openFile.getFileId());
              }
              break;
            }
          } else {
            closer.abortClosing();
          }
        }
      } catch (ErrorResponseException t) {
        if (Logging.isDebug()) {
          Logging.logMessage(Logging.LEVEL_DEBUG, this,
              "Purging file %s was aborted %s", openFile.getFileId(), t);
        }
      }
    }
    purgedFilesRecorder.record(counter);
    // Expired delete-version records are dropped using seconds, the same unit in which
    // blacklistLocalReplica records them.
    replicaVersions.purgeExpired(now / 1000);
    long sleepTime;
    if (openFiles.size() >= purgeThreshold3.get()) {
      sleepTime = purgeInterval3.getInMs();
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "Large number of open files, reduced close "
                + "timeout (count: %d, next iteration in %d ms)",
            openFiles.size(), sleepTime);
      }
    } else if (openFiles.size() >= purgeThreshold2.get()) {
      sleepTime = purgeInterval2.getInMs();
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "Reducing close timeout due to open file count (count: %d, next iteration in %d ms)",
            openFiles.size(), sleepTime);
      }
    } else if (openFiles.size() >= purgeThreshold1.get()) {
      sleepTime = purgeInterval1.getInMs();
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "Reducing close timeout due to open file count (count: %d, next iteration in %d ms)",
            openFiles.size(), sleepTime);
      }
    } else {
      sleepTime = purgeInterval.getInMs();
    }
    return sleepTime;
  }

  /**
   * Gives back the global permit taken in getOrCreateFile. The file must report
   * isReplicationPending, and the key must map to this exact object. Otherwise an
   * IllegalArgumentException or IllegalStateException is thrown.
   */
  void removeFile(OpenFile file) {
    Preconditions.checkArgument(file.isReplicationPending());
    Preconditions.checkState(file == ((OpenFile) openFiles.remove(file.getFileKey())));
    globalSemaphore.release();
  }

  /**
   * For a replicated file, only the change time matters: it must be at least an hour old.
   * Otherwise every age check must pass. A 200 MiB file modified 30 seconds ago passes the 100 ms
   * check but fails the large-file check. A small file modified 1 second ago that is neither
   * deleted nor closing is purgeable.
   */
  static boolean isPurgeable(OpenFile openFile,
      long thresholdDeleted,
      long thresholdLocked,
      long thresholdHugeAgeBased,
      long thresholdSmallAgeBased,
      long thresholdReferences) {
    if (openFile.isReplicated()) {
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, openFile,
            "file still in use (pinned / pending operations), not closing (f:%s)",
            openFile.getFileId());
      }
      // The debug message is logged even when the file turns out to be purgeable.
      return openFile.getChangeTime() <= thresholdReferences;
    }
    if (openFile.getModifyTime() > thresholdSmallAgeBased) {
      return false;
    }
    if (openFile.getSize() > purgeLargeFileThreshold.get()
        && openFile.getModifyTime() > thresholdHugeAgeBased) {
      return false;
    }
    if (openFile.isDeleted()) {
      if (openFile.getModifyTime() > thresholdLocked) {
        return false;
      }
    }
    if (openFile.isFileClosing()) {
      if (openFile.getModifyTime() > thresholdDeleted) {
        return false;
      }
    }
    return true;
  }

  final boolean isInitialized() {
    return leaseManager != null && cellManager != null;
  }

  /**
   * Returns false only for an in-order close when no closeSemaphore permit is free, and in that
   * case the handle is aborted. The acquired permit is handed to the closer.
   */
  private boolean tryCloseFile(OpenFile openFile, boolean outOfOrder, OpenFileCloser closer) {
    // In-order closes are limited by the close semaphore.
    if (!outOfOrder) {
      if (!closeSemaphore.tryAcquire()) {
        closer.abortClosing();
        return false;
      }
      closer.setWriteSemaphore(closeSemaphore);
    }
    ReplicatedFile distributedFile = (ReplicatedFile) openFile;
    // A file already closing goes through scheduleClose. Otherwise both handlers check the file
    // and report into one fan-in callback that expects two results before notifying the closer.
    if (distributedFile.isFileClosing()) {
      scheduleClose(openFile, closer);
    } else {
      FanInCallback callback = new FanInCallback(2, closer);
      try (ContextScope context =
          ExecutionContext.enterWithPriority(outOfOrder ? 0 : -2)) {
        closer.registerCancelable(leaseManager.checkRequest(distributedFile, callback));
      }
      Cancellable runnable = cellManager.checkRequest(distributedFile, callback);
      assert runnable == null : "Canceling close flease cell runnables is not yet supported";
    }
    return true;
  }

  /**
   * Both handlers process the file and report into a collector that expects two results. The
   * collector then reports to the closer.
   */
  private void scheduleClose(OpenFile distributedFile, OpenFileCloser closer) {
    ReplicatedFile file = (ReplicatedFile) distributedFile;
    AnyTrueCollector callback = new AnyTrueCollector(this, 2, closer);
    closer.registerCancelable(leaseManager.processRequest(file, callback));
    Cancellable runnable = cellManager.processRequest(file, callback);
    assert runnable == null : "Canceling close flease cell runnables is not yet supported";
  }

  /**
   * Returns the existing entry, a newly inserted entry, or null when the file is absent and no
   * global permit is free. tryAcquire does not block, so a full table fails at once rather than
   * waiting.
   */
  private OpenFile getOrCreateFile(ByteString file,
      FILEDATAMODEL.OnDiskFormat firstMutation,
      FILEDATAMODEL.ReplicaSet replicaSet,
      boolean forceOpenExtended) {
    OpenFile distributedFile = (OpenFile) openFiles.get(file);
    if (distributedFile == null && globalSemaphore.tryAcquire()) {
      // Extended-only mode needs both the caller's request and a replica set with more than one
      // device.
      boolean extendedOnly = forceOpenExtended && replicaSet.getDeviceIdCount() > 1;
      distributedFile = new ReplicatedFile(openFilesByState,
          setLockRequestsQueued,
          file,
          device.getConfig(),
          firstMutation,
          replicaSet,
          extendedOnly,
          perFileQueueSize.get(),
          tracingEnabled);

      // putIfAbsent decides the race. The winner's object becomes the entry, and a losing thread
      // drops its own object.
      OpenFile actualFile = (OpenFile) openFiles.putIfAbsent(file, distributedFile);
      if (actualFile == null) {
        if (Logging.isDebug()) {
          Logging.logMessage(Logging.LEVEL_DEBUG, this,
              "File opened (f:%s)", file.toStringUtf8());
        }
      } else {
        // Another thread added the file first; undo this attempt.
        distributedFile = actualFile;
        globalSemaphore.release();
        // Decrements the UNKNOWN-role gauge counter for the discarded object, after the permit
        // taken above has been released.
        openFilesByState[ReplicaRole.UNKNOWN.ordinal()].decrement();
      }
    }
    return distributedFile;
  }
}
