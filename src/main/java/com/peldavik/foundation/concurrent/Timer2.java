package com.peldavik.foundation.concurrent;

/**
 * A timer for the {@link TimerWheel}.
 */
public abstract class Timer2 {
    /**
     * Milliseconds still due after the timer's slot is reached; an overflow-wheel timer uses it as
     * its delay in the near wheel.
     */
    private int remaining;

    /**
     * Fire the timer. Executes in the thread calling {@link TimerWheel#tick(long)}.
     * @param fireTime The time passed to the tick that fired the timer.
     */
    public abstract void fire(long fireTime);

    void setRemaining(int r) {
        this.remaining = r;
    }

    int getRemaining() {
        return remaining;
    }

    @Override
    public String toString() {
        return "Timer { remaining=" + remaining + "}";
    }
}
