package com.peldavik.foundation.pbrpc.server;

import java.util.List;

/** Takes the requests a connection has received, in the order received. */
public interface RequestDispatcher {

    /** @param requests the {@link RpcServerRequest}s */
    void dispatchRequests(List requests);
}
