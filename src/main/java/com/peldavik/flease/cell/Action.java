package com.peldavik.flease.cell;

import com.peldavik.foundation.Clock;

/** One recorded proposer step, with its time and an optional detail. */
class Action
  {
  final ProposerEvent event;
  final String detail;
  final long timeMs;

  Action(ProposerEvent event, String detail) {
    this.event = event;
    this.detail = detail;
    // The time is taken when the action is created, not when it is printed.
    this.timeMs = Clock.currentTimeMillis();
    }

  @Override
  public String toString() {
    return timeMs + ":" + event + (detail == null ? "" : "(" + detail + ")");
    }
  }
