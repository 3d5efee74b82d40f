/*
 * CellManager keeps every flease cell of one owner in a concurrent map keyed by cell id, and
 * creates, renews, closes and expires those cells. acquireFast builds a finished proposer,
 * acceptor and lease in memory, publishes the cell only if the id is still free, and then
 * schedules its lease timeout and renew event. proposeCell, getProposer and getOrCreateCell
 * reconcile each cell's view with the CellStore before handing out state. expireCells walks the
 * map in bounded slices and keeps its position in scanIterator between calls; clearCells resets
 * that position.
 */
package com.peldavik.flease;

import static com.peldavik.proto.FLEASE.SerializedFleaseMessage.MsgType.EVENT_RENEW;
import static com.peldavik.proto.FLEASE.SerializedFleaseMessage.MsgType.MSG_ACCEPT;
import static com.peldavik.proto.FLEASE.SerializedFleaseMessage.MsgType.MSG_LEARN;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

import com.google.protobuf.ByteString;
import com.peldavik.flease.acceptor.Acceptor;
import com.peldavik.flease.cell.FleaseProposerCell;
import com.peldavik.flease.cell.ProposerEvent;
import com.peldavik.flease.cell.Scheduler;
import com.peldavik.flease.message.Ballot;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

/**
 * Container for flease cells.
 * Each cell has a unique id {@link com.google.protobuf.ByteString cellId}.
 */
public class CellManager {
  /**
   * Incremented when acquireFast finds the id already taken in the map, in which case it returns
   * null.
   */
  private final static Counter3 fastOpenFailures =
      new Counter3("/flease/fast_open_cell_failure", NO_UNIT,
          "Number of failed fast open flease cell attempts.");
  static final UnaryOperator discardOperator = new CellDiscarder();
  private static final BiFunction closeFunction = new CellCloser();
  /**
   * Upper bound on cells visited by one expireCells call, so a large map is scanned across several
   * calls.
   */
  static final int MAX_SCAN_PER_CALL = 1000000;

  private final ConcurrentMap cells;
  private final String ownerId;
  private final int messageTimeout;
  private final Membership view;
  private final int clockOffset;
  private final long leaseDuration;
  private final int renewMargin;
  private final CellStore viewSource;

  final UnaryOperator renewOperator;
  private final BiFunction renewFunction;

  private volatile int ticks;
  /**
   * Position of an unfinished expireCells scan. Null means the next call starts at the beginning
   * of the map.
   */
  private Iterator scanIterator;

  public CellManager(String ownerId, int messageTimeout, Membership view,
      int clockOffset, long leaseDuration, int renewMargin,
      CellStore viewSource, Scheduler scheduler) {
    this.ownerId = ownerId;
    this.messageTimeout = messageTimeout;
    this.view = view;
    this.clockOffset = clockOffset;
    this.leaseDuration = leaseDuration;
    this.renewMargin = renewMargin;
    this.viewSource = viewSource;

    cells = new ConcurrentHashMap();
    renewOperator = new CellRenewer(this, scheduler);
    renewFunction = new CellExpirer(this);
  }

