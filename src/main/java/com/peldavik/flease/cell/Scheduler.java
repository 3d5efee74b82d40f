package com.peldavik.flease.cell;

import com.peldavik.flease.Membership;
import com.peldavik.flease.message.Message2;

import java.util.List;

/** Runs the proposers of a stage: all calls are made on the flease thread. */
public interface Scheduler
  {
  /** Starts acquiring the lease of the proposer's cell. */
  void schedule(FleaseProposerCell proposer);

  /** Gives the proposer another set of acceptors. */
  void scheduleAcceptors(FleaseProposerCell proposer, List<Membership> acceptors);

  /** Hands an answer or an event of the proposer's cell to the proposer. */
  void dispatch(FleaseProposerCell proposer, Message2 message);

  /** Stops the proposer: answers and events still on their way are dropped. */
  void close(FleaseProposerCell proposer);
  }
