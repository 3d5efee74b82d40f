package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import lombok.SneakyThrows;

/**
 * Allows block on a result (or error) delivered later by another thread. This future does not wait
 * for the completion of a user-supplied Executor, any thread may complete it.
 */
public class SyncFuture<T> extends Callback {
  private final CompletableTask monitor = new CompletableTask();
  private Object result;
  private Object error;

  private SyncFuture() {}

  @Override
  @SuppressWarnings({"unchecked"})
  public void handle(Object handlerResult) {
    synchronized (monitor) {
      result = handlerResult;
      monitor.signal();
    }
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public void onError(Object handlerError) {
    synchronized (monitor) {
      error = handlerError;
      monitor.signal();
    }
  }

  /**
   * Wait for a response. Throws ErrorResponseException in case of an error response.
   */
  @SneakyThrows
  public Object get() {
    // Passes zero as the timeout to getWithTimeout.
    return getWithTimeout(0);
  }

  /**
   * Wait for a response. Throws ErrorResponseException in case of an error response.
   */
  @SneakyThrows
  public Object getWithTimeout(long timeoutMillis) throws InterruptedException {
    synchronized (monitor) {
      // Wait outcome is not checked, so if the wait ends without completion, null is returned.
      monitor.awaitTimeout(timeoutMillis);
      // Errors take precedence over a result when both have been set.
      if (error != null) {
        if (error instanceof ErrorResponse) {
          throw new ErrorResponseException((ErrorResponse) error);
        }
        if (error instanceof RuntimeException) {
          throw (RuntimeException) error;
        }
        // A non-runtime error object is wrapped and thrown unchecked through SneakyThrows.
        throw new Exception(String.valueOf(error));
      }
      return result;
    }
  }

  /**
   * Block until an execution result is available without regard for any error responses.
   */
  @SuppressWarnings({"unchecked"})
  public Outcome await() throws InterruptedException {
    return awaitWithTimeout(0);
  }

  /**
   * Block until an execution result is available without regard for any error responses.
   */
  @SuppressWarnings({"unchecked"})
  public Outcome awaitWithTimeout(long timeoutMillis) throws InterruptedException {
    synchronized (monitor) {
      monitor.awaitTimeout(timeoutMillis);
      return new Outcome(result, error);
    }
  }

  public boolean isDone() {
    return monitor.isSatisfied();
  }

  /**
   * Clears both fields and the monitor under one lock, so a waiter never sees a half-reset future.
   */
  public void reset() {
    synchronized (monitor) {
      result = null;
      error = null;
      monitor.reset();
    }
  }

  public static SyncFuture create() {
    return new SyncFuture();
  }
}
