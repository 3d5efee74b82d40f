/*
 * Holds the mutable state of one proposer for a lease cell: ballot, proposal timestamp and round,
 * acceptor list with its derived majority, and per-round lists of responses and timed-out senders.
 * Each sender appears at most once across both lists. A response arriving after a recorded timeout
 * replaces the timeout, while a repeated response or timeout is rejected and counted in the
 * duplicate metric. nextProposalNumber starts a round by advancing the timestamp and clearing both
 * lists, and the majority checks compare list sizes against a threshold recomputed whenever the
 * acceptors change. Event recording and lease comparison are delegated to the cell.
 */
package com.peldavik.flease.cell;

import com.peldavik.proto.Metrics;
import com.google.protobuf.ByteString;
import com.peldavik.metrics.Counter3;
import com.peldavik.flease.FleaseCell;
import com.peldavik.flease.Lease;
import com.peldavik.flease.Membership;
import com.peldavik.flease.message.Ballot;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal state for 'flease' proposer.
 */
public class FleaseProposerCell
{
  /**
   * Incremented both for rejected duplicates and for late responses that are accepted after their
   * sender had timed out.
   */
  private static final Counter3 duplicateResponseMetric =
      new Counter3("/flease/duplicate_response", Metrics.MetricDescription.Unit.NO_UNIT,
      "Number of flease messages dropped due to message duplication. "
          + "Indicates network issues.");
  
  private final FleaseCell    cell;
  private      Ballot         ballot;
  private      List<Membership> acceptors;
  private      List oldAcceptors;
  private final List<Message2> responses;
  private final List<Membership> timedOutSenders;
  private      ProposerState  state;
  private      int                    numFail;
  private      int majority;
  private      long                   proposalTS;
  private      int                    proposalRound;
  private      Message2 msgSent;

  private boolean renew;
  private ExecutionContext client;
  private int failedRenews;
  private int droppedRestartOldEpoch;

