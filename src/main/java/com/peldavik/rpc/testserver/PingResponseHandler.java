/*
 * Completion callback for each ping the load test sends: a response frees an in-flight slot,
 * counts as completed and triggers a refill, while any error is treated as fatal.
 */
package com.peldavik.rpc.testserver;

import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.rpc.ResponseListener;

import java.net.InetSocketAddress;

class PingResponseHandler implements ResponseListener {
    @Override
    public void onError(InetSocketAddress participant, ErrorType errorType, String options) {
        FatalErrorHandler.handle(new Exception(options));
    }

    @Override
    public void onResponse(InetSocketAddress serverAddr, RPCHeader responseHeader, ReusableBuffer responseBody, ReusableBuffer data) {
        // The decrement must come before sendRequest so that its loop sees the freed slot and
        // sends a replacement.
        RpcClientServerPerformanceTest.inFlightRequests.decrementAndGet();
        RpcClientServerPerformanceTest.completedRequests.incrementAndGet();
        RpcClientServerPerformanceTest.sendRequest();
    }
}
