/*
 * Holds the replication state of one local database and lets request threads wait for it to
 * settle. Writers replace the immutable ReplicaStatus under the lock manager's exclusive lock and
 * this object's monitor, then call notifyAll. The await methods wait on that monitor, with a
 * timeout and a cap on waiting threads. Role and lease changes republish metrics keyed by database
 * and device, and close removes them.
 */
package com.peldavik.db.replication;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.MetricKeys;
import com.peldavik.flease.Lease;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.MonitoredLock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplicaSetState {


    /**
     * Captures the word that follows digits/word/ just before the closing bracket, which is the
     * role part of the leaseInfo text.
     */
    final static Pattern LEASE_INFO_PATTERN = Pattern.compile("leaseInfo=\\[.*\\d+/\\w+/(\\w*)\\]");
    public final static ErrorEvent replicaStatesMetric = new ErrorEvent("/db/replication/replica_states","Current states and leases of all local databases");
    private final static ErrorEvent primaryDeviceMetric = new ErrorEvent("/db/replication/primary_device","Current primary device for a specific database");
    private final static Metric primaryDeviceIdMetric = new Metric("/db/replication/primary_device_id", Metrics.MetricDescription.Unit.NO_UNIT,"Current primary device for a specific database");

    private final String localDeviceId;
    /**
     * Above this many waiting threads (default 32), further callers return false at once.
     */
    private final static IntegerConstant maxWaitingThreads = new IntegerConstant("db.replication.maxWaitingThreads",32);
    /**
     * Longest single wait in the await methods, 3 seconds by default.
     */
    private final static TimeConstant maxWaitingTime = new TimeConstant("db.replication.maxWaitingTime",3, TimeUnit.SECONDS);
    private final String databaseName;
    private final MonitoredLock lockManager;

    /**
     * Current replica state. After updating, call notifyAll on this object
     * to wake threads blocked in awaitPrimary() or awaitNotUnknown().
     */
    private volatile ReplicaStatus state;
    /**
     * Number of threads inside an await method; it only changes while this object's monitor is
     * held.
     */
    private int waitingThreads;
    private volatile long leaseTimestamp;
    private volatile boolean stale;
    private volatile int epoch;
    /**
     * Maximum age of the database partition in seconds (Database.setPartitionMaxAge); nothing
     * reads it yet.
     */
    private volatile int maxAgeSeconds;

    public ReplicaSetState(String localDeviceId, String databaseName, MonitoredLock lockManager) {
        this.localDeviceId = localDeviceId;
        this.databaseName = databaseName;
        this.lockManager = lockManager;
        // Starts as BACKUP without a lease; no metrics are published until the first update.
        this.state = new ReplicaStatus(Lease.NONE, ReplicaRole.BACKUP,localDeviceId);
        stale = false;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Replaces both lease and role. Inside this method the name state means the Lease parameter,
     * so the log shows the old status and the new lease.
     */
    public void updateState(Lease state, ReplicaRole replicaState) {
        ReplicaStatus oldState = this.state;
        setStateAndNotify(new ReplicaStatus(state,replicaState,localDeviceId));

        // Logs only role changes; a lease-only change is silent but still republishes metrics.
        if (oldState.getRole() != replicaState) {
            Logging.logMessage(Logging.LEVEL_INFO,this,"(d:%s) Database %s %s -> %s (%s -> %s)", localDeviceId, databaseName, oldState.getRole(), replicaState, oldState, state);
        }
    }

    /**
     * Compare-and-set on the role that keeps the current lease. Example:
     * transitionState(PRIMARY_RESETTING, PRIMARY, true) on a BACKUP database changes nothing and
     * logs a warning.
     */
    public void transitionState(ReplicaRole expectedState, ReplicaRole newState, boolean logUnexpected) {
        ReplicaRole currentRole = state.role;
        // Locked only when the role matches, as before; the role is checked again under the lock.
        if (currentRole == expectedState) {
            try (com.peldavik.foundation.concurrent.Lease guard = lockManager.lockExclusive()) {
                synchronized (this) {
                    currentRole = state.role;
                    if (currentRole == expectedState) {
                        state = new ReplicaStatus(state.lease,newState,localDeviceId);
                        this.notifyAll();
                    }
                }
            }
        }
        // currentRole equals expectedState here only if the locked recheck matched, which means
        // the swap happened.
        if (currentRole == expectedState) {
            publishStateMetrics();
            Logging.logMessage(Logging.LEVEL_INFO,this,"(d:%s) Database %s %s -> %s", localDeviceId, databaseName, expectedState, newState);
        } else if (logUnexpected) {
            Logging.logMessage(Logging.LEVEL_WARN,this,"(d:%s) transition on unexpected state for database %s: %s (expected state=%s, target state=%s)", localDeviceId, databaseName, currentRole, expectedState, newState);
        }
    }

    /**
     * Takes the lock manager's exclusive lock before the monitor, in the same order as
     * transitionState. notifyAll wakes every waiting thread, so each one rechecks the new state.
     */
    private void setStateAndNotify(ReplicaStatus newState) {
        try (com.peldavik.foundation.concurrent.Lease guard = lockManager.lockExclusive()) {
            synchronized (this) {
                state = newState;
                this.notifyAll();
            }
        }
        publishStateMetrics();
    }

    private void publishStateMetrics() {
        String[] keys = MetricKeys.databaseLabels(databaseName,localDeviceId);
        String ownerId = state.getLeaseDeviceId();

        replicaStatesMetric.set(String.join(",", keys), getStatusSummary());
        if (ownerId != null) {
            primaryDeviceMetric.set(String.join(",", keys),ownerId);
            // The lease owner id is a decimal device id, a long like device ids elsewhere.
            primaryDeviceIdMetric.set(keys,Long.parseLong(ownerId));
        } else {
            primaryDeviceMetric.remove(keys);
            primaryDeviceIdMetric.remove(keys);
        }
    }

    public ReplicaStatus getState() {
        return state;
    }

    /**
     * Returns true for PRIMARY. Returns false if the role is still PRIMARY_RESETTING after one
     * wait, or if the waiter cap is hit. Throws RETRY_OTHER_IMMEDIATELY for any other role.
     */
    public synchronized boolean awaitPrimary() throws ErrorResponseException {
        if (state.role == ReplicaRole.PRIMARY_RESETTING) {
            // wait for the reset to finish, unless too many threads are already waiting
            try {
                // The count goes up before the cap check, and the finally block undoes it on every
                // path. With the default cap, the 33rd concurrent caller returns false without
                // waiting.
                waitingThreads++;
                if ( waitingThreads > ReplicaSetState.maxWaitingThreads.get()) {
                    return false;
                }
                // wait releases the monitor so writers can change the state. It returns on notify,
                // timeout or interrupt, and the state is checked only once afterwards.
                this.wait(ReplicaSetState.maxWaitingTime.getInMs());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                waitingThreads--;
            }
        }
        if (state.role == ReplicaRole.PRIMARY_RESETTING){
            return false;
        } else if (state.role != ReplicaRole.PRIMARY) {
            // Reached when the database moved to BACKUP or BACKUP_SYNCING while waiting, for
            // example after stop().
            throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, "(d:" + localDeviceId + ") Current thread has been waiting for primary state on database " + databaseName + " but database is now in state " + state.role + ".");
        }
        return true;
    }

    /**
     * Waits once for the lease owner to become known. It returns true even if the owner is still
     * UNKNOWN after the timeout, and false only when the waiter cap is exceeded.
     */
    public synchronized boolean awaitNotUnknown() {
        if (state.getLeaseOwnership() == LeaseOwnership.UNKNOWN) {
            try {
                waitingThreads++;
                if ( waitingThreads > ReplicaSetState.maxWaitingThreads.get()) {
                    return false;
                }
                this.wait(ReplicaSetState.maxWaitingTime.getInMs());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                waitingThreads--;
            }
        }
        return true;
    }

    public void setLeaseTimestamp(long leaseTimestamp) {
        this.leaseTimestamp = leaseTimestamp;
    }

    public long getLeaseTimestamp() {
        return this.leaseTimestamp;
    }

    public void setStale(boolean staleDb) {
        this.stale = staleDb;
    }
    public boolean isStale(){
        return this.stale;
    }

    public boolean isLocal() {
        return getState().getLeaseOwnership() == LeaseOwnership.LOCAL;
    }

    public boolean isNotResetting() {
        return getState().getRole()!= ReplicaRole.PRIMARY_RESETTING;
    }
    public boolean isNotBackupSyncing() {
        return getState().getRole()!= ReplicaRole.BACKUP_SYNCING;
    }

    public boolean isPrimary() {
        return getState().getRole() == ReplicaRole.PRIMARY;
    }

    /** True while a returned lease's grace period runs (see setLeaseTimestamp). */
    public boolean isReturningLease() {
        return leaseTimestamp != 0;
    }

    /** True once the lease owner is known and no reset to primary is running. */
    public boolean isReady() {
        return getState().getLeaseOwnership() != LeaseOwnership.UNKNOWN && isNotResetting();
    }

    @Override
    public String toString() {
        return "dbName="+databaseName+",leaseInfo=["+state+"],epoch="+epoch;
    }

    private String getStatusSummary() {
        return "dbName="+databaseName+",leaseInfo=["+state+"],threads waiting="+waitingThreads;
    }

    /**
     * Example: text containing leaseInfo=[42/LOCAL/PRIMARY] yields PRIMARY. If nothing matches and
     * assertions are off, group(1) throws IllegalStateException; an unknown role name makes
     * valueOf throw IllegalArgumentException.
     */
    public static ReplicaRole parseReplicaRole(String leaseInfo) {
        Matcher matcher = LEASE_INFO_PATTERN.matcher(leaseInfo);
        boolean match = matcher.find();
        assert match: "Unexpected format. Missing ReplicaState: "+leaseInfo;
        return ReplicaRole.valueOf(matcher.group(1));
    }

    /**
     * Returns the epoch if the lease is held locally, otherwise -1.
     */
    public int getEpoch() {
        return isLocal() ? epoch: -1;
    }
    public void setEpoch(int epoch) {
        this.epoch = epoch;
    }

    public void setMaxAge(int maxAgeSeconds) {
        this.maxAgeSeconds = maxAgeSeconds;
    }

    public ReplicaStateChange getReplicaSnapshot() {
        return new ReplicaStateSnapshot(this, localDeviceId);
    }
    /**
     * Resets to BACKUP without a lease and wakes all waiters; a thread in awaitPrimary then throws
     * RETRY_OTHER_IMMEDIATELY.
     */
    public void stop() {
        synchronized (this) {
            this.state = new ReplicaStatus(Lease.NONE, ReplicaRole.BACKUP,localDeviceId);
            this.notifyAll();
        }
    }

    /**
     * Removes this database's metric entries under the labels used when publishing, and clears the
     * lock manager's metrics.
     */
    public void close() {
        String[] keys = MetricKeys.databaseLabels(databaseName, localDeviceId);
        replicaStatesMetric.remove(keys);
        primaryDeviceMetric.remove(keys);
        primaryDeviceIdMetric.remove(keys);
        lockManager.clearMetrics();
    }
}
