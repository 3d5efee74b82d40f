package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.foundation.pbrpc.client.RpcControl;

import java.util.List;

/**
 * Sends the requests of a service client to the channel's target(s); the response or error is
 * handed to the request's {@link RpcControl}.
 */
public interface RpcChannel {

    /** The response data size estimate of a request that gives none. */
    int DEFAULT = 0;

    /**
     * @param interfaceId id of the RPC interface
     * @param procId id of the procedure within the interface
     * @param request the request message
     * @param data buffers sent after the message, or null
     * @param control receives the response
     * @param shardId the shard the request is for, or null
     * @param estimatedResponseSize expected size of the response data in bytes, or DEFAULT
     */
    void send(int interfaceId, int procId, Message request, List data, RpcControl control,
            Long shardId, int estimatedResponseSize);
}
