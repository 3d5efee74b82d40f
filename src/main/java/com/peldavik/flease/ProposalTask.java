/*
 * Queued by enqueueLeaseList and run on the flease thread, it starts a proposal for one cell with
 * the given acceptor list, passing the task's context field to the acceptor stage.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ExecutionContext;

import java.util.List;

class ProposalTask
  extends FleaseTask
  {
  ExecutionContext context;
  final ByteString cellId;
  final List acceptors; 
  final FleaseThread owner;
  
  public ProposalTask(
    FleaseThread owner,
    ByteString cellId,
    List acceptors) 
    {
    super(owner);
    this.owner = owner;
    this.cellId = cellId;
    this.acceptors = acceptors; 
    }
  
  @Override
  public void run() {
    owner.acceptor.startProposal(cellId, acceptors, context);
    }
  }
