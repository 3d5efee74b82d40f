/*
 * Queued by enqueueRegister and run on the flease thread, it reports a learned lease through
 * onLearned, the same path the acceptor's learn callback takes.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;

class RegisterLeaseTask
  extends FleaseTask
  {
  final ByteString cellId;
  final String holder;
  final long expiry; 
  final FleaseThread owner;
  
  RegisterLeaseTask(
    FleaseThread owner,
    ByteString cellId,
    String holder,
    long expiry)
    {
    super(owner);
    this.owner = owner;
    this.cellId = cellId;
    this.holder = holder;
    this.expiry = expiry;
    }
  
  @Override
  public void run() {
    owner.onLearned(cellId, holder, expiry);
    }
  }
