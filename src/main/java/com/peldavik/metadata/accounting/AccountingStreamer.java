package com.peldavik.metadata.accounting;

import com.peldavik.rpc.RpcContext;

/**
 * Streams the usage of the volumes of this service to a subscriber (the registry) that asked for
 * it with streamAccounting.
 */
public interface AccountingStreamer {

    /** Opens the stream of the given id: the usage of all volumes first, then the changes. */
    void startStream(String streamId, RpcContext rpcContext);
}
