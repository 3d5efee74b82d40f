package com.peldavik.foundation.concurrent;

/**
 * Runnable that runs attached to its own execution context.
 */
public abstract class ContextRunnable2 extends ExecutionContext implements Runnable {

    @Override
    protected String getName() {
        return "RunnableWithContext";
    }

    /**
     * Execute this task in this thread, on the current stack frame.
     */
    public void runWithContext() {
        // The context is attached only for the duration of run and is detached by the scope even
        // if run throws.
        try (ContextScope scope = ExecutionContext.attach(this)) {
            run();
        }
    }

    @Override
    public abstract void run();
}
