/*
 * Contract for pool queues: workers take from it, offer reports acceptance, flowSizes feeds
 * statistics.
 */
package com.peldavik.rpc.server;

import com.peldavik.foundation.concurrent.Takeable;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;

import java.util.Map;

interface RequestQueue extends Takeable {
    boolean offer(RpcServerRequest request);
    Map flowSizes();
}
