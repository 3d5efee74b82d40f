/*
 * Decorates another ExecutorService so each task passed to execute or submit runs under an
 * ExecutionContext at this service's priority. Runnables are wrapped in ContextRunnable and
 * Callables in ContextCallable. Both read this instance's priority field when they run on a
 * delegate thread, entering a child context if that thread already has one and a new root
 * otherwise. Lifecycle calls go straight to the delegate, while the bulk invoke methods throw.
 */
package com.peldavik.foundation.concurrent;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Provide ExecutorService integration with ExecutionContext. All submitted tasks are wrapped with a
 * ContextRunnable or ContextCallable to ensure that the task runs under a context with the
 * priority of the ContextExecutorService.
 * 
 * @see ContextRunnable
 */
public class ContextExecutorService implements ExecutorService {
  protected final ExecutorService delegate;
  protected final int priority;
  private final int maxDepth;

  public ContextExecutorService(ExecutorService delegate, int priority) {
    // A maxDepth of 1 is the default; this class only stores and reports it.
    this(delegate, priority, 1);
  }

  public ContextExecutorService(ExecutorService service, int priority, int maxDepth) {
    this.delegate = service;
    this.priority = priority;
    this.maxDepth = maxDepth;
  }

  public int getMaxDepth() {
    return maxDepth;
  }

  public void execute(Runnable command) {
    delegate.execute(new ContextRunnable(this, command));
  }

  /* lifecycle methods pass through, invokeAll and invokeAny are not supported */
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    return delegate.awaitTermination(timeout, unit);
  }

  public List invokeAll(Collection tasks) throws InterruptedException {
    throw new InterruptedException("Not supported");
  }

  public List invokeAll(Collection tasks, long timeout, TimeUnit unit)
      throws InterruptedException {
    throw new InterruptedException("Not supported");
  }

  public Object invokeAny(Collection tasks) throws InterruptedException {
    throw new InterruptedException("Not supported");
  }

  public Object invokeAny(Collection tasks, long timeout, TimeUnit unit)
      throws InterruptedException {
    throw new InterruptedException("Not supported");
  }

  public boolean isShutdown() {
    return delegate.isShutdown();
  }

  public boolean isTerminated() {
    return delegate.isTerminated();
  }

  public void shutdown() {
    delegate.shutdown();
  }

  public List shutdownNow() {
    return delegate.shutdownNow();
  }

  public Future submit(Callable task) {
    // The Future yields whatever the user callable returns, and the callable's exceptions still
    // reach the Future because ContextCallable does not catch them.
    return delegate.submit(new ContextCallable(this, task));
  }

  public Future submit(Runnable task) {
    // ContextRunnable catches every Throwable from the task and hands it to FatalErrorHandler, so
    // the returned Future completes normally rather than with the task's exception.
    return delegate.submit(new ContextRunnable(this, task));
  }

  public Future submit(Runnable task, Object result) {
    return delegate.submit(new ContextRunnable(this, task), result);
  }
}