  public FleaseProposerCell(FleaseCell cell, List<Membership> acceptors)
  {
    this.cell = cell;
    this.acceptors = acceptors;
    // Both lists are sized for one entry per acceptor plus one.
    this.responses = new ArrayList<>(acceptors.size() + 1);
    timedOutSenders = new ArrayList<>(acceptors.size() + 1);
    this.state = ProposerState.IDLE;
    
    // The majority must be computed here because the debug message below prints it.
    updateMajority();

    if (Logging.isDebug())
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "opened new cell id %s with majority = %d " +
          "(peers: %s)", cell.getCellIdString(), majority, acceptors);
  }

  public FleaseCell getCell()
  {
    return cell;
  }

  public void recordEvent(ProposerEvent event)
  {
    cell.recordEvent(event);
  }

  public void recordEventWithDetail(ProposerEvent event, String info)
  {
    cell.recordEventWithDetail(event, info);
  }

  public Ballot getBallot()
  {
    return ballot;
  }

  public void setBallot(Ballot ballot)
  {
    this.ballot = ballot;
  }

  public boolean isIdle()
  {
    return state == ProposerState.IDLE;
  }

  /**
   * Generates a new proposal TS that is at least maxAccepted and larger than
   * the previous one. Resets internal message buffers.
   *
   * @return the new proposal TS
   */
  public long nextProposalNumber(long maxAccepted, int roundNo)
  {
    // The ballot must have been set first; this is only checked when assertions are enabled.
    assert ballot != null : "No proposal number set";

    // The result is at least maxAccepted and above the previous value, e.g. proposalTS 4 with
    // maxAccepted 10 gives 10, and with maxAccepted 3 gives 5.
    proposalTS = Math.max(maxAccepted, proposalTS + 1);
    proposalRound = roundNo;
    // Clearing the sent message and both lists keeps the previous round's answers from counting
    // toward the new proposal.
    msgSent = null;
    clearResponses();

    return proposalTS;
  }

  public void setMsgSent(Message2 msg)
  {
    // Either null or a message with a positive timestamp is accepted.
    assert (msg == null) || (msg.getTimestamp() > 0);
    msgSent = msg;
  }

  public void compareLease(Lease lease)
  {
    cell.compareLease(lease);
  }

  public boolean isRenew()
  {
    return renew;
  }

  public void setClient(ExecutionContext client)
  {
    this.client = client;
  }

  void setState(ProposerState state)
  {
    // With assertions enabled, switching to IDLE requires the timed-out sender list to be empty.
    assert !(state == ProposerState.IDLE && !noTimeouts()) : "IDLE cell must have no responses: " + this;

    this.state = state;
  }

  void incrementFailedRenews()
  {
    failedRenews++;
  }

  /**
   * Only real responses count here; timeouts are counted separately, so with 3 acceptors (majority
   * 3), two responses plus one timeout satisfy neither check.
   */
  boolean hasMajorityResponses()
  {
    return responses.size() >= majority;
  }

  boolean hasMajorityTimeouts()
  {
    return timedOutSenders.size() >= majority;
  }

  ByteString getCellIdBytes()
  {
    return cell.getCellId();
  }

  public String getCellId()
  {
    return cell.getCellIdString();
  }

  List<Membership> getAcceptors()
  {
    return acceptors;
  }

  void setAcceptors(List<Membership> acceptors)
  {
    this.acceptors = acceptors;
    // The threshold is recomputed, but responses already collected are kept.
    updateMajority();
  }

  ProposerState getState()
  {
    return state;
  }

  int getAcceptorCount()
  {
    return acceptors.size();
  }

  int getNumFail()
  {
    return numFail;
  }

  void setNumFail(int numFail)
  {
    this.numFail = numFail;
  }

  boolean addResponse(Message2 response)
  {
    // Duplicate detection relies on Membership.equals between senders.
    Membership sender = response.getSender();
    
    // check for duplicate response
    for (Message2 r : responses) 
    {
      if (r.getSender().equals(sender)) 
      {
        Logging.logMessage(Logging.LEVEL_WARN, this, "(c:%s|p:%d) Duplicated response %s, when " +
            "response %s was received earlier", getCellId(), proposalTS, response, r);
        duplicateResponseMetric.increment();
        return false;
      }
    }

    // remove returns true only if this sender had timed out; the response is still accepted after
    // the warning.
    if(timedOutSenders.remove(sender))
    {
      // The response came in after a timeout had already been recorded for its sender.
      Logging.logMessage(Logging.LEVEL_WARN, this, "(c:%s|p:%d) Received response %s, after " +
          "sender %s send a timed out response", getCellId(), proposalTS, response,
              response.getSender());
      duplicateResponseMetric.increment();
    }
    
    responses.add(response);
    // True means the response now counts toward the majority.
    return true;
  }

  Iterable getResponses()
  {
    return responses;
  }

  int getResponseCount()
  {
    return responses.size();
  }

  Message2 getMsgSent()
  {
    return msgSent;
  }

  public long getProposalTS()
  {
    return proposalTS;
  }

  public int getProposalRound()
  {
    return proposalRound;
  }

  List getOldAcceptors()
  {
    return oldAcceptors;
  }

  void setOldAcceptors(List oldAcceptors)
  {
    this.oldAcceptors = oldAcceptors;
  }

  int getMajority()
  {
    return majority;
  }

  /**
   * Both lists are cleared together so that a sender may answer again in the next round.
   */
  void clearResponses()
  {
    responses.clear();
    timedOutSenders.clear();
  }

  boolean noTimeouts()
  {
    return timedOutSenders.isEmpty();
  }

  boolean addTimedOutResponse(Message2 response)
  {
    assert response != null;
    // With assertions enabled, the message must belong to this cell and the proposer must not be
    // idle.
    assert getCellIdBytes().equals(response.getCellIdBytes()) :
        "Message " + response + " does not belong to cell " + getCellId();
    assert !isIdle();
    
    Membership sender = response.getSender();
    // A second timeout from the same sender is rejected before the responses are checked.
    if (timedOutSenders.contains(sender))
    {
      Logging.logMessage(Logging.LEVEL_WARN, this, "(c:%s|p:%d) Received timed out response %s, " +
          "after sender %s send a timed out response",
          getCellId(), proposalTS, response, sender);
      duplicateResponseMetric.increment();
      return false;
    }
    
    // check for duplicate response
    for (Message2 r : responses)
    {
      // A sender that already answered cannot also be recorded as timed out.
      if (r.getSender().equals(sender))
      {
        Logging.logMessage(Logging.LEVEL_WARN, this, "(c:%s|p:%d) Duplicated timed out response %s, " +
            "when response %s was received earlier",
            getCellId(), proposalTS, response, r);
        duplicateResponseMetric.increment();
        return false;
      }
    }

    // Timed out senders are tracked to detect duplicate responses later on.
    timedOutSenders.add(sender);
    // True means the sender now counts toward the timeout majority.
    return true;
  }

  List<Membership> getTimedOutSenders()
  {
    // The live list is returned, so changes by callers affect the majority checks.
    return timedOutSenders;
  }

  // helper method
  private void updateMajority()
  {
    // Example: 2 acceptors give floor(3 / 2.0) + 1 = 2, 3 give 3, and 4 give floor(5 / 2.0) + 1 =
    // 3.
    majority = (int) Math.floor((acceptors.size() + 1) / 2.0) + 1;
  }

  void setRenew(boolean renew)
  {
    this.renew = renew;
  }

  ExecutionContext getClient()
  {
    return client;
  }

  void incrementDroppedRestartOldEpoch() {
    // This counter is only exposed through toString.
    droppedRestartOldEpoch++;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("FleaseProposerCell:{");

    //general
    sb.append(" cellId:");
    sb.append(getCellId());
    sb.append(" ballotNo:");
    sb.append(ballot);

    //acceptors
    sb.append(" acceptors: ");
    if (acceptors == null)
    {
      sb.append("null");
    } else
    {
      sb.append("[ ");
      for (Membership n : acceptors)
      {
        // Each acceptor is printed via describe(), not toString.
        sb.append(n.describe());
        sb.append(" ");
      }
      sb.append("]");
    }

    sb.append(" numResponses:");
    if (responses == null)
    {
      sb.append("null");
    } else
    {
      sb.append(responses.size());
    }

    //cell state
    sb.append(" cellState:");
    sb.append(state);
    sb.append(" numFail:");
    sb.append(numFail);
    sb.append(" majority:");
    sb.append(majority);
    sb.append(" currentProposalTS:");
    sb.append(proposalTS);
    sb.append(" msgSent:");
    sb.append(msgSent);

    sb.append(" renew:");
    sb.append(renew);
    sb.append(" failedRenews:");
    sb.append(failedRenews);
    sb.append(" droppedRestartOldEpoch:");
    sb.append(droppedRestartOldEpoch);
    
    sb.append(" responses:");
    if (responses == null)
    {
      sb.append("none");
    } else
    {
      // Every buffered response is printed in full, each followed by a comma.
      for (Message2 m : responses)
      {
        sb.append(m);
        sb.append(",");
      }
    }

    sb.append("}");
    return sb.toString();
  }
}
