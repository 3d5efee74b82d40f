/*
 * Backoff-wheel entry created by scheduleMessage. When it fires on the flease thread, it
 * redelivers the message to its cell's proposer through the cell registry, stamped with the firing
 * time.
 */
package com.peldavik.flease;

import com.peldavik.flease.cell.FleaseProposerCell;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.concurrent.Timer2;
import com.peldavik.foundation.logging.Logging;

class MessageTimerTask
  extends Timer2
  {
  final Message2 message;
  final FleaseThread owner;
  
  MessageTimerTask(
    FleaseThread owner,
    Message2 message)
    {
    this.owner = owner;
    this.message = message;
    }

  @Override
  public void fire(long now_ms) {
    try {
    	FleaseProposerCell proposer =
        owner.store.peekProposer(message.getCellIdBytes());
      // The cell has no proposer any more, so the message is dropped, with a log line only when
      // tracing is on.
      if (proposer == null) {
    	  if (FleaseConfig.isTracingEnabled()) {
  	       Logging.logMessage(Logging.LEVEL_DEBUG,
  	                this,
  	                "P drop message for unknown cellId %s from %s",
  	                message.getCellIdBytes().toStringUtf8(),
  	                message.getRecipient());
          }

        return;
        }
      
      message.setTimestamp(now_ms);
      owner.cellRegistry.dispatch(proposer, message);
      }
    catch (Exception e) {
      Logging.logError(this, "Exception while processing timer", e);
      } 
    }
  }
