package com.peldavik.foundation.pbrpc.client;

/**
 * Invoked once an RPC completes, whether with a response or an error.
 */
public interface ResponseCallback
{
    /**
     * Handles the completed RPC.
     *
     * @param control
     */
    void handleResponse(RpcControl control);
}
