package com.peldavik.foundation.concurrent;

/**
 * States a context passes through; time is kept only for QUEUEING.
 */
enum ContextState {
  // Queued.
  QUEUEING,
  // Blocked.
  BLOCKING,
  // Executing.
  EXECUTION;
}
