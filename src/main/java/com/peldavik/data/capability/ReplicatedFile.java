/*
 * Holds the live state of one local replica of a replicated file: its replica set and the peer
 * list derived from it, a lazily made lock manager, a cache of checked capabilities, the open file
 * handle, a lease timer and counters for a debug view. The StampedLock fileLock coordinates
 * closing with use. openHandle takes the write lock and registers an OpenFileCloser in
 * closeHandle. acquireRef and acquireReplicationRef take the read lock only briefly, and when they
 * cannot get it they pull out and interrupt the registered closer, so new requests win over a
 * close. Replica-set versions only move forward: updateReplicas installs a newer set that still
 * holds this device and recomputes peers, while setReplicaSet with a newer set that no longer
 * holds it marks the replica deleted by nulling peers.
 */
package com.peldavik.data.capability;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.filecapability.CachedCapability;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.dispatch.LoadStats;
import com.peldavik.data.filelock.FileLockManager;
import com.peldavik.data.metadata.BlockMetadataRecord;
import com.peldavik.data.metadata.FileHandle;
import com.peldavik.data.metadata.FileLoadException;
import com.peldavik.data.metadata.ObjectFileManager;
import com.peldavik.data.replication2.EpochCounter;
import com.peldavik.data.replication2.FailedOperationHandler;
import com.peldavik.data.replication2.FileOperationQueue;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.data.replication2.PrimaryReplicaHandler;
import com.peldavik.flease.Lease;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge2;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicatedFileLockList;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.UnitFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.StampedLock;

import lombok.SneakyThrows;

/**
 * stale, fileId, localDevice and fileKey are not declared here and come from FileOperationQueue,
 * as do getOperationsHandler, getPendingSize and failPending.
 */
public class ReplicatedFile extends FileOperationQueue implements OpenFile {

  static final Counter3 oneTimeAccessMetric = new Counter3(
      "/data/open_files/one_time_access", Metrics.MetricDescription.Unit.NO_UNIT,
      "Number of files that have been accessed only once, before being closed.");

  static final Gauge2 closeInProgressMetric = new Gauge2(
      "/data/open_files/close_in_progress", Metrics.MetricDescription.Unit.NO_UNIT,
      "Number of files that are currently being closed.");

