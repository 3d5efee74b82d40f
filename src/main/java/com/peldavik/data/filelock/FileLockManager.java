package com.peldavik.data.filelock;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Gauge3;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicatedFileLock;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicatedFileLockList;
import com.peldavik.rpc.ErrorResponses;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * The FileLockManager holds the locks of a file, grouped by lock namespace,
 * and a queue of set lock requests that wait for conflicting locks to be
 * released.
 *
 * <p>
 * A client can set a lock on a range of a file to exclude others from working
 * on the same range.
 */
public class FileLockManager implements LockApplier {

    /**
     * Counts requests that are deferred because the lock limit was reached, not requests that are
     * rejected.
     */
    private final static Gauge3 lockLimitMetric = new Gauge3(
            "/data/file_lock_manager/lock_limit_reached", Unit.NO_UNIT,
            "Number of set lock requests queued because the lock limit for "
                    + "new locks was reached.");
    private final static IntegerConstant setLockQueueLimit = new IntegerConstant(
            "data.fileLockManager.setFileLockSizeLimit", 100);
    static final IntegerConstant fileLockLimit = new IntegerConstant(
            "data.fileLockManager.fileLockLimit", 1000);
    public final LockRequestQueue waitQueue;

    /** the locks of all owners by namespace */
    final Multimap<STORAGESERVICE.Lock.LockNamespace, FileLock2> locksByNamespace = MultimapBuilder
            .enumKeys(STORAGESERVICE.Lock.LockNamespace.class).arrayListValues()
            .build();
    /** version of the lock state */
    private long version;

    /**
     * Creates a file lock manager.
     * 
     * @param metrics is the metric for the size of the wait list.
     */
    public FileLockManager(Counter metrics) {
        waitQueue = new LockRequestQueue(this,
                FileLockManager.getSetLockQueueLimit(), metrics);
    }

