package com.peldavik.data.replication4;

import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;

import java.util.Collection;
import java.util.List;

/**
 * Forwards the first list result, or an error once the error count reaches the number of
 * expected entries.
 */
class MultiResponseCallback extends Callback {
  /**
   * Whichever of complete or fail finishes first submits to the sink. All later calls are ignored.
   */
  final ResponseSink callback;
  final Collection expected;
  final ReplicationSender request;

  // Local mutable state per instance
  boolean completed;
  int errorCount;

  MultiResponseCallback(ReplicationSender request, ResponseSink callback, Collection expected) {
    this.request = request;
    this.callback = callback;
    this.expected = expected;
  }

  public synchronized void complete(List list) {
    if (completed) {
      return;
    }
    // The submit is deferred, so the sink does not run inside this lock.
    callback.submit(list, ExecutionPolicy.deferred());
    // Once this is set, results and errors arriving afterwards are dropped.
    completed = true;
  }

  public synchronized void fail(RPC.RPCHeader.ErrorResponse errorResponse) {
    if (completed) {
      return;
    }
    // The error is submitted once every expected entry has failed; earlier failures are absorbed.
    if (++errorCount == expected.size()) {
      callback.submit(errorResponse, ExecutionPolicy.deferred());
      completed = true;
    }
  }

  @Override
  public void handle(Object result) {
    complete((List) result);
  }

  @Override
  public void onError(Object error) {
    fail((RPC.RPCHeader.ErrorResponse) error);
  }
}
