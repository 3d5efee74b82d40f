package com.peldavik.flease.cell;

/** What became of a cell whose proposer stopped trying. */
public enum CellState
  {
  /**
   * Reported to the status listener after the proposer gave up.
   */
  FAILED("no majority answered within the retries allowed");

  private final String message;

  CellState(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
  }