  static final LatencyHistogramMetric lockedForCloseLatency = new LatencyHistogramMetric(
      "/data/open_files/locked_for_close_latency", "duration for file handles blocked for being closed",
      LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

  static final RPC.RPCHeader.ErrorResponse closeAvertedResponse =
      ErrorResponses.retry("closing this file was averted by a new request");

  private final static String lockedErrorMessage = "File handle could not be locked exclusively.";
  private final static String shuttingDownErrorMessage =
      "File handle not accessible. Service may be shutting down.";

  /**
   * Wait for each read-lock attempt in the acquire loops, 15 ms unless configured under this key;
   * it is resolved once per instance in the constructor.
   */
  private static final TimeConstant createReferenceMaxLockWait = new TimeConstant(
      "data.openFile.createReference.maxLockWait", 15L, TimeUnit.MILLISECONDS);

  private final static LatencyHistogramMetric leaseLatency = new LatencyHistogramMetric(
      "/osd/flease/lease_latency", "total latency for getting the lease",
      LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

  /**
   * Put in place of a REPLICA_SET_OUTDATED cause by notifyFailureWith when the local replica set
   * has already moved past the version that failed.
   */
  private final static RPC.RPCHeader.ErrorResponse replicaSetChangedResponse = ErrorResponses.getErrorResponse(
      RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
      "File initialization has to be restarted due to concurrent replica set change");

  private final Counter storage;
  private final BlockMetadataRecord fileFormat;

  /**
   * Read without locking everywhere, but replaced only inside synchronized methods or blocks
   * (setReplicaSet, updateReplicas), so writers never race each other.
   */
  private volatile FILEDATAMODEL.ReplicaSet replicaSet;

  /** determined from the current replica set; empty for 1 replica; null once this replica has been deleted. */
  private volatile List peers;

  final AtomicLong requestsInFlight;
  final LongAdder pinCount;
  final LongAdder operationCount;

  /** Holds the file lock for the duration of a replication request. Needed for file closing. */
  final StampedLock fileLock;

  /**
   * Created only for traceable files; null otherwise, which getOpenHandles checks before printing
   * it.
   */
  final ReferenceTracker references;

  volatile long lastAccessTime;
  volatile long lastReferenceChange;
  private volatile boolean deleteOnClose;
  /** lazily created when needed */
  private volatile FileLockManager fileLockManager;

  final StampedLock stateLock2;
  /**
   * Set by markPendingReset and cleared by updateReplicas when a newer replica set arrives, both
   * under this object's monitor.
   */
  boolean pendingReset;

  private volatile boolean notAppendable;
  private volatile long size;
  private volatile FileHandle fileHandle;

  /** non-null iff the file is currently being loaded */
  private volatile LoadStats objectLoader;

  private Lease listener;
  /** the minimal version a replica set update has to have */
  private volatile long minReplicaSetVersion;
  /**
   * Null until setPrimaryDevice is called; isPrimaryLocal is then false and the debug view prints
   * "undef.".
   */
  private DeviceTarget primaryDevice;
  /**
   * Running latency timer for the current lease attempt; its start time in nanoseconds doubles as
   * the lease id returned by getLeaseId.
   */
  private BucketedTimer lease;
  private final long openedAt;

  long fileGeneration;

  private final long lockWaitMs;

  private static final long noVersion = -1;

  /**
   * Maps a capability signature to its CachedCapability, so a capability seen before is not
   * verified again until it expires.
   */
  private final ConcurrentMap capabilityCache;

  /**
   * Holds the OpenFileCloser of the close currently holding fileLock for writing, or null; the
   * acquire methods take it out with getAndSet to interrupt that close.
   */
  private final AtomicReference closeHandle;

  /**
   * Plain counters, shown only in the debug view and toString-like output.
   */
  private long bytesSent, bytesReceived;
  private int tlogVersionMismatches;
  /**
   * Highest replica-set version confirmed via confirmReplicaSetVersion; starts at noVersion (-1).
   */
  private final AtomicLong confirmedReplicaSetVersion;


  ReplicatedFile(Counter[] allCounters, Counter storage, ByteString fileId,
      DeviceTarget localTarget, FILEDATAMODEL.OnDiskFormat fileFormat,
      FILEDATAMODEL.ReplicaSet rs, boolean pendingReset, int maxTlogSize, boolean isTraceable) {
    super(fileId, localTarget, allCounters, maxTlogSize);
    assert !fileId.isEmpty();
    // The local device must be a member of the initial set, because computePeers relies on it to
    // leave itself out.
    assert rs.getDeviceIdList().contains(localTarget.getDeviceId());
    this.storage = storage;
    this.replicaSet = rs;
    this.pendingReset = pendingReset;
    this.stateLock2 = new StampedLock();
    this.lockWaitMs = createReferenceMaxLockWait.getInMs();
    this.fileFormat = new BlockMetadataRecord(fileFormat);
    // Runs after super(...) so localDevice is already set when peers are derived.
    this.peers = computePeers(rs);
    long now = Clock.currentTimeMillis();
    this.openedAt = now;
    this.lastAccessTime = now;
    this.lastReferenceChange = now;
    this.operationCount = new LongAdder();
    this.capabilityCache = new ConcurrentHashMap();
    this.requestsInFlight = new AtomicLong();
    this.pinCount = new LongAdder();
    this.fileLock = new StampedLock();
    this.closeHandle = new AtomicReference();
    this.confirmedReplicaSetVersion = new AtomicLong(noVersion);
    // Tracking is paid for only when the file is traceable.
    if (isTraceable) {
      this.references = new ReferenceTracker();
    } else {
      this.references = null;
    }
  }

  @Override
  public ReplicationFileRef acquireReplicationRef(boolean isServer) {
    long stamp = 0;
    try {
      // A failed attempt means fileLock is write-locked, which in this class happens only through
      // openHandle, that is, by a close in progress.
      while ((stamp = fileLock.tryReadLock(lockWaitMs, TimeUnit.MILLISECONDS)) == 0) {
        // A stale file never hands out references; the caller gets null instead.
        if (stale) {
          return null;
        }
        // Taking the closer out of closeHandle ensures only one waiting thread interrupts it; the
        // others find null and just retry the lock.
        OpenFileCloser closer = (OpenFileCloser) closeHandle.getAndSet(null);
        if (closer != null) {
          closer.interruptClosing();
          continue;
        }
        // No closer exists, just retry for the lock
      }

      // Checked again under the read lock, because the file can turn stale while the loop waits.
      if (stale) {
        return null;
      }

      assert stamp != 0;
      // The reference is built while the read lock is held, so no closer can take the write lock
      // between the checks and the creation; the lock is dropped in finally right after.
      return new ReplicationFileRef(this, isServer);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      return null;
    } finally {
      if (stamp != 0) {
        fileLock.unlockRead(stamp);
      }
    }
  }

  @Override
  public OpenFileRef acquireRef() {
    long stamp = 0;
    try {
      // Same steps as acquireReplicationRef: retry the read lock, interrupt any registered closer,
      // refuse if stale, and hold the read lock only while the reference is created.
      while ((stamp = fileLock.tryReadLock(lockWaitMs, TimeUnit.MILLISECONDS)) == 0) {
        if (stale) {
          return null;
        }
        OpenFileCloser closer = (OpenFileCloser) closeHandle.getAndSet(null);
        if (closer != null) {
          closer.interruptClosing();
          continue;
        }

        // There is no inflight closer so we can directly try to lock again
      }

      if (stale) {
        return null;
      }

      assert stamp != 0;
      return new OpenFileRef(this);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      return null;
    } finally {
      if (stamp != 0) {
        fileLock.unlockRead(stamp);
      }
    }
  }

  @Override
  public OpenFileCloser openHandle(long locktime, OpenFileTable ft, Callback callback) throws ErrorResponseException {
    // We can skip the lock attempt altogether as there is a running close
    if (fileLock.isWriteLocked()) {
      // With no callback, a close already in progress just returns null; with a callback, the
      // caller gets a RETRY error.
      if (callback == null) {
        return null;
      } else {
        throw new ErrorResponseException(RPC.ErrorType.RETRY, lockedErrorMessage);
      }
    }
    long stamp;
    // A positive locktime waits up to that many milliseconds for the write lock; zero or less
    // makes one immediate attempt.
    if (locktime > 0) {
      try {
        stamp = this.fileLock.tryWriteLock(locktime, TimeUnit.MILLISECONDS);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        throw new ErrorResponseException(RPC.ErrorType.RETRY, shuttingDownErrorMessage);
      }
    } else stamp = this.fileLock.tryWriteLock();

    // Checked after the lock attempt so a stale file never gets a closer; any write lock just
    // taken is released first.
    if (stale) {
      if (stamp != 0) {
        this.fileLock.unlockWrite(stamp);
      }
      return null;
    }

    if (stamp == 0) {
      throw new ErrorResponseException(RPC.ErrorType.RETRY, lockedErrorMessage);
    }

    OpenFileCloser newCloser = new OpenFileCloser(this, stamp, ft, callback);
    // Replaces any earlier closer; the assert requires that earlier closer's stamp to be no longer
    // valid, i.e. its close is over.
    OpenFileCloser old = (OpenFileCloser) closeHandle.getAndSet(newCloser);
    assert old == null || this.fileLock.validate(old.lockStamp) == false;
    return newCloser;
  }

  @Override
  public boolean isReplicationPending() {
    // Simply reports the inherited stale flag.
    return stale;
  }

  @Override
  public boolean isReplicated() {
    // True while a replication request is in flight or a pin is held.
    return hasRequestsInFlight() || hasPins();
  }

  boolean hasRequestsInFlight() {
    return this.requestsInFlight.get() > 0;
  }

  boolean hasPins() {
    return pinCount.sum() > 0;
  }

  @Override
  public long getModifyTime() {
    // Reports lastAccessTime.
    return lastAccessTime;
  }

  @Override
  public long getChangeTime() {
    // Reports lastReferenceChange.
    return lastReferenceChange;
  }

  @Override
  public BlockMetadataRecord getLockManager() {
    // Returns the BlockMetadataRecord built from the on-disk format in the constructor.
    return fileFormat;
  }

  public void setObjectLoader(LoadStats loader) {
    // Loaders must be set and cleared in pairs: at most one at a time, and clearObjectLoader must
    // be given the same instance.
    assert objectLoader == null;
    this.objectLoader = loader;
  }

  public void clearObjectLoader(LoadStats loader) {
    assert objectLoader == loader;
    objectLoader = null;
  }

  @Override
  public void open(ClientIdentity clientId, CapabilityVerifier verifier, FILEDATAMODEL.FileAccessCapability capability) throws ErrorResponseException {
    assert capabilityCache != null;
    assert capability != null;
    assert capability.hasSignature();
    // Three cases: cached but expired throws CAPABILITY_INVALID after dropping the entry; not
    // cached runs the verifier; cached and still valid returns without any check.
    CachedCapability cachedResult = (CachedCapability) capabilityCache.get(capability.getSignature());
    if (cachedResult != null && cachedResult.isExpired(Clock.currentTimeMillis())) {
      capabilityCache.remove(capability.getSignature());
      CapabilityVerifier.expiredCapabilityMetric.increment();
      throw new ErrorResponseException(RPC.ErrorType.CAPABILITY_INVALID, "Capability has expired");
    } else if (cachedResult == null) {
      CachedCapability result = verifier.verify(clientId, fileKey, capability);
      // Only results the verifier marks cacheable are stored, so others are verified again on
      // every open.
      if (result.isCacheable()) {
        capabilityCache.put(capability.getSignature(), result);
      }
    }
  }

  @Override
  public void setModifyTime(long modifyTime) {
    // Drops every cached capability that is expired at the given time; it changes no timestamp.
    Iterator iterator = capabilityCache.values().iterator();
    while (iterator.hasNext()) {
      CachedCapability cachedCap = (CachedCapability) iterator.next();
      if (cachedCap.isExpired(modifyTime)) {
        iterator.remove();
      }
    }
  }

  @Override
  public void setAccessTime(long accessTime) {
    // Only wakes waiting requests when a lock manager already exists; it never creates one.
    if (hasPendingSetLocks()) {
      getFileData().wakeWaitingRequests(accessTime, ExecutionPolicy.deferred());
    }
  }

  public boolean isConfirmedAtCurrentVersion() {
    // False until the current set's version has been confirmed, e.g. confirmed 4 while the set is
    // at 5.
    return confirmedReplicaSetVersion.get() == replicaSet.getVersion();
  }

  public void confirmReplicaSetVersion(long replicaSetVersion) {
    long oldRsVersion;
    // Only raises the value: with 5 stored, a call with 3 leaves the loop at once, while a call
    // with 7 retries the compareAndSet until 7 or something higher is stored.
    do {
      oldRsVersion = confirmedReplicaSetVersion.get();
    } while (oldRsVersion < replicaSetVersion && !confirmedReplicaSetVersion.compareAndSet(oldRsVersion, replicaSetVersion));
  }

  @Override
  public boolean isFileClosing() {
    // Reports the deleteOnClose flag, which flush sets and nothing here clears.
    return deleteOnClose;
  }

  @Override
  public void flush() {
    this.deleteOnClose = true;
  }

  @Override
  public boolean isDeleted() {
    // True only when a lock manager exists and it has locks or waiters.
    return hasPendingSetLocks() && getFileData().hasLocksOrWaiters();
  }

  @Override
  public boolean hasPendingSetLocks() {
    return fileLockManager != null;
  }

  @Override
  public FileLockManager getFileData() {
    // Double-checked creation: the volatile field lets later callers skip the monitor, and the
    // second check inside stops two threads from each creating a manager.
    if (fileLockManager == null) {
      synchronized (this) {
        if (fileLockManager == null) {
          fileLockManager = new FileLockManager(storage);
        }
      }
    }
    return fileLockManager;
  }

  public STORAGESERVICEREPLICATION.ReplicatedFileLockList getReplicatedLockList() {
    // Returns null unless the lock manager holds locks or waiters.
    return isDeleted() ? getFileData().getReplicatedState() : null;
  }


  public FILEDATAMODEL.ReplicaSet getReplicaSet() {
    return replicaSet;
  }

  @Override
  public long getReplicaSetVersion() {
    return replicaSet.getVersion();
  }

  @Override
  public void setReplicaSetVersion(long replicaSetVersion) {
    // Only raises the minimum; a lower version leaves it as is.
    this.minReplicaSetVersion = Math.max(minReplicaSetVersion, replicaSetVersion);
  }

  /**
   * The RPC shard of a replication request for this file: the object number, so the requests of one
   * object stay in order on one shard while other objects go in parallel. Whole-file requests pass
   * 0, which sends no shard.
   */
  public Long getRpcOptions(long objectNumber) {
    return objectNumber == 0 ? null : objectNumber;
  }

  public FileHandle getFileHandle() {
    return fileHandle;
  }

  public FileHandle loadFileHandle(ObjectFileManager manager) throws FileLoadException, ErrorResponseException, IOException {
    // Double-checked loading like getFileData; manager.create runs at most once while a handle is
    // held.
    FileHandle fh = fileHandle;
    if (fh == null) {
      synchronized (this) {
        if ((fh = fileHandle) == null) {
          fh = manager.create(fileId, this.fileFormat);
          long objSize = fh.getFileSize();
          // A zero size from the new handle does not overwrite a size set earlier through setSize.
          if (objSize > 0) {
            this.size = objSize;
          }
          // Published last, after size, so a thread that sees the handle also sees the size it
          // brought.
          fileHandle = fh;
        }
      }
    }
    return fh;
  }

  public synchronized boolean releaseFileHandle(boolean discard) throws IOException {
    if (fileHandle == null) {
      return false;
    }

    // The field is cleared before discard or close, so even if those throw IOException the handle
    // is no longer offered and the next loadFileHandle opens a new one.
    FileHandle fh = fileHandle;
    fileHandle = null;

    if (discard) {
      fh.discard();
    } else {
      fh.close();
    }

    return true;
  }

  public List getPeers() {
    return peers;
  }

  @Override
  public boolean isLocked() {
    // True once setReplicaSet has accepted a newer set without this device, which nulls peers.
    return peers == null;
  }

  public void setNotAppendable(boolean b) {
    notAppendable = b;
  }

  public boolean isNotAppendable() {
    return notAppendable;
  }

  public FileLockHandle createReference() {
    return new FileLockHandle(this);
  }

  @Override
  public Map getOpenHandles() {
    // A TreeMap, so the debug entries come out sorted by their labels.
    SortedMap overview = new TreeMap();
    overview.put("FileId", fileId);
    overview.put("Opened at", new Date(openedAt).toString());
    overview.put("Last access at", new Date(lastAccessTime).toString());
    overview.put("Last reference change at", new Date(lastReferenceChange).toString());
    overview.put("Requests in flight", Long.toString(requestsInFlight.get()));
    overview.put("Pin count", Long.toString(pinCount.sum()));
    overview.put("Replica Set", TextFormat.shortDebugString(replicaSet));
    ReplicaOperations rh = getOperationsHandler();
    overview.put("Replica state", rh.getReplicaState() + "");
    overview.put("Accepts ops", Boolean.toString(rh.isReady()));
    // Extra details depend on the handler kind: epochs for a primary, the failure cause for a
    // failed handler, otherwise the known primary.
    if (rh instanceof PrimaryReplicaHandler) {
      PrimaryReplicaHandler h = (PrimaryReplicaHandler) rh;
      EpochCounter ver = h.getQueue();
      if (ver != null) {
        overview.put("Primary epoch", Integer.toString(h.getPrimaryEpoch()));
        overview.put("Ver. counter", Integer.toString(ver.currentEpoch()));
      }
    } else if (rh instanceof FailedOperationHandler) {
      FailedOperationHandler h = (FailedOperationHandler) rh;
      RPC.RPCHeader.ErrorResponse cause = h.getNotImplementedError();
      overview.put("Failure Reason", cause.getErrorType() + " / " + cause.getErrorMessage());
    } else {
      DeviceTarget primary = getPrimaryDevice();
      overview.put("Primary", primary == null ? "undef." : primary.toString());
    }
    overview.put("TLog ver mismatches", Integer.toString(getTlogVersionMismatches()));
    overview.put("Data sent", UnitFormatter.formatBinaryBytes(getBytesSent()));
    overview.put("Data received", UnitFormatter.formatBinaryBytes(getBytesReceived()));
    overview.put("Delete on close", Boolean.toString(deleteOnClose));
    overview.put("Operations queued", Integer.toString(getPendingSize()));
    overview.put("Operation count", Long.toString(operationCount.sum()));
    overview.put("Not appendable", Boolean.toString(notAppendable));
    overview.put("Locks", fileLockManager == null ? "none" : fileLockManager.toString());
    overview.put("Size", UnitFormatter.formatBinaryBytes(size));
    overview.put("Stale", Boolean.toString(stale));
    OpenFileCloser closer = (OpenFileCloser) closeHandle.get();
    // A close counts as in progress only while its write-lock stamp is still valid.
    overview.put("Close in progress", Boolean.toString(closer != null &&
        fileLock.validate(closer.lockStamp)));
    overview.put("Last replica set version with confirmed reset", Long.toString(confirmedReplicaSetVersion.get()));

    LoadStats loader = objectLoader;
    if (loader != null) {
      overview.put("OL - objects loaded", Long.toString(loader.getObjectsLoaded()));
      overview.put("OL - object loading in flight", Integer.toString(loader.getLoadingObjectCount()));
      overview.put("OL - pending object load requests", Integer.toString(loader.getPendingRequestCount()));
      overview.put("OL - bytes received", UnitFormatter.formatBinaryBytes(loader.getBytesReceived()));
    }

    if (references != null) {
      overview.put("References", references.toString());
    }

    return overview;
  }

  @Override
  @SneakyThrows
  public synchronized void setReplicaSet(FILEDATAMODEL.ReplicaSet rs) {
    // An older set is rejected with REPLICA_SET_OUTDATED.
    if (rs.getVersion() < replicaSet.getVersion()) {
      throw new ErrorResponseException(RPC.ErrorType.REPLICA_SET_OUTDATED,
          "Replica set outdated %d (f:%s v:%d)", rs.getVersion(), this.fileId, replicaSet.getVersion());
    } else if (rs.getVersion() > replicaSet.getVersion()) {
      // A newer set here means the local replica has been removed from it; nulling peers records
      // the deletion, which isLocked then reports.
      assert !rs.getDeviceIdList().contains(this.localDevice.getDeviceId()) :
          "New replica set still contains the replica to delete: " + rs + " d:" + localDevice;
      this.peers = null;
      this.replicaSet = rs;
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "File replica deleted (f:%s v:%d)", this.fileId, rs.getVersion());
      }
    } else {
      // An equal version must list the same devices, in any order; otherwise nothing changes.
      assert rs.getVersion() == replicaSet.getVersion();
      assert replicaSet.getDeviceIdList().containsAll(rs.getDeviceIdList())
          && replicaSet.getDeviceIdCount() == rs.getDeviceIdCount() :
          "Replica sets with equal version but different devices: " +
              replicaSet + " <> " + rs;
    }
  }


