/*
 * Holds the fixed description of one copy job (copy id, volume, source and target, offset and
 * length) together with its changing dispatch state: assigned copyworker, pollable flag, status,
 * progress, retry time and timestamps. State changes run in synchronized methods that end in
 * checkInvariants. It asserts that a job waiting for retry has no service and is not pollable,
 * that a pollable job has a service, and that a RUNNING job has a service. isStale flags an
 * assigned job that has had no update within the lease, and isRetryDue consumes a due retry time
 * once. Jobs compare and hash by copy id only.
 */
package com.peldavik.metadata.copy;

import com.peldavik.constants.TimeConstant;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;
import com.peldavik.util.UnitFormatter;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks the state of a job.
 *
 * A Job can be in following states:
 * - RUNNING and/or POLLING (serviceUuid != null) - a copyworker was chosen to process this job
 *       - should get updates in a timely manner (within a lease period) - see isStale()
 * - Waiting for retry (retryAtTimestamp != 0) - waiting for a scheduled retry
 *
 */
class CopyworkerJob {
  /**
   * Default of 15 minutes; isStale compares the time since the last update against this value in
   * milliseconds.
   */
  static final TimeConstant jobLease = new TimeConstant("copyDispatcher.copyworkerJobLease", 15, TimeUnit.MINUTES);

  // Job description
  private final String copyId;
  private final String volumeUuid;
  private final AccessContext task;
  private final Callback transactionContext;
  private COPYWORKER.CopyLocation source;
  private COPYWORKER.CopyLocation target;
  /**
   * Read only by isDoNotTruncateTargetBeforeCopy.
   */
  private final boolean skipChecksum;
  private final boolean requeueable;

  /**
   * Both placeholder constructors set offset and length to -1.
   */
  private final long copyOffset;
  private final long copyLength;

  // Dynamic state
  private volatile long lastUpdateTimestamp;
  private volatile long lastPollTimestamp;
  /**
   * Zero means no retry is pending; a non-zero value requires that the job has no service and is
   * not pollable.
   */
  private volatile long retryAtTimestamp;
  private volatile long bytesCopied;
  private volatile boolean pollable;
  /**
   * A UUID of a service currently assigned for executing this job.
   */
  private volatile String serviceUuid;
  private volatile COPYWORKER.CopyResult.CopyStatusType copyStatus;
  /**
   * Nothing in this class increments it; callers change it through getRetryCounter, and hasRetries
   * tests for a positive value.
   */
  private final AtomicLong retryCounter;
  /**
   * Set by recordResult and shown in the status table; it stays null until the first result
   * arrives.
   */
  private String lastError;
  /**
   * While this is null, cancel() does nothing.
   */
  private volatile CopyTask cancelHandler;

  /**
   * Queue entry associated with this job.
   */
  private MetadataRequests queueEntry;

  CopyworkerJob(
          String copyId,
          String volumeUuid,
          AccessContext task,
          COPYWORKER.CopyLocation source,
          COPYWORKER.CopyLocation target,
          Callback transactionContext,
          long copyOffset,
          long copyLength,
          boolean requeueable,
          boolean skipChecksum) {
    // Checked only when assertions are enabled; the placeholder constructors pass default location
    // instances to satisfy them.
    assert transactionContext != null;
    assert source != null;
    assert target != null;

    // serviceUuid is set when a service gets assigned
    this.serviceUuid = null;

    this.copyId = copyId;
    this.task = task;
    this.source = source;
    this.target = target;
    this.transactionContext = transactionContext;
    this.copyOffset = copyOffset;
    this.copyLength = copyLength;
    this.requeueable = requeueable;
    this.skipChecksum = skipChecksum;
    this.copyStatus = COPYWORKER.CopyResult.CopyStatusType.QUEUED;
    this.volumeUuid = volumeUuid;

    this.bytesCopied = 0;
    retryCounter = new AtomicLong();
    lastUpdateTimestamp = Clock.currentTimeMillis();
    // Zero means the job was never polled, which the table shows as never.
    lastPollTimestamp = 0;
  }

  /**
   * Create a CopyworkerJob placeholder from a Copyworker task.
   */
  CopyworkerJob(String copyId, String volumeUuid,  AccessContext task, Callback jobContext, RPC.UserCredentials userCredentials) {
    // Both locations are empty default instances and offset and length are -1, so this job carries
    // no real copy description.
    this(
        copyId,
        volumeUuid,
        task,
        COPYWORKER.CopyLocation.getDefaultInstance(),
        COPYWORKER.CopyLocation.getDefaultInstance(),
        jobContext,
        -1,
        -1,
        false /* requeueable */,
        false /* skipChecksum */);
  }

