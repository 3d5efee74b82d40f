package com.peldavik.flease;

import com.peldavik.foundation.Clock;

/** A message submitted to a sink, to be delivered to the recipient. */
public abstract class FleaseMessage
  {
  /** Sentinel for no messages. */
  static final FleaseMessage NONE = new NullMessage();
  
  /**
   * Nanosecond creation instant; deliver() subtracts it from the current time and divides by 1000
   * to record the delay in microseconds.
   */
  private final long startNanos;
  private final Membership recipient;
  
  protected FleaseMessage(Membership recipient) {
  	assert recipient != null;
  	this.recipient = recipient;
    startNanos = Clock.nanoTime();
    }

  protected FleaseMessage(Membership recipient, long startNanos) {
  	assert recipient != null;
  	this.recipient = recipient;
    this.startNanos = startNanos;
    }

  /**
   * Only for the NONE sentinel: it has no recipient, and deliver() returns before the start time
   * is used.
   */
  protected FleaseMessage() {
    recipient = null;
    startNanos = Long.MAX_VALUE;
    }

  /** Finds us a stage and dispatches the message. */
  public final void deliver(StageLookup lookup) {
  	// The sentinel has no recipient, so it is dropped before the recipient assert.
  	if (this == NONE) return;
  	assert recipient != null :
  	  "message " + this + " has no recipient";
  	FleaseStage acceptor = lookup.getStage(recipient);
  	if (acceptor == null) {
  		onNoRecipient();
  		return;
  		}
  	
  	handle(acceptor);
  	
  	// Delay is recorded only after handle() returns, so it includes handling time; an unknown
  	// recipient records nothing.
  	acceptor.recordMessageDelay(
  	    (Clock.nanoTime() - startNanos) / 1000L);
  	}
  
  protected abstract void handle(FleaseStage acceptor);

  void onNoRecipient() { }
  
  /** Answers the member whose stage the message is delivered to. */
  public Membership getRecipient() { return recipient; }

  /** Answers the instant that we were created for recording delay. */
  long getStartTime() { return startNanos; }
  }
