/*
 * Base for runnable RPC tasks that carry a callback. It supplies two shared error responses for
 * requests that time out or are cancelled before they run. It also checks whether a task is
 * admitted by an execution policy and builds a debug string from the task's scheduling properties.
 */
package com.peldavik.foundation.concurrent;

import static com.peldavik.proto.RPC.ErrorType.CANCELLED;
import static com.peldavik.proto.RPC.ErrorType.TIMEOUT;

import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

/**
 * Task with a callback.
 */
public abstract class AbstractRpcTask extends CallbackRunnable implements Task {

  public static final RPC.RPCHeader.ErrorResponse EXPIRED_RESPONSE = ErrorResponses
      .getErrorResponse(TIMEOUT, "Request expired before it could be executed.");
  public static final RPC.RPCHeader.ErrorResponse CANCELLED_RESPONSE = ErrorResponses
      .getErrorResponse(CANCELLED, "Request cancelled before it could be executed.");

  public AbstractRpcTask(Callback callback) {
    super(callback);
  }

  /**
   * Exclusive policies admit every task, and shared policies admit only started tasks that are not
   * rejected. Any other policy returns false. Since && binds tighter than ||, a task that is both
   * started and rejected is refused under a shared policy.
   */
  public boolean isAdmittedBy(ExecutionPolicy executionPolicy) {
    return executionPolicy.isExclusive()
        || executionPolicy.isShared() && !isRejected() && isStarted();
  }

  @Override
  public String toString() {
    return super.toString() + "|" + getDescription() + "['"
        + getKey() + "'/" + getSchedulingPriority() + (isRejected() ? " X" : " -") + "]";
  }

  /**
   * Whether the given error response is one of the shared expired or cancelled
   * responses.
   */
  public static boolean isExpiredOrCancelled(RPC.RPCHeader.ErrorResponse errorResponse) {
    // This compares by identity, so only the two constant instances match. An equal-looking
    // response built elsewhere returns false.
    return errorResponse == EXPIRED_RESPONSE || errorResponse == CANCELLED_RESPONSE;
  }
}
