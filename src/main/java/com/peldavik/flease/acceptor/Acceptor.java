package com.peldavik.flease.acceptor;

import com.google.protobuf.ByteString;
import com.peldavik.flease.CellStore;
import com.peldavik.flease.FleaseCell;
import com.peldavik.flease.FleaseConfig;
import com.peldavik.flease.Membership;
import com.peldavik.flease.message.Ballot;
import com.peldavik.flease.message.Message2;
import com.peldavik.proto.FLEASE.SerializedFleaseMessage.MsgType;

/**
 * Acceptor side of flease. An instance made with {@link #Acceptor()} holds the acceptor state of
 * one cell (the proposal promised, the value accepted and the lease learned); the instance of a
 * stage, made with its listener, config and view store, answers the requests for all cells of
 * the stage with {@link #process}.
 */
public class Acceptor
  {
  /**
   * On a per-cell instance these three are null, so process must only be called on the stage
   * instance.
   */
  private final LearnListener listener;
  private final FleaseConfig config;
  private final CellStore viewStore;

  // state of one cell
  private long lastUpdate;
  private Membership local;
  private ByteString cellId;
  private long promisedTS;
  private Ballot promisedBallot;
  private long acceptedTS;
  private Ballot acceptedBallot;
  private String acceptedHolder;
  private long acceptedLeaseEnd;
  private String learnedHolder;
  private long learnedLeaseEnd;
  private Ballot learnedBallot;
  private long learnedTS;

  /** State of one cell. */
  public Acceptor() {
    this(null, null, null);
    }

  /** The acceptor of a stage. */
  public Acceptor(LearnListener listener, FleaseConfig config, CellStore viewStore) {
    this.listener = listener;
    this.config = config;
    this.viewStore = viewStore;
    }

  public void setLastUpdate(long clockMs) {
    lastUpdate = clockMs;
    }

  /** Answers whether the state was last updated before the given (timeout-corrected) time. */
  public boolean isExpired(long clockMs) {
    // Strict comparison: a state updated exactly at clockMs is not expired.
    return lastUpdate < clockMs;
    }

  /**
   * Takes note of a request to this cell and answers whether its proposal is not older than the
   * one promised (a request that is older must be refused).
   */
  public boolean handleMessage(Message2 msg) {
    // local and cellId come from the first request and are kept; later requests do not change
    // them.
    if (local == null) {
      local = msg.getRecipient();
      }
    if (cellId == null) {
      cellId = msg.getCellIdBytes();
      }
    // A request equal to the promise passes, so an accept that follows its own prepare is not
    // refused.
    return compare(msg.getProposalTS(), msg.getBallot(), promisedTS, promisedBallot) >= 0;
    }

  /** Promises not to accept any proposal older than the one of the prepare message. */
  public void prepare(Message2 msg) {
    promisedTS = msg.getProposalTS();
    promisedBallot = msg.getBallot();
    }

  /** Accepts the value of the accept message (and promises its proposal). */
  public void accept(Message2 msg) {
    // Accepting also promises, so an older prepare that arrives later is refused.
    prepare(msg);
    acceptedTS = msg.getProposalTS();
    acceptedBallot = msg.getBallot();
    acceptedHolder = msg.getHolder();
    acceptedLeaseEnd = msg.getLeaseEnd();
    }

  /** Stores the lease of the learn message, unless a newer one was learned before. */
  public boolean learn(Message2 msg) {
    // Only older proposals are refused; an equal one is stored again and reaches the listener
    // again.
    if (learnedBallot != null
        && compare(msg.getProposalTS(), msg.getBallot(), learnedTS, learnedBallot) < 0) {
      return false;
      }
    learnedTS = msg.getProposalTS();
    learnedBallot = msg.getBallot();
    learnedHolder = msg.getHolder();
    learnedLeaseEnd = msg.getLeaseEnd();
    return true;
    }

  /** Answers the lease learned last as a message, null if none was learned. */
  public Message2 toMessage(int viewId) {
    if (learnedBallot == null) {
      return null;
      }
    // Built as a learn sent by this acceptor, with the view the caller gives.
    Message2 msg = new Message2(MsgType.MSG_LEARN, cellId, local);
    msg.setViewId(viewId);
    msg.setBallot(learnedBallot);
    msg.setProposalTS(learnedTS);
    msg.setOwnerId(learnedHolder);
    msg.setLeaseEnd(learnedLeaseEnd);
    return msg;
    }

  /** Answers the state of this cell: the value accepted, with the given view id. */
  public Message2 createStatus(int viewId) {
    Message2 msg = new Message2(MsgType.MSG_STATUS, cellId, local);
    msg.setViewId(viewId);
    msg.setBallot(acceptedBallot);
    // The proposal field carries the promise; the accepted field carries the accepted value's own
    // proposal.
    msg.setProposalTS(promisedTS);
    msg.setAcceptedProposalTS(acceptedTS);
    msg.setOwnerId(acceptedHolder);
    msg.setLeaseEnd(acceptedLeaseEnd);
    return msg;
    }

  /**
   * Handles one request of a proposer to the cell's acceptor and answers the response to send
   * back, null for none (learn).
   */
  public Message2 process(FleaseCell cell, Message2 msg, long clockNowMs) {
    Acceptor state = cell.getAcceptor();
    Membership self = config.getMembership();
    // Runs before the view check, so local and cellId are set even for a request refused for its
    // view.
    boolean current = state.handleMessage(msg);

    // a request with a newer view tells us about a view change; one with an older view is refused
    if (msg.getViewId() > cell.getViewId()) {
      // Both the cell and the store take the newer view, with the sender recorded as its source.
      cell.updateView(msg.getViewId(), msg.getSender());
      viewStore.setView(msg.getCellIdBytes(), msg.getViewId(), msg.getSender());
      }
    else if (msg.getViewId() < cell.getViewId() && msg.getMsgType() != MsgType.MSG_LEARN) {
      current = false;
      }

    switch (msg.getMsgType()) {
      case MSG_PREPARE:
        if (!current) {
          // After a view update above, the cell's view is the request's own.
          return state.nack(MsgType.MSG_PREPARE_NACK, msg, self, cell.getViewId());
          }
        state.prepare(msg);
        Message2 ack = new Message2(MsgType.MSG_PREPARE_ACK, msg, self);
        // The value accepted before goes back (holder null if none); the proposer must propose it
        // again while it may be valid.
        ack.setAcceptedProposalTS(state.acceptedTS);
        ack.setOwnerId(state.acceptedHolder);
        ack.setLeaseEnd(state.acceptedLeaseEnd);
        return ack;
      case MSG_ACCEPT:
        if (!current) {
          return state.nack(MsgType.MSG_ACCEPT_NACK, msg, self, cell.getViewId());
          }
        state.accept(msg);
        Message2 accepted = new Message2(MsgType.MSG_ACCEPT_ACK, msg, self);
        accepted.setOwnerId(msg.getHolder());
        accepted.setLeaseEnd(msg.getLeaseEnd());
        return accepted;
      case MSG_LEARN:
        // A learn older than the stored one is dropped without telling the listener.
        if (state.learn(msg)) {
          // A lease with no holder, or one already ended, is reported as none: null holder and 0.
          boolean valid = msg.getHolder() != null && msg.getLeaseEnd() > clockNowMs;
          listener.onLearned(msg.getCellIdBytes(),
              valid ? msg.getHolder() : null, valid ? msg.getLeaseEnd() : 0L);
          }
        return null;
      case MSG_STATUS:
        // Answered even when current is false; status does not depend on the promise.
        return state.createStatus(cell.getViewId());
      default:
        return null;
      }
    }

  /** A refusal, telling the proposer the newest proposal and view known here. */
  private Message2 nack(MsgType type, Message2 msg, Membership self, int viewId) {
    Message2 nack = new Message2(type, msg, self);
    // The higher of promise and accepted lets the proposer's retry number skip past both.
    nack.setAcceptedProposalTS(Math.max(promisedTS, acceptedTS));
    nack.setViewId(viewId);
    return nack;
    }

  /** Orders proposals by their number, then by ballot; no ballot is the oldest. */
  static int compare(long ts1, Ballot b1, long ts2, Ballot b2) {
    int c = Long.compare(ts1, ts2);
    if (c != 0) {
      return c;
      }
    // No ballot sorts below any ballot; two missing ballots with equal numbers compare equal.
    if (b1 == null || b2 == null) {
      return b1 == null ? (b2 == null ? 0 : -1) : 1;
      }
    return b1.compareTo(b2);
    }

  @Override
  public String toString() {
    return "Acceptor{lastUpdate=" + lastUpdate
        + " promised=" + promisedTS + "/" + promisedBallot
        + " accepted=" + acceptedTS + "/" + acceptedBallot
        + " " + acceptedHolder + "/" + acceptedLeaseEnd
        + " learned=" + learnedTS + "/" + learnedBallot
        + " " + learnedHolder + "/" + learnedLeaseEnd
        + "}";
    }
  }
