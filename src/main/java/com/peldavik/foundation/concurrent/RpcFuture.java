/*
 * A Callback that lets a thread block until another thread delivers either a result through handle
 * or an ErrorResponse through fail or onError. Both sides synchronize on one CompletableTask,
 * which also records completion. get and getWithTimeout turn an error into ErrorResponseException,
 * while await and awaitWithTimeout return both fields in an Outcome. reset clears the fields and
 * the task so the instance can be reused.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.util.Codec;

import lombok.SneakyThrows;

public class RpcFuture<T> extends Callback {
  private final CompletableTask lock = new CompletableTask();
  private Object result;
  private ErrorResponse errorResponse;

  private RpcFuture() {}

  @Override
  public void handle(Object handlerResult) {
    synchronized (lock) {
      result = handlerResult;
      lock.signal();
    }
  }

  public void fail(ErrorResponse errorResponse) {
    synchronized (lock) {
      this.errorResponse = errorResponse;
      lock.signal();
    }
  }

  /**
   * Wait for a response. Throws ErrorResponseException in case of an error response.
   */
  public Object get() throws ErrorResponseException {
    return getWithTimeout(0);
  }

  /**
   * Wait for a response. Throws ErrorResponseException in case of an error response.
   */
  @SneakyThrows
  public Object getWithTimeout(long timeout) {
    synchronized (lock) {
      try {
        lock.awaitTimeout(timeout);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and records a synthetic RETRY_OTHER_IMMEDIATELY error, so an
        // interrupted wait surfaces as an ErrorResponseException rather than a null result.
        Thread.currentThread().interrupt();
        errorResponse = toErrorResponse(e);
      }
      // The error is checked before the result, so if both were delivered the caller sees the
      // failure.
      if (errorResponse != null) {
        throw new ErrorResponseException(errorResponse);
      }
      return result;
    }
  }

  /**
   * Block until an execution result is available without regard for any error
   * responses.
   */
  @SuppressWarnings({"unchecked"})
  public Outcome await() {
    synchronized (lock) {
      try {
        lock.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        errorResponse = toErrorResponse(e);
      }
      return new Outcome(result, errorResponse);
    }
  }

  @SuppressWarnings({"unchecked"})
  public Outcome awaitWithTimeout(long timeoutMillis) throws InterruptedException {
    synchronized (lock) {
      // Unlike await, an interrupt here propagates to the caller instead of becoming an error in
      // the Outcome.
      lock.awaitTimeout(timeoutMillis);
      return new Outcome(result, errorResponse);
    }
  }

  public static RpcFuture create() {
    return new RpcFuture();
  }

  public void reset() {
    synchronized (lock) {
      result = null;
      errorResponse = null;
      lock.reset();
    }
  }

  private static ErrorResponse toErrorResponse(Throwable exception) {
    return ErrorResponse.newBuilder()
        .setErrorType(ErrorType.RETRY_OTHER_IMMEDIATELY)
        .setErrorMessage(exception.toString())
        .setDebugInfo(Codec.getStackTrace(exception))
        .build();
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public void onError(Object handlerError) {
    // Every error passed here must be an ErrorResponse; anything else fails the cast with
    // ClassCastException.
    fail((ErrorResponse) handlerError);
  }
}
