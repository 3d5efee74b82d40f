package com.peldavik.rpc.admission;

/** Waits for an admission queue to have capacity again. */
public interface AdmissionWaiter {

    /** Called once the queue the waiter was blocked on can admit it. */
    void resume();
}
