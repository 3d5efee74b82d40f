/*
 * Adapts the priority-class queue to the request-queue interface, filing each incoming request
 * under the priority from its request header.
 */
package com.peldavik.rpc.server;

import com.peldavik.foundation.concurrent.MultiClassQueue;
import com.peldavik.foundation.concurrent.PriorityConfig;
import com.peldavik.foundation.concurrent.QueueMetrics;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;

class PriorityRequestQueue extends MultiClassQueue implements RequestQueue {

  public PriorityRequestQueue(
          PriorityConfig pc, int capacity, QueueMetrics stats) {
    super(pc, capacity, stats);
  }

  @Override
  public boolean offer(RpcServerRequest request) {
    // The inherited offer's boolean decides whether the pool rejects the request.
    return offer(request.getHeader().getRequestHeader().getPriority(), request);
  }
}
