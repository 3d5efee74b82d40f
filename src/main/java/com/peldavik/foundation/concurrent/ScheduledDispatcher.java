/*
 * Implements the scheduling methods by wrapping each command or callable in a ContextRunnable or
 * ContextCallable bound to this dispatcher, then handing it to the wrapped service. The delegate
 * field and the other executor methods come from ContextExecutorService. The constructor only
 * accepts a ScheduledExecutorService, which makes the casts in each method hold.
 */
package com.peldavik.foundation.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a scheduled executor service; scheduled tasks are wrapped by this dispatcher before they are
 * handed to the delegate.
 */
public class ScheduledDispatcher extends ContextExecutorService implements ScheduledExecutorService {

    public ScheduledDispatcher(ScheduledExecutorService delegate, int queueCapacity) {
        super(delegate, queueCapacity);
    }

    @Override
    public ScheduledFuture schedule(Runnable command, long delay, TimeUnit unit) {

        // The returned future belongs to the delegate and tracks the wrapper, not the original
        // command.
        return ((ScheduledExecutorService) delegate).schedule(new ContextRunnable(this, command), delay, unit);
    }

    @Override
    public ScheduledFuture schedule(Callable callable, long delay, TimeUnit unit) {
        return ((ScheduledExecutorService) delegate).schedule(new ContextCallable(this, callable), delay, unit);
    }

    @Override
    public ScheduledFuture scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // The single wrapper instance is reused for every repetition.
        return ((ScheduledExecutorService) delegate).scheduleAtFixedRate(new ContextRunnable(this, command), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return ((ScheduledExecutorService) delegate).scheduleWithFixedDelay(new ContextRunnable(this, command), initialDelay, delay, unit);
    }
}
