/*
 * Pairs a fixed-size pool for ordinary work with a single-threaded scheduler for delayed and
 * periodic work. Both executors use thread factories that name threads after the pool and install
 * the same uncaught exception handler. Execute, submit and invoke calls go to the pool untouched,
 * while scheduled tasks are first wrapped so their exceptions reach the handler. Shutdown, status
 * and termination calls span both executors.
 */
package com.peldavik.foundation.concurrent;

import com.google.common.base.Strings;
import com.peldavik.foundation.FatalErrorHandler;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Combines a pool with the ability to run certain delayed/periodic tasks on another thread */
public class NamedThreadPool implements PeriodicScheduler, ScheduledExecutor, ExecutorService {
  private final UncaughtExceptionHandler uncaughtHandler;
  private final ExecutorService pool;
  private final ScheduledExecutorService scheduler;

  NamedThreadPool(String poolName, int numThreads, UncaughtExceptionHandler uncaughtHandler) {
    assert (!Strings.isNullOrEmpty(poolName));
    assert (numThreads > 0);
    assert (uncaughtHandler != null);

    this.uncaughtHandler = uncaughtHandler;
    // Pool threads are named poolName-pool-N and scheduler threads poolName-scheduler-N.
    this.pool = Executors.newFixedThreadPool(
        numThreads,
        ThreadFactories.createThreadFactory(poolName + "-pool", uncaughtHandler));
    this.scheduler = Executors.newSingleThreadScheduledExecutor(
        ThreadFactories.createThreadFactory(poolName + "-scheduler", uncaughtHandler));
  }

  @Override
  public ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
    return scheduler.schedule(wrap(task, uncaughtHandler), delayMillis, TimeUnit.MILLISECONDS);
  }

  @Override
  public ScheduledFuture<?> schedulePeriodic(
      Runnable task, long initialDelayMillis, long periodMillis) {
    // With fixed delay, the period runs from the end of one execution to the start of the next.
    // Because the wrapper catches exceptions inside run, a throwing run does not cancel later
    // runs, which ScheduledExecutorService would otherwise do.
    return scheduler.scheduleWithFixedDelay(
        wrap(task, uncaughtHandler), initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
  }

  @Override
  public void execute(Runnable command) {
    // Tasks go in unwrapped, so an exception from an executed task reaches the handler through the
    // pool thread's uncaught exception handler instead.
    pool.execute(command);
  }

  @Override
  public boolean isShutdown() {
    // Reports shutdown only once both the pool and the scheduler are shut down.
    return scheduler.isShutdown() && pool.isShutdown();
  }

  @Override
  public boolean isTerminated() {
    return scheduler.isTerminated() && pool.isTerminated();
  }

  @Override
  public <T> Future<T> submit(Callable<T> task) {
    return pool.submit(task);
  }

  @Override
  public <T> Future<T> submit(Runnable task, T result) {
    return pool.submit(task, result);
  }

  @Override
  public Future<?> submit(Runnable task) {
    return pool.submit(task);
  }

  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
      throws InterruptedException {
    return pool.invokeAll(tasks);
  }

  @Override
  public <T> List<Future<T>> invokeAll(
      Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
      throws InterruptedException {
    return pool.invokeAll(tasks, timeout, unit);
  }

  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
      throws InterruptedException, ExecutionException {
    return pool.invokeAny(tasks);
  }

  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    return pool.invokeAny(tasks, timeout, unit);
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    long start = System.nanoTime();
    // Both waits share one timeout, and the time spent waiting on the pool is subtracted before
    // waiting on the scheduler. With 10 seconds and a pool that takes 4, the scheduler gets 6. If
    // the pool wait uses the whole timeout, the result is false and the scheduler is not waited
    // on.
    pool.awaitTermination(timeout, unit);
    // unit.convert truncates, so with SECONDS an elapsed 0.9 s subtracts nothing from the timeout.
    timeout -= unit.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS);
    return timeout > 0 && scheduler.awaitTermination(timeout, unit);
  }

  @Override
  public void shutdown() {
    pool.shutdown();
    scheduler.shutdown();
  }

  @Override
  public List<Runnable> shutdownNow() {
    List<Runnable> outstanding = pool.shutdownNow();
    // The result holds the pool's never-started tasks followed by the scheduler's pending tasks.
    outstanding.addAll(scheduler.shutdownNow());
    return outstanding;
  }

  public static NamedThreadPool create(String prefix, int numThreads) {
    return new NamedThreadPool(prefix, numThreads, FatalErrorHandler.getHandler());
  }

  public static NamedThreadPool createDefault(String prefix) {
    return create(prefix, 1);
  }

  private static Runnable wrap(Runnable task, UncaughtExceptionHandler handler) {
    return new ExceptionHandlingRunnable(task, handler);
  }
}
