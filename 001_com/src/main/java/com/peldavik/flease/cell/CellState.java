package com.peldavik.flease.cell;

/** What became of a cell whose proposer stopped trying. */
public enum CellState
  {
  /** No majority answered within the retries allowed. */
  FAILED
  }
