package com.peldavik.flease;

/** Finds the stage registered for a member, null if there is none. */
public interface StageLookup
  {
  /**
   * Null means the member's stage runs elsewhere; MessageSendHook then uses the network.
   */
  FleaseStage getStage(Membership member);
  }