  /**
   * Returns the new lease, or null when a cell with this id already exists. The locally built
   * state is then dropped and the existing cell is left unchanged.
   */
  Lease acquireFast(FleaseStage stage, ByteString cellId, long clockNowMs) {
    ExecutionContext ec = null;
    // For example, clockNowMs 10000 with leaseDuration 5000 gives leaseEnd 15000. Both messages
    // carry this value, and the renew retry is scheduled for it.
    long leaseEnd = clockNowMs + leaseDuration;
    int viewId = viewSource.getViewId(cellId);

    // a bogus cell at first
    FleaseCell cell = new FleaseCell(cellId);

    // start a pre-completed proposer
    // most management operations can be ignored
    // and the renewal will be scheduled at the end of this method
    FleaseProposerCell proposer =
        new FleaseProposerCell(cell, Collections.emptyList());
    proposer.setClient(ec);
    proposer.setBallot(new Ballot(clockNowMs, messageTimeout));
    // The number captured here goes into the renew event. The accept and learn messages read it
    // back through getProposalTS.
    long proposalTS = proposer.nextProposalNumber(clockNowMs, viewId);
    Ballot ballot = proposer.getBallot();

    // Records the event sequence of a completed prepare, accept and learn round, ending in a
    // scheduled renew.
    if (FleaseConfig.isTracingEnabled()) {
      cell.recordEvent(ProposerEvent.PROPOSER_CELL_OPENED);
      cell.recordEvent(ProposerEvent.PROPOSER_ACQUIRE_LEASE);
      cell.recordEventWithDetail(
          ProposerEvent.PROPOSER_SET_BALLOT_NO, ballot.toString());
      cell.recordEvent(ProposerEvent.PROPOSER_PREPARE_IMPLICIT_RENEW);
      cell.recordEvent(ProposerEvent.PROPOSER_PREPARE_SUCCESS);
      cell.recordEvent(ProposerEvent.PROPOSER_ACCEPT_START);
      cell.recordEvent(ProposerEvent.PROPOSER_ACCEPT_SUCCESS);
      cell.recordEvent(ProposerEvent.PROPOSER_LEARN_START);
      cell.recordEvent(ProposerEvent.PROPOSER_SCHEDULED_RENEW);
    }

    // send an implicit MSG_ACCEPT that is also handled locally
    Acceptor acceptor = new Acceptor();
    acceptor.setLastUpdate(clockNowMs);

    Message2 accept = new Message2(MSG_ACCEPT, cellId, view);
    accept.setViewId(viewId);
    accept.setBallot(ballot);
    accept.setProposalTS(proposer.getProposalTS());
    accept.setOwnerId(ownerId);
    accept.setLeaseEnd(leaseEnd);
    accept.setTimestamp(clockNowMs);

    // The proposer records each message as sent. The acceptor then handles it in place, with no
    // network round trip.
    proposer.setMsgSent(accept);
    acceptor.handleMessage(accept);
    acceptor.accept(accept);

    // send an implicit MSG_LEARN that is also handled locally
    Message2 learn = new Message2(MSG_LEARN, cellId, view);
    learn.setViewId(viewId);
    learn.setBallot(ballot);
    learn.setProposalTS(proposer.getProposalTS());
    learn.setOwnerId(ownerId);
    learn.setLeaseEnd(leaseEnd);
    learn.setTimestamp(clockNowMs);

    proposer.setMsgSent(learn);

    // The accept and learn messages keep the original ballot. The renewed one is stored in the
    // proposer and carried by the renew event below.
    ballot = ballot.renewed();
    proposer.setBallot(ballot);
    acceptor.learn(learn);

    // now combine it all to one consistent view
    Lease lease = new Lease(ownerId, leaseEnd);
    assert proposer.isIdle();
    cell.setState(proposer, acceptor, lease, viewId, view);

    // putIfAbsent publishes the fully built cell atomically. If proposeCell, getOrCreateCell or
    // another acquireFast created the entry first, nothing is scheduled.
    FleaseCell prev = (FleaseCell) cells.putIfAbsent(cellId, cell);
    if (prev == null) {
      // Fires renewMargin before the lease ends. For example, 5000 - 1000 gives a 4000 ms delay.
      stage.scheduleLeaseTimeout(cellId, lease,
          (int) (leaseDuration - renewMargin));

      Message2 renew = new Message2(EVENT_RENEW, cellId, view);
      renew.setBallot(ballot);
      renew.setProposalTS(proposalTS);

      // a renew event is sent when the current lease has elapsed
      stage.scheduleRetry(renew, leaseEnd, clockNowMs);
      if (ec != null) {
        ec.log("fl:acquireFast:success");
      }

      // Counts only published cells. Cells opened through proposeCell are counted in startProposal
      // instead.
      FleaseCell.openCells.increment();
      return lease;
    } else {
      if (ec != null) {
        ec.log("fl:acquireFast:failure");
      }
      CellManager.fastOpenFailures.increment();
      return null;
    }
  }

  public FleaseProposerCell proposeCell(ByteString cellId, List acceptors) {
    // updateView returns false only when the store holds a positive view id lower than the cell's.
    // In that case the cell's newer view is written back to the store. For example, store 3 and
    // cell 5 writes 5 back.
    FleaseCell cell = (FleaseCell) cells.computeIfAbsent(cellId, FleaseCell.factory);

    // pick up the latest view from the view source before starting a proposal
    if (!cell.updateView(viewSource.getViewId(cellId), view)) {
      // stored view has lower viewId, write back the cell's view
      viewSource.setView(cellId, cell.getViewId(), cell.getView());
    }
    // Null when the cell already has a proposer running.
    return cell.startProposal(cellId, acceptors);
  }

  public FleaseProposerCell getProposer(ByteString cellId) {
    FleaseCell cell = (FleaseCell) cells.get(cellId);
    if (cell == null) {
      return null;
    } else {
      // Refreshes the cell's view from the store but never writes it back. peekProposer skips the
      // refresh entirely.
      cell.updateView(viewSource.getViewId(cellId), view);
      return cell.getProposer();
    }
  }

  public FleaseProposerCell peekProposer(ByteString cellId) {
    FleaseCell cell = (FleaseCell) cells.get(cellId);
    if (cell == null) {
      return null;
    } else {
      return cell.getProposer();
    }
  }

  /**
   * Renews or closes the cell with the given id if it exists.
   * @param renew if true, the cell is renewed; if false, the cell is closed
   */
  void updateCell(ByteString cellId, boolean renew) {
    // Does nothing for an unknown id. If the applied function returns null, ConcurrentHashMap
    // removes the entry.
    cells.computeIfPresent(cellId, renew ? renewFunction : closeFunction);
  }

