package com.peldavik.flease;

import com.peldavik.flease.message.Message2;

/** Sends flease messages to other members. Must not block the flease thread. */
public interface MessageSender
  {
  /**
   * Called on the flease thread; it must queue or hand off the message, not wait.
   */
  void sendMessage(Message2 message, Membership recipient);
  }
