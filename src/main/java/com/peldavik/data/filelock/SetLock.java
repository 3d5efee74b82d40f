/*
 * Holds one pending set-lock or lock-renew request for a file. It groups the requested locks by
 * namespace so they can be tested for conflicts against other locks. renewLocks stamps every lock
 * with a lease timeout, and that value becomes updateVersion. A later deliver or grantLease turns
 * the acquired locks into a lease stamped with updateVersion and signals the single registered
 * handler. Errors are passed on to that same handler. The handler must therefore be set before any
 * result or error arrives, and renewLocks must run before a lease is granted.
 */
package com.peldavik.data.filelock;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.LockListResponses;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.replication2.EpochCounter;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.Lock;
import com.peldavik.proto.STORAGESERVICE.Lock.LockNamespace;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SetLock extends ResponseSink {
    
    /**
     * Default five minutes; the configuration key given here can change it. isExpired uses it as a
     * grace period after the deadline.
     */
    static final TimeConstant SET_LOCK_TIMEOUT = new TimeConstant("data.fileLockManager.setFileLockTimeout", 5L,
            TimeUnit.MINUTES);
    
    private final String fileId;
    private final long deadline;
    private final Multimap<STORAGESERVICE.Lock.LockNamespace, FileLock2> locksByNamespace;
    private final boolean isSetLock;
    private final boolean mustWaitForRenew;
    private final boolean allowsRetry;
    private ResponseSink handler;
    

    private LockListResponses lease;
    private long version;

    /**
     * Zero until renewLocks sets it. grantLease asserts that it is positive, so renewLocks must be
     * called first.
     */
    long updateVersion;
    private final long renewDelay;

    public SetLock(String fileId, long deadline, List<STORAGESERVICE.Lock> locks, boolean isSetLock,
            boolean mustWaitForRenew, boolean allowsRetry,
            long renewDelay) {
        // A set-lock request and a must-wait-for-renew request are mutually exclusive.
        assert !isSetLock || !mustWaitForRenew : "Set lock must not wait for lock renew!";
        assert deadline > 0;
        this.fileId = fileId;
        this.deadline = deadline;
        this.isSetLock = isSetLock;

        this.mustWaitForRenew = mustWaitForRenew;
        this.allowsRetry = allowsRetry;
        this.renewDelay = renewDelay;
        this.locksByNamespace = MultimapBuilder.enumKeys(STORAGESERVICE.Lock.LockNamespace.class).arrayListValues()
                .build();
        for (STORAGESERVICE.Lock lock : locks) {
            locksByNamespace.put(lock.getLockNamespace(), new FileLock2(lock, updateVersion));
        }
    }

    public String getFileId() {
        return fileId;
    }

    /**
     * Only one handler may be registered, and deliver and deliverError both require it to be
     * non-null.
     */
    public void setHandler(ResponseSink handler) {
        assert this.handler == null;
        this.handler = handler;
    }

    public boolean isSetLock() {
        return isSetLock;
    }
    
    /**
     * 
     * @return null if update has not been committed yet
     */
    public LockListResponses getLease() {
        return lease;
    }

    public boolean mustWaitForRenewFlag() {
        return mustWaitForRenew;
    }

    /**
     * Sets the update version.
     * 
     * @param newVersion
     *            log version number of the committed set lock update
     */
    public void setVersion(long newVersion) {
        assert newVersion > 0;
        this.version = newVersion;
    }
    
    /**
     * Replaces the version of this update within the same primary epoch.
     * @param newVersion the new version of this update
     */
    void setEpochVersion(long newVersion) {
        // The version must already have been set through setVersion. The new version may change
        // only within the current primary epoch, as EpochCounter computes it.
        assert version > 0 : "set lock update version has not been assigned yet";
        assert EpochCounter.primaryEpochOf(version) == EpochCounter.primaryEpochOf(newVersion)
                : "incompatible primary epoch";
        this.version = newVersion;
    }

    long getVersion() {
        assert version > 0 : "Set lock update version has not been assigned yet.";
        return version;
    }

    boolean allowsRetryFlag() {
        return allowsRetry;
    }

    /**
     * The request expires only once the grace period after its deadline has passed. For example,
     * with deadline 1,000,000 and a 300,000 ms timeout, now 1,299,999 gives 999,999 and the
     * request is not expired, while now 1,300,000 gives 1,000,000 and it is.
     */
    boolean isExpired(long nowMs) {
        return deadline <= shiftByTimeout(nowMs);
    }

    boolean conflictsWith(Collection prototypes) {
        // A null or empty prototype collection never conflicts; otherwise any single pair of
        // conflicting locks is enough.
        if (prototypes == null || prototypes.isEmpty()) {
            return false;
        } else {
            for (FileLock2 lock : locksByNamespace.values()) {
                if (lock.conflictsWithAny(prototypes))
                    return true;
            }
        }
        return false;
    }

    boolean conflictsWithEntry(FileLock2 entry) {
        // This checks in the opposite direction to conflictsWith: the given entry is tested
        // against every lock this request holds.
        return entry.conflictsWithAny(locksByNamespace.values());
    }
    
    boolean holds(FileLock2 entry) {
        Collection<FileLock2> matching = locksByNamespace.get(entry.getLockNamespace());
        // Only locks in the entry's own namespace are searched, and a match depends on FileLock2
        // equality.
        return matching.contains(entry);
    }
    
    public Multimap<STORAGESERVICE.Lock.LockNamespace, FileLock2> renewLocks(long nowMs) {
        // For example, with now 10,000 and a renewDelay of 500, every lock's lease timeout becomes
        // 10,500, and that same value later becomes the lease version in grantLease.
        updateVersion = nowMs + renewDelay;
        for (FileLock2 lock : locksByNamespace.values()) {
            lock.setLeaseTimeoutMs2(updateVersion);
        }
        // Returns the request's own multimap, so any change a caller makes to it changes this
        // request's locks.
        return locksByNamespace;
    }

    /**
     * Creates the lease from the acquired locks and notifies the handler.
     *      
     * @param acquiredLocks
     *            the locks that were acquired
     */
    public void grantLease(List acquiredLocks,ExecutionPolicy policy) {
        assert lease == null;
        assert updateVersion > 0;
        // The lease is stamped with updateVersion from renewLocks, not with the log version set
        // through setVersion.
        lease = new LockListResponses(updateVersion, acquiredLocks);
        handler.submit(null,policy);
    }
    
    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        List acquiredLocks = (List) result;
        grantLease(acquiredLocks, policy);
    }
    

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error,ExecutionPolicy policy) {
        // An error must arrive before any lease has been granted, because deliver and deliverError
        // are exclusive outcomes.
        assert lease == null;
        handler.submitError(error, policy);
    }

    private static long shiftByTimeout(long nowMs) {
        return nowMs - SET_LOCK_TIMEOUT.getInMs();
    }
}
