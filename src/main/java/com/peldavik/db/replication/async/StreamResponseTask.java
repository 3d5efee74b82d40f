/*
 * Runs one change-stream response as a named task and hands it, with the handler's subscription,
 * to the handler's stream manager; a failed run goes to that manager's failure path.
 */
package com.peldavik.db.replication.async;

import com.peldavik.database.NamedTask;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC;

/**
 * Processes one response of a change stream on the shard of its database.
 */
class StreamResponseTask extends NamedTask {
    final StreamStartHandler handler;
    final RpcControl rpcControl;

    StreamResponseTask(StreamStartHandler handler, String databaseName, RpcControl rpcControl) {
        // The database name is the task name, which run passes on to handleResponse.
        super(databaseName);
        this.handler = handler;
        this.rpcControl = rpcControl;
    }

    @Override
    public void run() {
        handler.manager.handleResponse(handler.subscription, getTaskName(), rpcControl);
    }

    @Override
    public void onError(Object error) {
        handler.manager.handleFailure(handler.subscription, (RPC.RPCHeader.ErrorResponse) error, false);
    }
}
