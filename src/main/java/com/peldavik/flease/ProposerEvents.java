package com.peldavik.flease;

import com.peldavik.flease.message.Message2;

/** Lets the proposers of a stage send themselves messages later, through the thread's timer. */
public class ProposerEvents
  {
  final TimerDispatcher timer;
  final Membership local;

  ProposerEvents(FleaseThread2 thread, Membership local) {
    // The thread's stageLookup serves as the timer, so delayed messages are delivered by that same
    // thread.
    this(thread.stageLookup, local);
    }

  ProposerEvents(TimerDispatcher timer, Membership local) {
    this.timer = timer;
    this.local = local;
    }

  /** The member the proposers propose for. */
  public Membership getLocal() {
    return local;
    }

  /** Delivers the message to the proposer of its cell after the given delay. */
  public void schedule(int delayMs, Message2 message) {
    timer.schedule(delayMs, message);
    }
  }
