package com.peldavik.rpc;

import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader;

import java.net.InetSocketAddress;

/**
 * Implemented by entities that want to get informed about RPC events.
 */
public interface ResponseListener {

    /**
     * Called when a response was received for a request.
     */
    public void onResponse(InetSocketAddress server,
            RPCHeader header,
            ReusableBuffer stagingBuffer,
            ReusableBuffer buffer);

    /**
     * Called instead of onResponse when the request failed without a response header.
     */
    public void onError(InetSocketAddress serverAddress, ErrorType errorType, String message);

    /**
     * Optional progress signal about queued work; ignored by default.
     */
    public default void onStatus(long outstanding, long dispatchQueueSize) {}

}
