/*
 * Runs the wrapped action once, on the call that brings the count to exactly zero; later calls
 * only keep decrementing.
 */
package com.peldavik.registry.networktest;

class CountdownRunnable implements Runnable {
    private int remaining;
    private final Runnable action;

    CountdownRunnable(int remaining, Runnable action) {
        this.remaining = remaining;
        this.action = action;
    }

    @Override
    public void run() {
        remaining--;
        if (remaining == 0) {
            action.run();
        }
    }
}
