package com.peldavik.foundation.concurrent;

import com.peldavik.bridge.CpuPinning;
import com.peldavik.foundation.ThreadHook;

/**
 * Names the native thread and runs the thread hook before calling the runnable.
 */
class PinnedRunnable implements Runnable {
    private final ThreadHook threadInit;
    private final Runnable task;

    PinnedRunnable(Runnable runnable, ThreadHook threadInit) {
        task = runnable;
        this.threadInit = threadInit;
    }

    @Override
    public void run() {
        // Must run on the new thread itself, since the native name applies to the calling thread.
        CpuPinning.setNativeThreadName(Thread.currentThread().getName());
        // The hook runs before the task, so the task starts in the hook's configured state.
        threadInit.beforeRun();
        task.run();
    }
}
