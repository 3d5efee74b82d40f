package com.peldavik.foundation;

/** Prepares a thread (e.g. pins it to CPUs) before it runs its task. */
public interface ThreadHook {

    /** Leaves the thread as it is. */
    ThreadHook DEFAULT = new ThreadHook() {
        // Does nothing, so the thread runs as created.
        @Override
        public void beforeRun() {
        }

        @Override
        public boolean isPinned() {
            // The default hook never pins, so threads using it count as unpinned.
            return false;
        }
    };

    /** Called on the thread itself, before its task runs. */
    void beforeRun();

    /** Whether the thread is pinned to specific CPUs. */
    boolean isPinned();
}
