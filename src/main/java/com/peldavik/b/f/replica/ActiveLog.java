package com.peldavik.b.f.replica;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.replication.log.LogSequenceNumber;

import static com.peldavik.proto.RPC.ErrorType.IO_ERROR;

/**
 * The LSN positions of an open database log: the last LSN sequenced (assigned to an entry) and the
 * last LSN whose batch has been written and replicated (acknowledged). The log is persisted when
 * both are equal. Opened by {@link ReplicaLogState#open}, closed with the log.
 */
public class ActiveLog {
  private final String databaseName;
  private final String logKey;

  /** The last LSN assigned to an entry of this log. */
  private LogSequenceNumber currentLsn;

  /** The last LSN whose batch has been written (and replicated where needed). */
  private LogSequenceNumber endLsn;

  private boolean closed;

  public ActiveLog(String databaseName, String logKey, LogSequenceNumber startLsn) {
    // Checked only with assertions enabled; a null start otherwise fails later in nextLsn.
    assert startLsn != null;
    this.databaseName = databaseName;
    this.logKey = logKey;
    this.currentLsn = startLsn;
    // Both start equal, so a freshly opened log counts as persisted.
    this.endLsn = startLsn;
  }

  public synchronized LogSequenceNumber getCurrentLsn() {
    return currentLsn;
  }

  public synchronized LogSequenceNumber getEndLsn() {
    return endLsn;
  }

  /** Returns the LSN the next entry gets; the log moves there with {@link #advanceTo}. */
  public synchronized LogSequenceNumber nextLsn() {
    return currentLsn.next();
  }

  /** Moves the sequenced position to lsn (after an entry or a batch with that last LSN). */
  public synchronized void advanceTo(LogSequenceNumber lsn) {
    // Moving backwards is caught only with assertions enabled; staying at the same LSN is allowed.
    assert lsn.compareWith(currentLsn) >= 0 : logKey + ": " + lsn + " < " + currentLsn;
    currentLsn = lsn;
  }

  /**
   * Records that all entries up to lsn have been written.
   * @throws ErrorResponseException if the log has been closed in the meantime
   */
  public synchronized void write(LogSequenceNumber lsn) throws ErrorResponseException {
    // Once closed, a batch that finishes late is reported as failed instead of being recorded.
    if (closed) {
      throw new ErrorResponseException(IO_ERROR, "Log of database %s has been closed", databaseName);
    }
    // Batches may finish out of order; endLsn only moves forward, so an older batch cannot pull it
    // back.
    if (lsn.compareWith(endLsn) > 0) {
      endLsn = lsn;
    }
  }

  /** Whether every sequenced entry has been written. */
  public synchronized boolean isPersisted() {
    // Reads both positions under one lock, so it never mixes values from two updates.
    return endLsn.equals(currentLsn);
  }

  /**
   * Only write checks this flag; nextLsn and advanceTo still work after close.
   */
  public synchronized void close() {
    closed = true;
  }

  @Override
  public synchronized String toString() {
    return logKey + " sequenced " + currentLsn + ", written " + endLsn + (closed ? ", closed" : "");
  }
}