    public synchronized boolean canAcquireLock(String owner, LockMode mode) {
        assert mode != LockMode.NONE;
        if (mode == LockMode.READ) {
            return true;
        }

        // Holding an EC lease is what allows a writer of the file to proceed.
        Collection<FileLock2> ecLocks = locksByNamespace
                .get(STORAGESERVICE.Lock.LockNamespace.EC_LEASE);
        // without a known owner, no lock can be acquired while EC leases exist
        if (Strings.isNullOrEmpty(owner) && !ecLocks.isEmpty()) {
            return false;
        }
        // known owners have to hold an EC lease
        if (!Strings.isNullOrEmpty(owner)) {
            for (FileLock2 lock : ecLocks) {
                if (owner.equals(lock.getOwnerId())) {
                    // EC leases are expected to cover the whole file, from offset 0 to the end.
                    assert lock.getOffset() == 0 : "EC lock range must not have an offset";
                    assert lock.getLength() == FileLock2.UNLIMITED : "EC lock range must be unlimited";
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Tries to wake up items in the wait queue.
     * 
     * @param nowMs is the current time.
     * @param policy upon which the attempts are submitted.
     */
    public void wakeWaitingRequests(long nowMs, ExecutionPolicy policy) {
        if (waitQueue.isEmpty()) {
            return;
        }
        // This may return null when nothing has expired; the queue receives it unchanged.
        List<FileLock2> expiredLocks = getExpiredLocks(nowMs);
        // what set locks can be satisfied?
        Collection<SetLock> reprocessRequests = waitQueue
                .takeSatisfiedRequests(expiredLocks, nowMs, policy);
        if (!reprocessRequests.isEmpty()) {
            // reprocess them and answer RPCs
            List<FileLock2> locks = getAllLocks();
            for (SetLock req : reprocessRequests) {
                req.submit(locks, policy);
            }
        }
    }

    public boolean hasWaitingRequests() {
        return !waitQueue.isEmpty();
    }

    /**
     * @return true if there are locks or waiting requests.
     */
    public boolean hasLocksOrWaiters() {
        return !waitQueue.isEmpty() || !locksByNamespace.isEmpty();
    }

    /**
     * Fail all requests, that are waiting.
     * 
     * @param errorResponse is the error response sent to the clients.
     * @param policy that describes these callbacks execution policy.
     */
    public void failWaitingRequests(
            RPC.RPCHeader.ErrorResponse errorResponse, ExecutionPolicy policy) {
        waitQueue.failAllRequests(errorResponse, policy);
    }

    public synchronized boolean applyReplicatedState(
            ReplicatedFileLockList lockUpdate) {
        // do not update with states from the past
        if (version > lockUpdate.getVersion()) {
            return false;
        }

        // The replicated state replaces the local locks completely instead of being merged with
        // them.
        locksByNamespace.clear();
        // copy the state
        this.version = lockUpdate.getVersion();
        for (ReplicatedFileLock lock : lockUpdate.getLocksList()) {
            locksByNamespace.put(lock.getLockNamespace(), new FileLock2(lock));
        }
        return true;
    }

    /**
     * Handles an incoming set lock request.
     */
    public void handleRequest(SetLock request, ExecutionPolicy policy) {
        long nowMs = Clock.currentTimeMillis();
        try {
            // The queue is entered outside this monitor. The queue applies requests under its own
            // lock and then calls applyRequest, so holding both locks in the opposite order is
            // avoided.
            synchronized (this) {
                if (applyRequest(request, nowMs)) {
                    request.submit(getAllLocks(), policy);
                    return;
                }
            }
            waitQueue.enqueue(request, nowMs);
        } catch (ErrorResponseException e) {
            request.submitError(e.getErrorResponse(), policy);
        }
    }

    @Override
    public synchronized boolean applyRequest(SetLock request, long nowMs) {
        try {
            // The limit counts locks across all namespaces; renewals (isSetLock) are exempt so
            // existing holders can always refresh.
            if (!request.isSetLock()
                    && locksByNamespace.size() >= fileLockLimit.get()) {
                lockLimitMetric.increment();
                return false;
            }

            // collect the requested locks by namespace
            Multimap<STORAGESERVICE.Lock.LockNamespace, FileLock2> requestedLocksByNamespace = request
                    .renewLocks(nowMs);

            for (STORAGESERVICE.Lock.LockNamespace ns : requestedLocksByNamespace
                    .keySet()) {
                Collection<FileLock2> requestedLocks = requestedLocksByNamespace
                        .get(ns);
                Collection<FileLock2> oldLocks = locksByNamespace.get(ns);
                for (FileLock2 newLock : requestedLocks) {

                    // make sure that all locks to renew actually exist
                    boolean renewLockExists = false;
                    // The loop does not stop once the renewed lock is found, because every
                    // conflicting lock of another owner must still be checked.
                    for (FileLock2 oldLock : oldLocks) {
                        if (oldLock.hasSameOwner(newLock)
                                && oldLock.containsRange(newLock)) {
                            renewLockExists = true;
                        }
                        if (!oldLock.hasSameOwner(newLock)
                                && oldLock.conflictsWith(newLock)) {
                            // in lease or lapse case?
                            if (oldLock.isLeaseValidAt(nowMs)) {
                                if (request.isSetLock()) {
                                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                                            "(f:%s) Cannot renew unknown"
                                                    + " lock list of owner %s",
                                            request.getFileId(),
                                            newLock.getOwnerId());
                                    throw new ErrorResponseException(
                                            RPC.ErrorType.LOST_LOCK,
                                            "lock renew failed, due to conflicting locks");
                                } else {
                                    return false;
                                }
                            } else {
                                // the lock is not valid anymore and will be
                                // replaced below
                                Logging.logMessage(Logging.LEVEL_WARN, this,
                                        "(f:%s) Outdated lock of owner %s"
                                                + " (timeout: %s)"
                                                + " is replaced by new"
                                                + " owner %s.",
                                        request.getFileId(),
                                        oldLock.getOwnerId(),
                                        formatTimestamp(
                                                oldLock.getLeaseTimeoutMs()),
                                        newLock.getOwnerId());
                            }
                        }
                    }
                    // locks to renew have to exist unless retries are allowed
                    if (request.isSetLock() && !renewLockExists
                            && !request.allowsRetryFlag()) {
                        throw new ErrorResponseException(
                                RPC.ErrorType.LOST_LOCK,
                                "locks to renew could not be found");
                    }
                }
            }

            // the version is consumed only after all locks were validated.
            advanceVersion(request.getVersion());

            // we are done validating the locks we can replace the locks with
            // the renewed ones in good faith.
            for (STORAGESERVICE.Lock.LockNamespace ns : requestedLocksByNamespace
                    .keySet()) {
                Collection<FileLock2> requestedLocks = requestedLocksByNamespace
                        .get(ns);
                Collection<FileLock2> locks = locksByNamespace.get(ns);
                for (FileLock2 newLock : requestedLocks) {
                    // The locks of one namespace always share that namespace; this assert checks
                    // that the multimap grouping holds.
                    assert locks.isEmpty()
                            || locks.iterator().next()
                                    .getLockNamespace() == newLock
                                            .getLockNamespace();

                    // take out renewed locks that conflict and are now
                    // expired
                    Iterables.removeIf(locks,
                            new RevocablePredicate(this, newLock, nowMs));

                    // take out splittable, renewed locks
                    Iterables.removeIf(locks,
                            new SupersededLockPredicate(this, newLock));

                    // if we find a lock with the same range and owner,
                    // we update the current requested lock.
                    FileLock2 oldLock = (FileLock2) Iterables.find(locks,
                            new SameRangeOwnerPredicate(this, newLock), null);
                    if (oldLock != null) {
                        // Same range and owner but different mode: the old lock is replaced.
                        // Because the ranges are equal, splitAround adds nothing.
                        if (oldLock.isExclusive() != newLock.isExclusive()) {
                            // new lock cannot be shared
                            locks.remove(oldLock);
                            // a shared/exclusive combination conflict,
                            // we have to remove this range.
                            locks.addAll(oldLock.splitAround(newLock));
                            locks.add(newLock);
                        } // else: we already have that lock
                        continue;
                    }

                    // if a lock owned by the same owner overlaps it, shrink it
                    FileLock2 lock = (FileLock2) Iterables.find(locks,
                            new OwnedOverlapPredicate(this, newLock), null);
                    // A lock of the same owner that overlaps the new lock from below is cut to end
                    // right before the new lock. Only the first match is adjusted.
                    if (lock != null) {
                        locks.remove(lock);
                        locks.add(lock.withLastByte(newLock.getOffset() - 1));
                    }

                    // if a lock owned by the same owner overlaps it from
                    // behind, we have to remove the start.
                    FileLock2 revocatorLock = (FileLock2) Iterables.find(locks,
                            new OverlapFromAbovePredicate(this, newLock), null);
                    if (revocatorLock != null) {
                        locks.remove(revocatorLock);
                        // The new lock is assumed to be finite here. An unlimited lock has a
                        // length of -1, which would make the new offset newOffset - 1.
                        locks.add(revocatorLock.withOffset(newLock.getOffset()
                                + newLock.getLength()));
                    }

                    // finally add the new lock
                    locks.add(newLock);
                }
            }
            return true;
        } catch (Throwable t) {
            // Passes ErrorResponseException and other throwables on unchanged, without wrapping
            // them, while the method signature stays unchecked.
            throw rethrow(t);
        }
    }

    /**
     * Returns the first lock in the namespace of the given lock that belongs
     * to another owner, conflicts with the given lock and has a valid lease.
     * 
     * @param lock is the lock to check.
     * @return the conflicting lock, or the given lock if there is none.
     */
    public synchronized FileLock2 findConflictingLock(FileLock2 lock) {
        long nowMs = Clock.currentTimeMillis();
        for (FileLock2 oldLock : locksByNamespace.get(lock.getLockNamespace())) {
            // no locks of our own
            if (oldLock.hasSameOwner(lock)) {
                continue;
            }
            if (oldLock.conflictsWith(lock) && oldLock.isLeaseValidAt(nowMs)) {
                return oldLock;
            }
        }
        // Returns the given lock itself, not null, to signal "no conflict"; callers compare the
        // result by identity.
        return lock;
    }

    /**
     * Handles an unlock and passes it on to the lock queue to potentially
     * unblock outstanding requests.
     * 
     * @param request is the lock entry
     * @param policy describes this executions policys.
     */
    public void handleUnlock(LockState request, ExecutionPolicy policy) throws ErrorResponseException {
        FileLock2 entry = request.getEntry();

        // take the lock out of our local state (just the requested part)
        removeRange(entry, request.getVersion());

        // unblock requests that conflict with the requested unlock
        Collection<SetLock> blockingRequests = waitQueue
                .takeUnblockedRequests(entry, Clock.currentTimeMillis(),
                        request.getReplica(), policy);

        // answer all requests, that are completed after removing
        // that entry!
        List<FileLock2> locks = getAllLocks();
        for (SetLock unblocked : blockingRequests) {
            unblocked.submit(locks, policy);
        }

        request.createLease(locks);
    }

    /**
     * @return the current version of the lock state.
     */
    public synchronized long getVersion() {
        return version;
    }

    synchronized void removeRange(FileLock2 unwantedEntry, long newVersion) {
        advanceVersion(newVersion);
        Collection<FileLock2> locks = locksByNamespace
                .get(unwantedEntry.getLockNamespace());
        if (locks.isEmpty()) {
            return;
        }

        assert !locks.isEmpty() && locks.iterator().next()
                .getLockNamespace() == unwantedEntry.getLockNamespace();
        // subtract the unwanted range from all locks of this owner
        // filter lock entries for the unwanted entry ownerId
        List<FileLock2> newLocks = new ArrayList<>();
        for (FileLock2 oldEntry : locks) {
            if (oldEntry.hasSameOwner(unwantedEntry)) {
                // Only the caller's own locks are cut back; locks of other owners in the namespace
                // stay untouched.
                newLocks.addAll(oldEntry.subtract(unwantedEntry));
            } else {
                // add untouched locks
                newLocks.add(oldEntry);
            }
        }

        // remove old entries and add new ones
        locks.clear();
        locks.addAll(newLocks);
    }

    /**
     * @return the current locks for the replication.
     */
    public synchronized STORAGESERVICEREPLICATION.ReplicatedFileLockList getReplicatedState() {
        ReplicatedFileLockList.Builder state = ReplicatedFileLockList
                .newBuilder();
        state.setVersion(this.version);
        for (FileLock2 lock : locksByNamespace.values()) {
            state.addLocks(lock.toReplicatedLockProto());
        }
        return state.build();
    }

    /**
     * @return a list with a snapshot of all locks.
     */
    synchronized List<FileLock2> getAllLocks() {
        return Lists.newArrayList(locksByNamespace.values());
    }

    /**
     * @return a list of all leases that have expired, or null if there are
     *         none.
     */
    synchronized List<FileLock2> getExpiredLocks(long nowMs) {
        List<FileLock2> expiredLocks = null;
        for (FileLock2 entry : locksByNamespace.values()) {
            if (!entry.isLeaseValidAt(nowMs)) {
                expiredLocks = (expiredLocks == null) ? new ArrayList<>()
                        : expiredLocks;
                expiredLocks.add(entry);
            }
        }
        // Callers must handle null when no lock has expired.
        return expiredLocks;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (FileLock2 lock : getAllLocks()) {
            sb.append(lock.getLockNamespace() + "/" + lock.getOwnerId() + " @ "
                    + (lock.isExclusive() ? "excl" : "shrd") + " o:"
                    + lock.getOffset() + " l:"
                    + (lock.getLength() == -1 ? "EOF" : lock.getLength())
                    + " until " + lock.getLeaseTimeoutMs() + "\n");
        }
        return sb.toString();
    }

    synchronized void advanceVersion(long updateVersion) {
        try {
            // The same version applied twice is treated as a duplicate and rejected.
            ErrorResponses.checkArgument(version != updateVersion,
                    "Update version %d is not unique, because it was"
                            + " already applied.",
                    updateVersion);
            // A version lower than the current one comes from before a failover; the client is
            // told to retry against another replica.
            if (updateVersion < version) {
                throw new ErrorResponseException(
                        RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                        "Locking operation cannot be applied, because it"
                                + " expired during a replication failover"
                                + " (current: " + version + "; update: "
                                + updateVersion + ").");
            }
            version = updateVersion;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static int getSetLockQueueLimit() {
        return setLockQueueLimit.get();
    }
    private final static DateTimeFormatter timestampFormat = DateTimeFormatter
            .ofPattern("MMM dd HH:mm:ss.SSS");
    private static String formatTimestamp(long timestampMs) {
        return Instant.ofEpochMilli(timestampMs)
                    .atZone(ZoneId.systemDefault()).toLocalDateTime()
                    .format(timestampFormat);
    }

    /** Rethrows the given throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(
            Throwable thrown) throws T {
        // An unchecked cast through a type parameter, so checked exceptions can be thrown without
        // being declared.
        throw (T) thrown;
    }
}
