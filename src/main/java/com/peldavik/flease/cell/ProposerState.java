package com.peldavik.flease.cell;

/** Phase of a proposer. */
enum ProposerState
  {
  /** No round in progress. */
  IDLE,
  /** Prepare sent, waiting for a majority of answers. */
  PREPARE,
  /** Accept sent, waiting for a majority of answers. */
  ACCEPT
  }
