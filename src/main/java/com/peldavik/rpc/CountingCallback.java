package com.peldavik.rpc;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Waits until the given number of targets have been resolved or could not be resolved.
 * Afterwards, triggers the callback.
 */
abstract class CountingCallback extends Callback {
  /** The number of RPC targets waiting to be resolved. */
  private int pendingCount;

  /** Resolved endpoints collected so far. */
  private List resolvedEndpoints;

  /** Last error we got. */
  private RPC.RPCHeader.ErrorResponse error;

  CountingCallback(int pendingCount) {
    this.pendingCount = pendingCount;
    this.resolvedEndpoints = new ArrayList();
  }

  /**
   * A null list counts as one finished target without adding endpoints.
   */
  public synchronized void onEndpoints(List endpoints) {
    if (endpoints != null) {
      resolvedEndpoints.addAll(endpoints);
    }
    // Extra calls past zero make the count negative, so finish runs at most once.
    pendingCount--;
    if (pendingCount == 0) {
      finish();
    }
  }

  public synchronized void onResolveError(RPC.RPCHeader.ErrorResponse response) {
    Logging.logMessage(
        Logging.LEVEL_ERROR,
        this,
        "Could not resolve local-only resolver target, failing request: %s",
        response.getErrorMessage());
    // Only the last error is kept; if any error arrived, finish reports failure even when
    // endpoints were collected.
    error = response;
    pendingCount--;
    if (pendingCount == 0) {
      finish();
    }
  }

  private void finish() {
    if (error != null) {
      onResolveFailed(error);
    } else {
      onResolved(resolvedEndpoints);
    }
  }

  abstract void onResolved(List resolvedEndpoints);

  abstract void onResolveFailed(RPC.RPCHeader.ErrorResponse response);
  
  @Override
  public void handle(Object obj){
    onEndpoints((List)obj);
  }
  
  @Override
  public void onError(Object obj){
    onResolveError((RPC.RPCHeader.ErrorResponse)obj);
  }
}
