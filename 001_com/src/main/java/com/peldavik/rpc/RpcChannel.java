package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.foundation.pbrpc.client.RpcControl;

import java.util.List;

/**
 * Sends the requests of a service client to the channel's target(s); the response or error is
 * handed to the request's {@link RpcControl}.
 */
public interface RpcChannel {

    /** The dispatch priority of a request that asks for none. */
    int DEFAULT = 0;

    /**
     * @param interfaceId id of the RPC interface
     * @param procId id of the procedure within the interface
     * @param request the request message
     * @param data buffers sent after the message, or null
     * @param control receives the response
     * @param deadline deadline of the request, or null
     * @param priority dispatch priority
     */
    void send(int interfaceId, int procId, Message request, List data, RpcControl control,
            Long deadline, int priority);
}
