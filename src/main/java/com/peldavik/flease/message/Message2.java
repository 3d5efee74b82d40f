package com.peldavik.flease.message;

import com.google.protobuf.ByteString;
import com.peldavik.flease.FleaseMessage;
import com.peldavik.flease.FleaseStage;
import com.peldavik.flease.Membership;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.FLEASE.SerializedFleaseMessage;
import com.peldavik.proto.FLEASE.SerializedFleaseMessage.MsgType;

/**
 * A flease protocol message for one cell: a request to an acceptor (prepare, accept, learn), an
 * acceptor's answer to a proposer, or an internal event (renew, restart, timeout) that a stage
 * sends to itself through its timer. Delivered on the flease thread to the stage of its
 * recipient.
 */
public class Message2 extends FleaseMessage
  {
  private final MsgType msgType;
  private final ByteString cellId;
  private final Membership sender;
  private Ballot ballot;
  private long proposalTS;
  private long acceptedProposalTS;
  private int viewId;
  private String ownerId;
  private long leaseEnd;
  private long timestamp;
  private boolean queued;

  /** A message sent by the given member to itself, stamped with the current time. */
  public Message2(MsgType msgType, ByteString cellId, Membership self) {
    // Sender and recipient are the same member; ballot, proposal and lease are set afterwards.
    super(self);
    this.msgType = msgType;
    this.cellId = cellId;
    this.sender = self;
    this.timestamp = Clock.currentTimeMillis();
    }

  /** An answer of the given member to the sender of the given request, of the same cell. */
  public Message2(MsgType msgType, Message2 request, Membership self) {
    // Addressed to the request's sender. Ballot, proposal and view are echoed so the proposer can
    // match the answer to its round; the lease fields are not copied.
    super(request.getSender());
    this.msgType = msgType;
    this.cellId = request.cellId;
    this.sender = self;
    this.ballot = request.ballot;
    this.proposalTS = request.proposalTS;
    this.viewId = request.viewId;
    this.timestamp = Clock.currentTimeMillis();
    }

  /** A message received from the network. */
  public Message2(SerializedFleaseMessage message, Membership sender, Membership recipient) {
    super(recipient);
    this.msgType = message.getMsgType();
    this.cellId = message.getCellId();
    this.sender = sender;
    // A missing ballot stays null, which compare orders below any ballot.
    if (message.hasBallotNumber()) {
      this.ballot = new Ballot(message.getBallotNumber(), message.getBallotOwner());
      }
    this.proposalTS = message.getProposalTs();
    this.acceptedProposalTS = message.getAcceptedProposalTs();
    this.viewId = message.getViewId();
    // An absent holder becomes null, which means no lease.
    this.ownerId = message.hasLeaseHolder() ? message.getLeaseHolder() : null;
    this.leaseEnd = message.getLeaseTimeoutMs();
    this.timestamp = message.getTimestampMs();
    }

  /** Answers the same message, to be delivered to the given member. */
  public Message2 copyTo(Membership recipient) {
    // The private constructor keeps the original timestamp instead of stamping now; the queued
    // flag is not copied.
    Message2 copy = new Message2(msgType, cellId, sender, recipient);
    copy.ballot = ballot;
    copy.proposalTS = proposalTS;
    copy.acceptedProposalTS = acceptedProposalTS;
    copy.viewId = viewId;
    copy.ownerId = ownerId;
    copy.leaseEnd = leaseEnd;
    copy.timestamp = timestamp;
    return copy;
    }

  private Message2(MsgType msgType, ByteString cellId, Membership sender, Membership recipient) {
    super(recipient);
    this.msgType = msgType;
    this.cellId = cellId;
    this.sender = sender;
    }

  public SerializedFleaseMessage toProto() {
    SerializedFleaseMessage.Builder builder = SerializedFleaseMessage.newBuilder()
        .setMsgType(msgType)
        .setCellId(cellId)
        .setProposalTs(proposalTS)
        .setAcceptedProposalTs(acceptedProposalTS)
        .setViewId(viewId)
        .setLeaseTimeoutMs(leaseEnd)
        .setTimestampMs(timestamp);
    // Ballot and holder are written only when set, so null becomes an absent field and reads back
    // as null.
    if (ballot != null) {
      builder.setBallotNumber(ballot.getNumber()).setBallotOwner(ballot.getOwner());
      }
    if (ownerId != null) {
      builder.setLeaseHolder(ownerId);
      }
    return builder.build();
    }

  @Override
  protected void handle(FleaseStage stage) {
    stage.dispatchMessage(this);
    }

  public MsgType getMsgType() {
    return msgType;
    }

  public ByteString getCellIdBytes() {
    return cellId;
    }

  public Membership getSender() {
    return sender;
    }

  /** Events a stage sends itself: they are not protocol messages. */
  public boolean isInternal() {
    return msgType == MsgType.EVENT_RENEW
        || msgType == MsgType.EVENT_RESTART
        || msgType == MsgType.EVENT_TIMEOUT;
    }

  /** Requests an acceptor answers; all other messages go to the proposer of the cell. */
  public boolean isForAcceptor() {
    // Everything not listed here, including the internal events, goes to the proposer.
    return msgType == MsgType.MSG_PREPARE
        || msgType == MsgType.MSG_ACCEPT
        || msgType == MsgType.MSG_LEARN
        || msgType == MsgType.MSG_STATUS;
    }

  /** Answers whether the message was sent more than maxAgeMs away from now (either way). */
  public boolean isOutdated(long maxAgeMs, long nowMs) {
    // abs makes a timestamp in the future count too: now 10_000, ts 10_700, max 500 is outdated.
    return Math.abs(nowMs - timestamp) > maxAgeMs;
    }

  /** Answers whether the lease carried here is held at least marginMs beyond nowMs. */
  public boolean isHeldAt(long marginMs, long nowMs) {
    // Example: end 10_000 with margin 1_000 is held at now 8_999 but not at 9_000.
    return ownerId != null && leaseEnd - marginMs > nowMs;
    }

  public Ballot getBallot() {
    return ballot;
    }

  public void setBallot(Ballot ballot) {
    this.ballot = ballot;
    }

  public long getProposalTS() {
    return proposalTS;
    }

  public void setProposalTS(long proposalTS) {
    this.proposalTS = proposalTS;
    }

  /** In a prepare ack, the proposal of the value accepted before; in a nack, the highest seen. */
  public long getAcceptedProposalTS() {
    return acceptedProposalTS;
    }

  public void setAcceptedProposalTS(long acceptedProposalTS) {
    this.acceptedProposalTS = acceptedProposalTS;
    }

  public int getViewId() {
    return viewId;
    }

  public void setViewId(int viewId) {
    this.viewId = viewId;
    }

  /** The lease holder the message carries, null for none. */
  public String getHolder() {
    return ownerId;
    }

  public void setOwnerId(String ownerId) {
    this.ownerId = ownerId;
    }

  /** Absolute end of the lease the message carries, in ms. */
  public long getLeaseEnd() {
    return leaseEnd;
    }

  public void setLeaseEnd(long leaseEnd) {
    this.leaseEnd = leaseEnd;
    }

  public long getTimestamp() {
    return timestamp;
    }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    }

  /** Marks the message as waiting in a timer. */
  public void markScheduled() {
    queued = true;
    }

  public boolean isQueued() {
    return queued;
    }

  @Override
  public String toString() {
    // toStringUtf8 is for display only; a cell id that is not UTF-8 prints replacement characters.
    return "Message2{" + msgType
        + " cell=" + cellId.toStringUtf8()
        + " from=" + sender
        + " ballot=" + ballot
        + " proposal=" + proposalTS
        + " accepted=" + acceptedProposalTS
        + " view=" + viewId
        + " lease=" + ownerId + "/" + leaseEnd
        + " ts=" + timestamp
        + "}";
    }
  }
