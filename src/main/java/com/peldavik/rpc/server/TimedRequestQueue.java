/*
 * Adapts the weighted fair queue to the request-queue interface, grouping each request under a
 * RequestKey built from its delegation credentials and priority.
 */
package com.peldavik.rpc.server;

import com.peldavik.foundation.concurrent.QueueMetrics;
import com.peldavik.foundation.concurrent.WeightedFairQueue;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;

class TimedRequestQueue extends WeightedFairQueue implements RequestQueue {

    public TimedRequestQueue(int capacity, QueueMetrics stats) {
        super(capacity, stats);
    }

    @Override
    public boolean offer(RpcServerRequest req) {
        return offer(new RequestKey(req), req, 100L);
    }
}
