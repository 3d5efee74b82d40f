package com.peldavik.flease;

import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

import com.google.protobuf.ByteString;
import com.peldavik.flease.acceptor.Acceptor;
import com.peldavik.flease.cell.ActionQueue;
import com.peldavik.flease.cell.FleaseProposerCell;
import com.peldavik.flease.cell.ProposerEvent;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge2;

import java.util.List;
import java.util.function.Function;

/**
 * In-memory state for a single lease cell. A cell consists of the group ID
 * identifying the lease, the acceptor state, the proposer state and the
 * latest known lease state.
 */
public class FleaseCell {
  static final Function factory = new CellFactory();

  static final String NO_STATE = "none";
  final static Gauge2 openCells =
      new Gauge2("/flease/prop/cells", NO_UNIT,
          "Number of open flease proposer cells.");
  private final static Counter3 closedNonIdle =
      new Counter3("/flease/prop/closed_non_idle", NO_UNIT,
          "Incremented when a cell is closed that is not in renew and not idle.");

  private final ByteString cellId;
  // computed lazily from cellId
  private String cellIdString;
  private final ActionQueue actions;

  private FleaseProposerCell proposer;
  private Acceptor acceptor;

  private Lease lease;
  private long leaseTimeoutMs;
  private int viewId; // latest known view that has been confirmed of the cell
  private Membership view;

  /**
   * The cell starts with Lease.NONE, viewId 0 and no view, so the first positive view id passed to
   * updateView replaces them.
   */
  FleaseCell(ByteString cellId) {
    this.cellId = cellId;
    // The action queue exists only when tracing was enabled at construction; recordEvent checks
    // the flag again, so the flag must not turn on later while actions is null.
    this.actions = FleaseConfig.isTracingEnabled() ? new ActionQueue() : null;
    lease = Lease.NONE;
  }

  void setState(FleaseProposerCell proposer, Acceptor acceptor, Lease lease,
      int viewId, Membership view) {
    this.proposer = proposer;
    this.acceptor = acceptor;
    this.lease = lease;
    this.viewId = viewId;
    this.view = view;
    // The timeout is cached here and in updateLease; compareLease alone replaces the lease without
    // refreshing this value.
    leaseTimeoutMs = lease.getLeaseTimeoutMs();
  }

  public ByteString getCellId() {
    return cellId;
  }

  /**
   * The cached string is computed without locking; concurrent callers may each build it, which
   * yields equal strings.
   */
  public String getCellIdString() {
    if (cellIdString == null) {
      cellIdString = cellId.toStringUtf8();
    }
    return cellIdString;
  }

  public int getViewId() {
    return viewId;
  }

  public Membership getView() {
    return view;
  }

  public boolean updateView(int viewId, Membership view) {
    // only accept higher view ids unless viewId<=0 for internal operations
    if (viewId <= 0 || viewId >= this.viewId) {
      if (viewId > this.viewId) {
        this.view = view;
        this.viewId = viewId;
      }
      return true;
    } else {
      return false;
    }
  }

  public void recordEvent(ProposerEvent event) {
    if (FleaseConfig.isTracingEnabled()) {
      actions.addAction(event);
    }
  }

  public void recordEventWithDetail(ProposerEvent event, String detail) {
    if (FleaseConfig.isTracingEnabled()) {
      actions.addAction(event, detail);
    }
  }

  /**
   * @return timeout in milliseconds of the latest known lease
   */
  long getLeaseTimeoutMs() {
    return leaseTimeoutMs;
  }

  /**
   * Update the latest known lease. An update may mean to set the latest
   * lease for the first time or change the lease somehow. The return value
   * indicates the type of change that has been applied.
   *
   * @return 1 if no lease was known but one is set, -1 if a lease was known
   *         but is gone, else 0
   */
  int updateLease(Lease lease) {
    // The timeout is taken before compareLease swaps in the new lease, so both reflect the same
    // lease.
    leaseTimeoutMs = lease.getLeaseTimeoutMs();
    return compareLease(lease);
  }