  /**
   * Removes all cells, renewing or discarding each of them.
   */
  void clearCells(boolean renew) {
    // Each cell is passed to the function before it is removed. The iterator is weakly consistent,
    // so cells added during the loop may stay in the map.
    UnaryOperator function = renew ? renewOperator : discardOperator;
    Iterator iterator = cells.values().iterator();
    while (iterator.hasNext()) {
      function.apply((FleaseCell) iterator.next());
      iterator.remove();
    }
    // The old scan position refers to removed cells, so the next expireCells call restarts from
    // the beginning.
    scanIterator = null;
  }

  public FleaseCell getOrCreateCell(ByteString id, long clockNowMs) {
    // An empty id is rejected only when assertions are enabled.
    assert !id.isEmpty();
    FleaseCell cell = (FleaseCell) cells.computeIfAbsent(id, FleaseCell.factory);
    cell.updateView(viewSource.getViewId(id), view);
    // Expiry is checked against the offset-adjusted clock, but the last-update stamp uses the raw
    // clockNowMs.
    cell.ensureAcceptor(id, adjustClock(clockNowMs)).setLastUpdate(clockNowMs);
    return cell;
  }

  public Message2 getAcceptorMessage(ByteString id) {
    FleaseCell cell = (FleaseCell) cells.get(id);
    if (cell == null) {
      return null;
    }
    Acceptor acceptor = cell.getAcceptor();
    if (acceptor == null) {
      return null;
    }
    // Serializes the acceptor with the cell's current view id. Returns null when there is no cell
    // or no acceptor.
    return acceptor.toMessage(cell.getViewId());
  }


  int expireCells() {
    long clockNowMs = adjustClock(com.peldavik.foundation.Clock.currentTimeMillis());
    // continues the scan of the previous call, at most MAX_SCAN_PER_CALL cells per call
    if (scanIterator == null) {
      scanIterator = cells.values().iterator();
    }

    int removed = 0;
    int count = 0;
    // The limit check runs after hasNext, so count grows only while cells remain. Hitting the
    // limit leaves count at MAX_SCAN_PER_CALL + 1; running out of cells after k visits leaves it
    // at k.
    while(scanIterator.hasNext() && count++ < MAX_SCAN_PER_CALL) {
      FleaseCell cell = (FleaseCell) scanIterator.next();
      // True only when the acceptor has expired and the cell has no proposer. Such a cell is
      // dropped through the iterator.
      if (cell.expireAcceptor(clockNowMs)) {
        scanIterator.remove();
        removed++;
      }
    }

    // By the trace above, count stays at or below the limit only when the map is exhausted.
    // Otherwise the iterator is kept for the next call.
    if (count <= MAX_SCAN_PER_CALL) {
      scanIterator = null;
    }
    return removed;
  }

  FleaseCell getCell(ByteString cellId) {
    return (FleaseCell) cells.get(cellId);
  }

  void addTicks(int ticks) {
    this.ticks += ticks;
  }

  int cellCount() {
    return cells.size();
  }

  /**
   * Sorted by the UTF-8 string of each id, with each cell's toString as the value.
   */
  SortedMap dump() {
    SortedMap map = new TreeMap<>();

    for (Map.Entry ent : (Set<Map.Entry>) cells.entrySet()) {
      map.put(((ByteString) ent.getKey()).toStringUtf8(),
              ((FleaseCell) ent.getValue()).toString());
    }
    return map;
  }

  void logStatus(ByteString cellId) {
    FleaseCell matchingCell = (FleaseCell) cells.get(cellId);
    // Reports "none" for an absent cell or a missing side. Both lines are logged at error level.
    String acceptor = matchingCell == null ? FleaseCell.NO_STATE : matchingCell.acceptorStatus();
    Logging.logMessage(Logging.LEVEL_ERROR, this,
        "Flease acceptor status for %s: %s", cellId.toStringUtf8(), acceptor);
    String proposer = matchingCell == null ? FleaseCell.NO_STATE : matchingCell.proposerStatus();
    Logging.logMessage(Logging.LEVEL_ERROR, this,
        "Flease proposer status for %s: %s", cellId.toStringUtf8(), proposer);
  }

  void removeAllCells() {
    // Unlike clearCells, applies no function to the cells and leaves scanIterator as it is.
    cells.clear();
  }

  int getTicks() {
    return ticks;
  }

  /**
   * Subtracts the configured clock offset from the given time.
   *
   * @param clockMs current time in milliseconds
   * @return corrected clock value in milliseconds
   */
  long adjustClock(long clockMs) {
    // For example, 10000 ms with an offset of 200 gives 9800.
    return clockMs - clockOffset;
  }
}