  @Override
  public void updateReplicas(FILEDATAMODEL.ReplicaSet newReplicaSet, CapabilityHandler handler) throws ErrorResponseException {
    assert newReplicaSet.getDeviceIdList().contains(localDevice.getDeviceId());

    // Rejects a set older than the minimum some request has already demanded, e.g. minimum 9
    // against a new version 8.
    if (minReplicaSetVersion > newReplicaSet.getVersion()) {
      throw new ErrorResponseException(RPC.ErrorType.REPLICA_SET_OUTDATED, "Replica set outdated %d (f:%s v:%d)", newReplicaSet.getVersion(), fileId, minReplicaSetVersion);
    }
    FILEDATAMODEL.ReplicaSet currentReplicaSet = replicaSet;

    // Unsynchronized fast path: equal versions need no work and older ones fail without taking the
    // monitor.
    if (newReplicaSet.getVersion() == currentReplicaSet.getVersion()) {
      return;
    }

    if (newReplicaSet.getVersion() < currentReplicaSet.getVersion()) {
      throw new ErrorResponseException(RPC.ErrorType.REPLICA_SET_OUTDATED, "Replica set outdated %d (f:%s v:%d)", newReplicaSet.getVersion(), fileId, currentReplicaSet.getVersion());
    }

    // Both checks are repeated under the monitor, as another thread may have installed the same or
    // a newer set since the fast path.
    synchronized (this) {
      if (newReplicaSet.getVersion() == replicaSet.getVersion()) {
        return;
      }
      if (newReplicaSet.getVersion() < replicaSet.getVersion()) {
        throw new ErrorResponseException(RPC.ErrorType.REPLICA_SET_OUTDATED, "Replica set outdated %d (f:%s v:%d)", newReplicaSet.getVersion(), fileId, replicaSet.getVersion());
      }
      assert newReplicaSet.getVersion() > replicaSet.getVersion();
      // A newer replica set drops any reset marked by markPendingReset.
      pendingReset = false;

      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "Replica set changed for file (f:%s v:%d -> %d set:%s)",
            fileId, getReplicaSetVersion(), newReplicaSet.getVersion(),
            newReplicaSet.getDeviceIdList());
      }
      List oldPeers = peers;
      // Peers are recomputed before the set is published, and the handler receives the old peers
      // so it can compare them with the new ones while the monitor is still held.
      this.peers = computePeers(newReplicaSet);
      this.replicaSet = newReplicaSet;
      handler.onResult(this, oldPeers);
    }
  }



  /**
   * Returns an error if a newer replica set version than the local one is required, null otherwise. */
  public RPC.RPCHeader.ErrorResponse checkReplicaSetOutdated() {
    final long minRsVersion = this.minReplicaSetVersion;
    final long localRsVersion = replicaSet.getVersion();
    // Returns an error when a request demanded a newer set than the local one, e.g. minimum 8 with
    // local 6; at 6 and 6 it returns null.
    if (minReplicaSetVersion > replicaSet.getVersion()) {
      return ErrorResponses.getErrorResponse(RPC.ErrorType.REPLICA_SET_OUTDATED, "Replica set outdated %d (f:%s v:%d)", localRsVersion, fileId, minRsVersion);
    } else {
      return null;
    }
  }

  public void setSize(long newSize) {
    size = newSize;
  }

  @Override
  public long getSize() {
    return size;
  }

  public void setListener(Lease listener) {
    this.listener = listener;
  }

  public Lease getListener() {
    return listener;
  }

  @Override
  public void notifyFailureWith(long failedReplicaSetVersion, RPC.RPCHeader.ErrorResponse cause,
      QuorumErrorState errorStates, ExecutionPolicy policy) {

    // An outdated-set error must carry the set version it failed at.
    assert failedReplicaSetVersion > 0
        || cause.getErrorType() != RPC.ErrorType.REPLICA_SET_OUTDATED :
          "RS version missing for error " + cause;
    RPC.RPCHeader.ErrorResponse finalCause = cause;
    final boolean isRsOutdated = cause.getErrorType() == RPC.ErrorType.REPLICA_SET_OUTDATED;
    // If this replica is not deleted and already has a newer set, e.g. failure at version 3 with
    // local version 4, the client is told to retry immediately rather than that its set is
    // outdated.
    if (isRsOutdated && !isLocked() && getReplicaSetVersion() > failedReplicaSetVersion) {
      finalCause = replicaSetChangedResponse;
    }

    // Fails the waiting lock requests first, then the pending queued operations, with the same
    // cause.
    fail(finalCause, policy);
    failPending(finalCause, errorStates);
  }

  @Override
  public void fail(RPC.RPCHeader.ErrorResponse cause, ExecutionPolicy policy) {
    // No lock manager means no waiting lock requests, so nothing is created just to fail them.
    if (hasPendingSetLocks()) {
      getFileData().failWaitingRequests(cause, policy);
    }
  }

  public boolean isPrimaryLocal() {
    // False while no primary is set, since equals returns false for null.
    return localDevice.equals(primaryDevice);
  }

  public DeviceTarget getPrimaryDevice() {
    return primaryDevice;
  }

  public void setPrimaryDevice(DeviceTarget primary) {
    this.primaryDevice = primary;
  }

  public void addBytesSent(int bytes) {
    // Plain field updates with no synchronization.
    this.bytesSent += bytes;
  }

  public void addBytesReceived(int bytes) {
    this.bytesReceived += bytes;
  }

  public long getBytesReceived() {
    return this.bytesReceived;
  }

  public long getBytesSent() {
    return this.bytesSent;
  }

  public int getTlogVersionMismatches() {
    return tlogVersionMismatches;
  }

  public void incrementTlogVersionMismatches() {
    this.tlogVersionMismatches++;
  }

  public void acquireLease() {
    // Starts a new timer, replacing any running one without stopping it.
    this.lease = leaseLatency.startTimer();
  }

  public Long getLeaseId() {
    BucketedTimer timer = lease;
    // Null when no lease attempt is running.
    return timer == null ? null : timer.getStartNanos();
  }

  public void releaseLease(String snapshotId) {
    if (lease == null) return;
    // The latency is recorded only with a snapshot id; with null the timer is dropped without
    // recording.
    if (snapshotId != null) {
      lease.stopQualified(snapshotId);
    }
    lease = null;
  }

  @Override
  public String toString() {
    return "ReplicatedFile (" + fileId + ", replicated file state: " + getOperationsHandler().getReplicaState() + ", queue: " + getPendingSize() + ", replica: " + replicaSet.getDeviceIdList() + (stale ? ", STALE" : "") + ")";
  }

  public synchronized void markPendingReset() {
    // Taken under the same monitor that updateReplicas uses to clear the flag.
    this.pendingReset = true;
  }

  public synchronized void setPeers(List newPeers) {
    // The local device must not be among the peers; the list is wrapped so callers cannot change
    // it.
    assert !newPeers.contains(this.localDevice);
    this.peers = Collections.unmodifiableList(newPeers);
  }

  private List computePeers(FILEDATAMODEL.ReplicaSet rs) {
    assert rs.getDeviceIdCount() > 0;
    assert rs.getDeviceIdList().contains(localDevice.getDeviceId());

    // A set of one device is the local replica alone, so it has no peers.
    if (rs.getDeviceIdCount() == 1) {
      // for 1 replica, there aren't any peers
      return Collections.emptyList();
    }

    final List peers = new ArrayList(rs.getDeviceIdCount() - 1);
    // Every device except the local one becomes a data-device target, e.g. set {4, 7, 9} with
    // local 7 gives peers 4 and 9, in set order.
    for (long d : rs.getDeviceIdList()) {
      if (d != localDevice.getDeviceId()) {
        peers.add(new DeviceTarget(d, DIRTYPES.ServiceOrDeviceType.DATA_DEVICE));
      }
    }
    assert !peers.isEmpty();
    return Collections.unmodifiableList(peers);
  }
}
