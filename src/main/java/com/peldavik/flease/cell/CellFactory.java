package com.peldavik.flease.cell;

import com.google.protobuf.ByteString;
import com.peldavik.flease.CellStore;
import com.peldavik.flease.FleaseConfig;
import com.peldavik.flease.LeaseStatusListener;
import com.peldavik.flease.Membership;
import com.peldavik.flease.MessageSender;
import com.peldavik.flease.ProposerEvents;
import com.peldavik.flease.acceptor.LearnListener;
import com.peldavik.flease.message.Ballot;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.FLEASE.SerializedFleaseMessage.MsgType;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The proposers of a stage. A round sends a prepare to the acceptors of the cell (and the local
 * one); with a majority of acks it proposes the lease still valid among the values accepted, or
 * else a new lease for this member, in an accept; with a majority of acks it sends the lease to
 * all acceptors to learn. A refused or timed-out round is retried after a random back-off, up to
 * the configured number of retries. A lease held by this member is renewed before it ends.
 */
public class CellFactory
  implements Scheduler
  {
  private final FleaseConfig config;
  private final ProposerEvents events;
  private final MessageSender sender;
  private final LeaseStatusListener statusListener;
  private final CellStore viewStore;
  private final String ownerId;

  /**
   * The leases learned reach the stage through the local acceptor, to which each learn is sent
   * too; the acceptor events are not needed here.
   */
  public CellFactory(FleaseConfig config, ProposerEvents events, MessageSender sender,
      LeaseStatusListener statusListener, LearnListener acceptorEvents, CellStore viewStore) {
    this.config = config;
    this.events = events;
    this.sender = sender;
    this.statusListener = statusListener;
    this.viewStore = viewStore;
    // Compared with lease holders to tell this member's own lease from another's.
    this.ownerId = config.getName();
  }

  @Override
  public void schedule(FleaseProposerCell proposer) {
    // Recorded even when no round starts, so the history shows every request.
    proposer.recordEvent(ProposerEvent.PROPOSER_ACQUIRE_LEASE);
    if (!proposer.isIdle()) {
      // a round is under way and will come to a lease
      return;
    }
    startPrepare(proposer, Clock.currentTimeMillis());
  }

  @Override
  public void scheduleAcceptors(FleaseProposerCell proposer, List<Membership> acceptors) {
    // The previous set is kept as old acceptors; the new set is used from the next message sent.
    proposer.setOldAcceptors(proposer.getAcceptors());
    proposer.setAcceptors(acceptors);
  }

  @Override
  public void close(FleaseProposerCell proposer) {
    // Once idle, answers still on their way fail isCurrent, and a pending timeout is ignored.
    proposer.clearResponses();
    proposer.setState(ProposerState.IDLE);
  }

  @Override
  public void dispatch(FleaseProposerCell proposer, Message2 msg) {
    switch (msg.getMsgType()) {
      case MSG_PREPARE_ACK:
      case MSG_PREPARE_NACK:
        if (isCurrent(proposer, msg, ProposerState.PREPARE)) {
          onPrepareResponse(proposer, msg);
        }
        break;
      case MSG_ACCEPT_ACK:
      case MSG_ACCEPT_NACK:
        if (isCurrent(proposer, msg, ProposerState.ACCEPT)) {
          onAcceptResponse(proposer, msg);
        }
        break;
      case EVENT_TIMEOUT:
        // Only the timer of the running round counts; an earlier round's timer carries another
        // proposal number.
        if (!proposer.isIdle() && msg.getProposalTS() == proposer.getProposalTS()) {
          proposer.recordEvent(ProposerEvent.PROPOSER_TIMEOUT);
          retry(proposer, proposer.getProposalTS());
        }
        break;
      case EVENT_RENEW:
      case EVENT_RESTART:
        if (msg.getProposalTS() != proposer.getProposalTS()) {
          // a timer of an earlier round
          proposer.incrementDroppedRestartOldEpoch();
        } else if (proposer.isIdle()) {
          // Only an idle proposer starts a round; a matching timer that arrives during a round is
          // dropped without a count.
          proposer.setRenew(msg.getMsgType() == MsgType.EVENT_RENEW);
          startPrepare(proposer, Clock.currentTimeMillis());
        }
        break;
      default:
        Logging.logMessage(Logging.LEVEL_WARN, this, "(c:%s) unexpected message for proposer: %s",
            proposer.getCellId(), msg);
    }
  }

  private boolean isCurrent(FleaseProposerCell proposer, Message2 msg, ProposerState state) {
    // Both phase and proposal number must match, so late answers from an earlier round or phase
    // are dropped.
    return proposer.getState() == state && msg.getProposalTS() == proposer.getProposalTS();
  }

  private void startPrepare(FleaseProposerCell proposer, long now) {
    startPrepare(proposer, now, now);
  }

  private void startPrepare(FleaseProposerCell proposer, long now, long minProposal) {
    ByteString cellId = proposer.getCellIdBytes();
    // The ballot is made once, from the clock of the first prepare, and kept for all later rounds.
    if (proposer.getBallot() == null) {
      proposer.setBallot(new Ballot(now, config.getNameHash()));
      proposer.recordEventWithDetail(ProposerEvent.PROPOSER_SET_BALLOT_NO, proposer.getBallot().toString());
    }
    // The newer of the stored view and the cell's own view is used, so a view learned by either
    // counts.
    int viewId = Math.max(viewStore.getViewId(cellId), proposer.getCell().getViewId());
    // The proposal number must be set before the prepare is built, since newMessage copies it and
    // the timeout must match it.
    proposer.nextProposalNumber(minProposal, viewId);
    proposer.setState(ProposerState.PREPARE);
    proposer.recordEvent(ProposerEvent.PROPOSER_PREPARE_START);
    log(proposer, "fl:prepare");

    Message2 prepare = newMessage(MsgType.MSG_PREPARE, proposer, now);
    proposer.setMsgSent(prepare);
    sendToAll(proposer, prepare);
    // The timeout carries this round's proposal number; dispatch ignores it once the round has
    // moved on.
    scheduleTimeout(proposer);
  }

  private void onPrepareResponse(FleaseProposerCell proposer, Message2 response) {
    // One nack ends the round at once; the retry starts above the number the acceptor reported.
    if (response.getMsgType() == MsgType.MSG_PREPARE_NACK) {
      proposer.recordEvent(ProposerEvent.PROPOSER_PREPARE_FAILED);
      retry(proposer, response.getAcceptedProposalTS());
      return;
    }
    // An answer not added is not counted; once the state moves to ACCEPT, later prepare acks fail
    // isCurrent.
    if (!proposer.addResponse(response) || !proposer.hasMajorityResponses()) {
      return;
    }
    proposer.recordEvent(ProposerEvent.PROPOSER_PREPARE_SUCCESS);

    // the value accepted last, if its lease may still be valid, must be proposed again
    long now = Clock.currentTimeMillis();
    Message2 latest = null;
    for (Object each : proposer.getResponses()) {
      Message2 r = (Message2) each;
      // Only answers with a holder count; the highest accepted proposal wins, and the first one
      // wins a tie.
      if (r.getHolder() != null
          && (latest == null || r.getAcceptedProposalTS() > latest.getAcceptedProposalTS())) {
        latest = r;
      }
    }
    String holder = ownerId;
    // A new lease runs the full max timeout from now: now 10_000 and max 5_000 give 15_000.
    long leaseEnd = now + config.getMaxLeaseTimeoutMs();
    // Another member's lease is proposed again while end plus dMax is ahead, e.g. end 10_000, dMax
    // 1_000: yes at 10_500, no at 11_000. This member's own lease is renewed from now instead.
    if (latest != null && !ownerId.equals(latest.getHolder())
        && latest.getLeaseEnd() + config.getDMaxMs() > now) {
      holder = latest.getHolder();
      leaseEnd = latest.getLeaseEnd();
    }
    startAccept(proposer, holder, leaseEnd, now);
  }

  private void startAccept(FleaseProposerCell proposer, String holder, long leaseEnd, long now) {
    // Prepare answers are cleared so the majority of accept answers is counted afresh.
    proposer.clearResponses();
    proposer.setState(ProposerState.ACCEPT);
    proposer.recordEventWithDetail(ProposerEvent.PROPOSER_ACCEPT_START, holder);
    log(proposer, "fl:accept");

    Message2 accept = newMessage(MsgType.MSG_ACCEPT, proposer, now);
    accept.setOwnerId(holder);
    accept.setLeaseEnd(leaseEnd);
    proposer.setMsgSent(accept);
    sendToAll(proposer, accept);
    scheduleTimeout(proposer);
  }

  private void onAcceptResponse(FleaseProposerCell proposer, Message2 response) {
    if (response.getMsgType() == MsgType.MSG_ACCEPT_NACK) {
      proposer.recordEvent(ProposerEvent.PROPOSER_ACCEPT_FAILED);
      retry(proposer, response.getAcceptedProposalTS());
      return;
    }
    if (!proposer.addResponse(response) || !proposer.hasMajorityResponses()) {
      return;
    }
    proposer.recordEvent(ProposerEvent.PROPOSER_ACCEPT_SUCCESS);

    long now = Clock.currentTimeMillis();
    // The value to learn is taken from the accept sent, not from the answers.
    Message2 accepted = proposer.getMsgSent();
    Message2 learn = newMessage(MsgType.MSG_LEARN, proposer, now);
    learn.setOwnerId(accepted.getHolder());
    learn.setLeaseEnd(accepted.getLeaseEnd());
    proposer.recordEvent(ProposerEvent.PROPOSER_LEARN_START);
    log(proposer, "fl:learn");

    proposer.clearResponses();
    proposer.setMsgSent(learn);
    // The round is finished before the learn goes out: idle, with the failure count reset.
    proposer.setNumFail(0);
    proposer.setState(ProposerState.IDLE);
    sendToAll(proposer, learn);

    // Our own lease is renewed before it ends; a lease of another member is taken up again by
    // the stage when it times out.
    if (ownerId.equals(accepted.getHolder())) {
      proposer.setRenew(true);
      Message2 renew = newMessage(MsgType.EVENT_RENEW, proposer, now);
      // Renewal starts four doubled message timeouts before the end: an end at now+5_000 with 500
      // gives 3_000 ms. A short lease gives 1 ms.
      long delay = accepted.getLeaseEnd() - now - 4L * config.getTwiceMessageTimeoutMs();
      events.schedule((int) Math.max(delay, 1L), renew);
      proposer.recordEvent(ProposerEvent.PROPOSER_SCHEDULED_RENEW);
    } else {
      proposer.setRenew(false);
    }
  }

  /** Counts a failed round and starts another after a back-off, or gives up. */
  private void retry(FleaseProposerCell proposer, long highestSeen) {
    // A failed renew is counted separately from the failure count.
    if (proposer.isRenew()) {
      proposer.incrementFailedRenews();
    }
    proposer.setNumFail(proposer.getNumFail() + 1);
    proposer.clearResponses();
    proposer.setState(ProposerState.IDLE);
    // With maxRetries 3, failures one to three retry and the fourth gives up.
    if (proposer.getNumFail() > config.getMaxRetries()) {
      proposer.recordEvent(ProposerEvent.PROPOSER_GAVE_UP);
      log(proposer, "fl:gaveUp");
      Logging.logMessage(Logging.LEVEL_WARN, this, "(c:%s) no lease after %d attempts, giving up",
          proposer.getCellId(), proposer.getNumFail());
      statusListener.onCellChange(proposer.getCellIdBytes(), CellState.FAILED);
      // Reset so a later schedule gets the full number of retries again.
      proposer.setNumFail(0);
      return;
    }
    // The restart runs as the next round: a higher proposal than any the acceptors have seen.
    long now = Clock.currentTimeMillis();
    // The number moves above both the clock and the highest seen: highestSeen 12_000 at now 10_000
    // gives 12_001.
    proposer.nextProposalNumber(Math.max(now, highestSeen + 1), proposer.getProposalRound());
    Message2 restart = newMessage(MsgType.EVENT_RESTART, proposer, now);
    // A random back-off of 1 to messageTimeout ms keeps competing proposers apart; max keeps
    // nextInt from getting 0, which it rejects.
    int backoff = 1 + ThreadLocalRandom.current().nextInt(Math.max(config.getMessageTimeoutMs(), 1));
    events.schedule(backoff, restart);
  }

  private void scheduleTimeout(FleaseProposerCell proposer) {
    Message2 timeout = newMessage(MsgType.EVENT_TIMEOUT, proposer, Clock.currentTimeMillis());
    // At least 1 ms, even when the timeout is configured as 0 or less.
    events.schedule(Math.max(config.getMessageTimeoutMs(), 1), timeout);
  }

  private Message2 newMessage(MsgType type, FleaseProposerCell proposer, long now) {
    Message2 msg = new Message2(type, proposer.getCellIdBytes(), events.getLocal());
    msg.setBallot(proposer.getBallot());
    msg.setProposalTS(proposer.getProposalTS());
    msg.setViewId(proposer.getProposalRound());
    msg.setTimestamp(now);
    return msg;
  }

  /** Sends the message to each acceptor of the cell and to the local acceptor. */
  private void sendToAll(FleaseProposerCell proposer, Message2 msg) {
    Membership local = events.getLocal();
    // The local acceptor always gets the message, even if it is not in the list, and only once if
    // it is.
    sender.sendMessage(msg, local);
    for (Membership acceptor : proposer.getAcceptors()) {
      if (!local.equals(acceptor)) {
        sender.sendMessage(msg, acceptor);
      }
    }
  }

  private static void log(FleaseProposerCell proposer, String step) {
    ExecutionContext client = proposer.getClient();
    if (client != null) {
      client.log(step);
    }
  }
}
