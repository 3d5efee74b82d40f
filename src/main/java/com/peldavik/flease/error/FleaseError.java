package com.peldavik.flease.error;

/** Failure of a flease operation on a cell, handed to the operation's callback. */
public class FleaseError
  extends Exception
  {
  /**
   * The message is all that callers get; no cause is attached.
   */
  public FleaseError(String message) {
    super(message);
    }
  }