  /**
   * Create a CopyworkerJob placeholder from a copy status stored in database.
   */
  CopyworkerJob(String copyId, String volumeUuid, String serviceUuid, Callback copyStatusContext,
                COPYWORKER.CopyResult.CopyStatusType copyStatus, long timestamp, RPC.UserCredentials userCredentials) {
    // The task is null for a job rebuilt from storage, so getTaskId dereferences null on such a
    // job.
    this(
        copyId,
        volumeUuid,
        null,
        COPYWORKER.CopyLocation.getDefaultInstance(),
        COPYWORKER.CopyLocation.getDefaultInstance(),
        copyStatusContext,
        -1,
        -1,
        false /* requeueable */,
        false /* skipChecksum */);
    // The stored status and timestamp replace the QUEUED status and Clock.currentTimeMillis() set by the
    // delegated constructor, so staleness is measured from the persisted update time.
    this.copyStatus = copyStatus;
    this.lastUpdateTimestamp = timestamp;
  }

  public boolean isOpenEnded() { return requeueable; }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CopyworkerJob that = (CopyworkerJob) o;
    // Equality uses only the copy id, matching hashCode, so in sets and maps two jobs for the same
    // copy count as one whatever their state.
    return Objects.equals(copyId, that.copyId);
  }

  public long getCopyOffset() { return copyOffset; }

  public long getCopyLength() { return copyLength; }

  public boolean isDoNotTruncateTargetBeforeCopy() { return skipChecksum; }

  public COPYWORKER.CopyLocation getSource() { return source; }

  public COPYWORKER.CopyLocation getTarget() { return target; }

  public void setCancelHandler(CopyTask cancelHandler) {
    this.cancelHandler = cancelHandler;
  }

  public Callback getTransactionContext() { return transactionContext; }

  public synchronized void clearServiceUuid() {
    serviceUuid = null;
  }

  /**
   * Unassigns the job, stores the given status and the current time, and sets the retry time.
   * Passing 0 leaves no retry pending, because isRetryDue and hasRetryAt treat 0 as none.
   */
  public synchronized void scheduleRetry(long retryAtTimestamp, COPYWORKER.CopyResult.CopyStatusType status) {
    setPollable(false);
    clearServiceUuid();
    this.copyStatus = status;
    lastUpdateTimestamp = Clock.currentTimeMillis();

    this.retryAtTimestamp = retryAtTimestamp;
    checkInvariants();
  }

  /**
   * Assign a non-pollable service to this job and set the last update time to now.
   */
  public synchronized void assignService(String serviceUuid) {
    // The retry time is cleared below so that the newly assigned service passes checkInvariants,
    // which forbids a service while a retry is pending.
    assert serviceUuid != null;
    this.serviceUuid = serviceUuid;
    this.pollable = false;
    lastUpdateTimestamp = Clock.currentTimeMillis();
    retryAtTimestamp = 0;
    checkInvariants();
  }

  /**
   * Same as assignService except that the job is marked pollable, which checkInvariants allows
   * only once a service is set.
   */
  public synchronized void assignPollableService(String serviceUuid) {
    assert serviceUuid != null;
    this.serviceUuid = serviceUuid;
    this.pollable = true;
    lastUpdateTimestamp = Clock.currentTimeMillis();
    retryAtTimestamp = 0;
    checkInvariants();
  }

  public synchronized void recordResult(COPYWORKER.CopyResult result, long timestamp, String lastError) {
    // Both timestamps take the reported time rather than the clock, so isStale measures from it;
    // bytesCopied keeps its old value when the result omits it.
    this.lastPollTimestamp = timestamp;
    this.lastUpdateTimestamp = timestamp;

    if (result.hasBytesCopied()) {
      this.bytesCopied = result.getBytesCopied();
    }
    // The status is taken as reported; a RUNNING result on a job with no service, or INVALID_ID,
    // fails the invariant assertion.
    this.setCopyStatus(result.getCopyStatus());
    checkInvariants();
    this.lastError = lastError;
  }

  @Override
  public int hashCode() {
    assert copyId != null;
    return copyId.hashCode();
  }

  public long getLastUpdateTimestamp() {
    return lastUpdateTimestamp;
  }

  public synchronized COPYWORKER.CopyResult.CopyStatusType getCopyStatus() {
    return copyStatus;
  }

  /** Return whether no updates were received for a long time indicating a hanging copyworker. */
  public synchronized boolean isStale(long now) {
    checkInvariants();
    // Only assigned jobs can go stale. Example with the 900000 ms default: an update at 1000 and
    // now at 901001 give 900001 > 900000, so the job is stale; at now 901000 it is not.
    return (serviceUuid != null) && (now - lastUpdateTimestamp > jobLease.getInMs());
  }

  /**
   * Check if a job is currently waiting for retry and retry timestamp is due.
   *
   * The job must not be assigned to a copyworker at the time of retry scheduling.
   */
  public synchronized boolean isRetryDue(long now) {
    checkInvariants();
    // The retry time is reset once it is reported, so a due retry is returned only once; a retry
    // time of 500 with now at 500 counts as due.
    if (retryAtTimestamp > 0 && retryAtTimestamp <= now) {
      assert (serviceUuid == null) : this;
      retryAtTimestamp = 0;
      return true;
    }
    return false;
  }

  public String getCopyId() { return copyId; }

  public String getServiceUuid() { return serviceUuid; }

  public String getTaskId() { return task.getTaskId(); }

  public AccessContext getTask() { return task; }

  public long getBytesCopied() { return bytesCopied; }

  public AtomicLong getRetryCounter() { return retryCounter; }

  public boolean isPollable() { return pollable; }

  public void setPollable(boolean pollable) { this.pollable = pollable; }

  public void setCopyStatus(COPYWORKER.CopyResult.CopyStatusType copyStatus) {
    assert (copyStatus != null) : this;
    this.copyStatus = copyStatus;
  }

  public void cancel() throws ErrorResponseException {
    if (cancelHandler != null) {
      // Calls the handler set through setCancelHandler.
      cancelHandler.cancel();
    }
  }

  public boolean hasRetryAt() {
    return retryAtTimestamp != 0;
  }

  public boolean hasService() {
    return serviceUuid != null;
  }

  /**
   * All checks are Java assertions, so with assertions disabled this method has no effect.
   */
  private synchronized void checkInvariants() {
    if (retryAtTimestamp != 0) {
      assert (serviceUuid == null) : this;
      assert (!pollable) : this;
    }
    if (pollable) {
      assert (serviceUuid != null) : this;
    }
    // QUEUED is always allowed and INVALID_ID never; statuses not listed in the switch are not
    // checked.
    switch (copyStatus) {
      case QUEUED:
        break;
      case RUNNING:
        assert (serviceUuid != null) : this;
        break;
      case INVALID_ID:
        assert (false) : this;
        break;
    }
  }

  public boolean hasRetries() { return retryCounter.get() > 0; }

  public boolean sameSourceAndTarget(CopyworkerJob other) {
    return source.equals(other.getSource()) && target.equals(other.getTarget());
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  /**
   * The columns must stay in the same order as the cells that appendTableRow writes.
   */
  public static void appendTableHeader(StringBuilder html) {
    html.append("<tr>");
    html.append("<th>Id</th>");
    html.append("<th>Status</th>");
    html.append("<th>Copyworker Service</th>");
    html.append("<th>Pollable</th>");
    html.append("<th>Bytes Copied</th>");
    html.append("<th>Retry Counter</th>");
    html.append("<th>Last Update</th>");
    html.append("<th>Last Polled</th>");
    html.append("<th>Last Retry</th>");
    html.append("<th>Last Error</th>");
    html.append("</tr>\n");
  }

  public void appendTableRow(long now, StringBuilder html) {
    html.append("<tr class=\"mainTable\">");
    html.append("<td>").append(copyId).append("</td>");
    html.append("<td>").append(copyStatus == null ? "null" : copyStatus.toString()).append("</td>");
    html.append("<td>").append(serviceUuid == null ? "" : serviceUuid).append("</td>");
    html.append("<td>").append(Boolean.toString(pollable)).append("</td>");
    html.append("<td>").append(
        UnitFormatter.formatDecimalBytes(bytesCopied) + " (" + Long.toString(bytesCopied) + "b)").append("</td>");
    html.append("<td>").append(String.valueOf(retryCounter)).append("</td>");
    html.append("<td>").append(
        UnitFormatter.formatShortDuration(now - lastUpdateTimestamp) + " ago").append("</td>");
    html.append("<td>").append(lastPollTimestamp == 0 ? "never" :
        UnitFormatter.formatShortDuration((now - lastPollTimestamp)) + " ago").append("</td>");
    // Measured from retryAtTimestamp; a value of 0 means no retry and is shown as a dash.
    html.append("<td>").append(retryAtTimestamp == 0 ? "-" :
        UnitFormatter.formatShortDuration(now - retryAtTimestamp) + " ago").append("</td>");
    html.append("<td>").append(lastError).append("</td>");
    html.append("</tr>\n");
  }

  @Override
  public String toString() {
    return "CopyworkerJob\n" +
        "copyId: " + copyId + "\n" +
        "status: " + copyStatus + "\n" +
        "service: " + serviceUuid + "\n" +
        "bytesCopied: " + bytesCopied + "\n" +
        "retryCounter: " + retryCounter.get() + "\n" +
        "pollable: " + pollable + "\n" +
        "lastUpdateTimestamp: " + lastUpdateTimestamp + "\n" +
        "lastPollTimestamp: " + lastPollTimestamp + "\n" +
        "retryAtTimestampMillis: " + retryAtTimestamp;
  }

  /**
   * CANCELLED counts as finished even though toDbStatus refuses to store it; QUEUED, RUNNING,
   * FAILED_RETRY and INVALID_ID do not count.
   */
  public boolean isFinished() {
    COPYWORKER.CopyResult.CopyStatusType type = getCopyStatus();
    switch (type) {
      case FINISHED_COPIED:
      case FINISHED_ENOENT:
      case FAILED_DO_NOT_RETRY:
      case CANCELLED:
        return true;
      default:
        return false;
    }
  }

  public void setQueueEntry(MetadataRequests entry) {
    this.queueEntry = entry;
  }

  public MetadataRequests getQueueEntry() {
    return queueEntry;
  }

  /**
   * Changing a location affects sameSourceAndTarget but not equals or hashCode, which use only the
   * copy id.
   */
  public void setSource(COPYWORKER.CopyLocation source) {
    this.source = source;
  }

  public void setTarget(COPYWORKER.CopyLocation target) {
    this.target = target;
  }
}
