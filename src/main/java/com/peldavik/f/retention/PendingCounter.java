package com.peldavik.f.retention;

import java.util.function.Function;

/**
 * Counts the children of one directory that are still in flight and holds the action to run once
 * none are left.
 */
class PendingCounter {
    static final Function COUNTER_FACTORY =
            new PendingCounterFactory();

    /**
     * The count must never go below zero; each decrement pairs with an earlier increment.
     */
    private long pending = 0;
    private Runnable onIdle = null;

    final void increment() {
        pending++;
    }

    final boolean decrement() {
        pending--;
        assert pending >= 0;
        return runIfIdle();
    }

    final boolean setOnIdle(Runnable onIdle) {
        // An idle action can be set only once per counter.
        assert this.onIdle == null;
        this.onIdle = onIdle;
        return runIfIdle();
    }

    /**
     * Returns true when idle; callers then remove the counter from the map. The action runs at
     * most once because it is cleared after running.
     */
    private boolean runIfIdle() {
        // Check whether all children have been processed
        if (pending > 0) {
            // There's still sub records present, let an decrement() call
            // run the runnable at some other time
            return false;
        } else {
            // All children have been removed. Run runnable and clear it
            if (onIdle != null) {
                onIdle.run();
                onIdle = null;
            }
            return true;
        }
    }
}
