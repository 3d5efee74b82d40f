/*
 * Timer dispatcher that resolves a stage through the thread's current stage map when a timer
 * fires, so timers for an unregistered key get null.
 */
package com.peldavik.flease;

import com.peldavik.foundation.concurrent.TimerWheel;

class ThreadStageLookup extends TimerDispatcher {
    final FleaseThread2 thread;

    ThreadStageLookup(FleaseThread2 thread, TimerWheel timer) {
        super(timer);
        this.thread = thread;
    }

    @Override
    FleaseStage stageFor(Membership stageKey) {
        return thread.getStage(stageKey);
    }
}
