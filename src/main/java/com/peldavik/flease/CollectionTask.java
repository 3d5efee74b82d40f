/*
 * Queued by the lease-removal call and run later on the flease thread, it passes the cell id and
 * its acceptor list to the acceptor stage's changeAcceptors.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;

import java.util.List;

class CollectionTask
  extends FleaseTask
  {
  final ByteString cellId;
  final List acceptors;
  final FleaseThread owner;
  
  CollectionTask(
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
    owner.acceptor.changeAcceptors(cellId, acceptors);
    }
  }
