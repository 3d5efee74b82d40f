/*
 * Timer-wheel entry that expires a lease. When it fires it looks up the stage for its membership
 * and calls expireLease with the cell id, expiry and lease captured at scheduling. If no stage is
 * found, nothing happens.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Timer2;

class LeaseTimerTask
  extends Timer2
  {
  final TimerDispatcher dispatcher;
  final Membership membership;
  final ByteString cellId;
	final long expiry;
	final Lease lease;
	
	LeaseTimerTask(
			TimerDispatcher acceptorTimerQueue,
			Membership membership,
			ByteString cellId,
			long lastExpiry,
			Lease lease)
	  {
    dispatcher = acceptorTimerQueue;
    this.membership = membership;
		this.cellId = cellId;
		this.expiry = lastExpiry;
		this.lease = lease;
	  }

	@Override
	public void fire(long now_ms) {
		FleaseStage stage = dispatcher.stageFor(membership);
		if (stage == null) return;
		stage.expireLease(cellId, expiry, lease);
	  }
	}
