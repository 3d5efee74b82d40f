/*
 * A contract for sending RPC requests. start and shutdown default to no-ops, and getClients
 * defaults to an empty array.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.foundation.concurrent.NamedThreadPool;

public interface RpcClientSpi
{
    default void start() {}

    default void shutdown() {}

    void sendRequest(RpcClientRequest request);

    NamedThreadPool getLogger();

    default RpcClient[] getClients()
    {
        return new RpcClient[0];
    }
}
