package com.peldavik.flease;

/** Makes the sender through which a stage sends its flease messages, for the given local member. */
public interface FleaseRequestFactory
  {
  /**
   * The given member is the local sender of the messages, not a recipient.
   */
  MessageSender createRequest(Membership sender);
  }
