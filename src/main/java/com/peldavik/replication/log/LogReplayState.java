package com.peldavik.replication.log;

import com.peldavik.b.f.log.InvalidEntryException;
import com.peldavik.database2.DatabaseState;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;

/**
 * Provides the internal state used by the {@link LogReplayer} to track processed entry positions while recovering logs.
 */
public class LogReplayState {
    /**
     * Current LSN of applied operations.
     */
    private LogSequenceNumber lsn;
    /**
     * Source LSN if the source LSN has already been set.
     */
    private LogSequenceNumber sourceLsn;
    /**
     * LSN to read until.
     */
    private LogSequenceNumber targetLsn;
    /**
     * Path of the transaction log file that is being read.
     */
    private String logFileName;
    /**
     * Offset in bytes in {@link #logFileName}.
     */
    private long logOffset;
    /**
     * Error that stopped the log replay.
     */
    private ErrorResponseException error;
    /**
     * Fatal error that occurred while reading the log.
     */
    private InvalidEntryException logFailure;
    /**
     * State of the database.
     */
    private DatabaseState state;
    /*
     * Replica set that the database is assigned at {@link #lsn}.
     */
    private ReplicaSet replicaSet;

    private LogReplayStatistics stats;

    private boolean stateFetchPending;

    /**
     * LSN of the last checkpoint entry replayed.
     */
    private LogSequenceNumber checkpointLsn;

    /**
     * Replay may only begin from NOT_EXISTING or ACTIVE; later states are set through setState.
     */
    public LogReplayState(ReplicaSet replicaSet, DatabaseState state, LogSequenceNumber lsn, LogSequenceNumber sourceLsn) {
        this.lsn = lsn;
        this.sourceLsn = sourceLsn;
        this.replicaSet = replicaSet;
        this.stats = new LogReplayStatistics();
        this.state = state;
        assert this.state == DatabaseState.NOT_EXISTING || this.state == DatabaseState.ACTIVE : this.state;
    }

    public LogSequenceNumber getLastLsn() {
        return lsn;
    }

    public void setLastLsn(LogSequenceNumber lsn) {
        this.lsn = lsn;
    }

    public LogSequenceNumber getSourceLsn() {
        return sourceLsn;
    }

    public void setSourceLsn(LogSequenceNumber sourceLsn) {
        this.sourceLsn = sourceLsn;
    }

    public void setTargetLsn(LogSequenceNumber targetLsn) {
        this.targetLsn = targetLsn;
    }

    /**
     * False while no target LSN has been set, because lsn is then compared with null.
     */
    public boolean isCaughtUp() {
        return lsn.equals(targetLsn);
    }

    public String getLogFile() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public long getLastGoodOffset() {
        return logOffset;
    }

    public void setLogOffset(long logOffset) {
        this.logOffset = logOffset;
    }

    public ErrorResponseException getError() {
        return error;
    }

    public void setError(ErrorResponseException error) {
        this.error = error;
    }

    public void setCorruption(InvalidEntryException logFailure) {
        this.logFailure = logFailure;
    }

    public InvalidEntryException getCorruption() {
        return logFailure;
    }

    public LogReplayStatistics getStatistics() {
        return stats;
    }

    public DatabaseState getState() {
        return state;
    }

    public void setState(DatabaseState state) {
        assert state == DatabaseState.NOT_EXISTING || state == DatabaseState.ACTIVE || state == DatabaseState.BAD_STATE || state == DatabaseState.DELETED : state;
        this.state = state;
    }

    public ReplicaSet getReplicaSet() {
        return replicaSet;
    }

    public void setReplicaSet(ReplicaSet replicaSet) {
        this.replicaSet = replicaSet;
    }

    /**
     * Each replica set change must raise the version by exactly one, for example from 4 to 5.
     */
    public void updateReplicaSet(ReplicaSet newReplicaSet) {
        assert replicaSet == null || replicaSet.getVersion() + 1L == newReplicaSet.getVersion() : replicaSet + " " + newReplicaSet;
        this.replicaSet = newReplicaSet;
    }

    public void applyUpdate(DeviceId newReplica, long version) {
        // Without a known replica set, membership changes are ignored.
        if (replicaSet == null) {
            return;
        }
        assert replicaSet.getVersion() + 1L == version;
        replicaSet = replicaSet.withAdded(newReplica, version);
    }

    public void applyRevision(DeviceId replicaToRemove, long version) {
        if (replicaSet == null) {
            return;
        }
        assert replicaSet.getVersion() + 1L == version;
        replicaSet = replicaSet.withRemoved(replicaToRemove, version);
    }

    public void setCheckpointLsn(LogSequenceNumber checkpointLsn) {
        this.checkpointLsn = checkpointLsn;
    }

    /**
     * Whether the replay left the local replica holding data: only then does a state fetch go on
     * ({@link #isStateFetchPending}).
     */
    public void setLocalReplica(boolean localReplica) {
        this.stateFetchPending = localReplica;
    }

    /**
     * True if the log file replay ended in holds no entry (offset 0): the log then starts anew with a
     * file named after the next LSN instead of appending to that file.
     */
    public boolean hasFreshLog() {
        return logFileName != null && logOffset == 0;
    }

    public void setStateFetchPending(boolean stateFetchPending) {
        this.stateFetchPending = stateFetchPending;
    }

    public boolean isStateFetchPending() {
        return stateFetchPending;
    }

    @Override
    public String toString() {
        return "LogReplayState[" +
                "state=" + state +
                ",lsn=" + lsn +
                ",replicaSet=" + replicaSet +
                ",error=" + error +
                ']';
    }
}