  /**
   * Compares the given {@link Lease} instance with the current lease instance
   * and stores it as the latest lease.
   * The return value indicates the type of difference between old and new.
   *
   * @return 1 if no lease is known yet, -1 if the lease is gone else 0
   */
  public int compareLease(Lease lease) {
    // Only the presence of a membership is compared; a change from one owner to another, where
    // both have a membership, returns 0.
    assert lease != null;
    Lease old = this.lease;
    this.lease = lease;

    if (old.getHolder() == null && lease.getHolder() != null) {
      return 1;
    } else if (old.getHolder() != null && lease.getHolder() == null) {
      return -1;
    } else {
      return 0;
    }
  }

  /**
   * Returns null when a proposer is already open, so callers must treat null as an ongoing
   * operation rather than an error; the cellId argument is not used.
   */
  FleaseProposerCell startProposal(ByteString cellId, List acceptors) {
    if (proposer == null) {
      // The open-cells gauge counts proposers, and closeProposer decrements it exactly once per
      // proposer created here.
      openCells.increment();
      proposer = new FleaseProposerCell(this, acceptors);
      return proposer;
    }
    return null;
  }

  public FleaseProposerCell getProposer() {
    return proposer;
  }

  public Acceptor getAcceptor() {
    return acceptor;
  }

  Acceptor ensureAcceptor(ByteString cellId, long clockNowMs) {
    if (acceptor == null) {
      acceptor = new Acceptor();
    } else if (acceptor.isExpired(clockNowMs)) {
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "A GCed cell %s", cellId.toStringUtf8());
      }
      acceptor = new Acceptor();
    }
    return acceptor;
  }

  /**
   * Closes the ongoing rejoin or acquisition operation for that cell called
   * by the proposer.
   *
   * @return true if the cell holds no acceptor state
   */
  boolean closeProposer() {
    if (proposer == null) {
      return acceptor == null;
    } else {
      recordEvent(ProposerEvent.PROPOSER_CELL_CLOSED);
      openCells.decrement();

      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "P closed cellId %s",
            getCellIdString());
        // The non-idle counter is only maintained while debug logging is on, so its value
        // undercounts otherwise.
        if (!proposer.isRenew() && !proposer.isIdle()) {
          closedNonIdle.increment();
        }
      }

      // Clearing the proposer lets the next startProposal open a new one; the caller removes the
      // cell when this returns true.
      proposer = null;
      return acceptor == null;
    }
  }

  /**
   * Removes the acceptor state of that cell if it has expired.
   *
   * @return true if the acceptor state was removed and the cell holds
   *         neither acceptor nor proposer state
   */
  boolean expireAcceptor(long clockNowMs) {
    if (acceptor == null) {
      return false;
    } else {
      // An unexpired acceptor is kept, and the cell is only reported removable when no proposer
      // remains either.
      if (acceptor.isExpired(clockNowMs)) {
        acceptor = null;
        return isIdle();
      }
      return false;
    }
  }

  String acceptorStatus() {
    return acceptor == null ? NO_STATE : acceptor.toString();
  }

  String proposerStatus() {
    return proposer == null ? NO_STATE : proposer.toString();
  }

  /**
   * @return true if there are neither acquisition operations nor
   *         acceptor state in progress
   */
  private boolean isIdle() {
    return acceptor == null && proposer == null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CellId: ");
    sb.append(getCellIdString());
    sb.append(" - view: " + viewId + " (" + view + ")");
    sb.append("\n");
    sb.append("Latest lease: ");
    sb.append(lease);
    sb.append("\n");

    if (acceptor != null) {
      sb.append("Acceptor state\n");
      sb.append(acceptor);
      sb.append("\n");
    }

    if (proposer != null) {
      sb.append("Proposer state\n");
      sb.append(proposer);
      sb.append("\n");
    }

    if (actions != null) {
      sb.append(" actions:");
      sb.append(actions);
    }
    return sb.toString();
  }
}
